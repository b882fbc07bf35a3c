package org.galderen.jeirewired.neo2612.mixin;

import java.util.stream.Stream;

import mezz.jei.library.recipes.PluginManager;

import org.galderen.jeirewired.neo2612.shared.jeirewired.RecipeDistinct;
import org.spongepowered.asm.mixin.Mixin;

@Mixin(value = PluginManager.class, remap = false)
public abstract class PluginRecipeDistinctMixin {
    /**
     * Deduplication is delegated to RecipeDistinct so every plugin stream applies the same rule.
     */
    private <T> Stream<T> jeirewired$distinctRecipes(final Stream<T> stream) {
        return RecipeDistinct.distinct(stream);
    }
}
