/*
 * Replaces JEI's Fabric grindstone result lookup. Both input slots of the given menu are filled
 * while slot updates are suppressed, createResult is then run once, and a copy of slot 2 is
 * returned.
 */
package org.galderen.jeirewired.fabric263.mixin;

import mezz.jei.fabric.platform.RecipeHelper;

import net.minecraft.world.inventory.GrindstoneMenu;
import net.minecraft.world.item.ItemStack;

import org.galderen.jeirewired.fabric263.shared.jeirewired.GeneratedMenuBatchState;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = RecipeHelper.class, remap = false)
public abstract class GrindstoneMenuBatchFabricMixin {
    /**
     * On unless the system property jeirewired.disableGeneratedMenuBatch is "true"; the value is
     * read once when the class is initialized.
     */
    private static final boolean ENABLED =
            !Boolean.getBoolean("jeirewired.disableGeneratedMenuBatch");

    @Inject(method = "getGrindstoneResult", at = @At("HEAD"), cancellable = true)
    private void jeirewired$batchInputUpdates(GrindstoneMenu menu,
            ItemStack itemStack1,
            ItemStack itemStack2,
            CallbackInfoReturnable<ItemStack> cir) {
        // When disabled, the original lookup runs.
        if (!ENABLED) {
            return;
        }
        // Fill both inputs without triggering a result update per slot, then compute the result once
        Object previous = GeneratedMenuBatchState.suppress(menu);
        try {
            // Copies go into the slots, so the caller's stacks are never held by the menu.
            menu.getSlot(0).set(itemStack1.copy());
            menu.getSlot(1).set(itemStack2.copy());
        } finally {
            GeneratedMenuBatchState.restore(previous);
        }
        ((GrindstoneMenuResultInvokerMixin)(Object)menu).jeirewired$invokeCreateResult();
        // A copy is returned, so later changes to the menu's output slot do not alter the returned
        // stack.
        cir.setReturnValue(menu.getSlot(2).getItem().copy());
    }
}
