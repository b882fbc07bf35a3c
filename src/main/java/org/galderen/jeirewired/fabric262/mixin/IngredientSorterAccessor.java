/*
 * Exposes JEI's static sort-index comparator so mixins can recognise it by identity.
 */
package org.galderen.jeirewired.fabric262.mixin;

import java.util.Comparator;

import mezz.jei.gui.ingredients.IListElement;
import mezz.jei.gui.ingredients.IngredientSorter;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = IngredientSorter.class, remap = false)
public interface IngredientSorterAccessor {
	/**
	 * Returned by reference; callers compare it with == to detect the default sort-index ordering.
	 */
	@Accessor("COMPARE_SORT_INDEX")
	static Comparator<IListElement<?>> jeirewired$getSortIndexComparator() {
		throw new AssertionError();
	}
}
