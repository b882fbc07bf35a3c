/*
 * Wraps each canEnchant call in GrindstoneRecipeMaker at both ends. At entry,
 * GeneratedRecipeRepresentativeLimiter decides whether this enchantment and stack need checking at
 * all; if not, the call returns false without running. At return, a true result is recorded with
 * the limiter. Both hooks rely on the pass opened by beginGrindstone in
 * GrindstoneRecipeMakerFabricMixin.
 */
package org.galderen.jeirewired.fabric1211.mixin;

import mezz.jei.common.platform.IPlatformRecipeHelper;
import mezz.jei.library.plugins.vanilla.grindstone.GrindstoneRecipeMaker;

import org.galderen.jeirewired.fabric1201.shared.jeirewired.GeneratedRecipeRepresentativeLimiter;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Skips grindstone enchantability checks that the representative limiter does not need, and
 * records stacks whose check passes.
 */
@Mixin(value = GrindstoneRecipeMaker.class, remap = false)
public abstract class GrindstoneRecipeRepresentativeMixin {

    @Inject(
        method = "canEnchant",
        at = @At("HEAD"),
        cancellable = true
    )
    private static void jeirewired$skipFullFamily(
        IPlatformRecipeHelper recipeHelper,
        net.minecraft.class_1799 itemStack,
        net.minecraft.class_6880<net.minecraft.class_1887> enchantment,
        net.minecraft.class_2960 enchantmentId,
        CallbackInfoReturnable<Boolean> callback
    ) {
        // A skipped check answers false, so the stack counts as not enchantable for this
        // enchantment.
        if (!GeneratedRecipeRepresentativeLimiter.shouldCheckGrindstone(enchantment, itemStack)) {
            callback.setReturnValue(false);
        }
    }

    @Inject(
        method = "canEnchant",
        at = @At("RETURN")
    )
    private static void jeirewired$recordRepresentative(
        IPlatformRecipeHelper recipeHelper,
        net.minecraft.class_1799 itemStack,
        net.minecraft.class_6880<net.minecraft.class_1887> enchantment,
        net.minecraft.class_2960 enchantmentId,
        CallbackInfoReturnable<Boolean> callback
    ) {
        // Only true results reach the limiter. A call cancelled by the HEAD hook returns before
        // this hook runs.
        if (callback.getReturnValue()) {
            GeneratedRecipeRepresentativeLimiter.recordGrindstone(enchantment, itemStack);
        }
    }
}
