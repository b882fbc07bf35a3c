/*
 * Replaces the Stream.distinct() call inside JEI's PluginManager getRecipes and getRecipeTypes
 * with RecipeDistinct.distinct, so those streams drop duplicates by that helper's rules.
 */
package org.galderen.jeirewired.fabric263.mixin;

import java.util.stream.Stream;

import mezz.jei.library.recipes.PluginManager;

import org.galderen.jeirewired.fabric263.shared.jeirewired.RecipeDistinct;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(value = PluginManager.class, remap = false)
public abstract class PluginRecipeDistinctMixin {
    /**
     * With no ordinal given, every distinct() call in both methods is routed here.
     */
    @Redirect(method = {"getRecipes", "getRecipeTypes"}, at = @At(value = "INVOKE", target = "Ljava/util/stream/Stream;distinct()Ljava/util/stream/Stream;"))
    private <T> Stream<T> jeirewired$distinctRecipes(Stream<T> input) {
        return RecipeDistinct.distinct(input);
    }
}
