/*
 * Routes the existing-recipe scan in JEI's getNewPotions through BrewingRecipeIndex. Each brewing
 * recipe created there is stashed in a thread-local. The next Collection.stream() call in that
 * method looks the candidate up in the index and returns either a one-element stream of the match
 * or the full collection's stream. Every successful add or remove on a collection in that method
 * is reported to the index so it stays in step. The redirects depend on createBrewingRecipe
 * running before the stream call that should use it.
 */
package org.galderen.jeirewired.fabric1211.mixin;

import java.util.Collection;
import java.util.List;
import java.util.stream.Stream;

import mezz.jei.api.recipe.vanilla.IJeiBrewingRecipe;
import mezz.jei.api.recipe.vanilla.IVanillaRecipeFactory;
import mezz.jei.library.util.BrewingRecipeMakerCommon;

import net.minecraft.class_1799;
import net.minecraft.class_2960;

import org.galderen.jeirewired.fabric1211.shared.jeirewired.BrewingRecipeIndex;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(value = BrewingRecipeMakerCommon.class, remap = false)
public abstract class BrewingRecipeMakerMixin {
    /**
     * Per thread, so recipe generation on separate threads keeps separate candidates; holds the
     * most recently created recipe until a stream call consumes it.
     */
    private static final ThreadLocal<IJeiBrewingRecipe> JEIRewired$currentRecipe = new ThreadLocal<>();

    @Redirect(method = "getNewPotions", at = @At(value = "INVOKE", target = "Lmezz/jei/api/recipe/vanilla/IVanillaRecipeFactory;createBrewingRecipe(Ljava/util/List;Lnet/minecraft/class_1799;Lnet/minecraft/class_1799;Lnet/minecraft/class_2960;)Lmezz/jei/api/recipe/vanilla/IJeiBrewingRecipe;"))
    private static IJeiBrewingRecipe jeirewired$captureRecipe(IVanillaRecipeFactory factory,
            List<class_1799> ingredients, class_1799 potionInput, class_1799 potionOutput, class_2960 uid) {
        IJeiBrewingRecipe recipe = factory.createBrewingRecipe(ingredients, potionInput, potionOutput, uid);
        JEIRewired$currentRecipe.set(recipe);
        return recipe;
    }

    @Redirect(method = "getNewPotions", at = @At(value = "INVOKE", target = "Ljava/util/Collection;stream()Ljava/util/stream/Stream;"))
    private static Stream<?> jeirewired$indexedLookup(Collection<?> recipes) {
        IJeiBrewingRecipe candidate = JEIRewired$currentRecipe.get();
        // With no pending candidate the collection's own stream is returned, so stream calls not
        // preceded by createBrewingRecipe behave as before.
        if (candidate == null) return recipes.stream();
        @SuppressWarnings("unchecked")
        Collection<IJeiBrewingRecipe> typed = (Collection<IJeiBrewingRecipe>) recipes;
        IJeiBrewingRecipe existing = BrewingRecipeIndex.find(typed, candidate);
        // Cleared right after the lookup, so each candidate serves exactly one stream call.
        JEIRewired$currentRecipe.remove();
        // Example: if the index finds recipe R for the candidate, the caller streams only R; if it
        // finds nothing, the caller streams the whole collection.
        return existing == null ? recipes.stream() : Stream.of(existing);
    }

    @Redirect(method = "getNewPotions", at = @At(value = "INVOKE", target = "Ljava/util/Collection;add(Ljava/lang/Object;)Z"))
    private static boolean jeirewired$trackAdd(Collection<Object> recipes, Object recipe) {
        boolean added = recipes.add(recipe);
        // Only adds that change the collection reach the index, so an element the collection
        // rejects is never indexed.
        if (added) BrewingRecipeIndex.added(recipes, recipe);
        return added;
    }

    @Redirect(method = "getNewPotions", at = @At(value = "INVOKE", target = "Ljava/util/Collection;remove(Ljava/lang/Object;)Z"))
    private static boolean jeirewired$trackRemove(Collection<Object> recipes, Object recipe) {
        boolean removed = recipes.remove(recipe);
        // Likewise only removals that actually happened are reported.
        if (removed) BrewingRecipeIndex.removed(recipes, recipe);
        return removed;
    }
}
