/*
 * Exposes JEI's static COMPARE_SORT_INDEX comparator. Callers compare against it by reference to
 * detect sort-index ordering.
 */
package org.galderen.jeirewired.fabric1211.mixin;

import java.util.Comparator;

import mezz.jei.gui.ingredients.IListElement;
import mezz.jei.gui.ingredients.IngredientSorter;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = IngredientSorter.class, remap = false)
public interface IngredientSorterAccessor {
    /**
     * Accessor stub. Mixin supplies the field read at runtime.
     */
    @Accessor("COMPARE_SORT_INDEX")
    static Comparator<IListElement<?>> jeirewired$getSortIndexComparator() {
        throw new AssertionError();
    }
}
