package mezz.jei.library.recipes;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import mezz.jei.api.recipe.IFocus;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.advanced.IRecipeManagerPlugin;
import mezz.jei.api.recipe.types.IRecipeType;
import mezz.jei.library.recipes.collect.RecipeTypeData;

/**
 * Stand-in for JEI's PluginManager (JEI for 26.x, with IRecipeType): recipes and recipe types are
 * gathered from every plugin, per focus, then made distinct. The per-plugin lookups find nothing,
 * as the stand-in's plugins have no lookups.
 */
public class PluginManager {
    private final List<IRecipeManagerPlugin> plugins = new ArrayList<>();

    public <T> Stream<T> getRecipes(RecipeTypeData<T> recipeTypeData, IFocusGroup focusGroup, boolean includeHidden) {
        IRecipeType<T> recipeType = recipeTypeData.getRecipeCategory().getRecipeType();
        Stream<T> recipes = plugins.stream()
                .flatMap(plugin -> getPluginRecipeStream(plugin, recipeType, focusGroup))
                .distinct();
        if (!includeHidden) {
            Set<T> hiddenRecipes = recipeTypeData.getHiddenRecipes();
            recipes = recipes.filter(recipe -> !hiddenRecipes.contains(recipe));
        }
        return recipes;
    }

    public Stream<IRecipeType<?>> getRecipeTypes(IFocusGroup focusGroup) {
        return plugins.stream()
                .flatMap(plugin -> getPluginRecipeTypeStream(plugin, focusGroup))
                .distinct();
    }

    private Stream<IRecipeType<?>> getPluginRecipeTypeStream(IRecipeManagerPlugin plugin, IFocusGroup focuses) {
        return focuses.getAllFocuses().stream().flatMap(focus -> getRecipeTypes(plugin, focus));
    }

    private <T> Stream<T> getPluginRecipeStream(IRecipeManagerPlugin plugin, IRecipeType<T> recipeType, IFocusGroup focuses) {
        if (!focuses.isEmpty()) {
            return focuses.getAllFocuses().stream().flatMap(focus -> getRecipes(plugin, recipeType, focus));
        }
        return getRecipes(plugin, recipeType);
    }

    private Stream<IRecipeType<?>> getRecipeTypes(IRecipeManagerPlugin plugin, IFocus<?> focus) {
        return Stream.of();
    }

    private <T> Stream<T> getRecipes(IRecipeManagerPlugin plugin, IRecipeType<T> recipeType) {
        return Stream.of();
    }

    private <T> Stream<T> getRecipes(IRecipeManagerPlugin plugin, IRecipeType<T> recipeType, IFocus<?> focus) {
        return Stream.of();
    }
}
