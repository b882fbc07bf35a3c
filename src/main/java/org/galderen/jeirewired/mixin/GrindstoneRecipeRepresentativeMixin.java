/*
 * Replaces JEI's grindstone canEnchant check with one gated by
 * GeneratedRecipeRepresentativeLimiter. A pair the limiter rejects is reported as not enchantable
 * without running any check, and each pair that passes both checks is recorded with the limiter. A
 * RuntimeException from the checks is logged with the enchantment name and item info, and the pair
 * counts as false.
 */
package org.galderen.jeirewired.mixin;

import com.mojang.logging.LogUtils;

import mezz.jei.common.platform.IPlatformRecipeHelper;
import mezz.jei.common.util.ErrorUtil;
import mezz.jei.library.plugins.vanilla.grindstone.GrindstoneRecipeMaker;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;

import org.galderen.shared.jeirewired.GeneratedRecipeRepresentativeLimiter;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;

@Mixin(value = GrindstoneRecipeMaker.class, remap = false)
public abstract class GrindstoneRecipeRepresentativeMixin {

    @Overwrite
    private static boolean canEnchant(IPlatformRecipeHelper platformRecipeHelper, ItemStack itemStack, Enchantment enchantment, ResourceLocation enchantmentName) {
        if (!GeneratedRecipeRepresentativeLimiter.shouldCheckGrindstone(enchantment, itemStack)) {
            return false;
        }
        try {
            // && stops before isItemEnchantable when m_6081_ returns false.
            boolean canEnchant = enchantment.m_6081_(itemStack)
                    && platformRecipeHelper.isItemEnchantable(itemStack, enchantment);
            if (canEnchant) {
                // Only successes are recorded; a false result or an exception leaves the limiter
                // untouched.
                GeneratedRecipeRepresentativeLimiter.recordGrindstone(enchantment, itemStack);
            }
            return canEnchant;
        } catch (RuntimeException e) {
            LogUtils.getLogger().error(
                    "Failed to check if enchantment {} can be applied to item: {}",
                    enchantmentName,
                    ErrorUtil.getItemStackInfo(itemStack),
                    e
            );
            return false;
        }
    }
}
