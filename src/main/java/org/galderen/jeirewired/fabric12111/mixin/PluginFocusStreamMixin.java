/*
 * Short-circuits PluginManager's per-plugin recipe and recipe-type streams when the focus group is
 * exactly FocusGroup. With one focus, the shadowed single-focus method is called directly. With
 * several, one stream per focus is concatenated in focus order, and duplicates across focuses are
 * not removed. Any other IFocusGroup implementation, including subclasses, falls through to JEI's
 * own code.
 */
package org.galderen.jeirewired.fabric12111.mixin;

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
    private <T> Stream<T> getRecipes(IRecipeManagerPlugin plugin, IRecipeType<T> category, IFocus<?> focus) {
        throw new AssertionError();
    }

    @Inject(method = "getPluginRecipeStream", at = @At("HEAD"), cancellable = true)
    private <T> void jeirewired$recipeFocus(
        IRecipeManagerPlugin plugin,
        IRecipeType<T> category,
        IFocusGroup focuses,
        CallbackInfoReturnable<Stream<T>> callback
    ) {
        // An exact class check, so subclasses of FocusGroup are left to JEI.
        if (focuses.getClass() != FocusGroup.class) {
            return;
        }
        if (focuses.isEmpty()) {
            // No focus means every recipe of the category the plugin reports.
            callback.setReturnValue(getRecipes(plugin, category));
            return;
        }
        List<IFocus<?>> all = focuses.getAllFocuses();
        callback.setReturnValue(all.size() == 1
            ? getRecipes(plugin, category, all.get(0))
            : all.stream().flatMap(focus -> getRecipes(plugin, category, focus)));
    }

    @Inject(method = "getPluginRecipeTypeStream", at = @At("HEAD"), cancellable = true)
    private void jeirewired$categoryFocus(
        IRecipeManagerPlugin plugin,
        IFocusGroup focuses,
        CallbackInfoReturnable<Stream<IRecipeType<?>>> callback
    ) {
        // There is no empty check here: an empty focus list flat-maps over nothing and returns an
        // empty stream.
        if (focuses.getClass() != FocusGroup.class) {
            return;
        }
        List<IFocus<?>> all = focuses.getAllFocuses();
        callback.setReturnValue(all.size() == 1
            ? getRecipeTypes(plugin, all.get(0))
            : all.stream().flatMap(focus -> getRecipeTypes(plugin, focus)));
    }
}
