/*
 * Replaces JEI's getGrindstoneResult on Fabric unless the system property
 * jeirewired.disableGeneratedMenuBatch is true. Both inputs are written into slots 0 and 1 while
 * GeneratedMenuBatchState marks the menu suppressed, which the guard on method_7609 checks. The
 * result method is then invoked once, and the stack at index 2 is returned.
 */
package org.galderen.jeirewired.fabric12111.mixin;

import mezz.jei.fabric.platform.RecipeHelper;

import net.minecraft.class_1799;
import net.minecraft.class_3803;

import org.galderen.jeirewired.fabric12111.shared.jeirewired.GeneratedMenuBatchState;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = RecipeHelper.class, remap = false)
public abstract class GrindstoneMenuBatchFabricMixin {

    /**
     * Read once at class load, so changing the property later has no effect.
     */
    private static final boolean ENABLED =
            !Boolean.getBoolean("jeirewired.disableGeneratedMenuBatch");

    @Inject(method = "getGrindstoneResult", at = @At("HEAD"), cancellable = true)
    private void jeirewired$batchInputUpdates(class_3803 menu, class_1799 left, class_1799 right, CallbackInfoReturnable<class_1799> callback) {
        if (!ENABLED) {
            return;
        }

        // Fill both input slots with menu updates suppressed, then compute the result once
        Object previous = GeneratedMenuBatchState.suppress(menu);
        try {
            menu.method_7611(0).method_7673(left.method_7972());
            menu.method_7611(1).method_7673(right.method_7972());
        } finally {
            // Hands back the value that suppress returned, inside finally, so it runs even if a
            // slot write throws.
            GeneratedMenuBatchState.restore(previous);
        }
        ((GrindstoneMenuResultInvokerMixin) menu).jeirewired$invokeCreateResult();
        // Setting the return value cancels the original method.
        callback.setReturnValue(menu.method_7611(2).method_7677().method_7972());
    }
}
