/*
 * Exposes JEI's static COMPARE_SORT_INDEX comparator from IngredientSorter through a Mixin
 * accessor.
 */
package org.galderen.jeirewired.neo2612.mixin;

import java.util.Comparator;

import mezz.jei.gui.ingredients.IListElement;
import mezz.jei.gui.ingredients.IngredientSorter;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = IngredientSorter.class, remap = false)
public interface IngredientSorterAccessor {
    @Accessor("COMPARE_SORT_INDEX")
    static Comparator<IListElement<?>> jeirewired$getSortIndexComparator() {
        // Mixin replaces this body with the field read, so the throw runs only if the accessor was
        // not applied.
        throw new AssertionError();
    }
}
