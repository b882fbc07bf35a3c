package mezz.jei.gui.ingredients;

import mezz.jei.api.ingredients.ITypedIngredient;

/**
 * Stand-in for JEI's ingredient list element.
 */
public interface IListElement<V> {
    ITypedIngredient<V> getTypedIngredient();

    int getSortedIndex();

    void setSortedIndex(int sortIndex);

    int getCreatedIndex();

    boolean isVisible();

    void setVisible(boolean visible);
}
