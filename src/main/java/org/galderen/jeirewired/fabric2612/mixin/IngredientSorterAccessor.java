/*
 * Exposes IngredientSorter's static COMPARE_SORT_INDEX so the filter mixin can tell, by identity,
 * whether the sort-index comparator is in use.
 */
package org.galderen.jeirewired.fabric2612.mixin;

import java.util.Comparator;

import mezz.jei.gui.ingredients.IListElement;
import mezz.jei.gui.ingredients.IngredientSorter;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = IngredientSorter.class, remap = false)
public interface IngredientSorterAccessor {
    @Accessor("COMPARE_SORT_INDEX")
    static Comparator<IListElement<?>> jeirewired$getSortIndexComparator() {
        // Mixin generates the real body; this throw only runs if the accessor was never applied.
        throw new AssertionError();
    }
}
