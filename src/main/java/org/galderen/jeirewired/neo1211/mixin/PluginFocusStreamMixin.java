/*
 * Replaces PluginManager's per-plugin recipe and recipe-type stream builders when the focus group
 * is exactly a FocusGroup. The group is split into its individual focuses, and the plugin is
 * queried once per focus through the shadowed private lookups. Any other IFocusGroup
 * implementation falls through to the original method bodies. A single focus is queried directly,
 * while several are concatenated in focus order with flatMap. No deduplication happens here.
 */
package org.galderen.jeirewired.neo1211.mixin;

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
     * Shadow stub bound to PluginManager's own private method; Mixin routes calls to the target's
     * version, so this body never runs.
     */
    @Shadow
    private <T> Stream<T> getRecipes(IRecipeManagerPlugin plugin, IRecipeCategory<T> category) {
        throw new AssertionError();
    }

    @Shadow
    private <T> Stream<T> getRecipes(IRecipeManagerPlugin plugin, IRecipeCategory<T> category, IFocus<?> focus) {
        throw new AssertionError();
    }

    @Shadow
    private Stream<RecipeType<?>> getRecipeTypes(IRecipeManagerPlugin plugin, IFocus<?> focus) {
        throw new AssertionError();
    }

    @Inject(method = "getPluginRecipeStream", at = @At("HEAD"), cancellable = true)
    private <T> void jeirewired$recipeFocus(IRecipeManagerPlugin plugin, IRecipeCategory<T> category, IFocusGroup focuses, CallbackInfoReturnable<Stream<T>> cir) {
        // Exact-class check, not instanceof, so subclasses of FocusGroup also keep the original
        // behaviour.
        if (focuses.getClass() != FocusGroup.class) {
            return;
        }
        // With no focus at all, the plugin is asked for the whole category instead of making a
        // per-focus query.
        if (focuses.isEmpty()) {
            cir.setReturnValue(this.getRecipes(plugin, category));
            return;
        }
        List<IFocus<?>> values = focuses.getAllFocuses();
        // Example: two focuses a and b yield the recipes for a followed by those for b; one focus
        // skips the flatMap entirely.
        cir.setReturnValue(values.size() == 1
                ? this.getRecipes(plugin, category, values.get(0))
                : values.stream().flatMap(focus -> this.getRecipes(plugin, category, focus)));
    }

    @Inject(method = "getPluginRecipeTypeStream", at = @At("HEAD"), cancellable = true)
    private void jeirewired$categoryFocus(IRecipeManagerPlugin plugin, IFocusGroup focuses, CallbackInfoReturnable<Stream<RecipeType<?>>> cir) {
        if (focuses.getClass() != FocusGroup.class) {
            return;
        }
        // There is no empty check here: with zero focuses, the flatMap over an empty list gives an
        // empty stream of recipe types.
        List<IFocus<?>> values = focuses.getAllFocuses();
        cir.setReturnValue(values.size() == 1
                ? this.getRecipeTypes(plugin, values.get(0))
                : values.stream().flatMap(focus -> this.getRecipeTypes(plugin, focus)));
    }
}
