package mezz.jei.gui.ingredients;

import java.util.Comparator;

/**
 * Stand-in for JEI's ingredient sorter: its comparator by sorted index.
 */
public final class IngredientSorter {
    private static final Comparator<IListElement<?>> COMPARE_SORT_INDEX = Comparator.comparingInt(IListElement::getSortedIndex);

    private IngredientSorter() {
    }
}
