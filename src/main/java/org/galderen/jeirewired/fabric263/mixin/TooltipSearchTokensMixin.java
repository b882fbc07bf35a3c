/*
 * Takes over ListElementInfo.getStrings at its start and returns the token set from
 * TooltipSearchTokens.extract for the tooltip lines. Setting the return value on a cancellable
 * HEAD injection means JEI's own body never runs.
 */
package org.galderen.jeirewired.fabric263.mixin;

import java.util.List;
import java.util.Set;

import mezz.jei.gui.ingredients.ListElementInfo;

import net.minecraft.network.chat.FormattedText;

import org.galderen.jeirewired.fabric263.shared.jeirewired.TooltipSearchTokens;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = ListElementInfo.class, remap = false)
public abstract class TooltipSearchTokensMixin {
    @Unique
    private static final boolean JEIREWIRED_STARTUP_BASELINE =
            Boolean.getBoolean("jeirewired.startupBaseline");

    @Inject(method = "getStrings", at = @At("HEAD"), cancellable = true)
    private static void jeirewired$tokenizeTooltip(
            List<? extends FormattedText> lines,
            CallbackInfoReturnable<Set<String>> callback) {
        // When the system property jeirewired.startupBaseline is true, the callback is left alone
        // and JEI's own tokenizing runs.
        if (!JEIREWIRED_STARTUP_BASELINE) {
            callback.setReturnValue(TooltipSearchTokens.extract(lines));
        }
    }
}
