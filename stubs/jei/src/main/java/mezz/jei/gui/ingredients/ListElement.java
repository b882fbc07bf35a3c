package mezz.jei.gui.ingredients;

import mezz.jei.api.ingredients.ITypedIngredient;

/**
 * Stand-in for JEI's ingredient list element.
 */
public class ListElement<V> implements IListElement<V> {
    private final ITypedIngredient<V> ingredient;
    private final int createdIndex;
    private int sortIndex;
    private boolean visible = true;

    public ListElement(ITypedIngredient<V> ingredient, int createdIndex) {
        this.ingredient = ingredient;
        this.createdIndex = createdIndex;
        this.sortIndex = createdIndex;
    }

    @Override
    public final ITypedIngredient<V> getTypedIngredient() {
        return ingredient;
    }

    @Override
    public int getSortedIndex() {
        return sortIndex;
    }

    @Override
    public void setSortedIndex(int sortIndex) {
        this.sortIndex = sortIndex;
    }

    @Override
    public int getCreatedIndex() {
        return createdIndex;
    }

    @Override
    public boolean isVisible() {
        return visible;
    }

    @Override
    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    @Override
    public String toString() {
        return "ListElement[" + ingredient + "]";
    }
}
