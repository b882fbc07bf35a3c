/*
 * Short-circuits PluginManager's per-plugin stream methods when the focus group is exactly JEI's
 * FocusGroup. The result is built from the target's private per-focus query methods, reached
 * through @Shadow. With one focus, the plugin's stream is returned as is; with several, each focus
 * is queried in turn and the streams are concatenated by flatMap, so a recipe matched by two
 * focuses appears twice. Any other IFocusGroup implementation falls through to JEI's own method
 * body.
 */
package org.galderen.jeirewired.mixin;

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
     * Shadow bodies never run: Mixin binds these to the target's private methods with the same
     * signature, and the AssertionError only marks that.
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
        IRecipeCategory<T> recipeCategory,
        IFocusGroup focuses,
        CallbackInfoReturnable<Stream<T>> callback
    ) {
        // This is an exact class check, not instanceof, so subclasses and wrappers of FocusGroup
        // keep JEI's original behaviour.
        if (focuses.getClass() != FocusGroup.class) {
            return;
        }
        // An empty group means an unfocused lookup, answered by the two-argument getRecipes over
        // the whole category.
        if (focuses.isEmpty()) {
            callback.setReturnValue(getRecipes(plugin, recipeCategory));
            return;
        }
        List<IFocus<?>> all = focuses.getAllFocuses();
        // Setting a return value on a cancellable HEAD callback cancels the original method, so
        // JEI's body never runs for FocusGroup inputs.
        callback.setReturnValue(all.size() == 1
            ? getRecipes(plugin, recipeCategory, all.get(0))
            : all.stream().flatMap(focus -> getRecipes(plugin, recipeCategory, focus)));
    }

    @Inject(method = "getPluginRecipeTypeStream", at = @At("HEAD"), cancellable = true)
    private void jeirewired$categoryFocus(
        IRecipeManagerPlugin plugin,
        IFocusGroup focuses,
        CallbackInfoReturnable<Stream<RecipeType<?>>> callback
    ) {
        if (focuses.getClass() != FocusGroup.class) {
            return;
        }
        // With no focuses this list is empty, and the flatMap branch returns an empty stream of
        // recipe types.
        List<IFocus<?>> all = focuses.getAllFocuses();
        callback.setReturnValue(all.size() == 1
            ? getRecipeTypes(plugin, all.get(0))
            : all.stream().flatMap(focus -> getRecipeTypes(plugin, focus)));
    }
}
