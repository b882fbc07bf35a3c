/*
 * Replaces PluginManager's per-plugin recipe and recipe-type streams when the focus group's class
 * is exactly FocusGroup. An empty group asks for unfocused recipes, a single focus is queried
 * directly, and several focuses have their per-focus streams concatenated in focus order. Any
 * other IFocusGroup implementation falls through to JEI's own body.
 */
package org.galderen.jeirewired.fabric2612.mixin;

import java.util.List;
import java.util.stream.Stream;

import mezz.jei.api.recipe.IFocus;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.advanced.IRecipeManagerPlugin;
import mezz.jei.api.recipe.types.IRecipeType;
import mezz.jei.library.focus.FocusGroup;
import mezz.jei.library.recipes.PluginManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = PluginManager.class, remap = false)
public abstract class PluginFocusStreamMixin {
    @Shadow
    private Stream<IRecipeType<?>> getRecipeTypes(IRecipeManagerPlugin plugin, IFocus<?> focus) {
        throw new AssertionError();
    }

    @Shadow
    private <T> Stream<T> getRecipes(IRecipeManagerPlugin plugin, IRecipeType<T> category) {
        throw new AssertionError();
    }

    @Shadow
    private <T> Stream<T> getRecipes(IRecipeManagerPlugin plugin, IRecipeType<T> category,
            IFocus<?> focus) {
        throw new AssertionError();
    }

    @Inject(
            method = "getPluginRecipeStream",
            at = @At("HEAD"),
            cancellable = true)
    private <T> void jeirewired$recipeFocus(
            IRecipeManagerPlugin plugin,
            IRecipeType<T> category,
            IFocusGroup focuses,
            CallbackInfoReturnable<Stream<T>> callback) {
        // Exact class comparison, so subclasses of FocusGroup also fall through to JEI's code.
        if (focuses.getClass() != FocusGroup.class) {
            return;
        }

        if (focuses.isEmpty()) {
            callback.setReturnValue(getRecipes(plugin, category));
            return;
        }

        List<IFocus<?>> allFocuses = focuses.getAllFocuses();
        // Concatenating per-focus streams keeps duplicates; a recipe matching two focuses appears
        // twice.
        callback.setReturnValue(allFocuses.size() == 1
                ? getRecipes(plugin, category, allFocuses.get(0))
                : allFocuses.stream().flatMap(focus -> getRecipes(plugin, category, focus)));
    }

    @Inject(
            method = "getPluginRecipeTypeStream",
            at = @At("HEAD"),
            cancellable = true)
    private void jeirewired$categoryFocus(
            IRecipeManagerPlugin plugin,
            IFocusGroup focuses,
            CallbackInfoReturnable<Stream<IRecipeType<?>>> callback) {
        // Same exact-class gate as for recipes; there is no separate empty case, because an empty
        // focus list makes flatMap yield an empty stream.
        if (focuses.getClass() != FocusGroup.class) {
            return;
        }

        List<IFocus<?>> allFocuses = focuses.getAllFocuses();
        callback.setReturnValue(allFocuses.size() == 1
                ? getRecipeTypes(plugin, allFocuses.get(0))
                : allFocuses.stream().flatMap(focus -> getRecipeTypes(plugin, focus)));
    }
}
