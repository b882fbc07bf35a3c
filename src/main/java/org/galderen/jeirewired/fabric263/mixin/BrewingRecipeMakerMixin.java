/*
 * Replaces a scan over existing brewing recipes in JEI's getNewPotions with an index lookup.
 * Creating a recipe stores it in a thread-local, and the next Collection.stream call takes it out
 * and asks BrewingRecipeIndex for an existing match. Each add or remove that changes a collection
 * is reported to the index so it keeps tracking the collection. The steps must run in this order
 * on one thread, because the stream redirect uses the index only after a recipe was captured.
 */
package org.galderen.jeirewired.fabric263.mixin;

import java.util.Collection;
import java.util.List;
import java.util.stream.Stream;

import mezz.jei.api.recipe.vanilla.IJeiBrewingRecipe;
import mezz.jei.api.recipe.vanilla.IVanillaRecipeFactory;
import mezz.jei.library.util.BrewingRecipeMakerCommon;

import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

import org.galderen.jeirewired.fabric263.shared.jeirewired.BrewingRecipeIndex;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(value = BrewingRecipeMakerCommon.class, remap = false)
public abstract class BrewingRecipeMakerMixin {
    /**
     * Holds the recipe created most recently on this thread until a stream call consumes it.
     */
    private static final ThreadLocal<IJeiBrewingRecipe> jeirewired$currentRecipe = new ThreadLocal<>();

    @Redirect(method = "getNewPotions", at = @At(value = "INVOKE", target = "Lmezz/jei/api/recipe/vanilla/IVanillaRecipeFactory;createBrewingRecipe(Ljava/util/List;Lnet/minecraft/world/item/ItemStack;Lnet/minecraft/world/item/ItemStack;Lnet/minecraft/resources/Identifier;)Lmezz/jei/api/recipe/vanilla/IJeiBrewingRecipe;"))
    private static IJeiBrewingRecipe jeirewired$captureRecipe(
            IVanillaRecipeFactory factory,
            List<ItemStack> inputs,
            ItemStack potion,
            ItemStack reagent,
            Identifier outputUid
    ) {
        IJeiBrewingRecipe recipe =
                factory.createBrewingRecipe(inputs, potion, reagent, outputUid);
        jeirewired$currentRecipe.set(recipe);
        return recipe;
    }

    @Redirect(method = "getNewPotions", at = @At(value = "INVOKE", target = "Ljava/util/Collection;stream()Ljava/util/stream/Stream;"))
    private static Stream<?> jeirewired$indexedLookup(Collection<?> existingRecipes) {
        IJeiBrewingRecipe candidate = jeirewired$currentRecipe.get();
        // With no pending recipe, the original stream is returned unchanged.
        if (candidate == null) {
            return existingRecipes.stream();
        }

        // The collection is treated as brewing recipes, the type the index works on.
        @SuppressWarnings("unchecked")
        Collection<IJeiBrewingRecipe> typedRecipes =
                (Collection<IJeiBrewingRecipe>) existingRecipes;
        // A found match becomes a one-element stream, so the caller sees only that recipe; with no
        // match the full collection is streamed. Either way the pending recipe is cleared, so the
        // next stream call without a new recipe falls back.
        IJeiBrewingRecipe match = BrewingRecipeIndex.find(typedRecipes, candidate);
        jeirewired$currentRecipe.remove();
        return match == null ? existingRecipes.stream() : Stream.of(match);
    }

    @Redirect(method = "getNewPotions", at = @At(value = "INVOKE", target = "Ljava/util/Collection;add(Ljava/lang/Object;)Z"))
    private static boolean jeirewired$trackAdd(
            Collection<Object> recipes,
            Object recipe
    ) {
        boolean added = recipes.add(recipe);
        // Only a real change is reported, so a duplicate add or the removal of a missing recipe
        // leaves the index alone.
        if (added) {
            BrewingRecipeIndex.added(recipes, recipe);
        }
        return added;
    }

    @Redirect(method = "getNewPotions", at = @At(value = "INVOKE", target = "Ljava/util/Collection;remove(Ljava/lang/Object;)Z"))
    private static boolean jeirewired$trackRemove(
            Collection<Object> recipes,
            Object recipe
    ) {
        boolean removed = recipes.remove(recipe);
        if (removed) {
            BrewingRecipeIndex.removed(recipes, recipe);
        }
        return removed;
    }
}
