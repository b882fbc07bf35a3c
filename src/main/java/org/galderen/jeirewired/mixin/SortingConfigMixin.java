/*
 * Replaces the comparator that JEI's SortingConfig returns with one built by SortRankLookup from
 * the config's sorted list. The swap is skipped when the jeirewired.startupBaseline system
 * property is true, or when the list has fewer than 8 entries. @Pseudo lets the mixin name its
 * target by string.
 */
package org.galderen.jeirewired.mixin;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.function.Function;

import org.galderen.shared.jeirewired.SortRankLookup;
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
     * Read once when the class loads. Boolean.getBoolean is true only when the property equals
     * "true", ignoring case.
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
            CallbackInfoReturnable<Comparator<V>> callback
    ) {
        // For example, a sorted list of 5 entries keeps the comparator that getComparator built. A
        // list of 8 or more is replaced at RETURN.
        if (JEIREWIRED_STARTUP_BASELINE || this.sorted.size() < 8) {
            return;
        }
        callback.setReturnValue(SortRankLookup.comparator(this.sorted, key));
    }
}
