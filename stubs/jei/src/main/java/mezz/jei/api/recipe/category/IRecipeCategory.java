package mezz.jei.api.recipe.category;

import mezz.jei.api.recipe.RecipeType;

/**
 * Stand-in for JEI's recipe category.
 */
public interface IRecipeCategory<T> {
    RecipeType<T> getRecipeType();
}
