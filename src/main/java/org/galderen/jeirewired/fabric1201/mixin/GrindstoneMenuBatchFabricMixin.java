/*
 * Lets JEI's Fabric grindstone result lookup run its own path unless the system property
 * jeirewired.disableGeneratedMenuBatch is true. The handler passes method_7972 results of both
 * stacks to slots 0 and 1 inside a GeneratedMenuBatchState suppress/restore pair. It then calls
 * jeirewired$invokeCreateResult once and returns a method_7972 result of slot 2's stack,
 * cancelling JEI's body.
 */
package org.galderen.jeirewired.fabric1201.mixin;

import mezz.jei.fabric.platform.RecipeHelper;

import net.minecraft.class_1799;
import net.minecraft.class_3803;

import org.galderen.jeirewired.fabric1201.shared.jeirewired.GeneratedMenuBatchState;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = RecipeHelper.class, remap = false)
public abstract class GrindstoneMenuBatchFabricMixin {
    /**
     * Read once at class load, so changing the property later has no effect.
     */
    private static final boolean ENABLED = !Boolean.getBoolean("jeirewired.disableGeneratedMenuBatch");

    @Inject(method = "getGrindstoneResult", at = @At("HEAD"), cancellable = true)
    private void jeirewired$batchInputUpdates(class_3803 menu, class_1799 topStack, class_1799 bottomStack,
                                              CallbackInfoReturnable<class_1799> cir) {
        if (!ENABLED) {
            return;
        }
        Object previous = GeneratedMenuBatchState.suppress(menu);
        try {
            menu.method_7611(0).method_7673(topStack.method_7972());
            menu.method_7611(1).method_7673(bottomStack.method_7972());
        } finally {
            // Runs in finally, so the previous state is put back even if a slot update throws.
            GeneratedMenuBatchState.restore(previous);
        }
        ((GrindstoneMenuResultInvokerMixin) (Object) menu).jeirewired$invokeCreateResult();
        cir.setReturnValue(menu.method_7611(2).method_7677().method_7972());
    }
}
