/*
 * Replaces JEI's grindstone result lookup. It writes both inputs into the menu while updates are
 * suppressed, then computes the result once through the createResult invoker and returns a copy of
 * the output slot.
 */
package org.galderen.jeirewired.fabric262.mixin;

import mezz.jei.fabric.platform.RecipeHelper;

import net.minecraft.world.inventory.GrindstoneMenu;
import net.minecraft.world.item.ItemStack;

import org.galderen.jeirewired.fabric262.shared.jeirewired.GeneratedMenuBatchState;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = RecipeHelper.class, remap = false)
public abstract class GrindstoneMenuBatchFabricMixin {
    /**
     * Read once at class load; setting the system property to true keeps JEI's original method.
     */
    private static final boolean ENABLED = !Boolean.getBoolean("jeirewired.disableGeneratedMenuBatch");

    @Inject(method = "getGrindstoneResult", at = @At("HEAD"), cancellable = true)
    private void jeirewired$batchInputUpdates(GrindstoneMenu menu, ItemStack input, ItemStack additional, CallbackInfoReturnable<ItemStack> callback) {
        if (!ENABLED) {
            return;
        }

        Object previous = GeneratedMenuBatchState.suppress(menu);
        try {
            menu.getSlot(0).set(input.copy());
            menu.getSlot(1).set(additional.copy());
        } finally {
            // Restores whatever suppression state was active before, so nested batches unwind even
            // if a slot write throws.
            GeneratedMenuBatchState.restore(previous);
        }

        ((GrindstoneMenuResultInvokerMixin) (Object) menu).jeirewired$invokeCreateResult();
        callback.setReturnValue(menu.getSlot(2).getItem().copy());
    }
}
