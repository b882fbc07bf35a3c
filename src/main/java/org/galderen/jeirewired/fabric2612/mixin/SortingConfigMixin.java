/*
 * After JEI's SortingConfig.getComparator returns, replaces its comparator with one from
 * SortRankLookup built from the shadowed sorted list and the key mapping. The swap is skipped when
 * the jeirewired.startupBaseline system property is true or when sorted has fewer than eight
 * entries, and JEI's comparator is then kept.
 */
package org.galderen.jeirewired.fabric2612.mixin;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.function.Function;

import org.galderen.jeirewired.fabric2612.shared.jeirewired.SortRankLookup;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * replaces the JEI sort comparator with a rank lookup
 */
@Pseudo
@Mixin(targets = "mezz.jei.common.config.sorting.SortingConfig", remap = false)
public abstract class SortingConfigMixin<T> {

    /**
     * Read once at class load through Boolean.getBoolean, so setting the property later has no
     * effect.
     */
    @Unique
    private static final boolean JEIREWIRED_STARTUP_BASELINE = Boolean.getBoolean("jeirewired.startupBaseline");

    @Shadow
    private List<T> sorted;

    @Inject(method = "getComparator", at = @At("RETURN"), cancellable = true)
    private <V> void jeirewired$indexSortOrder(Collection<T> types, Function<V, T> keyMapping, CallbackInfoReturnable<Comparator<V>> cir) {
        if (!JEIREWIRED_STARTUP_BASELINE && sorted.size() >= 8) {
            cir.setReturnValue(SortRankLookup.comparator(sorted, keyMapping));
        }
    }

}
