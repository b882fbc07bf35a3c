/*
 * After SortingConfig.getComparator builds its comparator, this replaces it with
 * SortRankLookup.comparator over the sorted list and key function. It does not do so when
 * -Djeirewired.startupBaseline=true is set or the list is short. @Pseudo with a string target lets
 * the mixin build without the target class present.
 */
package org.galderen.jeirewired.fabric1211.mixin;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.function.Function;

import org.galderen.jeirewired.fabric1211.shared.jeirewired.SortRankLookup;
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
    /**
     * Read once at class load; true only for the value "true", ignoring case.
     */
    @Unique
    private static final boolean JEIREWIRED_STARTUP_BASELINE = Boolean.getBoolean("jeirewired.startupBaseline");

    @Shadow
    private List<T> sorted;

    /**
     * Injected at RETURN, so the original comparator is always built first and then discarded when
     * replaced.
     */
    @Inject(method = "getComparator", at = @At("RETURN"), cancellable = true)
    private <V> void jeirewired$indexSortOrder(Collection<T> values, Function<V, T> key, CallbackInfoReturnable<Comparator<V>> callback) {
        if (JEIREWIRED_STARTUP_BASELINE) {
            return;
        }
        // Example: seven sorted entries keep the original comparator; eight or more switch to the
        // rank lookup.
        if (this.sorted.size() < 8) {
            return;
        }
        callback.setReturnValue(SortRankLookup.comparator(this.sorted, key));
    }
}
