/*
 * Wraps the grindstone disenchant recipe builder so that a per-thread limiter context is open only
 * while its recipe list is built. The context opens on method entry and is removed at the list's
 * stream() call, so later consumers of the stream see no context, and any limiter check they make
 * passes.
 */
package org.galderen.jeirewired.neo1211.mixin;

import java.util.List;
import java.util.stream.Stream;

import mezz.jei.api.recipe.vanilla.IJeiGrindstoneRecipe;
import mezz.jei.common.platform.IPlatformIngredientHelper;
import mezz.jei.common.platform.IPlatformRecipeHelper;
import mezz.jei.library.plugins.vanilla.grindstone.GrindstoneRecipeMaker;

import net.minecraft.world.inventory.GrindstoneMenu;

import org.galderen.jeirewired.neo1211.shared.jeirewired.GeneratedRecipeRepresentativeLimiter;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Brackets grindstone disenchant recipe generation with the representative limiter's pass.
 */
@Mixin(value = GrindstoneRecipeMaker.class, remap = false)
public abstract class GrindstoneRecipeMakerMixin {
    /**
     * Runs at HEAD, before any of the method's own code, so each check made while building the
     * list sees a fresh context, or none when sampling is off.
     */
    @Inject(method = "getDisenchantRecipes", at = @At("HEAD"))
    private static void jeirewired$beginRepresentatives(
        IPlatformRecipeHelper platformHelper,
        IPlatformIngredientHelper ingredientHelper,
        GrindstoneMenu grindstoneMenu,
        CallbackInfoReturnable<Stream<IJeiGrindstoneRecipe>> callback
    ) {
        GeneratedRecipeRepresentativeLimiter.beginGrindstone();
    }

    /**
     * The pass ends before the recipes are handed back as a stream.
     */
    @Redirect(method = "getDisenchantRecipes", at = @At(value = "INVOKE", target = "Ljava/util/List;stream()Ljava/util/stream/Stream;"))
    private static Stream<IJeiGrindstoneRecipe> jeirewired$endRepresentatives(List<IJeiGrindstoneRecipe> recipes) {
        // Ending here, rather than at return, ties the pass to the list's stream() call, the point
        // the redirect targets.
        GeneratedRecipeRepresentativeLimiter.endGrindstone();
        // The redirected call itself is still made, so callers get the same stream as without the
        // mixin.
        return recipes.stream();
    }
}
