/*
 * Swaps the Stream.distinct call in PluginManager's getRecipes, the overload taking
 * RecipeTypeData, a focus group and a boolean, for RecipeDistinct.distinct, so duplicate recipes
 * in that stream are removed by RecipeDistinct instead.
 */
package org.galderen.jeirewired.neo12111.mixin;

import java.util.stream.Stream;

import mezz.jei.library.recipes.PluginManager;

import org.galderen.jeirewired.neo12111.shared.jeirewired.RecipeDistinct;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(value = PluginManager.class, remap = false)
public abstract class PluginRecipeDistinctMixin {

    @Redirect(method = "getRecipes(Lmezz/jei/library/recipes/collect/RecipeTypeData;Lmezz/jei/api/recipe/IFocusGroup;Z)Ljava/util/stream/Stream;", at = @At(value = "INVOKE", target = "Ljava/util/stream/Stream;distinct()Ljava/util/stream/Stream;"))
    private <T> Stream<T> jeirewired$distinctRecipes(Stream<T> input) {
        return RecipeDistinct.distinct(input);
    }
}
