/*
 * Wraps JEI's AnvilHelper.setAnvilMenu in a batch. On entry it records whether the requested left
 * or right stack differs from what the menu's slots 0 and 1 hold, and opens the batch in
 * GeneratedMenuBatchState. On return it closes the batch and, if the state reports a change, calls
 * the menu's update once. Because the begin and finish state lives in GeneratedMenuBatchState,
 * each HEAD injection relies on the matching RETURN injection to finish the batch.
 */
package org.galderen.jeirewired.fabric1201.mixin;

import com.mojang.logging.LogUtils;

import mezz.jei.library.plugins.vanilla.anvil.AnvilHelper;

import net.minecraft.class_1706;
import net.minecraft.class_1799;

import org.galderen.jeirewired.fabric1201.shared.jeirewired.GeneratedMenuBatchState;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = AnvilHelper.class, remap = false)
public abstract class AnvilMenuBatchFabricMixin {
    /**
     * Read once at class load; -Djeirewired.disableGeneratedMenuBatch=true makes both injections
     * do nothing, leaving setAnvilMenu unchanged.
     */
    private static final boolean ENABLED = !Boolean.getBoolean("jeirewired.disableGeneratedMenuBatch");

    @Inject(method = "setAnvilMenu", at = @At("HEAD"))
    private static void jeirewired$beginBatch(
            class_1706 anvilMenu,
            class_1799 left,
            class_1799 right,
            CallbackInfoReturnable<class_1706> cir
    ) {
        if (ENABLED) {
            // The flag is true if either slot's current stack is not equal to the requested stack
            // for that side.
            boolean changed = !class_1799.method_7973(anvilMenu.method_7611(0).method_7677(), left)
                    || !class_1799.method_7973(anvilMenu.method_7611(1).method_7677(), right);
            GeneratedMenuBatchState.beginAnvil(anvilMenu, changed);
        }
    }

    @Inject(method = "setAnvilMenu", at = @At("RETURN"), cancellable = true)
    private static void jeirewired$finishBatch(CallbackInfoReturnable<class_1706> cir) {
        if (!ENABLED) {
            return;
        }

        class_1706 menu = cir.getReturnValue();
        // A null menu still finishes the batch, through the no-argument overload, so the state
        // opened at HEAD is closed either way.
        boolean changed = menu == null
                ? GeneratedMenuBatchState.finishAnvil()
                : GeneratedMenuBatchState.finishAnvil(menu);
        // Nothing is recomputed when the finish reports no change or there is no menu to update.
        if (!changed || menu == null) {
            return;
        }

        try {
            menu.method_24928();
        } catch (LinkageError | RuntimeException error) {
            LogUtils.getLogger().error("Could not set anvil recipe after a batched menu update.", error);
            cir.setReturnValue(null);
        }
    }
}
