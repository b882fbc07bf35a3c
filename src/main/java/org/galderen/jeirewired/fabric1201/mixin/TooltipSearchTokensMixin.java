/*
 * Replaces JEI's static ListElementInfo.getStrings with TooltipSearchTokens.extract, so a list
 * element's search strings come from that tokenizer, unless the jeirewired.startupBaseline system
 * property is true.
 */
package org.galderen.jeirewired.fabric1201.mixin;

import java.util.List;
import java.util.Set;

import mezz.jei.gui.ingredients.ListElementInfo;

import net.minecraft.class_5348;

import org.galderen.jeirewired.fabric1201.shared.jeirewired.TooltipSearchTokens;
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
            List<? extends class_5348> tooltip,
            CallbackInfoReturnable<Set<String>> cir) {
        // With the baseline property set, no return value is given and JEI's own getStrings body
        // runs; setReturnValue on its own also cancels the original.
        if (!JEIREWIRED_STARTUP_BASELINE) {
            cir.setReturnValue(TooltipSearchTokens.extract(tooltip));
        }
    }
}
