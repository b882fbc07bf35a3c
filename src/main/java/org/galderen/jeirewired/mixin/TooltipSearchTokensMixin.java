/*
 * Cuts off JEI's getStrings at its start and returns the token set from
 * TooltipSearchTokens.extract, unless the jeirewired.startupBaseline system property is true.
 */
package org.galderen.jeirewired.mixin;

import java.util.List;
import java.util.Set;

import mezz.jei.gui.ingredients.ListElementInfo;

import net.minecraft.network.chat.FormattedText;

import org.galderen.jeirewired.forge1211.shared.jeirewired.TooltipSearchTokens;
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

    /**
     * Replaces JEI's tooltip tokenizing with the shared extractor unless the
     * startup baseline is requested.
     */
    @Inject(method = "getStrings", at = @At("HEAD"), cancellable = true)
    private static void jeirewired$tokenizeTooltip(
            List<? extends FormattedText> lines,
            CallbackInfoReturnable<Set<String>> callback
    ) {
        // setReturnValue on a cancellable HEAD injection returns at once, so none of the original
        // getStrings body runs. With the baseline flag set, the callback is left untouched and JEI
        // tokenizes as usual.
        if (!JEIREWIRED_STARTUP_BASELINE) {
            callback.setReturnValue(TooltipSearchTokens.extract(lines));
        }
    }
}
