/*
 * Takes over how the plugin manager builds per-plugin recipe and recipe-type streams when the
 * focus group is exactly FocusGroup. An empty group returns the unfocused recipes. A single focus
 * is queried directly. Several focuses are queried one at a time and the results concatenated with
 * flatMap, with no deduplication at this point. Any other IFocusGroup implementation returns
 * without setting a value, so the original method runs.
 */
package org.galderen.jeirewired.fabric1201.mixin;

import java.util.List;
import java.util.stream.Stream;

import mezz.jei.api.recipe.IFocus;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.advanced.IRecipeManagerPlugin;
import mezz.jei.api.recipe.category.IRecipeCategory;
import mezz.jei.library.focus.FocusGroup;
import mezz.jei.library.recipes.PluginManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = PluginManager.class, remap = false)
public abstract class PluginFocusStreamMixin {
    /**
     * Placeholders bound to PluginManager's own per-plugin queries; they are called with one focus
     * at a time.
     */
    @Shadow
    private Stream<RecipeType<?>> getRecipeTypes(IRecipeManagerPlugin plugin, IFocus<?> focus) {
        throw new AssertionError();
    }

    @Shadow
    private <T> Stream<T> getRecipes(IRecipeManagerPlugin plugin, IRecipeCategory<T> recipeCategory) {
        throw new AssertionError();
    }

    @Shadow
    private <T> Stream<T> getRecipes(IRecipeManagerPlugin plugin, IRecipeCategory<T> recipeCategory, IFocus<?> focus) {
        throw new AssertionError();
    }

    @Inject(method = "getPluginRecipeStream", at = @At("HEAD"), cancellable = true)
    private <T> void jeirewired$recipeFocus(
        IRecipeManagerPlugin plugin,
        IRecipeCategory<T> category,
        IFocusGroup focuses,
        CallbackInfoReturnable<Stream<T>> callback
    ) {
        // The check is for the exact class, so subclasses and other implementations keep the
        // original behaviour.
        if (focuses.getClass() != FocusGroup.class) {
            return;
        }
        // An empty group means no focus filtering, so all of the category's recipes from this
        // plugin are returned.
        if (focuses.isEmpty()) {
            callback.setReturnValue(this.getRecipes(plugin, category));
            return;
        }
        List<IFocus<?>> all = focuses.getAllFocuses();
        // With focuses A and B, the stream yields A's recipes followed by B's; a recipe matching
        // both appears twice.
        callback.setReturnValue(all.size() == 1
            ? this.getRecipes(plugin, category, all.get(0))
            : all.stream().flatMap(focus -> this.getRecipes(plugin, category, focus)));
    }

    /**
     * Unlike the recipe path, there is no empty check: with zero focuses, flatMap runs over an
     * empty list and yields an empty stream of recipe types.
     */
    @Inject(method = "getPluginRecipeTypeStream", at = @At("HEAD"), cancellable = true)
    private void jeirewired$categoryFocus(
        IRecipeManagerPlugin plugin,
        IFocusGroup focuses,
        CallbackInfoReturnable<Stream<RecipeType<?>>> callback
    ) {
        if (focuses.getClass() != FocusGroup.class) {
            return;
        }
        List<IFocus<?>> all = focuses.getAllFocuses();
        callback.setReturnValue(all.size() == 1
            ? this.getRecipeTypes(plugin, all.get(0))
            : all.stream().flatMap(focus -> this.getRecipeTypes(plugin, focus)));
    }
}
