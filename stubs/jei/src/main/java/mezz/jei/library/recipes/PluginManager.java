package mezz.jei.library.recipes;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Stream;

import mezz.jei.api.recipe.IFocus;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.advanced.IRecipeManagerPlugin;
import mezz.jei.api.recipe.category.IRecipeCategory;
import mezz.jei.api.recipe.types.IRecipeType;
import mezz.jei.library.recipes.collect.RecipeTypeData;

/**
 * Stand-in for JEI's PluginManager: asks every recipe manager plugin for the recipes and recipe
 * types of a focus group; a plugin that throws is dropped. The per-plugin lookups come in the
 * forms of JEI for 1.20.1 (IRecipeCategory) and of JEI for 26.x (IRecipeType).
 */
public class PluginManager {
    private List<IRecipeManagerPlugin> plugins = new ArrayList<>();

    public PluginManager(IRecipeManagerPlugin internalRecipeManagerPlugin) {
        this.plugins.add(internalRecipeManagerPlugin);
    }

    public <T> Stream<T> getRecipes(RecipeTypeData<T> recipeTypeData, IFocusGroup focusGroup, boolean includeHidden) {
        IRecipeCategory<T> recipeCategory = recipeTypeData.getRecipeCategory();
        Stream<T> recipes = this.plugins.stream()
                .flatMap(p -> getPluginRecipeStream(p, recipeCategory, focusGroup))
                .distinct();
        if (!includeHidden) {
            Set<T> hiddenRecipes = recipeTypeData.getHiddenRecipes();
            recipes = recipes.filter(recipe -> !hiddenRecipes.contains(recipe));
        }
        return recipes;
    }

    public Stream<RecipeType<?>> getRecipeTypes(IFocusGroup focusGroup) {
        return this.plugins.stream()
                .flatMap(p -> getPluginRecipeTypeStream(p, focusGroup))
                .distinct();
    }

    private Stream<RecipeType<?>> getPluginRecipeTypeStream(IRecipeManagerPlugin plugin, IFocusGroup focuses) {
        return focuses.getAllFocuses().stream()
                .flatMap(focus -> getRecipeTypes(plugin, focus));
    }

    private <T> Stream<T> getPluginRecipeStream(IRecipeManagerPlugin plugin, IRecipeCategory<T> recipeCategory, IFocusGroup focuses) {
        if (!focuses.isEmpty()) {
            return focuses.getAllFocuses().stream()
                    .flatMap(focus -> getRecipes(plugin, recipeCategory, focus));
        }
        return getRecipes(plugin, recipeCategory);
    }

    private <T> Stream<T> getPluginRecipeStream(IRecipeManagerPlugin plugin, IRecipeType<T> recipeType, IFocusGroup focuses) {
        if (!focuses.isEmpty()) {
            return focuses.getAllFocuses().stream()
                    .flatMap(focus -> getRecipes(plugin, recipeType, focus));
        }
        return getRecipes(plugin, recipeType);
    }

    private Stream<RecipeType<?>> getRecipeTypes(IRecipeManagerPlugin plugin, IFocus<?> focus) {
        return safeCallPlugin(plugin, () -> plugin.getRecipeTypes(focus).stream(), Stream.of());
    }

    private <T> Stream<T> getRecipes(IRecipeManagerPlugin plugin, IRecipeCategory<T> recipeCategory) {
        return safeCallPlugin(plugin, () -> plugin.getRecipes(recipeCategory).stream(), Stream.of());
    }

    private <T> Stream<T> getRecipes(IRecipeManagerPlugin plugin, IRecipeCategory<T> recipeCategory, IFocus<?> focus) {
        return safeCallPlugin(plugin, () -> plugin.getRecipes(recipeCategory, focus).stream(), Stream.of());
    }

    /**
     * The recipe manager plugin stand-in has no lookups by the newer IRecipeType.
     */
    private <T> Stream<T> getRecipes(IRecipeManagerPlugin plugin, IRecipeType<T> recipeType) {
        return Stream.of();
    }

    private <T> Stream<T> getRecipes(IRecipeManagerPlugin plugin, IRecipeType<T> recipeType, IFocus<?> focus) {
        return Stream.of();
    }

    private <T> T safeCallPlugin(IRecipeManagerPlugin plugin, Supplier<T> supplier, T defaultValue) {
        // JEI times each plugin call and warns when one is slow, and logs a crashing plugin as it
        // disables it; this stub does neither, so a plugin is dropped silently.
        try {
            return supplier.get();
        } catch (RuntimeException | LinkageError e) {
            this.plugins = new ArrayList<>(this.plugins);
            this.plugins.remove(plugin);
            return defaultValue;
        }
    }
}
