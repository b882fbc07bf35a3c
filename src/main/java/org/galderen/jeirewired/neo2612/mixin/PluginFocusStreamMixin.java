/*
 * Replaces how JEI's PluginManager gathers recipes and recipe types from one manager plugin for a
 * focus group, but only when that group is exactly JEI's FocusGroup class. The shadows give access
 * to PluginManager's per-focus helpers. The hooks call those helpers once per focus, join the
 * results with flatMap and cancel JEI's own body. Any other IFocusGroup implementation falls
 * through to JEI's code unchanged.
 */
package org.galderen.jeirewired.neo2612.mixin;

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
     * These are shadow stubs. Mixin binds them to PluginManager's methods, so once the mixin is
     * applied the throwing bodies never run.
     */
    @Shadow
    private Stream<IRecipeType<?>> getRecipeTypes(final IRecipeManagerPlugin plugin, final IFocus<?> focus) {
        throw new AssertionError();
    }

    @Shadow
    private <T> Stream<T> getRecipes(final IRecipeManagerPlugin plugin, final IRecipeType<T> recipeType) {
        throw new AssertionError();
    }

    @Shadow
    private <T> Stream<T> getRecipes(final IRecipeManagerPlugin plugin, final IRecipeType<T> recipeType, final IFocus<?> focus) {
        throw new AssertionError();
    }

    @Inject(method = "getPluginRecipeStream", at = @At("HEAD"), cancellable = true)
    private <T> void jeirewired$recipeFocus(final IRecipeManagerPlugin plugin,
                                            final IRecipeType<T> recipeType,
                                            final IFocusGroup focuses,
                                            final CallbackInfoReturnable<Stream<T>> ci) {
        // Only replace the lookup for JEI's own focus group class.
        if (focuses.getClass() != FocusGroup.class) {
            return;
        }
        if (focuses.isEmpty()) {
            // No focus: ask the plugin for every recipe of the type.
            ci.setReturnValue(this.getRecipes(plugin, recipeType));
            return;
        }
        List<IFocus<?>> all = focuses.getAllFocuses();
        // With one focus, the plugin's stream is returned as is. With several foci, the streams
        // are concatenated in order with no de-duplication, so a recipe matched by two foci
        // appears twice.
        ci.setReturnValue(all.size() == 1 ? this.getRecipes(plugin, recipeType, all.get(0)) : all.stream()
                .flatMap(focus -> this.getRecipes(plugin, recipeType, focus)));
    }

    @Inject(method = "getPluginRecipeTypeStream", at = @At("HEAD"), cancellable = true)
    private void jeirewired$categoryFocus(final IRecipeManagerPlugin plugin,
                                          final IFocusGroup focuses,
                                          final CallbackInfoReturnable<Stream<IRecipeType<?>>> ci) {
        // Unlike the recipe hook above, this hook applies the same class check but has no
        // empty-group branch.
        if (focuses.getClass() != FocusGroup.class) {
            return;
        }
        // With zero foci, the size test fails and flatMap over an empty list yields an empty
        // stream without asking the plugin.
        List<IFocus<?>> all = focuses.getAllFocuses();
        ci.setReturnValue(all.size() == 1 ? this.getRecipeTypes(plugin, all.get(0)) : all.stream()
                .flatMap(focus -> this.getRecipeTypes(plugin, focus)));
    }
}
