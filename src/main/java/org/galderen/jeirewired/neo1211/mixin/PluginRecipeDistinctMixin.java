package org.galderen.jeirewired.neo1211.mixin;

import java.util.stream.Stream;

import mezz.jei.library.recipes.PluginManager;

import org.galderen.jeirewired.neo1211.shared.jeirewired.RecipeDistinct;
import org.spongepowered.asm.mixin.Mixin;

@Mixin(value = PluginManager.class, remap = false)
public abstract class PluginRecipeDistinctMixin {
    /**
     * Removes duplicate recipes from a plugin stream by delegating to RecipeDistinct.distinct.
     */
    private <T> Stream<T> jeirewired$distinctRecipes(Stream<T> stream) {
        return RecipeDistinct.distinct(stream);
    }
}
