/*
 * Changes how JEI's PluginManager turns a focus group into a stream of recipes or recipe types for
 * one plugin, but only when the group is exactly FocusGroup. An empty group asks the plugin for
 * every recipe of the type. One focus is queried directly. Several foci are queried one by one and
 * their streams are concatenated. Any other IFocusGroup falls through to JEI's original code, and
 * the shadowed helpers are the PluginManager methods that run each single query.
 */
package org.galderen.jeirewired.neo263.mixin;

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
    private <T> Stream<T> getRecipes(IRecipeManagerPlugin plugin, IRecipeType<T> recipeType) {
        throw new AssertionError();
    }

    @Shadow
    private <T> Stream<T> getRecipes(IRecipeManagerPlugin plugin, IRecipeType<T> recipeType, IFocus<?> focus) {
        throw new AssertionError();
    }

    @Inject(
            method = "getPluginRecipeStream",
            at = @At("HEAD"),
            cancellable = true
    )
    private <T> void jeirewired$recipeFocus(
            IRecipeManagerPlugin plugin,
            IRecipeType<T> recipeType,
            IFocusGroup focuses,
            CallbackInfoReturnable<Stream<T>> callback
    ) {
        // An exact class match, not instanceof, so subclasses and other implementations keep JEI's
        // behaviour.
        if (focuses.getClass() != FocusGroup.class) {
            return;
        }
        // No foci: return every recipe of this type that the plugin provides.
        if (focuses.isEmpty()) {
            callback.setReturnValue(getRecipes(plugin, recipeType));
            return;
        }
        List<IFocus<?>> all = focuses.getAllFocuses();
        // A single focus skips the flatMap; with three foci the plugin is queried three times and
        // the results are chained in focus order, with no de-duplication here.
        callback.setReturnValue(all.size() == 1
                ? getRecipes(plugin, recipeType, all.get(0))
                : all.stream()
                    .flatMap(focus -> getRecipes(plugin, recipeType, focus)));
    }

    @Inject(
            method = "getPluginRecipeTypeStream",
            at = @At("HEAD"),
            cancellable = true
    )
    private void jeirewired$categoryFocus(
            IRecipeManagerPlugin plugin,
            IFocusGroup focuses,
            CallbackInfoReturnable<Stream<IRecipeType<?>>> callback
    ) {
        if (focuses.getClass() != FocusGroup.class) {
            return;
        }
        // There is no empty check on this path: with zero foci the list is not size one, and
        // flatMap over it yields an empty stream.
        List<IFocus<?>> all = focuses.getAllFocuses();
        callback.setReturnValue(all.size() == 1
                ? getRecipeTypes(plugin, all.get(0))
                : all.stream()
                    .flatMap(focus -> getRecipeTypes(plugin, focus)));
    }
}
