/*
 * Once SortingConfig.getComparator returns, swaps in a comparator that SortRankLookup builds from
 * the shadowed sorted list and the caller's key function. The original comparator is kept when
 * jeirewired.startupBaseline is true or the list has fewer than 8 entries. @Pseudo lets the mixin
 * apply even when the target class is not on the classpath.
 */
package org.galderen.jeirewired.forge1211.mixin;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.function.Function;

import org.galderen.jeirewired.forge1211.shared.jeirewired.SortRankLookup;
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
    @Unique
    private static final boolean JEIREWIRED_STARTUP_BASELINE =
            Boolean.getBoolean("jeirewired.startupBaseline");

    /**
     * Its size is read without a null check, so sorted must be set before getComparator returns.
     */
    @Shadow
    private List<T> sorted;

    @Inject(method = "getComparator", at = @At("RETURN"), cancellable = true)
    private <V> void jeirewired$indexSortOrder(Collection<T> values, Function<V, T> keyFunc, CallbackInfoReturnable<Comparator<V>> callback) {
        if (JEIREWIRED_STARTUP_BASELINE || sorted.size() < 8) {
            return;
        }
        callback.setReturnValue(SortRankLookup.comparator(sorted, keyFunc));
    }
}
