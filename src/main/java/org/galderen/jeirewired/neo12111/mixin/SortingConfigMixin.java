/*
 * Replaces the comparator returned by JEI's SortingConfig.getComparator with one that
 * SortRankLookup builds from the config's sorted list and the caller's key getter. The swap
 * happens at RETURN, after the original has built its own comparator. It is skipped for lists of
 * fewer than eight entries, or when the jeirewired.startupBaseline system property is true.
 */
package org.galderen.jeirewired.neo12111.mixin;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.function.Function;

import org.galderen.jeirewired.neo12111.shared.jeirewired.SortRankLookup;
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

    @Shadow
    private List<T> sorted;

    /**
     * This is read once at class load, and Boolean.getBoolean is true only when the property
     * equals "true", ignoring case.
     */
    @Unique
    private static final boolean JEIREWIRED_STARTUP_BASELINE = Boolean.getBoolean("jeirewired.startupBaseline");

    @Inject(method = "getComparator", at = @At("RETURN"), cancellable = true)
    private <V> void jeirewired$indexSortOrder(Collection<T> configuredOrder, Function<V, T> keyGetter, CallbackInfoReturnable<Comparator<V>> cir) {
        if (JEIREWIRED_STARTUP_BASELINE) {
            return;
        }

        int size = sorted.size();
        if (size < 8) {
            return;
        }

        cir.setReturnValue(SortRankLookup.comparator(sorted, keyGetter));
    }
}
