package mezz.jei.library.recipes;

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
 * Stand-in for JEI's PluginManager: the recipes and recipe types every plugin knows for a focus
 * group, without duplicates and, unless asked, without hidden recipes.
 */
public class PluginManager {
    private final List<IRecipeManagerPlugin> plugins;

    public PluginManager(List<IRecipeManagerPlugin> plugins) {
        this.plugins = plugins;
    }

    public <T> Stream<T> getRecipes(RecipeTypeData<T> recipeTypeData, IFocusGroup focusGroup, boolean includeHidden) {
        IRecipeCategory<T> recipeCategory = recipeTypeData.getRecipeCategory();
        Stream<T> recipes = plugins.stream()
                .flatMap(plugin -> getPluginRecipeStream(plugin, recipeCategory, focusGroup))
                .distinct();
        if (!includeHidden) {
            Set<T> hiddenRecipes = recipeTypeData.getHiddenRecipes();
            recipes = recipes.filter(recipe -> !hiddenRecipes.contains(recipe));
        }
        return recipes;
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
        return plugin.getRecipeTypes(focus).stream();
    }

    private <T> Stream<T> getRecipes(IRecipeManagerPlugin plugin, IRecipeCategory<T> recipeCategory) {
        return plugin.getRecipes(recipeCategory).stream();
    }

    private <T> Stream<T> getRecipes(IRecipeManagerPlugin plugin, IRecipeCategory<T> recipeCategory, IFocus<?> focus) {
        return plugin.getRecipes(recipeCategory, focus).stream();
    }
}
