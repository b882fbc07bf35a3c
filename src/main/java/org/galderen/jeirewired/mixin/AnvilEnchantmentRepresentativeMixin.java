/*
 * Replaces the body of JEI's anvil EnchantmentData.canEnchant so
 * GeneratedRecipeRepresentativeLimiter can skip checks and learn which stacks passed. When the
 * limiter declines, the stack is reported as not enchantable without asking the enchantment.
 * Otherwise m_6081_ decides, and only a true result is recorded.
 */
package org.galderen.jeirewired.mixin;

import com.mojang.logging.LogUtils;

import mezz.jei.common.util.ErrorUtil;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;

import org.galderen.shared.jeirewired.GeneratedRecipeRepresentativeLimiter;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(
        targets = "mezz.jei.library.plugins.vanilla.anvil.AnvilRecipeMaker$EnchantmentData",
        remap = false
)
public abstract class AnvilEnchantmentRepresentativeMixin {
    @Shadow
    @Final
    private Enchantment enchantment;

    @Overwrite
    private boolean canEnchant(ItemStack stack) {
        if (!GeneratedRecipeRepresentativeLimiter.shouldCheckAnvil(enchantment, stack)) {
            return false;
        }
        try {
            boolean applicable = enchantment.m_6081_(stack);
            if (applicable) {
                GeneratedRecipeRepresentativeLimiter.recordAnvil(enchantment, stack);
            }
            return applicable;
        } catch (RuntimeException exception) {
            LogUtils.getLogger().error(
                    "Failed to check if ingredient can be enchanted: {}",
                    ErrorUtil.getItemStackInfo(stack),
                    exception
            );
            return false;
        }
    }
}
