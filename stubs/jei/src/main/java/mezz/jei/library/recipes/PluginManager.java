package mezz.jei.library.recipes;

import java.util.stream.Stream;

import mezz.jei.api.recipe.IFocus;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.advanced.IRecipeManagerPlugin;
import mezz.jei.api.recipe.types.IRecipeType;

/**
 * Stand-in for JEI's PluginManager: asks recipe manager plugins for recipes and recipe types,
 * focus by focus. The plugin stand-in knows none, so every stream is empty.
 */
public class PluginManager {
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
