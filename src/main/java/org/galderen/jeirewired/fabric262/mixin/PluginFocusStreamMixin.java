/*
 * Replaces PluginManager's plugin queries for recipes and recipe types when the focus group is
 * exactly JEI's FocusGroup class. An empty group asks for recipes with no focus, one focus is
 * passed straight through, and several foci yield one concatenated stream per focus. Other group
 * implementations keep JEI's own code.
 */
package org.galderen.jeirewired.fabric262.mixin;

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

/**
 * For JEI's own {@link FocusGroup}, queries plugins directly: without a focus for empty groups,
 * with the single focus when there is one, and one stream per focus otherwise.
 */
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

	@Inject(method = "getPluginRecipeStream", at = @At("HEAD"), cancellable = true)
	private <T> void jeirewired$recipeFocus(
			IRecipeManagerPlugin plugin,
			IRecipeType<T> recipeType,
			IFocusGroup focuses,
			CallbackInfoReturnable<Stream<T>> cir
	) {
		// Exact class comparison, so subclasses and other IFocusGroup implementations fall through
		// to JEI's method.
		if (focuses.getClass() != FocusGroup.class) {
			return;
		}
		if (focuses.isEmpty()) {
			cir.setReturnValue(this.getRecipes(plugin, recipeType));
			return;
		}
		List<IFocus<?>> allFocuses = focuses.getAllFocuses();
		// With one focus the plugin stream is returned directly; e.g. two foci give two streams
		// joined by flatMap, with no deduplication.
		cir.setReturnValue(allFocuses.size() == 1
				? this.getRecipes(plugin, recipeType, allFocuses.get(0))
				: allFocuses.stream().flatMap(focus -> this.getRecipes(plugin, recipeType, focus)));
	}

	@Inject(method = "getPluginRecipeTypeStream", at = @At("HEAD"), cancellable = true)
	private void jeirewired$categoryFocus(
			IRecipeManagerPlugin plugin,
			IFocusGroup focuses,
			CallbackInfoReturnable<Stream<IRecipeType<?>>> cir
	) {
		// There is no empty-group branch here: with no foci, flatMap over an empty list yields an
		// empty stream of recipe types.
		if (focuses.getClass() != FocusGroup.class) {
			return;
		}
		List<IFocus<?>> allFocuses = focuses.getAllFocuses();
		cir.setReturnValue(allFocuses.size() == 1
				? this.getRecipeTypes(plugin, allFocuses.get(0))
				: allFocuses.stream().flatMap(focus -> this.getRecipeTypes(plugin, focus)));
	}
}
