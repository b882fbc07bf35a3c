/*
 * Replaces the Stream.distinct call in JEI's PluginManager.getRecipes with
 * RecipeDistinct.distinct, so the recipes gathered from plugins are deduplicated by that helper
 * rather than by the stream's own equals-based distinct.
 */
package org.galderen.jeirewired.fabric2612.mixin;

import java.util.stream.Stream;

import mezz.jei.library.recipes.PluginManager;

import org.galderen.jeirewired.fabric2612.shared.jeirewired.RecipeDistinct;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * deduplicates plugin recipes through RecipeDistinct
 */
@Mixin(value = PluginManager.class, remap = false)
public abstract class PluginRecipeDistinctMixin {

    @Redirect(method = "getRecipes", at = @At(value = "INVOKE", target = "Ljava/util/stream/Stream;distinct()Ljava/util/stream/Stream;"))
    private <T> Stream<T> jeirewired$distinctRecipes(Stream<T> stream) {
        return RecipeDistinct.distinct(stream);
    }

}
