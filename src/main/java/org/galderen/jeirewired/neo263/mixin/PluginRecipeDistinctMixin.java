/*
 * In PluginManager's getRecipes and getRecipeTypes, every Stream.distinct call is replaced by
 * RecipeDistinct.distinct, which gets the same stream and returns the stream used from then on.
 */
package org.galderen.jeirewired.neo263.mixin;

import java.util.stream.Stream;

import mezz.jei.library.recipes.PluginManager;

import org.galderen.jeirewired.neo263.shared.jeirewired.RecipeDistinct;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(value = PluginManager.class, remap = false)
public abstract class PluginRecipeDistinctMixin {
    @Redirect(method = {"getRecipes", "getRecipeTypes"}, at = @At(value = "INVOKE", target = "Ljava/util/stream/Stream;distinct()Ljava/util/stream/Stream;"))
    private <T> Stream<T> jeirewired$distinctRecipes(Stream<T> stream) {
        return RecipeDistinct.distinct(stream);
    }
}
