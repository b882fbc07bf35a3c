/*
 * Limits how many stacks the JEI grindstone recipe maker checks against each enchantment. Before
 * canEnchant runs, GeneratedRecipeRepresentativeLimiter decides whether this enchantment and stack
 * still need checking. If they do not, the answer is false and the original check is skipped.
 * After the check returns true, the pair is recorded with the limiter, which feeds later decisions
 * by shouldCheckGrindstone.
 */
package org.galderen.jeirewired.neo1211.mixin;

import mezz.jei.common.platform.IPlatformRecipeHelper;
import mezz.jei.library.plugins.vanilla.grindstone.GrindstoneRecipeMaker;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;

import org.galderen.jeirewired.neo1211.shared.jeirewired.GeneratedRecipeRepresentativeLimiter;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = GrindstoneRecipeMaker.class, remap = false)
public abstract class GrindstoneRecipeRepresentativeMixin {
    /**
     * Skips the check when the limiter says this enchantment and stack need no further grindstone recipes.
     */
    @Inject(method = "canEnchant", at = @At("HEAD"), cancellable = true)
    private static void jeirewired$skipFullFamily(
        IPlatformRecipeHelper platformHelper,
        ItemStack stack,
        Holder<Enchantment> enchantment,
        ResourceLocation enchantmentId,
        CallbackInfoReturnable<Boolean> callback
    ) {
        // Answering false makes the maker treat the stack as unable to take the enchantment, so no
        // grindstone recipe is produced for it.
        if (!GeneratedRecipeRepresentativeLimiter.shouldCheckGrindstone(enchantment, stack)) {
            callback.setReturnValue(false);
        }
    }

    @Inject(method = "canEnchant", at = @At("RETURN"))
    private static void jeirewired$recordRepresentative(
        IPlatformRecipeHelper platformHelper,
        ItemStack stack,
        Holder<Enchantment> enchantment,
        ResourceLocation enchantmentId,
        CallbackInfoReturnable<Boolean> callback
    ) {
        // Only a true answer is recorded, so stacks that fail the check never count toward the
        // limit.
        if (callback.getReturnValue()) {
            GeneratedRecipeRepresentativeLimiter.recordGrindstone(enchantment, stack);
        }
    }
}
