/*
 * Exposes JEI's static COMPARE_SORT_INDEX comparator; the filter mixin compares the active
 * comparator to it by identity to pick its native rank paths.
 */
package org.galderen.jeirewired.forge1211.mixin;

import java.util.Comparator;

import mezz.jei.gui.ingredients.IListElement;
import mezz.jei.gui.ingredients.IngredientSorter;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = IngredientSorter.class, remap = false)
public interface IngredientSorterAccessor {

    @Accessor("COMPARE_SORT_INDEX")
    static Comparator<IListElement<?>> jeirewired$getSortIndexComparator() {
        throw new AssertionError();
    }
}
