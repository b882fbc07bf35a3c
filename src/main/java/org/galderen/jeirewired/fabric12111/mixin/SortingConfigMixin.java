/*
 * Lets SortingConfig.getComparator build its comparator, then replaces it with a SortRankLookup
 * comparator over the config's sorted list and the caller's valueToItem function. Short lists and
 * the startup baseline property keep the original. The target is marked pseudo, so the mixin is
 * skipped rather than failing when that class is absent.
 */
package org.galderen.jeirewired.fabric12111.mixin;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.function.Function;

import org.galderen.jeirewired.fabric12111.shared.jeirewired.SortRankLookup;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "mezz/jei/common/config/sorting/SortingConfig", remap = false)
public abstract class SortingConfigMixin<T> {

    @Unique
        private static final boolean JEIREWIRED_STARTUP_BASELINE = Boolean.getBoolean("jeirewired.startupBaseline");

    @Shadow
    private List<T> sorted;

    @Inject(method = "getComparator", at = @At("RETURN"), cancellable = true)
    private <V> void jeirewired$indexSortOrder(Collection<T> values,
            Function<V, T> valueToItem,
            CallbackInfoReturnable<Comparator<V>> callback) {
        // A sorted list of 7 entries keeps the original comparator, while one of 8 gets the
        // lookup.
        if (JEIREWIRED_STARTUP_BASELINE || this.sorted.size() < 8) {
            return;
        }
        callback.setReturnValue(SortRankLookup.comparator(this.sorted, valueToItem));
    }
}
