package org.galderen.jeirewired.fabric1211.mixin;

import java.util.stream.Stream;

import mezz.jei.library.recipes.PluginManager;

import org.galderen.jeirewired.fabric1211.shared.jeirewired.RecipeDistinct;
import org.spongepowered.asm.mixin.Mixin;

@Mixin(value = PluginManager.class, remap = false)
public abstract class PluginRecipeDistinctMixin {
    /**
     * Removal of repeated recipes from a plugin stream is left to RecipeDistinct.
     */
    private <T> Stream<T> jeirewired$distinctRecipes(Stream<T> input) {
        return RecipeDistinct.distinct(input);
    }
}
