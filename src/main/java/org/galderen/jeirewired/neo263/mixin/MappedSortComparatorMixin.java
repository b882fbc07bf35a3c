/*
 * In both JEI sorting configs named here, getDefaultSortOrder passes a comparator to
 * thenComparing; SortRankLookup.identicalKeys wraps that comparator first. @Pseudo lets Mixin skip
 * a target class that is absent.
 */
package org.galderen.jeirewired.neo263.mixin;

import java.util.Comparator;

import org.galderen.jeirewired.neo263.shared.jeirewired.SortRankLookup;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

@Pseudo
@Mixin(targets = {
        "mezz.jei.gui.config.ModNameSortingConfig",
        "mezz.jei.gui.config.IngredientTypeSortingConfig"
}, remap = false)
public abstract class MappedSortComparatorMixin {
    // Only the argument changes; the thenComparing call itself still runs.
    @ModifyArg(method = "getDefaultSortOrder", at = @At(value = "INVOKE", target = "Ljava/util/Comparator;thenComparing(Ljava/util/Comparator;)Ljava/util/Comparator;"))
    private Comparator<String> jeirewired$reuseIdenticalKeys(Comparator<String> comparator) {
        return SortRankLookup.identicalKeys(comparator);
    }
}
