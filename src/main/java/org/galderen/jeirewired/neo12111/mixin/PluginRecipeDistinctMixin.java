package org.galderen.jeirewired.neo12111.mixin;

import java.util.stream.Stream;

import mezz.jei.library.recipes.PluginManager;

import org.galderen.jeirewired.neo12111.shared.jeirewired.RecipeDistinct;
import org.spongepowered.asm.mixin.Mixin;

@Mixin(value = PluginManager.class, remap = false)
public abstract class PluginRecipeDistinctMixin {

    /**
     * The recipe stream is passed through RecipeDistinct.distinct, and its result is returned.
     */
    private <T> Stream<T> jeirewired$distinctRecipes(Stream<T> input) {
        return RecipeDistinct.distinct(input);
    }
}
