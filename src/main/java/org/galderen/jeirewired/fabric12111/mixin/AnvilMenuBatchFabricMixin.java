/*
 * Wraps AnvilHelper.setAnvilMenu in a batch tracked by GeneratedMenuBatchState, unless the
 * jeirewired.disableGeneratedMenuBatch property is true. At entry it records whether either input
 * slot differs from the stacks being placed. At return, if the state says so and a menu was
 * returned, it calls method_24928 itself, and any failure there is logged and turns the result
 * into null.
 */
package org.galderen.jeirewired.fabric12111.mixin;

import com.mojang.logging.LogUtils;

import mezz.jei.common.util.ErrorUtil;
import mezz.jei.library.plugins.vanilla.anvil.AnvilHelper;

import net.minecraft.class_1706;
import net.minecraft.class_1799;

import org.galderen.jeirewired.fabric12111.shared.jeirewired.GeneratedMenuBatchState;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = AnvilHelper.class, remap = false)
public abstract class AnvilMenuBatchFabricMixin {
    /**
     * Read once when the class loads, so changing the property later has no effect.
     */
    private static final boolean ENABLED = !Boolean.getBoolean("jeirewired.disableGeneratedMenuBatch");

    @Inject(method = "setAnvilMenu", at = @At("HEAD"))
    private static void jeirewired$beginBatch(class_1706 menu, class_1799 left, class_1799 right, CallbackInfoReturnable<class_1706> cir) {
        if (ENABLED) {
            // Compared before setAnvilMenu runs: true when slot 0 or slot 1 fails the method_7973
            // check against left or right.
            boolean changed = !class_1799.method_7973(menu.method_7611(0).method_7677(), left)
                    || !class_1799.method_7973(menu.method_7611(1).method_7677(), right);
            GeneratedMenuBatchState.beginAnvil(menu, changed);
        }
    }

    @Inject(method = "setAnvilMenu", at = @At("RETURN"), cancellable = true)
    private static void jeirewired$finishBatch(class_1706 menu, class_1799 left, class_1799 right, CallbackInfoReturnable<class_1706> cir) {
        if (ENABLED
                && GeneratedMenuBatchState.finishAnvil(menu)
                && cir.getReturnValue() != null) {
            try {
                menu.method_24928();
            } catch (LinkageError | RuntimeException error) {
                LogUtils.getLogger().error("Could not set anvil recipe for: ({} and {}).", ErrorUtil.getItemStackInfo(left), ErrorUtil.getItemStackInfo(right), error);
                cir.setReturnValue(null);
            }
        }
    }
}
