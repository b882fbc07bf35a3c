/*
 * Overwrites the grindstone recipe maker's enchantability test so
 * GeneratedRecipeRepresentativeLimiter first decides whether an enchantment and stack pair is
 * checked at all. Pairs it admits must pass both the enchantment's own method_8192 check and the
 * platform helper's check, and each pair that passes is recorded back to the limiter. A runtime
 * exception during either check is logged with the enchantment id and stack info, and the pair is
 * treated as not enchantable.
 */
package org.galderen.jeirewired.fabric1201.mixin;

import com.mojang.logging.LogUtils;

import mezz.jei.common.platform.IPlatformRecipeHelper;
import mezz.jei.common.util.ErrorUtil;
import mezz.jei.library.plugins.vanilla.grindstone.GrindstoneRecipeMaker;

import net.minecraft.class_1799;
import net.minecraft.class_1887;
import net.minecraft.class_2960;

import org.galderen.jeirewired.fabric1201.shared.jeirewired.GeneratedRecipeRepresentativeLimiter;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;

@Mixin(value = GrindstoneRecipeMaker.class, remap = false)
public abstract class GrindstoneRecipeRepresentativeMixin {
    @Overwrite
    private static boolean canEnchant(IPlatformRecipeHelper platformRecipeHelper, class_1799 stack, class_1887 enchantment, class_2960 enchantmentId) {
        // A refusal here returns false without running either check.
        if (!GeneratedRecipeRepresentativeLimiter.shouldCheckGrindstone(enchantment, stack)) {
            return false;
        }

        try {
            // The && short-circuits, so the platform helper is consulted only when method_8192
            // returns true.
            boolean valid = enchantment.method_8192(stack) && platformRecipeHelper.isItemEnchantable(stack, enchantment);
            if (valid) {
                GeneratedRecipeRepresentativeLimiter.recordGrindstone(enchantment, stack);
            }
            return valid;
        } catch (RuntimeException e) {
            LogUtils.getLogger().error("Failed to check if enchantment {} can be applied to item: {}", enchantmentId, ErrorUtil.getItemStackInfo(stack), e);
            return false;
        }
    }
}
