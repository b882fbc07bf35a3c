/*
 * Replaces JEI's Fabric grindstone result lookup: both inputs are placed in the menu with
 * slot-change updates suppressed, then createResult runs once and a copy of output slot 2 is
 * returned. Setting the system property jeirewired.disableGeneratedMenuBatch to true leaves JEI's
 * own method in charge.
 */
package org.galderen.jeirewired.fabric2612.mixin;

import mezz.jei.fabric.platform.RecipeHelper;

import net.minecraft.world.inventory.GrindstoneMenu;
import net.minecraft.world.item.ItemStack;

import org.galderen.jeirewired.fabric2612.shared.jeirewired.GeneratedMenuBatchState;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = RecipeHelper.class, remap = false)
public abstract class GrindstoneMenuBatchFabricMixin {
    private static final boolean ENABLED =
            !Boolean.getBoolean("jeirewired.disableGeneratedMenuBatch");

    @Inject(method = "getGrindstoneResult", at = @At("HEAD"), cancellable = true)
    private void jeirewired$batchInputUpdates(GrindstoneMenu menu, ItemStack input,
            ItemStack additional, CallbackInfoReturnable<ItemStack> callback) {
        if (!ENABLED) {
            return;
        }
        // suppress hands back the prior state, which is restored in finally so an exception from
        // either set cannot leave the menu suppressed.
        Object previous = GeneratedMenuBatchState.suppress(menu);
        try {
            // Copies go into the slots so the menu never holds the caller's stacks.
            menu.getSlot(0).set(input.copy());
            menu.getSlot(1).set(additional.copy());
        } finally {
            GeneratedMenuBatchState.restore(previous);
        }
        ((GrindstoneMenuResultInvokerMixin)menu).jeirewired$invokeCreateResult();
        // The output is copied so later changes to the menu's slot do not alter the stack handed
        // back.
        callback.setReturnValue(menu.getSlot(2).getItem().copy());
    }
}
