package mezz.jei.api.runtime;

import java.util.List;

import mezz.jei.api.ingredients.IIngredientType;

/**
 * Stand-in for JEI's ingredient filter API.
 */
public interface IIngredientFilter {
    void setFilterText(String filterText);

    String getFilterText();

    <T> List<T> getFilteredIngredients(IIngredientType<T> ingredientType);
}
