package mezz.jei.api.runtime;

import mezz.jei.api.ingredients.ITypedIngredient;

/**
 * Stand-in for JEI's ingredient visibility (hidden ingredients and edit mode).
 */
public interface IIngredientVisibility {
    boolean isIngredientVisible(ITypedIngredient<?> typedIngredient);
}
