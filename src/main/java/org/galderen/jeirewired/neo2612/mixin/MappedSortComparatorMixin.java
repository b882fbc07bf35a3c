package org.galderen.jeirewired.neo2612.mixin;

import java.util.Comparator;

import org.galderen.jeirewired.neo2612.shared.jeirewired.SortRankLookup;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;

@Pseudo
@Mixin(targets = {
        "mezz.jei.gui.config.ModNameSortingConfig",
        "mezz.jei.gui.config.IngredientTypeSortingConfig"
}, remap = false)
public abstract class MappedSortComparatorMixin {
    private Comparator<String> jeirewired$reuseIdenticalKeys(final Comparator<String> comparator) {
        return SortRankLookup.identicalKeys(comparator);
    }
}
