/*
 * Lets the slotsChanged update of item-combiner and grindstone menus be cancelled while
 * GeneratedMenuBatchState reports suppression for that menu. Each decision for those menus is
 * recorded in GeneratedRecipeDiagnostics.
 */
package org.galderen.jeirewired.fabric263.mixin;

import net.minecraft.world.Container;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.GrindstoneMenu;
import net.minecraft.world.inventory.ItemCombinerMenu;

import org.galderen.jeirewired.fabric263.shared.jeirewired.GeneratedMenuBatchState;
import org.galderen.shared.jeirewired.GeneratedRecipeDiagnostics;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Holder class only; the mixin is the nested class.
 */
public final class GeneratedMenuUpdateGuardFabricMixin {
    private GeneratedMenuUpdateGuardFabricMixin() {
    }

    @Mixin(AbstractContainerMenu.class)
    public static abstract class SlotUpdates {
        /**
         * Setting require to 0 keeps loading going even if this injection finds no target.
         */
        @Inject(method = "slotsChanged", at = @At("HEAD"), cancellable = true,
                remap = false, require = 0)
        private void jeirewired$skipIntermediateUpdate(Container container, CallbackInfo ci) {
            Object menu = this;
            // Every other menu type returns here untouched, without being recorded.
            if (!(menu instanceof ItemCombinerMenu) && !(menu instanceof GrindstoneMenu)) {
                return;
            }
            // Both suppressed and passed-through updates are counted, so the diagnostics reflect
            // every call that reached this check.
            boolean suppress = GeneratedMenuBatchState.suppresses(this);
            GeneratedRecipeDiagnostics.recordMenuUpdate(suppress);
            if (suppress) {
                ci.cancel();
            }
        }
    }
}
