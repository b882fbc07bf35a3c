/*
 * Replaces how a tooltip becomes search strings. Unless the startup baseline flag is set,
 * ListElementInfo.getStrings returns whatever TooltipSearchTokens.extract produces, and the
 * original body never runs.
 */
package org.galderen.jeirewired.neo1211.mixin;

import java.util.List;
import java.util.Set;

import mezz.jei.gui.ingredients.ListElementInfo;

import net.minecraft.network.chat.FormattedText;

import org.galderen.jeirewired.neo1211.shared.jeirewired.TooltipSearchTokens;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = ListElementInfo.class, remap = false)
public abstract class TooltipSearchTokensMixin {
    /**
     * Read once from the system property jeirewired.startupBaseline when the class loads; setting
     * it later changes nothing.
     */
    @Unique
    private static final boolean JEIREWIRED_STARTUP_BASELINE = Boolean.getBoolean("jeirewired.startupBaseline");

    @Inject(method = "getStrings", at = @At("HEAD"), cancellable = true)
    private static void jeirewired$tokenizeTooltip(List<? extends FormattedText> tooltip, CallbackInfoReturnable<Set<String>> cir) {
        if (JEIREWIRED_STARTUP_BASELINE) {
            return;
        }
        cir.setReturnValue(TooltipSearchTokens.extract(tooltip));
    }
}
