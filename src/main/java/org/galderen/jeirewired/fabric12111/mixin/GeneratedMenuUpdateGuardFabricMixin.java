/*
 * Cancels method_7609 on class_4861 and class_3803 instances while GeneratedMenuBatchState reports
 * them suppressed, and records each decision with GeneratedRecipeDiagnostics.
 */
package org.galderen.jeirewired.fabric12111.mixin;

import net.minecraft.class_1263;
import net.minecraft.class_1703;
import net.minecraft.class_3803;
import net.minecraft.class_4861;

import org.galderen.jeirewired.fabric12111.shared.jeirewired.GeneratedMenuBatchState;
import org.galderen.jeirewired.fabric1201.shared.jeirewired.GeneratedRecipeDiagnostics;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Acts only as a holder; the nested class carries the mixin.
 */
public final class GeneratedMenuUpdateGuardFabricMixin {
    private GeneratedMenuUpdateGuardFabricMixin() {}

    @Mixin(class_1703.class)
    public abstract static class SlotUpdates {
        /**
         * require = 0 lets loading continue if the target method is not found, and remap = false
         * keeps the name as written.
         */
        @Inject(method = "method_7609", at = @At("HEAD"),
                cancellable = true, remap = false, require = 0)
        private void jeirewired$skipIntermediateUpdate(class_1263 container, CallbackInfo callback) {
            // Only class_4861 and class_3803 instances go on; every other class_1703 returns
            // before diagnostics are touched.
            if (!((Object) this instanceof class_4861 || (Object) this instanceof class_3803)) return;
            boolean suppressed = GeneratedMenuBatchState.suppresses(this);
            GeneratedRecipeDiagnostics.recordMenuUpdate(suppressed);
            // Cancelling skips the whole method, so a write made during a batch triggers no run of
            // method_7609.
            if (suppressed) callback.cancel();
        }
    }
}
