/*
 * Takes over JEI's static ListElementInfo.getStrings, which yields a set of strings for a tooltip,
 * and returns the set built by TooltipSearchTokens.extract instead.
 */
package org.galderen.jeirewired.fabric262.mixin;

import java.util.List;
import java.util.Set;

import mezz.jei.gui.ingredients.ListElementInfo;

import net.minecraft.network.chat.FormattedText;

import org.galderen.jeirewired.fabric262.shared.jeirewired.TooltipSearchTokens;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = ListElementInfo.class, remap = false)
public abstract class TooltipSearchTokensMixin {
    /**
     * Read once when the class loads; starting with -Djeirewired.startupBaseline=true leaves JEI's
     * own code in charge.
     */
    @Unique
    private static final boolean JEIREWIRED_STARTUP_BASELINE = Boolean.getBoolean("jeirewired.startupBaseline");

    @Inject(method = "getStrings", at = @At("HEAD"), cancellable = true)
    private static void jeirewired$tokenizeTooltip(List<? extends FormattedText> tooltip,
                                                   CallbackInfoReturnable<Set<String>> callback) {
        // The inject sits at the head and is cancelled, so with the flag off JEI's body never runs
        // for any tooltip.
        if (!JEIREWIRED_STARTUP_BASELINE) {
            callback.setReturnValue(TooltipSearchTokens.extract(tooltip));
        }
    }
}
