/*
 * Gives static read access to IngredientSorter's COMPARE_SORT_INDEX comparator; Mixin replaces the
 * body, so the AssertionError surfaces only if the accessor was not applied.
 */
package org.galderen.jeirewired.fabric1201.mixin;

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
