/*
 * Swaps the comparator returned by JEI's SortingConfig for one built by SortRankLookup from the
 * sorted list, unless the startup baseline flag is set or the list is short. @Pseudo keeps Mixin
 * from failing when the target class is absent.
 */
package org.galderen.jeirewired.neo1211.mixin;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.function.Function;

import org.galderen.jeirewired.neo1211.shared.jeirewired.SortRankLookup;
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
    private static final boolean JEIREWIRED_STARTUP_BASELINE = Boolean.getBoolean("jeirewired.startupBaseline");

    @Shadow
    private List<T> sorted;

    /**
     * At RETURN the original body has already run, and its comparator is only replaced. Example: 7
     * sorted entries keep the original comparator, while 8 or more get the rank lookup.
     */
    @Inject(method = "getComparator", at = @At("RETURN"), cancellable = true)
    private <V> void jeirewired$indexSortOrder(Collection<T> unsorted, Function<V, T> extractElement, CallbackInfoReturnable<Comparator<V>> cir) {
        if (JEIREWIRED_STARTUP_BASELINE) {
            return;
        }
        if (this.sorted.size() < 8) {
            return;
        }
        cir.setReturnValue(SortRankLookup.comparator(this.sorted, extractElement));
    }
}
