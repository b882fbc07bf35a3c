/*
 * Replaces PluginManager's per-plugin recipe and recipe-type stream lookups when the focus group's
 * class is exactly FocusGroup, by calling the shadowed single-focus methods directly. With no
 * focus, recipes come from the unfocused getRecipes. With one focus, that focus's stream is
 * returned as it is. With several focuses, the per-focus streams are joined with flatMap. Any
 * other IFocusGroup falls through to JEI's code.
 */
package org.galderen.jeirewired.neo12111.mixin;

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

    /**
     * These are shadow stubs that Mixin binds to PluginManager's private methods, so their bodies
     * never run.
     */
    @Shadow
    private Stream<IRecipeType<?>> getRecipeTypes(IRecipeManagerPlugin plugin, IFocus<?> focus) {
        throw new AssertionError();
    }

    @Shadow
    private <T> Stream<T> getRecipes(IRecipeManagerPlugin plugin, IRecipeType<T> recipeCategory) {
        throw new AssertionError();
    }

    @Shadow
    private <T> Stream<T> getRecipes(IRecipeManagerPlugin plugin, IRecipeType<T> recipeCategory, IFocus<?> focus) {
        throw new AssertionError();
    }

    @Inject(method = "getPluginRecipeStream", at = @At("HEAD"), cancellable = true)
    private <T> void jeirewired$recipeFocus(
        IRecipeManagerPlugin plugin,
        IRecipeType<T> recipeCategory,
        IFocusGroup focuses,
        CallbackInfoReturnable<Stream<T>> cir
    ) {
        // The check is an exact class match rather than instanceof, so subclasses and other
        // implementations keep JEI's original handling.
        if (focuses.getClass() != FocusGroup.class) {
            return;
        }

        if (focuses.isEmpty()) {
            cir.setReturnValue(getRecipes(plugin, recipeCategory));
            return;
        }

        List<IFocus<?>> all = focuses.getAllFocuses();
        // The single-focus case skips flatMap. With focuses A and B, the result is A's recipes
        // followed by B's, and duplicates are not removed here.
        cir.setReturnValue(all.size() == 1
            ? getRecipes(plugin, recipeCategory, all.get(0))
            : all.stream().flatMap(focus -> getRecipes(plugin, recipeCategory, focus)));
    }

    @Inject(method = "getPluginRecipeTypeStream", at = @At("HEAD"), cancellable = true)
    private void jeirewired$categoryFocus(
        IRecipeManagerPlugin plugin,
        IFocusGroup focuses,
        CallbackInfoReturnable<Stream<IRecipeType<?>>> cir
    ) {
        if (focuses.getClass() != FocusGroup.class) {
            return;
        }

        // There is no empty check because flatMap over zero focuses already yields an empty
        // stream.
        List<IFocus<?>> all = focuses.getAllFocuses();
        cir.setReturnValue(all.size() == 1
            ? getRecipeTypes(plugin, all.get(0))
            : all.stream().flatMap(focus -> getRecipeTypes(plugin, focus)));
    }
}
