/*
 * Replaces the distinct() step in the plugin manager's per-type getRecipes. Focused queries use
 * RecipeDistinct.distinct on the stream alone. Unfocused queries over 512 to 65536 recipes use an
 * identity prefix cache kept per RecipeTypeData. Other sizes keep Stream.distinct.
 */
package org.galderen.jeirewired.fabric1201.mixin;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.stream.Stream;

import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.library.recipes.PluginManager;
import mezz.jei.library.recipes.collect.RecipeTypeData;

import org.galderen.jeirewired.fabric1201.shared.jeirewired.IdentityRecipePrefix;
import org.galderen.jeirewired.fabric1201.shared.jeirewired.RecipeDistinct;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(value = PluginManager.class, remap = false)
public abstract class PluginRecipeDistinctMixin {
    /**
     * Keyed by RecipeTypeData identity rather than equals; entries are never removed here, and new
     * ones stop being added at eight.
     */
    @Unique
    private final IdentityHashMap<RecipeTypeData<?>, IdentityRecipePrefix.Cache<?>> jeirewired$prefixes =
        new IdentityHashMap<>();

    /**
     * Besides the stream, the redirect receives the target method's data and focuses arguments,
     * which decide which deduplication is used.
     */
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
        // For example, 511 or 70000 recipes fall back to plain Stream.distinct, while 512 and
        // 65536 continue to the cached path.
        if (count < 512 || count > 65536) {
            return input.distinct();
        }

        // Prefix caches are kept for at most eight recipe types.
        @SuppressWarnings("unchecked")
        IdentityRecipePrefix.Cache<T> cache =
            (IdentityRecipePrefix.Cache<T>) jeirewired$prefixes.get(data);
        // A type seen after eight caches exist is deduplicated using the recipe count only,
        // without creating a cache.
        if (cache == null) {
            if (jeirewired$prefixes.size() >= 8) {
                return RecipeDistinct.distinct(input, count);
            }
            cache = new IdentityRecipePrefix.Cache<>();
            jeirewired$prefixes.put(data, cache);
        }
        // The cache and the type's full recipe list are both passed, so the helper can compare the
        // stream against that list.
        return RecipeDistinct.distinct(input, cache, recipes);
    }
}
