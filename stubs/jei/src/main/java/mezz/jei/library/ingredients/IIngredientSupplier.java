package mezz.jei.library.ingredients;

import java.util.Collection;

import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.api.recipe.RecipeIngredientRole;

/**
 * Stand-in for JEI's ingredient supplier: a recipe's ingredients in one role.
 */
public interface IIngredientSupplier {
    Collection<ITypedIngredient<?>> getIngredients(RecipeIngredientRole role);
}
