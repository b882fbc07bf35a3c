/*
 * After SortingConfig.getComparator returns, swaps its comparator for one that SortRankLookup
 * builds from the config's sorted list and the same key function. @Pseudo lets the mixin be
 * skipped when that target class is absent.
 */
package org.galderen.jeirewired.fabric263.mixin;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.function.Function;

import org.galderen.jeirewired.fabric263.shared.jeirewired.SortRankLookup;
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
     * Read once at class load from the system property jeirewired.startupBaseline; when true,
     * JEI's comparator is kept.
     */
    @Unique
    private static final boolean JEIREWIRED_STARTUP_BASELINE =
            Boolean.getBoolean("jeirewired.startupBaseline");

    @Shadow
    private List<T> sorted;

    @Inject(method = "getComparator", at = @At("RETURN"), cancellable = true)
    private <V> void jeirewired$indexSortOrder(
            Collection<T> values,
            Function<V, T> key,
            CallbackInfoReturnable<Comparator<V>> callback) {
        // Short lists keep JEI's comparator: a sorted list of 5 returns here, one of 8 is
        // replaced.
        if (JEIREWIRED_STARTUP_BASELINE || this.sorted.size() < 8) {
            return;
        }
        callback.setReturnValue(SortRankLookup.comparator(this.sorted, key));
    }
}
