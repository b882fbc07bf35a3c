package org.galderen.jeirewired.fabric263.mixin;

import java.util.stream.Stream;

import mezz.jei.library.recipes.PluginManager;

import org.galderen.jeirewired.fabric263.shared.jeirewired.RecipeDistinct;
import org.spongepowered.asm.mixin.Mixin;

/**
 * Mixin into JEI's PluginManager; it adds a helper that hands recipe streams to RecipeDistinct.
 */
@Mixin(value = PluginManager.class, remap = false)
public abstract class PluginRecipeDistinctMixin {
    /**
     * Returns whatever stream RecipeDistinct.distinct gives back for the input.
     */
    private <T> Stream<T> jeirewired$distinctRecipes(Stream<T> input) {
        return RecipeDistinct.distinct(input);
    }
}
