/*
 * Nests a mixin into class_1703 with a HEAD hook on method_7609. The hook asks
 * GeneratedMenuBatchState about the menu instance, records the answer with
 * GeneratedRecipeDiagnostics and cancels the call when suppression is reported.
 */
package org.galderen.jeirewired.fabric1201.mixin;

import net.minecraft.class_1263;
import net.minecraft.class_1703;
import net.minecraft.class_3803;
import net.minecraft.class_4861;

import org.galderen.jeirewired.fabric1201.shared.jeirewired.GeneratedMenuBatchState;
import org.galderen.jeirewired.fabric1201.shared.jeirewired.GeneratedRecipeDiagnostics;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Skips intermediate slot-change updates on generated recipe menus
 * while a batch in GeneratedMenuBatchState suppresses them.
 */
@SuppressWarnings(value = {"MixinClassWithoutTargetAnnotation", "MixinInnerClass"})
public final class GeneratedMenuUpdateGuardFabricMixin {
    // The outer class only holds the nested mixin and is never instantiated.
    private GeneratedMenuUpdateGuardFabricMixin() {
    }

    @Mixin(class_1703.class)
    public abstract static class SlotUpdates {
        /**
         * require = 0 lets loading go on without error if this injection finds no matching method.
         */
        @Inject(method = "method_7609", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
        private void jeirewired$skipIntermediateUpdate(class_1263 inventory, CallbackInfo callback) {
            // Only class_4861 and class_3803 instances are checked. Any other menu runs unchanged
            // and is not counted in the diagnostics.
            if (!((Object) this instanceof class_4861) && !((Object) this instanceof class_3803)) {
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
