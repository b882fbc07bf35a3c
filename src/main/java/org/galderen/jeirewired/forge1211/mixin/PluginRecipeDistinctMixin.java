package org.galderen.jeirewired.forge1211.mixin;

import java.util.stream.Stream;

import mezz.jei.library.recipes.PluginManager;

import org.galderen.jeirewired.forge1211.shared.jeirewired.RecipeDistinct;
import org.spongepowered.asm.mixin.Mixin;

@Mixin(value = PluginManager.class, remap = false)
public abstract class PluginRecipeDistinctMixin {
    /**
     * Removing duplicates from plugin recipe streams is left entirely to RecipeDistinct.distinct.
     */
    private <T> Stream<T> jeirewired$distinctRecipes(Stream<T> input) {
        return RecipeDistinct.distinct(input);
    }
}
