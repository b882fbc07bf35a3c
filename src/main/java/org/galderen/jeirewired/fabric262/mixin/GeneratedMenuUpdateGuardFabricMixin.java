/*
 * Holds a mixin that skips slotsChanged on item-combiner and grindstone menus while
 * GeneratedMenuBatchState marks the menu as suppressed, and records each decision in
 * GeneratedRecipeDiagnostics. The outer class is only a container and cannot be instantiated.
 */
package org.galderen.jeirewired.fabric262.mixin;

import net.minecraft.world.Container;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.GrindstoneMenu;
import net.minecraft.world.inventory.ItemCombinerMenu;

import org.galderen.jeirewired.fabric262.shared.jeirewired.GeneratedMenuBatchState;
import org.galderen.shared.jeirewired.GeneratedRecipeDiagnostics;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

public final class GeneratedMenuUpdateGuardFabricMixin {
    private GeneratedMenuUpdateGuardFabricMixin() {
    }

    @Mixin(AbstractContainerMenu.class)
    public abstract static class SlotUpdates {
        /**
         * With require = 0, the game still starts if this injection finds no target method.
         */
        @Inject(method = "slotsChanged", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
        private void jeirewired$skipIntermediateUpdate(Container container, CallbackInfo callback) {
            // At runtime this is the target menu, so widen to Object before testing its type
            Object menu = this;
            // Other menu types return before any diagnostics are recorded, so their updates always
            // run.
            if (!(menu instanceof ItemCombinerMenu) && !(menu instanceof GrindstoneMenu)) {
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
