package mezz.jei.library.recipes;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import mezz.jei.api.recipe.IFocus;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.advanced.IRecipeManagerPlugin;
import mezz.jei.api.recipe.category.IRecipeCategory;
import mezz.jei.library.recipes.collect.RecipeTypeData;

/**
 * Stand-in for JEI's PluginManager: recipes and recipe types from its recipe manager plugins,
 * per focus, without duplicates. The stand-in's plugins answer nothing.
 */
public class PluginManager {
    private final List<IRecipeManagerPlugin> plugins = new ArrayList<>();

    public <T> Stream<T> getRecipes(RecipeTypeData<T> recipeTypeData, IFocusGroup focusGroup, boolean includeHidden) {
        IRecipeCategory<T> recipeCategory = recipeTypeData.getRecipeCategory();
        Stream<T> recipes = plugins.stream()
                .flatMap(plugin -> getPluginRecipeStream(plugin, recipeCategory, focusGroup))
                .distinct();
        Set<T> hiddenRecipes = recipeTypeData.getHiddenRecipes();
        return includeHidden ? recipes : recipes.filter(recipe -> !hiddenRecipes.contains(recipe));
    }

    public Stream<RecipeType<?>> getRecipeTypes(IFocusGroup focusGroup) {
        return plugins.stream()
                .flatMap(plugin -> getPluginRecipeTypeStream(plugin, focusGroup))
                .distinct();
    }

    private Stream<RecipeType<?>> getPluginRecipeTypeStream(IRecipeManagerPlugin plugin, IFocusGroup focuses) {
        return focuses.getAllFocuses().stream().flatMap(focus -> getRecipeTypes(plugin, focus));
    }

    private <T> Stream<T> getPluginRecipeStream(IRecipeManagerPlugin plugin, IRecipeCategory<T> recipeCategory, IFocusGroup focuses) {
        if (!focuses.isEmpty()) {
            return focuses.getAllFocuses().stream().flatMap(focus -> getRecipes(plugin, recipeCategory, focus));
        }
        return getRecipes(plugin, recipeCategory);
    }

    private Stream<RecipeType<?>> getRecipeTypes(IRecipeManagerPlugin plugin, IFocus<?> focus) {
        return Stream.of();
    }

    private <T> Stream<T> getRecipes(IRecipeManagerPlugin plugin, IRecipeCategory<T> recipeCategory) {
        return Stream.of();
    }

    private <T> Stream<T> getRecipes(IRecipeManagerPlugin plugin, IRecipeCategory<T> recipeCategory, IFocus<?> focus) {
        return Stream.of();
    }
}
