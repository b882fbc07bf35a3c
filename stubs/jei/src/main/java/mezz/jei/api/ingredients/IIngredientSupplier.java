package mezz.jei.api.ingredients;

import java.util.Collection;

import mezz.jei.api.recipe.RecipeIngredientRole;

/**
 * Stand-in for JEI's ingredient supplier: a recipe's ingredients by role.
 */
public interface IIngredientSupplier {
    Collection<ITypedIngredient<?>> getIngredients(RecipeIngredientRole role);
}
