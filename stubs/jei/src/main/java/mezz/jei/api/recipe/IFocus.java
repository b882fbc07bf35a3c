package mezz.jei.api.recipe;

import mezz.jei.api.ingredients.ITypedIngredient;

/**
 * Stand-in for JEI's focus: an ingredient and the role it is looked up in.
 */
public interface IFocus<V> {
    ITypedIngredient<V> getTypedValue();

    RecipeIngredientRole getRole();
}
