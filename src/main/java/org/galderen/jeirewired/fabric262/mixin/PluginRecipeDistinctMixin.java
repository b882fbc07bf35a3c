/*
 * Swaps the Stream.distinct() call inside PluginManager.getRecipes for RecipeDistinct.distinct, so
 * the recipe stream JEI returns is whatever stream that helper builds from the input instead of
 * the JDK's own distinct.
 */
package org.galderen.jeirewired.fabric262.mixin;

import java.util.stream.Stream;

import mezz.jei.library.recipes.PluginManager;

import org.galderen.jeirewired.fabric262.shared.jeirewired.RecipeDistinct;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(value = PluginManager.class, remap = false)
public abstract class PluginRecipeDistinctMixin {
    @Redirect(method = "getRecipes", at = @At(value = "INVOKE", target = "Ljava/util/stream/Stream;distinct()Ljava/util/stream/Stream;"))
    private <T> Stream<T> jeirewired$distinctRecipes(Stream<T> input) {
        return RecipeDistinct.distinct(input);
    }
}
