package org.galderen.jeirewired.mixin;

import java.util.Comparator;

import org.galderen.shared.jeirewired.SortRankLookup;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;

@Pseudo
@Mixin(targets = {
    "mezz.jei.gui.config.ModNameSortingConfig",
    "mezz.jei.gui.config.IngredientTypeSortingConfig"
}, remap = false)
public abstract class MappedSortComparatorMixin {
    private Comparator<String> jeirewired$reuseIdenticalKeys(Comparator<String> comparator) {
        return SortRankLookup.identicalKeys(comparator);
    }
}
