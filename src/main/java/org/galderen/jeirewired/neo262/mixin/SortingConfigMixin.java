/*
 * Replaces the comparator from SortingConfig.getComparator with one from SortRankLookup built over
 * the config's sorted list. This is skipped when the jeirewired.startupBaseline system property is
 * true or when the list is short.
 */
package org.galderen.jeirewired.neo262.mixin;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.function.Function;

import org.galderen.jeirewired.neo262.shared.jeirewired.SortRankLookup;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "mezz.jei.common.config.sorting.SortingConfig", remap = false)
public abstract class SortingConfigMixin<T> {

 /**
  * The property is read once at class load, so launching with -Djeirewired.startupBaseline=true
  * keeps JEI's comparator for the whole session.
  */
 @Unique private static final boolean JEIREWIRED_STARTUP_BASELINE = Boolean.getBoolean("jeirewired.startupBaseline");

 /**
  * This is the configured sort order that SortRankLookup.comparator ranks values against.
  */
 @Shadow private List<T> sorted;

 @Inject(method = "getComparator", at = @At("RETURN"), cancellable = true)
 private <V> void jeirewired$indexSortOrder(
  final Collection<T> ignored,
  final Function<V, T> getter,
  final CallbackInfoReturnable<Comparator<V>> cir
 ) {
  // Short sort lists keep the original comparator.
  if (JEIREWIRED_STARTUP_BASELINE || this.sorted.size() < 8) {
   return;
  }
  cir.setReturnValue(SortRankLookup.comparator(this.sorted, getter));
 }
}
