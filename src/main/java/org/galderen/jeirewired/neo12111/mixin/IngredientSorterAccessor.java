/*
 * Exposes JEI's private static COMPARE_SORT_INDEX comparator from IngredientSorter, letting other
 * code order IListElement entries by their sort index.
 */
package org.galderen.jeirewired.neo12111.mixin;

import java.util.Comparator;

import mezz.jei.gui.ingredients.IListElement;
import mezz.jei.gui.ingredients.IngredientSorter;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = IngredientSorter.class, remap = false)
public interface IngredientSorterAccessor {

    @Accessor("COMPARE_SORT_INDEX")
    static Comparator<IListElement<?>> jeirewired$getSortIndexComparator() {
        // Never runs, because Mixin supplies the real body.
        throw new AssertionError();
    }
}
