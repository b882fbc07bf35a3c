package mezz.jei.api.ingredients;

import java.util.Collection;

import mezz.jei.api.recipe.RecipeIngredientRole;

/**
 * Stand-in for JEI's supplier of a recipe's ingredients in each role.
 */
public interface IIngredientSupplier {
    Collection<ITypedIngredient<?>> getIngredients(RecipeIngredientRole role);
}
