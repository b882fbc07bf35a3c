/*
 * Answers ListElementInfo.getStrings from TooltipSearchTokens.extract for the given tooltip lines.
 * When jeirewired.startupBaseline is true, the original method runs instead.
 */
package org.galderen.jeirewired.forge1211.mixin;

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

    @Inject(method = "getStrings", at = @At("HEAD"), cancellable = true)
    private static void jeirewired$tokenizeTooltip(List<? extends FormattedText> lines, CallbackInfoReturnable<Set<String>> callback) {
        // Without a return value the callback does not cancel, so the baseline flag leaves the
        // original method in charge. The flag is read once at class load.
        if (!JEIREWIRED_STARTUP_BASELINE) {
            callback.setReturnValue(TooltipSearchTokens.extract(lines));
        }
    }
}
