/*
 * Speeds up JEI's getNewPotions by replacing a stream over known brewing recipes with a lookup in
 * BrewingRecipeIndex. Each newly created recipe is parked in a thread-local, and the next
 * Collection.stream() call in that method consumes it to look up a match. The collection's add and
 * remove calls are forwarded to the index so it stays in step with the collection.
 */
package org.galderen.jeirewired.neo262.mixin;

import java.util.Collection;
import java.util.List;
import java.util.stream.Stream;

import mezz.jei.api.recipe.vanilla.IJeiBrewingRecipe;
import mezz.jei.api.recipe.vanilla.IVanillaRecipeFactory;
import mezz.jei.library.util.BrewingRecipeMakerCommon;

import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

import org.galderen.jeirewired.neo262.shared.jeirewired.BrewingRecipeIndex;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(value = BrewingRecipeMakerCommon.class, remap = false)
public abstract class BrewingRecipeMakerMixin {
    /**
     * Kept per thread, so concurrent getNewPotions calls don't see each other's candidate.
     */
    private static final ThreadLocal<IJeiBrewingRecipe> CURRENT_RECIPE = new ThreadLocal<>();

    @Redirect(method = "getNewPotions", at = @At(value = "INVOKE", target = "Lmezz/jei/api/recipe/vanilla/IVanillaRecipeFactory;createBrewingRecipe(Ljava/util/List;Lnet/minecraft/world/item/ItemStack;Lnet/minecraft/world/item/ItemStack;Lnet/minecraft/resources/Identifier;)Lmezz/jei/api/recipe/vanilla/IJeiBrewingRecipe;"))
    private static IJeiBrewingRecipe jeirewired$captureRecipe(IVanillaRecipeFactory factory, List<ItemStack> ingredients, ItemStack potionInput, ItemStack potionOutput, Identifier uid) {
        IJeiBrewingRecipe recipe = factory.createBrewingRecipe(ingredients, potionInput, potionOutput, uid);
        CURRENT_RECIPE.set(recipe);
        return recipe;
    }

    @Redirect(method = "getNewPotions", at = @At(value = "INVOKE", target = "Ljava/util/Collection;stream()Ljava/util/stream/Stream;"))
    private static Stream<?> jeirewired$indexedLookup(Collection<?> recipes) {
        IJeiBrewingRecipe candidate = CURRENT_RECIPE.get();
        // If no recipe has been captured since the last lookup, the original full stream is used.
        if (candidate == null) return recipes.stream();
        @SuppressWarnings("unchecked") Collection<IJeiBrewingRecipe> typed = (Collection<IJeiBrewingRecipe>) recipes;
        // The candidate is cleared after one lookup, so a later stream call without a fresh
        // capture falls back to the full stream.
        IJeiBrewingRecipe match = BrewingRecipeIndex.find(typed, candidate); CURRENT_RECIPE.remove();
        // A hit narrows the stream to that one recipe; a miss keeps the full collection.
        return match == null ? recipes.stream() : Stream.of(match);
    }

    @Redirect(method = "getNewPotions", at = @At(value = "INVOKE", target = "Ljava/util/Collection;add(Ljava/lang/Object;)Z"))
    private static boolean jeirewired$trackAdd(Collection<Object> recipes, Object value) {
        boolean added = recipes.add(value);
        // Only changes that actually happened reach the index, so a duplicate add or a remove of
        // an absent recipe leaves the index untouched.
        if (added) BrewingRecipeIndex.added(recipes, value);
        return added;
    }

    @Redirect(method = "getNewPotions", at = @At(value = "INVOKE", target = "Ljava/util/Collection;remove(Ljava/lang/Object;)Z"))
    private static boolean jeirewired$trackRemove(Collection<Object> recipes, Object value) {
        boolean removed = recipes.remove(value);
        if (removed) BrewingRecipeIndex.removed(recipes, value);
        return removed;
    }
}
