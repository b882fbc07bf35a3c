/*
 * In the default sort order of the mod-name and ingredient-type sorting configs, wraps the
 * comparator passed to thenComparing with SortRankLookup.identicalKeys. @Pseudo names both targets
 * by string, so neither class has to be present at compile time.
 */
package org.galderen.jeirewired.fabric2612.mixin;

import java.util.Comparator;

import org.galderen.jeirewired.fabric2612.shared.jeirewired.SortRankLookup;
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
    @ModifyArg(method = "getDefaultSortOrder", at = @At(value = "INVOKE", target = "Ljava/util/Comparator;thenComparing(Ljava/util/Comparator;)Ljava/util/Comparator;"))
    private Comparator<String> jeirewired$reuseIdenticalKeys(Comparator<String> comparator) {
        return SortRankLookup.identicalKeys(comparator);
    }
}
