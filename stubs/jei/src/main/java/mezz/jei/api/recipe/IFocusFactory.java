package mezz.jei.api.recipe;

import mezz.jei.api.ingredients.IIngredientType;

/**
 * Stand-in for JEI's focus factory.
 */
public interface IFocusFactory {
    <V> IFocus<V> createFocus(RecipeIngredientRole role, IIngredientType<V> ingredientType, V ingredient);
}
