/*
 * Replaces the scan of the recipe collection in JEI's getNewPotions with an indexed lookup. Each
 * recipe the factory creates is captured in a thread-local. The next Collection.stream() call in
 * that method hands the captured recipe to BrewingRecipeIndex.find. Adds and removes on
 * collections in the method are reported to the index, so it stays in step with their contents. A
 * lookup happens only when a capture comes before the stream call.
 */
package org.galderen.jeirewired.fabric1201.mixin;

import java.util.Collection;
import java.util.List;
import java.util.stream.Stream;

import mezz.jei.api.recipe.vanilla.IJeiBrewingRecipe;
import mezz.jei.api.recipe.vanilla.IVanillaRecipeFactory;
import mezz.jei.library.util.BrewingRecipeMakerCommon;

import net.minecraft.class_1799;
import net.minecraft.class_2960;

import org.galderen.jeirewired.fabric1201.shared.jeirewired.BrewingRecipeIndex;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(value = BrewingRecipeMakerCommon.class, remap = false)
public abstract class BrewingRecipeMakerMixin {
    /**
     * Kept per thread so recipe building on separate threads never sees another thread's
     * candidate. It holds at most one recipe between a create call and the next stream call.
     */
    private static final ThreadLocal<IJeiBrewingRecipe> CURRENT_RECIPE = new ThreadLocal<>();

    @Redirect(method = "getNewPotions", at = @At(value = "INVOKE", target = "Lmezz/jei/api/recipe/vanilla/IVanillaRecipeFactory;createBrewingRecipe(Ljava/util/List;Lnet/minecraft/class_1799;Lnet/minecraft/class_1799;Lnet/minecraft/class_2960;)Lmezz/jei/api/recipe/vanilla/IJeiBrewingRecipe;"))
    private static IJeiBrewingRecipe jeirewired$captureRecipe(
        IVanillaRecipeFactory factory,
        List<class_1799> ingredients,
        class_1799 potionInput,
        class_1799 potionOutput,
        class_2960 uid
    ) {
        IJeiBrewingRecipe recipe = factory.createBrewingRecipe(ingredients, potionInput, potionOutput, uid);
        CURRENT_RECIPE.set(recipe);
        return recipe;
    }

    @Redirect(method = "getNewPotions", at = @At(value = "INVOKE", target = "Ljava/util/Collection;stream()Ljava/util/stream/Stream;"))
    private static Stream<?> jeirewired$indexedLookup(Collection<?> recipes) {
        IJeiBrewingRecipe candidate = CURRENT_RECIPE.get();
        if (candidate == null) {
            return recipes.stream();
        }
        @SuppressWarnings("unchecked")
        Collection<IJeiBrewingRecipe> typedRecipes = (Collection<IJeiBrewingRecipe>) recipes;
        IJeiBrewingRecipe match = BrewingRecipeIndex.find(typedRecipes, candidate);
        // Cleared after one lookup, so a later stream call in the same method with no new capture
        // falls back to the full collection.
        CURRENT_RECIPE.remove();
        // A miss returns the full stream and leaves the search to the caller's own code. A hit
        // yields a one-element stream holding the indexed recipe.
        return match == null ? recipes.stream() : Stream.of(match);
    }

    @Redirect(method = "getNewPotions", at = @At(value = "INVOKE", target = "Ljava/util/Collection;add(Ljava/lang/Object;)Z"))
    private static boolean jeirewired$trackAdd(Collection<Object> recipes, Object recipe) {
        boolean added = recipes.add(recipe);
        // Only changes the collection accepted are reported, so an add a set rejects as a
        // duplicate never reaches the index.
        if (added) {
            BrewingRecipeIndex.added(recipes, recipe);
        }
        return added;
    }

    @Redirect(method = "getNewPotions", at = @At(value = "INVOKE", target = "Ljava/util/Collection;remove(Ljava/lang/Object;)Z"))
    private static boolean jeirewired$trackRemove(Collection<Object> recipes, Object recipe) {
        boolean removed = recipes.remove(recipe);
        if (removed) {
            BrewingRecipeIndex.removed(recipes, recipe);
        }
        return removed;
    }
}
