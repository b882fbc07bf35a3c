package mezz.jei.library.recipes;

import java.util.stream.Stream;

import mezz.jei.api.recipe.IFocus;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.advanced.IRecipeManagerPlugin;
import mezz.jei.api.recipe.types.IRecipeType;
import mezz.jei.library.recipes.collect.RecipeTypeData;

/**
 * Stand-in for JEI's PluginManager: a recipe type's distinct recipes, less the hidden ones, and
 * what recipe manager plugins give, focus by focus (the plugin stand-in gives nothing).
 */
public class PluginManager {
    public <T> Stream<T> getRecipes(RecipeTypeData<T> recipeTypeData, IFocusGroup focusGroup, boolean includeHidden) {
        Stream<T> recipes = recipeTypeData.getRecipes().stream().distinct();
        return includeHidden ? recipes : recipes.filter(recipe -> !recipeTypeData.getHiddenRecipes().contains(recipe));
    }

    private Stream<IRecipeType<?>> getPluginRecipeTypeStream(IRecipeManagerPlugin plugin, IFocusGroup focuses) {
        return focuses.getAllFocuses().stream().flatMap(focus -> getRecipeTypes(plugin, focus));
    }

    private <T> Stream<T> getPluginRecipeStream(IRecipeManagerPlugin plugin, IRecipeType<T> recipeType, IFocusGroup focuses) {
        return focuses.isEmpty() ? getRecipes(plugin, recipeType)
                : focuses.getAllFocuses().stream().flatMap(focus -> getRecipes(plugin, recipeType, focus));
    }

    private Stream<IRecipeType<?>> getRecipeTypes(IRecipeManagerPlugin plugin, IFocus<?> focus) {
        return Stream.empty();
    }

    private <T> Stream<T> getRecipes(IRecipeManagerPlugin plugin, IRecipeType<T> recipeType) {
        return Stream.empty();
    }

    private <T> Stream<T> getRecipes(IRecipeManagerPlugin plugin, IRecipeType<T> recipeType, IFocus<?> focus) {
        return Stream.empty();
    }
}
