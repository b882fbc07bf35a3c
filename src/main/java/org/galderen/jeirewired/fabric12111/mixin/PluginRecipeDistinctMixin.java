/*
 * Replaces the Stream.distinct() call inside PluginManager.getRecipes with
 * RecipeDistinct.distinct, so that helper removes duplicates from the recipes gathered from
 * plugins. The stream it returns stands in for the original distinct stream.
 */
package org.galderen.jeirewired.fabric12111.mixin;

import java.util.stream.Stream;

import mezz.jei.library.recipes.PluginManager;

import org.galderen.jeirewired.fabric12111.shared.jeirewired.RecipeDistinct;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(value = PluginManager.class, remap = false)
public abstract class PluginRecipeDistinctMixin {

    @Redirect(method = "getRecipes", at = @At(value = "INVOKE", target = "Ljava/util/stream/Stream;distinct()Ljava/util/stream/Stream;"))
    private <T> Stream<T> jeirewired$distinctRecipes(Stream<T> recipes) {
        return RecipeDistinct.distinct(recipes);
    }
}
