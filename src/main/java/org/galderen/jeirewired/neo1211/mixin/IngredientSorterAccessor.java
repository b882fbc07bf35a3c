/*
 * Exposes IngredientSorter's static COMPARE_SORT_INDEX so other code can detect sort-index
 * ordering by comparing comparator identity.
 */
package org.galderen.jeirewired.neo1211.mixin;

import java.util.Comparator;

import mezz.jei.gui.ingredients.IListElement;
import mezz.jei.gui.ingredients.IngredientSorter;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = IngredientSorter.class, remap = false)
public interface IngredientSorterAccessor {
	/**
	 * The body never runs; Mixin replaces it with a read of the field.
	 */
	@Accessor("COMPARE_SORT_INDEX")
	static Comparator<IListElement<?>> jeirewired$getSortIndexComparator() {
		throw new AssertionError();
	}
}
