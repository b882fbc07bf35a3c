/*
 * Replaces PluginManager's per-plugin recipe stream and recipe-type stream builders when the focus
 * group is exactly the FocusGroup class. Both injections run at method head, set a return value
 * and so cancel the original. They answer through the shadowed private helpers, which Mixin binds
 * to PluginManager's own methods. For any other IFocusGroup implementation the original body runs
 * unchanged.
 */
package org.galderen.jeirewired.forge1211.mixin;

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
     * Shadow bodies never execute, because Mixin binds these calls to the target's private methods
     * with the same signatures.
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
        // This is an exact class check, not instanceof, so subclasses and other focus group types
        // fall through to the original method.
        if (focuses.getClass() != FocusGroup.class) {
            return;
        }

        if (focuses.isEmpty()) {
            // An empty group asks the plugin for every recipe in the category, with no focus
            // applied.
            callback.setReturnValue(getRecipes(plugin, category));
            return;
        }

        List<IFocus<?>> all = focuses.getAllFocuses();
        // A single focus skips the flatMap wrapper. With two or more focuses, the per-focus
        // streams are concatenated in focus order and duplicates are not removed, so a recipe
        // matching focuses a and b appears twice.
        callback.setReturnValue(all.size() == 1
                ? getRecipes(plugin, category, all.get(0))
                : all.stream().flatMap(focus -> getRecipes(plugin, category, focus)));
    }

    @Inject(method = "getPluginRecipeTypeStream", at = @At("HEAD"), cancellable = true)
    private void jeirewired$categoryFocus(IRecipeManagerPlugin plugin, IFocusGroup focuses, CallbackInfoReturnable<Stream<RecipeType<?>>> callback) {
        if (focuses.getClass() != FocusGroup.class) {
            return;
        }

        // There is no empty-group branch here, unlike the recipe path: zero focuses give an empty
        // flatMap stream rather than every recipe type.
        List<IFocus<?>> all = focuses.getAllFocuses();
        callback.setReturnValue(all.size() == 1
                ? getRecipeTypes(plugin, all.get(0))
                : all.stream().flatMap(focus -> getRecipeTypes(plugin, focus)));
    }
}
