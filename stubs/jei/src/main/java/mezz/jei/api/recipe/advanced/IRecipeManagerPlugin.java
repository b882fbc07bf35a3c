package mezz.jei.api.recipe.advanced;

import java.util.List;

import mezz.jei.api.recipe.IFocus;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.IRecipeCategory;

/**
 * Stand-in for JEI's recipe manager plugin: the recipe types and recipes it has for a focus.
 */
public interface IRecipeManagerPlugin {
    <V> List<RecipeType<?>> getRecipeTypes(IFocus<V> focus);

    <T, V> List<T> getRecipes(IRecipeCategory<T> recipeCategory, IFocus<V> focus);

    <T> List<T> getRecipes(IRecipeCategory<T> recipeCategory);
}
