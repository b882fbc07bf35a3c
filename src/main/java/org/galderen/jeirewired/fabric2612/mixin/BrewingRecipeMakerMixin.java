/*
 * Replaces the scan of a brewing recipe collection in JEI's getNewPotions with an index lookup.
 * Each brewing recipe created there is stashed in a thread-local, and the next Collection.stream()
 * call is answered by BrewingRecipeIndex.find with only the matching recipe, or with the full
 * stream when nothing matches. Every add and remove on collections in that method is reported to
 * the index, keeping it in step with the collection contents. A recipe must be captured before the
 * stream call that consumes it.
 */
package org.galderen.jeirewired.fabric2612.mixin;

import java.util.Collection;
import java.util.List;
import java.util.stream.Stream;

import mezz.jei.api.recipe.vanilla.IJeiBrewingRecipe;
import mezz.jei.api.recipe.vanilla.IVanillaRecipeFactory;
import mezz.jei.library.util.BrewingRecipeMakerCommon;

import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

import org.galderen.jeirewired.fabric2612.shared.jeirewired.BrewingRecipeIndex;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(value = BrewingRecipeMakerCommon.class, remap = false)
public abstract class BrewingRecipeMakerMixin {
    /**
     * Set by the create redirect and cleared when a stream call consumes it, so each thread holds
     * at most one pending recipe.
     */
    private static final ThreadLocal<IJeiBrewingRecipe> CURRENT_RECIPE = new ThreadLocal<>();

    @Redirect(method = "getNewPotions", at = @At(value = "INVOKE", target = "Lmezz/jei/api/recipe/vanilla/IVanillaRecipeFactory;createBrewingRecipe(Ljava/util/List;Lnet/minecraft/world/item/ItemStack;Lnet/minecraft/world/item/ItemStack;Lnet/minecraft/resources/Identifier;)Lmezz/jei/api/recipe/vanilla/IJeiBrewingRecipe;"))
    private static IJeiBrewingRecipe jeirewired$captureRecipe(IVanillaRecipeFactory factory,
                                                              List<ItemStack> ingredients, ItemStack potionInput,
                                                              ItemStack potionOutput, Identifier uid) {
        IJeiBrewingRecipe recipe = factory.createBrewingRecipe(ingredients, potionInput, potionOutput, uid);
        CURRENT_RECIPE.set(recipe);
        return recipe;
    }

    @SuppressWarnings("unchecked")
    @Redirect(method = "getNewPotions", at = @At(value = "INVOKE", target = "Ljava/util/Collection;stream()Ljava/util/stream/Stream;"))
    private static Stream<?> jeirewired$indexedLookup(Collection<?> recipes) {
        // With no pending recipe, the stream is returned unchanged.
        IJeiBrewingRecipe candidate = CURRENT_RECIPE.get();
        if (candidate == null) {
            return recipes.stream();
        }
        // The cast assumes the streamed collection holds brewing recipes. Clearing after the
        // lookup keeps a later stream call from reusing the same candidate.
        IJeiBrewingRecipe match = BrewingRecipeIndex.find((Collection<IJeiBrewingRecipe>) recipes, candidate);
        CURRENT_RECIPE.remove();
        // A single-element stream makes the caller's stream pipeline see only the indexed match
        // instead of every recipe.
        return match == null ? recipes.stream() : Stream.of(match);
    }

    @Redirect(method = "getNewPotions", at = @At(value = "INVOKE", target = "Ljava/util/Collection;add(Ljava/lang/Object;)Z"))
    private static boolean jeirewired$trackAdd(Collection<Object> recipes, Object recipe) {
        boolean added = recipes.add(recipe);
        // Only a change that actually happened is reported, so a duplicate add, or a remove of an
        // absent recipe, leaves the index alone.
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
