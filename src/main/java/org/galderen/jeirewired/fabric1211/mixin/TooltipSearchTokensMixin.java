/*
 * Replaces ListElementInfo.getStrings with TooltipSearchTokens.extract over the same tooltip
 * lines. It does not do so when -Djeirewired.startupBaseline=true is set at class load, in which
 * case the original method runs.
 */
package org.galderen.jeirewired.fabric1211.mixin;

import java.util.List;
import java.util.Set;

import mezz.jei.gui.ingredients.ListElementInfo;

import net.minecraft.class_5348;

import org.galderen.jeirewired.fabric1211.shared.jeirewired.TooltipSearchTokens;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = ListElementInfo.class, remap = false)
public abstract class TooltipSearchTokensMixin {
    @Unique
    private static final boolean JEIREWIRED_STARTUP_BASELINE = Boolean.getBoolean("jeirewired.startupBaseline");

    /**
     * The handler is static because getStrings is; setting the value at HEAD cancels the original
     * body entirely.
     */
    @Inject(method = "getStrings", at = @At("HEAD"), cancellable = true)
    private static void jeirewired$tokenizeTooltip(List<? extends class_5348> lines, CallbackInfoReturnable<Set<String>> callback) {
        if (JEIREWIRED_STARTUP_BASELINE) {
            return;
        }
        callback.setReturnValue(TooltipSearchTokens.extract(lines));
    }
}
