/*
 * Wraps the comparator passed to thenComparing in the default sort orders of JEI's mod-name and
 * ingredient-type sorting configs with SortRankLookup.identicalKeys. @Pseudo lets the mixin apply
 * even when those target classes are absent.
 */
package org.galderen.jeirewired.neo12111.mixin;

import java.util.Comparator;

import org.galderen.jeirewired.neo12111.shared.jeirewired.SortRankLookup;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

@Pseudo
@Mixin(
    targets = {
        "mezz.jei.gui.config.ModNameSortingConfig",
        "mezz.jei.gui.config.IngredientTypeSortingConfig"
    },
    remap = false
)
public abstract class MappedSortComparatorMixin {

    // Only the argument changes; thenComparing still chains it after the primary comparator.
    @ModifyArg(method = "getDefaultSortOrder", at = @At(value = "INVOKE", target = "Ljava/util/Comparator;thenComparing(Ljava/util/Comparator;)Ljava/util/Comparator;"))
    private Comparator<String> jeirewired$reuseIdenticalKeys(Comparator<String> comparator) {
        return SortRankLookup.identicalKeys(comparator);
    }
}
