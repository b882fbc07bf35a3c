/*
 * Once JEI's SortingConfig has built a comparator from its sorted list, replaces it with one from
 * SortRankLookup when that list holds at least 8 entries. @Pseudo lets the mixin be skipped if the
 * target class is absent.
 */
package org.galderen.jeirewired.fabric262.mixin;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.function.Function;

import org.galderen.jeirewired.fabric262.shared.jeirewired.SortRankLookup;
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
     * Read once at class load; starting the game with -Djeirewired.startupBaseline=true keeps
     * JEI's own comparator.
     */
    @Unique
    private static final boolean JEIREWIRED_STARTUP_BASELINE = Boolean.getBoolean("jeirewired.startupBaseline");
    @Shadow
    private List<T> sorted;

    @Inject(method = "getComparator", at = @At("RETURN"), cancellable = true)
    private <V> void jeirewired$indexSortOrder(Collection<T> objects, Function<V, T> objectGetter,
                                               CallbackInfoReturnable<Comparator<V>> callback) {
        // Runs at the return of JEI's method, so JEI's comparator is built first and only
        // overridden here; lists with fewer than 8 entries keep it.
        if (!JEIREWIRED_STARTUP_BASELINE && this.sorted.size() >= 8) {
            callback.setReturnValue(SortRankLookup.comparator(this.sorted, objectGetter));
        }
    }
}
