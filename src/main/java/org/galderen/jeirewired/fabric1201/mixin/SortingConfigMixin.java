/*
 * After SortingConfig.getComparator returns, swaps its comparator for one built by SortRankLookup
 * from the sorted list and the caller's mapping. This is skipped when the
 * jeirewired.startupBaseline property is true or fewer than eight entries are sorted. @Pseudo lets
 * the mixin load even when the named target class cannot be resolved.
 */
package org.galderen.jeirewired.fabric1201.mixin;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.function.Function;

import org.galderen.jeirewired.fabric1201.shared.jeirewired.SortRankLookup;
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
    private static final boolean JEIREWIRED_STARTUP_BASELINE =
            Boolean.getBoolean("jeirewired.startupBaseline");

    @Shadow private List<T> sorted;

    @Inject(method = "getComparator", at = @At("RETURN"), cancellable = true)
    private <V> void jeirewired$indexSortOrder(
            Collection<T> all,
            Function<V, T> mapObjectToEntry,
            CallbackInfoReturnable<Comparator<V>> cir) {
        // For example, seven sorted entries keep JEI's comparator, while eight or more use the
        // rank lookup.
        if (JEIREWIRED_STARTUP_BASELINE || sorted.size() < 8) {
            return;
        }
        cir.setReturnValue(SortRankLookup.comparator(sorted, mapObjectToEntry));
    }
}
