/*
 * Replaces JEI's anvil EnchantmentData.canEnchant. A representative limiter can now refuse an
 * enchantment/stack pair before the enchantment's own item check runs, and each pair that passes
 * the check is recorded with the limiter.
 */
package org.galderen.jeirewired.fabric1201.mixin;

import com.mojang.logging.LogUtils;

import mezz.jei.common.util.ErrorUtil;

import net.minecraft.class_1799;
import net.minecraft.class_1887;

import org.galderen.jeirewired.fabric1201.shared.jeirewired.GeneratedRecipeRepresentativeLimiter;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(targets = {
        "mezz/jei/library/plugins/vanilla/anvil/AnvilRecipeMaker$EnchantmentData"
}, remap = false)
public abstract class AnvilEnchantmentRepresentativeMixin {
    @Shadow
    @Final
    private class_1887 enchantment;

    @Overwrite
    private boolean canEnchant(class_1799 itemStack) {
        // When the limiter declines the pair, the stack is reported as not enchantable and the
        // enchantment is never asked.
        if (!GeneratedRecipeRepresentativeLimiter.shouldCheckAnvil(this.enchantment, itemStack)) {
            return false;
        }

        try {
            boolean result = this.enchantment.method_8192(itemStack);
            if (result) {
                // Only successful checks are recorded, so the limiter sees each accepted pair but
                // never a rejected one.
                GeneratedRecipeRepresentativeLimiter.recordAnvil(this.enchantment, itemStack);
            }
            return result;
        } catch (RuntimeException error) {
            LogUtils.getLogger().error("Failed to check if ingredient can be enchanted: {}",
                    ErrorUtil.getItemStackInfo(itemStack), error);
            return false;
        }
    }
}
