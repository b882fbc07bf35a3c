/*
 * Exposes JEI's private static COMPARE_SORT_INDEX comparator in IngredientSorter, which orders
 * list elements by their sort index.
 */
package org.galderen.jeirewired.neo262.mixin;

import java.util.Comparator;

import mezz.jei.gui.ingredients.IListElement;
import mezz.jei.gui.ingredients.IngredientSorter;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = IngredientSorter.class, remap = false)
public interface IngredientSorterAccessor {

    @Accessor("COMPARE_SORT_INDEX")
    static Comparator<IListElement<?>> jeirewired$getSortIndexComparator() {
        // Mixin replaces this body with a field read, so the throw only runs if the accessor was
        // never applied.
        throw new AssertionError();
    }
}
