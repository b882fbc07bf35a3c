/*
 * Swaps the Stream.distinct() call inside PluginManager's getRecipes(RecipeTypeData, IFocusGroup,
 * boolean) for RecipeDistinct.distinct.
 */
package org.galderen.jeirewired.fabric1211.mixin;

import java.util.stream.Stream;

import mezz.jei.library.recipes.PluginManager;

import org.galderen.jeirewired.fabric1211.shared.jeirewired.RecipeDistinct;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(value = PluginManager.class, remap = false)
public abstract class PluginRecipeDistinctMixin {
    /**
     * The handler receives the stream distinct() would have been called on and must return a
     * stream of the same element type for the rest of that pipeline.
     */
    @Redirect(method = "getRecipes(Lmezz/jei/library/recipes/collect/RecipeTypeData;Lmezz/jei/api/recipe/IFocusGroup;Z)Ljava/util/stream/Stream;", at = @At(value = "INVOKE", target = "Ljava/util/stream/Stream;distinct()Ljava/util/stream/Stream;"))
    private <T> Stream<T> jeirewired$distinctRecipes(Stream<T> input) {
        return RecipeDistinct.distinct(input);
    }
}
