/*
 * Replaces how JEI's ListElementInfo turns tooltip lines into search strings by handing the lines
 * to TooltipSearchTokens.extract.
 */
package org.galderen.jeirewired.neo2612.mixin;

import java.util.List;
import java.util.Set;

import mezz.jei.gui.ingredients.ListElementInfo;

import net.minecraft.network.chat.FormattedText;

import org.galderen.jeirewired.neo2612.shared.jeirewired.TooltipSearchTokens;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = ListElementInfo.class, remap = false)
public abstract class TooltipSearchTokensMixin {
    /**
     * Read once when the class loads. Setting -Djeirewired.startupBaseline=true leaves JEI's own
     * tokenizing in place.
     */
    @Unique
    private static final boolean JEIREWIRED_STARTUP_BASELINE = Boolean.getBoolean("jeirewired.startupBaseline");

    // Replaces JEI's tooltip tokenizing unless the baseline flag is set.
    @Inject(method = "getStrings", at = @At("HEAD"), cancellable = true)
    private static void jeirewired$tokenizeTooltip(final List<? extends FormattedText> tooltipLines, final CallbackInfoReturnable<Set<String>> ci) {
        // When the flag is set, no value is returned here and JEI's body runs as usual. Otherwise,
        // the cancelled call returns the set from extract, built from the same tooltip lines JEI
        // would have used.
        if (!JEIREWIRED_STARTUP_BASELINE) {
            ci.setReturnValue(TooltipSearchTokens.extract(tooltipLines));
        }
    }
}
