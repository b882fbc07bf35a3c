/*
 * Hooks GrindstoneRecipeMaker.getDisenchantRecipes at several points. At entry it opens a
 * grindstone pass in GeneratedRecipeRepresentativeLimiter and, when enabled, a diagnostics run.
 * Both toList calls and the method_7923 check are redirected so an optional diagnostics filter can
 * pre-select items. The final List.stream call closes the limiter pass, which
 * GrindstoneRecipeRepresentativeMixin consults from canEnchant.
 */
package org.galderen.jeirewired.fabric1211.mixin;

import java.util.stream.Stream;

import mezz.jei.api.recipe.vanilla.IJeiGrindstoneRecipe;
import mezz.jei.common.platform.IPlatformIngredientHelper;
import mezz.jei.common.platform.IPlatformRecipeHelper;
import mezz.jei.library.plugins.vanilla.grindstone.GrindstoneRecipeMaker;

import org.galderen.jeirewired.fabric1201.shared.jeirewired.GeneratedRecipeDiagnostics;
import org.galderen.jeirewired.fabric1201.shared.jeirewired.GeneratedRecipeRepresentativeLimiter;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Brackets grindstone disenchant recipe generation with the representative limiter and
 * optional diagnostics.
 */
@Mixin(value = GrindstoneRecipeMaker.class, remap = false)
public abstract class GrindstoneRecipeMakerFabricMixin {

	@Inject(
		method = "getDisenchantRecipes",
		at = @At("HEAD")
	)
	private static void jeirewired$startProfile(
		IPlatformRecipeHelper platformRecipeHelper,
		IPlatformIngredientHelper platformIngredientHelper,
		net.minecraft.class_3803 grindstoneMenu,
		CallbackInfoReturnable<Stream<IJeiGrindstoneRecipe>> callback
	) {
		GeneratedRecipeRepresentativeLimiter.beginGrindstone();
		if (GeneratedRecipeDiagnostics.enabled()) {
			GeneratedRecipeDiagnostics.begin();
		}
	}

	/**
	 * Ordinal 0 is the method's first toList call; the redirect leaves its result unchanged.
	 */
	@Redirect(method = "getDisenchantRecipes", at = @At(value = "INVOKE", target = "Ljava/util/stream/Stream;toList()Ljava/util/List;", ordinal = 0))
	private static java.util.List<net.minecraft.class_1887> jeirewired$countActiveEnchantments(
		Stream<net.minecraft.class_1887> enchantments
	) {
		return enchantments.toList();
	}

	/**
	 * Ordinal 1 is the second toList call. With the filter off, the items go through baseline;
	 * with it on, candidates receives a predicate that wraps each item in a new class_1799 and
	 * tests method_7923.
	 */
	@Redirect(method = "getDisenchantRecipes", at = @At(value = "INVOKE", target = "Ljava/util/stream/Stream;toList()Ljava/util/List;", ordinal = 1))
	private static java.util.List<net.minecraft.class_1792> jeirewired$filterEnchantableItems(
		Stream<net.minecraft.class_1792> items
	) {
		if (!GeneratedRecipeDiagnostics.filterEnabled()) {
			return GeneratedRecipeDiagnostics.baseline(items);
		}
		return GeneratedRecipeDiagnostics.candidates(items, item -> new net.minecraft.class_1799(item).method_7923());
	}

	/**
	 * With the filter on, every stack passes, because the same test was already handed to
	 * candidates above; with it off, the real method_7923 result is used.
	 */
	@Redirect(method = "getDisenchantRecipes", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_1799;method_7923()Z"))
	private static boolean jeirewired$skipRepeatedEnchantabilityCheck(net.minecraft.class_1799 stack) {
		return GeneratedRecipeDiagnostics.filterEnabled() || stack.method_7923();
	}

	/**
	 * List.stream serves as the exit hook: the limiter pass ends and the recipe count is reported
	 * before the same stream is returned.
	 */
	@Redirect(method = "getDisenchantRecipes", at = @At(value = "INVOKE", target = "Ljava/util/List;stream()Ljava/util/stream/Stream;"))
	private static Stream<IJeiGrindstoneRecipe> jeirewired$finishProfile(
		java.util.List<IJeiGrindstoneRecipe> recipes
	) {
		GeneratedRecipeRepresentativeLimiter.endGrindstone();
		if (GeneratedRecipeDiagnostics.enabled()) {
			GeneratedRecipeDiagnostics.finish(recipes.size());
		}
		return recipes.stream();
	}
}
