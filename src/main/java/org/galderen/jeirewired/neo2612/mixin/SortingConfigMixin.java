/*
 * Replaces the comparator returned by SortingConfig.getComparator with one that SortRankLookup
 * builds from the sorted config list, unless a system property asks for JEI's baseline behaviour.
 */
package org.galderen.jeirewired.neo2612.mixin;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.function.Function;

import org.galderen.jeirewired.neo2612.shared.jeirewired.SortRankLookup;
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
     * Read once when the class loads. Launching with -Djeirewired.startupBaseline=true keeps JEI's
     * comparator.
     */
    @Unique
    private static final boolean JEIREWIRED_STARTUP_BASELINE = Boolean.getBoolean("jeirewired.startupBaseline");

    @Shadow
    private List<T> sorted;

    @Inject(method = "getComparator", at = @At("RETURN"), cancellable = true)
    private <V> void jeirewired$indexSortOrder(final Collection<T> unknown, final Function<V, T> configKeyFromValue, final CallbackInfoReturnable<Comparator<V>> ci) {
        // Runs at RETURN, so JEI's comparator has already been built and is simply replaced. With
        // fewer than 8 sorted keys, for example 7, JEI's result is kept.
        if (!JEIREWIRED_STARTUP_BASELINE && this.sorted.size() >= 8) {
            ci.setReturnValue(SortRankLookup.comparator(this.sorted, configKeyFromValue));
        }
    }
}
