/*
 * Brackets JEI's setAnvilMenu in a batch held by GeneratedMenuBatchState. On entry it tells the
 * batch whether either slot's current stack differs from the incoming left or right stack. On
 * return it asks the batch whether this call finishes it, and only then runs method_24928 on the
 * menu. If that step throws, the stacks are logged and the call's result becomes null.
 */
package org.galderen.jeirewired.fabric1211.mixin;

import com.mojang.logging.LogUtils;

import mezz.jei.common.util.ErrorUtil;
import mezz.jei.library.plugins.vanilla.anvil.AnvilHelper;

import net.minecraft.class_1706;
import net.minecraft.class_1799;

import org.galderen.jeirewired.fabric1211.shared.jeirewired.GeneratedMenuBatchState;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Wraps JEI's anvil menu setup in a generated-menu batch and recomputes the
 * anvil result once when the batch finishes.
 */
@Mixin(value = AnvilHelper.class, remap = false)
public abstract class AnvilMenuBatchFabricMixin {
    /**
     * Read once at class load, so the property must be set before startup; when it is true, both
     * hooks do nothing.
     */
    private static final boolean ENABLED = !Boolean.getBoolean("jeirewired.disableGeneratedMenuBatch");

    @Inject(method = "setAnvilMenu", at = @At("HEAD"))
    private static void jeirewired$beginBatch(class_1706 menu, class_1799 left, class_1799 right,
            CallbackInfoReturnable<class_1706> cir) {
        if (ENABLED) {
            // Slot 0 is compared with left and slot 1 with right; inputChanged is true if either
            // comparison with method_7973 fails.
            boolean inputChanged = !class_1799.method_7973(menu.method_7611(0).method_7677(), left)
                    || !class_1799.method_7973(menu.method_7611(1).method_7677(), right);
            GeneratedMenuBatchState.beginAnvil(menu, inputChanged);
        }
    }

    @Inject(method = "setAnvilMenu", at = @At("RETURN"), cancellable = true)
    private static void jeirewired$finishBatch(class_1706 menu, class_1799 left, class_1799 right,
            CallbackInfoReturnable<class_1706> cir) {
        // Skips the final step when batching is off, when finishAnvil returns false, or when JEI
        // already returned null.
        if (!ENABLED || !GeneratedMenuBatchState.finishAnvil(menu) || cir.getReturnValue() == null) return;
        try {
            menu.method_24928();
        } catch (LinkageError | RuntimeException e) {
            LogUtils.getLogger().error("Could not set anvil recipe for: ({} and {}).",
                    ErrorUtil.getItemStackInfo(left), ErrorUtil.getItemStackInfo(right), e);
            // The caller receives null in place of the menu after a failed recompute.
            cir.setReturnValue(null);
        }
    }
}
