/*
 * Limits JEI's grindstone recipe generation by wrapping GrindstoneRecipeMaker.canEnchant at both
 * ends. Beforehand, GeneratedRecipeRepresentativeLimiter decides whether an enchantment and stack
 * pair still needs checking. Afterwards, pairs that passed the original check are reported back to
 * it. The limiter is the only state the two injections share.
 */
package org.galderen.jeirewired.forge1211.mixin;

import mezz.jei.common.platform.IPlatformRecipeHelper;
import mezz.jei.library.plugins.vanilla.grindstone.GrindstoneRecipeMaker;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;

import org.galderen.jeirewired.forge1211.shared.jeirewired.GeneratedRecipeRepresentativeLimiter;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = GrindstoneRecipeMaker.class, remap = false)
public abstract class GrindstoneRecipeRepresentativeMixin {

	@Inject(method = "canEnchant", at = @At("HEAD"), cancellable = true)
	private static void jeirewired$skipFullFamily(IPlatformRecipeHelper platformHelper, ItemStack stack, Holder<Enchantment> enchantment, ResourceLocation enchantmentId, CallbackInfoReturnable<Boolean> cir) {
		// A refused pair makes canEnchant answer false without running JEI's own test.
		if (!GeneratedRecipeRepresentativeLimiter.shouldCheckGrindstone(enchantment, stack)) {
			cir.setReturnValue(false);
		}
	}

	@Inject(method = "canEnchant", at = @At("RETURN"))
	private static void jeirewired$recordRepresentative(IPlatformRecipeHelper platformHelper, ItemStack stack, Holder<Enchantment> enchantment, ResourceLocation enchantmentId, CallbackInfoReturnable<Boolean> cir) {
		// Only pairs that JEI actually accepted are recorded; refusals leave the limiter
		// unchanged.
		if (cir.getReturnValue()) {
			GeneratedRecipeRepresentativeLimiter.recordGrindstone(enchantment, stack);
		}
	}
}
