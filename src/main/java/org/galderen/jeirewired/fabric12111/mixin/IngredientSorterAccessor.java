/*
 * Exposes IngredientSorter's static COMPARE_SORT_INDEX comparator. Other mixins compare
 * comparators against it by reference to detect sort-index ordering.
 */
package org.galderen.jeirewired.fabric12111.mixin;

import java.util.Comparator;

import mezz.jei.gui.ingredients.IListElement;
import mezz.jei.gui.ingredients.IngredientSorter;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = IngredientSorter.class, remap = false)
public interface IngredientSorterAccessor {
    /**
     * Mixin generates the body; the AssertionError is reached only if the accessor was not
     * applied.
     */
    @Accessor("COMPARE_SORT_INDEX")
    static Comparator<IListElement<?>> jeirewired$getSortIndexComparator() {
        throw new AssertionError();
    }
}
