/*
 * Shortcuts how JEI's PluginManager turns a focus group into plugin recipe streams and recipe-type
 * streams. When the group is exactly FocusGroup, it calls the per-focus shadows directly and
 * concatenates their results. Any other IFocusGroup implementation falls through to JEI's own
 * method body.
 */
package org.galderen.jeirewired.fabric263.mixin;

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
    @Shadow(remap = false)
    private Stream<IRecipeType<?>> getRecipeTypes(
            final IRecipeManagerPlugin plugin,
            final IFocus<?> focus
    ) {
        throw new AssertionError();
    }

    @Shadow(remap = false)
    private <T> Stream<T> getRecipes(
            final IRecipeManagerPlugin plugin,
            final IRecipeType<T> recipeCategory
    ) {
        throw new AssertionError();
    }

    @Shadow(remap = false)
    private <T> Stream<T> getRecipes(
            final IRecipeManagerPlugin plugin,
            final IRecipeType<T> recipeCategory,
            final IFocus<?> focus
    ) {
        throw new AssertionError();
    }

    /**
     * An empty group returns every recipe of the category, and a single focus returns that focus's
     * stream directly. Two or more foci are concatenated in focus order through flatMap, with no
     * de-duplication here.
     */
    @Inject(method = "getPluginRecipeStream", at = @At("HEAD"), cancellable = true, remap = false)
    private <T> void jeirewired$recipeFocus(
            final IRecipeManagerPlugin plugin,
            final IRecipeType<T> recipeCategory,
            final IFocusGroup focuses,
            final CallbackInfoReturnable<Stream<T>> callback
    ) {
        // An exact class check, so subclasses of FocusGroup also take JEI's own path.
        if (focuses.getClass() != FocusGroup.class) {
            return;
        }
        if (focuses.isEmpty()) {
            callback.setReturnValue(getRecipes(plugin, recipeCategory));
            return;
        }
        final List<IFocus<?>> all = focuses.getAllFocuses();
        callback.setReturnValue(all.size() == 1
                ? getRecipes(plugin, recipeCategory, all.get(0))
                : all.stream().<T>flatMap(focus -> getRecipes(plugin, recipeCategory, focus)));
    }

    /**
     * No empty check here: an empty focus list goes through flatMap over nothing and yields an
     * empty stream.
     */
    @Inject(method = "getPluginRecipeTypeStream", at = @At("HEAD"), cancellable = true, remap = false)
    private void jeirewired$categoryFocus(
            final IRecipeManagerPlugin plugin,
            final IFocusGroup focuses,
            final CallbackInfoReturnable<Stream<IRecipeType<?>>> callback
    ) {
        if (focuses.getClass() != FocusGroup.class) {
            return;
        }
        final List<IFocus<?>> all = focuses.getAllFocuses();
        callback.setReturnValue(all.size() == 1
                ? getRecipeTypes(plugin, all.get(0))
                : all.stream().flatMap(focus -> getRecipeTypes(plugin, focus)));
    }
}
