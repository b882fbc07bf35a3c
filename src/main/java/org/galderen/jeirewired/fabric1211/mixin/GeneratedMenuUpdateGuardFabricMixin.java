/*
 * Hooks method_7609 on class_1703. For class_4861 and class_3803 instances only, the call is
 * cancelled while GeneratedMenuBatchState reports that menu as suppressed, and every checked call
 * is recorded in GeneratedRecipeDiagnostics. The outer class only hosts the nested mixin.
 */
package org.galderen.jeirewired.fabric1211.mixin;

import org.galderen.jeirewired.fabric1211.shared.jeirewired.GeneratedMenuBatchState;
import org.galderen.jeirewired.fabric1201.shared.jeirewired.GeneratedRecipeDiagnostics;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

public final class GeneratedMenuUpdateGuardFabricMixin {

	private GeneratedMenuUpdateGuardFabricMixin() {
	}

	@Mixin(net.minecraft.class_1703.class)
	public abstract static class SlotUpdates {

		/**
		 * require = 0 lets loading continue if the target is not found; the guard then simply does
		 * not apply.
		 */
		@Inject(
			method = "method_7609",
			at = @At("HEAD"),
			cancellable = true,
			remap = false,
			require = 0
		)
		private void jeirewired$skipIntermediateUpdate(net.minecraft.class_1263 container, CallbackInfo callback) {
			// Going through Object lets the instanceof checks compile, since the mixin class
			// itself is unrelated to these types.
			Object menu = this;
			if (!(menu instanceof net.minecraft.class_4861) && !(menu instanceof net.minecraft.class_3803)) {
				return;
			}
			boolean suppressed = GeneratedMenuBatchState.suppresses(this);
			GeneratedRecipeDiagnostics.recordMenuUpdate(suppressed);
			if (suppressed) {
				callback.cancel();
			}
		}
	}
}
