/*
 * Replaces the bodies of two PluginManager stream builders whenever the focus group is exactly
 * FocusGroup. Recipe lookups with no focus go to the unfocused getRecipes overload. With a single
 * focus, the per-focus shadow method is called directly. With several focuses, that method is
 * flat-mapped over each focus in list order. Any other IFocusGroup implementation falls through to
 * the original methods untouched.
 */
package org.galderen.jeirewired.fabric1211.mixin;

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
     * Shadow stubs are bound to the real PluginManager methods when the mixin is applied, so their
     * throwing bodies never run.
     */
    @Shadow
    private Stream<RecipeType<?>> getRecipeTypes(IRecipeManagerPlugin plugin, IFocus<?> focus) {
        throw new AssertionError();
    }

    @Shadow
    private <T> Stream<T> getRecipes(IRecipeManagerPlugin plugin, IRecipeCategory<T> category) {
        throw new AssertionError();
    }

    @Shadow
    private <T> Stream<T> getRecipes(IRecipeManagerPlugin plugin, IRecipeCategory<T> category, IFocus<?> focus) {
        throw new AssertionError();
    }

    @Inject(method = "getPluginRecipeStream", at = @At("HEAD"), cancellable = true)
    private <T> void jeirewired$recipeFocus(IRecipeManagerPlugin plugin, IRecipeCategory<T> category, IFocusGroup focuses, CallbackInfoReturnable<Stream<T>> callback) {
        // The exact-class test sends subclasses and other IFocusGroup types to the original body,
        // because nothing is set or cancelled before this return.
        if (focuses.getClass() != FocusGroup.class) return;
        // setReturnValue on a cancellable callback also cancels the original method, so the early
        // return here is only for this handler.
        if (focuses.isEmpty()) {
            callback.setReturnValue(this.getRecipes(plugin, category));
            return;
        }
        List<IFocus<?>> all = focuses.getAllFocuses();
        // With two focuses A and B, the result is the recipes for A followed by those for B;
        // nothing here removes recipes that both focuses produce.
        callback.setReturnValue(all.size() == 1 ? this.getRecipes(plugin, category, all.get(0))
                : all.stream().flatMap(focus -> this.getRecipes(plugin, category, focus)));
    }

    @Inject(method = "getPluginRecipeTypeStream", at = @At("HEAD"), cancellable = true)
    private void jeirewired$categoryFocus(IRecipeManagerPlugin plugin, IFocusGroup focuses, CallbackInfoReturnable<Stream<RecipeType<?>>> callback) {
        // No empty check is needed here: an empty list has size 0, takes the flatMap branch, and
        // yields an empty stream.
        if (focuses.getClass() != FocusGroup.class) return;
        List<IFocus<?>> all = focuses.getAllFocuses();
        callback.setReturnValue(all.size() == 1 ? this.getRecipeTypes(plugin, all.get(0))
                : all.stream().flatMap(focus -> this.getRecipeTypes(plugin, focus)));
    }
}
