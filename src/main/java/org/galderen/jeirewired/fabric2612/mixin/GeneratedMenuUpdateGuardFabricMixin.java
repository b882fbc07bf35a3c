/*
 * Every slotsChanged call on a combiner or grindstone menu is recorded in
 * GeneratedRecipeDiagnostics with whether it was skipped, while other menus pass through
 * untouched. Skipping depends on GeneratedMenuBatchState reporting that menu as suppressed. The
 * outer class only holds the nested mixin and cannot be instantiated.
 */
package org.galderen.jeirewired.fabric2612.mixin;

import net.minecraft.world.Container;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.GrindstoneMenu;
import net.minecraft.world.inventory.ItemCombinerMenu;

import org.galderen.jeirewired.fabric2612.shared.jeirewired.GeneratedMenuBatchState;
import org.galderen.shared.jeirewired.GeneratedRecipeDiagnostics;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Skips slot-change updates of combiner and grindstone menus while their
 * inputs are being filled in a suppressed batch.
 */
public final class GeneratedMenuUpdateGuardFabricMixin {
    private GeneratedMenuUpdateGuardFabricMixin() {
    }

    @Mixin(AbstractContainerMenu.class)
    public abstract static class SlotUpdates {
        /**
         * With require = 0 the mixin still applies if slotsChanged cannot be found, only without
         * this hook; remap = false uses the method name as written.
         */
        @Inject(method = "slotsChanged", at = @At("HEAD"), cancellable = true,
                remap = false, require = 0)
        private void jeirewired$skipIntermediateUpdate(Container container, CallbackInfo callback) {
            // Going through Object lets the instanceof checks compile, since the mixin class is
            // not itself a subtype of those menu classes.
            Object self = this;
            if (self instanceof ItemCombinerMenu || self instanceof GrindstoneMenu) {
                boolean suppressed = GeneratedMenuBatchState.suppresses(self);
                GeneratedRecipeDiagnostics.recordMenuUpdate(suppressed);
                if (suppressed) {
                    callback.cancel();
                }
            }
        }
    }
}
