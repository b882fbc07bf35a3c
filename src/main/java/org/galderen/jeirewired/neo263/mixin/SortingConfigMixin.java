/*
 * After JEI's SortingConfig builds a comparator, it is swapped for one from SortRankLookup, built
 * over the config's sorted list and the same key function. The swap is skipped when sorted has
 * fewer than eight entries or when the jeirewired.startupBaseline system property is true, leaving
 * JEI's comparator in place.
 */
package org.galderen.jeirewired.neo263.mixin;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.function.Function;

import org.galderen.jeirewired.neo263.shared.jeirewired.SortRankLookup;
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
     * Boolean.getBoolean reads this once at class load, so it is set with
     * -Djeirewired.startupBaseline=true and does not change at runtime.
     */
    @Unique
    private static final boolean JEIREWIRED_STARTUP_BASELINE = Boolean.getBoolean("jeirewired.startupBaseline");

    @Shadow
    private List<T> sorted;

    @SuppressWarnings("unchecked")
    @Inject(
            method = "getComparator",
            at = @At("RETURN"),
            cancellable = true
    )
    private <V> void jeirewired$indexSortOrder(Collection<T> sort, Function<V, T> toSortKey, CallbackInfoReturnable<Comparator<V>> callback) {
        // The sort argument is not used; ranks come from sorted. A 5-entry list keeps JEI's
        // comparator, while an 8-entry list gets the SortRankLookup one.
        if (!JEIREWIRED_STARTUP_BASELINE && this.sorted.size() >= 8) {
            callback.setReturnValue(SortRankLookup.comparator(this.sorted, toSortKey));
        }
    }
}
