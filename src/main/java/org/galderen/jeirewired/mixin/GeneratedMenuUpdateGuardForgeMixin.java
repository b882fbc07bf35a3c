/*
 * Lets batch work on ItemCombinerMenu and GrindstoneMenu skip the result recomputation that each
 * slot change normally triggers. Both nested mixins hook the head of slotsChanged and ask
 * GeneratedMenuBatchState whether this menu instance is suppressed. They log the decision through
 * GeneratedRecipeDiagnostics and cancel the vanilla handler when it is.
 */
package org.galderen.jeirewired.mixin;

import net.minecraft.world.Container;
import net.minecraft.world.inventory.GrindstoneMenu;
import net.minecraft.world.inventory.ItemCombinerMenu;

import org.galderen.shared.jeirewired.GeneratedMenuBatchState;
import org.galderen.shared.jeirewired.GeneratedRecipeDiagnostics;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

public final class GeneratedMenuUpdateGuardForgeMixin {
    private GeneratedMenuUpdateGuardForgeMixin() {
    }

    @Mixin(ItemCombinerMenu.class)
    public abstract static class ItemCombiner {
        /**
         * Both method names are listed with remapping off so the hook matches whichever name the
         * running game uses.
         */
        @Inject(method = {"slotsChanged", "m_6199_"}, at = @At("HEAD"),
                cancellable = true, remap = false)
        private void jeirewired$skipIntermediateAnvilResult(Container container, CallbackInfo callback) {
            boolean suppress = GeneratedMenuBatchState.suppresses(this);
            // Recorded before any cancel, so diagnostics count skipped and applied updates alike.
            GeneratedRecipeDiagnostics.recordMenuUpdate(suppress);
            if (suppress) {
                callback.cancel();
            }
        }
    }

    @Mixin(GrindstoneMenu.class)
    public abstract static class Grindstone {
        /**
         * Same check as the item-combiner hook; suppression is decided per menu instance passed as
         * this.
         */
        @Inject(method = {"slotsChanged", "m_6199_"}, at = @At("HEAD"),
                cancellable = true, remap = false)
        private void jeirewired$skipIntermediateGrindstoneResult(Container container, CallbackInfo callback) {
            boolean suppress = GeneratedMenuBatchState.suppresses(this);
            GeneratedRecipeDiagnostics.recordMenuUpdate(suppress);
            if (suppress) {
                callback.cancel();
            }
        }
    }
}
