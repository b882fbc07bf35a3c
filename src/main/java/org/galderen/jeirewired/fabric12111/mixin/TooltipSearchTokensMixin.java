/*
 * Cancels ListElementInfo.getStrings before its body runs and returns the token set that
 * TooltipSearchTokens.extract builds from the given lines. This is skipped when the
 * jeirewired.startupBaseline system property was true at class load.
 */
package org.galderen.jeirewired.fabric12111.mixin;

import java.util.List;
import java.util.Set;

import mezz.jei.gui.ingredients.ListElementInfo;

import net.minecraft.class_5348;

import org.galderen.jeirewired.fabric12111.shared.jeirewired.TooltipSearchTokens;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = ListElementInfo.class, remap = false)
public abstract class TooltipSearchTokensMixin {

    @Unique
        private static final boolean JEIREWIRED_STARTUP_BASELINE = Boolean.getBoolean("jeirewired.startupBaseline");

    @Inject(method = "getStrings", at = @At("HEAD"), cancellable = true)
    private static void jeirewired$tokenizeTooltip(List<? extends class_5348> lines,
            CallbackInfoReturnable<Set<String>> callback) {
        // Returning without a value lets the original getStrings run unchanged.
        if (JEIREWIRED_STARTUP_BASELINE) {
            return;
        }
        callback.setReturnValue(TooltipSearchTokens.extract(lines));
    }
}
