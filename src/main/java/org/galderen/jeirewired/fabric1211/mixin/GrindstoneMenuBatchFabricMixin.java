/*
 * Replaces the grindstone result lookup. Both inputs are written at indices 0 and 1 while
 * GeneratedMenuBatchState suppresses the menu, so GeneratedMenuUpdateGuardFabricMixin cancels the
 * method_7609 calls in between. Then method_16695 runs once through
 * GrindstoneMenuResultInvokerMixin, and the item at index 2 is returned. Setting the system
 * property jeirewired.disableGeneratedMenuBatch to true leaves the original method in charge.
 */
package org.galderen.jeirewired.fabric1211.mixin;

import mezz.jei.fabric.platform.RecipeHelper;

import org.galderen.jeirewired.fabric1211.shared.jeirewired.GeneratedMenuBatchState;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = RecipeHelper.class, remap = false)
public abstract class GrindstoneMenuBatchFabricMixin {

	/**
	 * This is read once when the class loads, so changing the property later has no effect.
	 */
	private static final boolean ENABLED = !Boolean.getBoolean("jeirewired.disableGeneratedMenuBatch");

	@Inject(method = "getGrindstoneResult", at = @At("HEAD"), cancellable = true)
	private void jeirewired$batchInputUpdates(
		net.minecraft.class_3803 grindstoneMenu,
		net.minecraft.class_1799 inputOne,
		net.minecraft.class_1799 inputTwo,
		CallbackInfoReturnable<net.minecraft.class_1799> callback
	) {
		if (!ENABLED) {
			return;
		}
		Object previous = GeneratedMenuBatchState.suppress(grindstoneMenu);
		try {
			grindstoneMenu.method_7611(0).method_7673(inputOne.method_7972());
			grindstoneMenu.method_7611(1).method_7673(inputTwo.method_7972());
		} finally {
			GeneratedMenuBatchState.restore(previous);
		}
		((GrindstoneMenuResultInvokerMixin) grindstoneMenu).jeirewired$invokeCreateResult();
		callback.setReturnValue(grindstoneMenu.method_7611(2).method_7677().method_7972());
	}
}
