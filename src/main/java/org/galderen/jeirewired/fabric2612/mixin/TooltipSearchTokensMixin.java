/*
 * Cancels JEI's ListElementInfo.getStrings at its head and returns the tokens from
 * TooltipSearchTokens.extract instead, so JEI's own body never runs. Setting the
 * jeirewired.startupBaseline system property to true keeps JEI's original getStrings.
 */
package org.galderen.jeirewired.fabric2612.mixin;

import java.util.List;
import java.util.Set;

import mezz.jei.gui.ingredients.ListElementInfo;

import net.minecraft.network.chat.FormattedText;

import org.galderen.jeirewired.fabric2612.shared.jeirewired.TooltipSearchTokens;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * tokenizes item tooltip lines for search
 */
@Mixin(value = ListElementInfo.class, remap = false)
public abstract class TooltipSearchTokensMixin {

    /**
     * Read once at class load, like the same flag in SortingConfigMixin, so changing it at runtime
     * does nothing.
     */
    @Unique
    private static final boolean JEIREWIRED_STARTUP_BASELINE = Boolean.getBoolean("jeirewired.startupBaseline");

    @Inject(method = "getStrings", at = @At("HEAD"), cancellable = true)
    private static void jeirewired$tokenizeTooltip(List<? extends FormattedText> tooltip, CallbackInfoReturnable<Set<String>> cir) {
        if (!JEIREWIRED_STARTUP_BASELINE) {
            cir.setReturnValue(TooltipSearchTokens.extract(tooltip));
        }
    }
}
