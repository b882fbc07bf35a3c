/*
 * Replaces ListElementInfo.getStrings, which turns a tooltip into its set of search strings, with
 * TooltipSearchTokens.extract. When the jeirewired.startupBaseline system property is true, JEI's
 * own method runs instead.
 */
package org.galderen.jeirewired.neo262.mixin;

import java.util.List;
import java.util.Set;

import mezz.jei.gui.ingredients.ListElementInfo;

import net.minecraft.network.chat.FormattedText;

import org.galderen.jeirewired.neo262.shared.jeirewired.TooltipSearchTokens;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = ListElementInfo.class, remap = false)
public abstract class TooltipSearchTokensMixin {

 /**
  * Read once at class load.
  */
 @Unique private static final boolean JEIREWIRED_STARTUP_BASELINE = Boolean.getBoolean("jeirewired.startupBaseline");

 @Inject(method = "getStrings", at = @At("HEAD"), cancellable = true)
 private static void jeirewired$tokenizeTooltip(
  final List<? extends FormattedText> tooltip,
  final CallbackInfoReturnable<Set<String>> cir
 ) {
  // When the property is set, the callback returns without a value, so nothing is cancelled and
  // the original getStrings body runs.
  if (!JEIREWIRED_STARTUP_BASELINE) {
   cir.setReturnValue(TooltipSearchTokens.extract(tooltip));
  }
 }
}
