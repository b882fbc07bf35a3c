/*
 * Replaces the Stream.distinct call inside PluginManager.getRecipes(RecipeTypeData, IFocusGroup,
 * boolean) with one of several RecipeDistinct strategies. Focused queries use plain
 * RecipeDistinct.distinct. Unfocused queries over categories of 512 to 65536 recipes use a prefix
 * cache kept per RecipeTypeData. Other sizes keep Stream.distinct.
 */
package org.galderen.jeirewired.mixin;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.stream.Stream;

import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.library.recipes.PluginManager;
import mezz.jei.library.recipes.collect.RecipeTypeData;

import org.galderen.shared.jeirewired.IdentityRecipePrefix;
import org.galderen.shared.jeirewired.RecipeDistinct;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(value = PluginManager.class, remap = false)
public abstract class PluginRecipeDistinctMixin {
    /**
     * Keyed by object identity, so each RecipeTypeData instance gets its own cache whatever its
     * equals does. Entries are only added, never removed, and at most eight are ever stored.
     */
    @Unique
    private final IdentityHashMap<RecipeTypeData<?>, IdentityRecipePrefix.Cache<?>> jeirewired$prefixes =
        new IdentityHashMap<>();

    @Redirect(method = "getRecipes(Lmezz/jei/library/recipes/collect/RecipeTypeData;Lmezz/jei/api/recipe/IFocusGroup;Z)Ljava/util/stream/Stream;", at = @At(value = "INVOKE", target = "Ljava/util/stream/Stream;distinct()Ljava/util/stream/Stream;"))
    private <T> Stream<T> jeirewired$distinctRecipes(
        Stream<T> input,
        RecipeTypeData<T> data,
        IFocusGroup focuses
    ) {
        if (!focuses.isEmpty()) {
            return RecipeDistinct.distinct(input);
        }
        List<T> recipes = data.getRecipes();
        int count = recipes.size();
        // Both bounds are inclusive. Example: categories of 300 or 70000 recipes take
        // Stream.distinct, while ones of 512 or 65536 continue to the cache path.
        if (count < 512 || count > 65536) {
            return input.distinct();
        }
        // The unchecked cast holds because each cache is stored under the RecipeTypeData it was
        // created for, whose type parameter is T.
        IdentityRecipePrefix.Cache<T> cache = (IdentityRecipePrefix.Cache<T>) jeirewired$prefixes.get(data);
        if (cache == null) {
            // Only a limited number of recipe types get a prefix cache
            if (jeirewired$prefixes.size() >= 8) {
                // Once eight categories hold caches, any further large category gets the
                // size-hinted variant and nothing is cached for it.
                return RecipeDistinct.distinct(input, count);
            }
            cache = new IdentityRecipePrefix.Cache<>();
            jeirewired$prefixes.put(data, cache);
        }
        // The cache travels to RecipeDistinct together with the category's full recipe list.
        return RecipeDistinct.distinct(input, cache, recipes);
    }
}
