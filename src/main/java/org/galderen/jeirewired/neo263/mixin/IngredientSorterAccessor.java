/*
 * Exposes the static sort-index comparator of JEI's IngredientSorter through a Mixin accessor;
 * Mixin supplies the real body, so the AssertionError is thrown only if the accessor was not
 * applied.
 */
package org.galderen.jeirewired.neo263.mixin;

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
