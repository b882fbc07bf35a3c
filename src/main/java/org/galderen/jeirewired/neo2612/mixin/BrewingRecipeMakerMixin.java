/*
 * Shortens duplicate lookups while JEI's BrewingRecipeMakerCommon.getNewPotions builds brewing
 * recipes. Each recipe the factory creates is remembered in a thread-local, and the method's next
 * Collection.stream() call is answered from BrewingRecipeIndex with just the matching recipe
 * instead of the whole collection. Adds and removes inside the method are reported to the index so
 * it stays in step with the collection.
 */
package org.galderen.jeirewired.neo2612.mixin;

import java.util.Collection;
import java.util.List;
import java.util.stream.Stream;

import mezz.jei.api.recipe.vanilla.IJeiBrewingRecipe;
import mezz.jei.api.recipe.vanilla.IVanillaRecipeFactory;
import mezz.jei.library.util.BrewingRecipeMakerCommon;

import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

import org.galderen.jeirewired.neo2612.shared.jeirewired.BrewingRecipeIndex;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(value = BrewingRecipeMakerCommon.class, remap = false)
public abstract class BrewingRecipeMakerMixin {
    /**
     * Holds the recipe created just before the following stream() call; it is cleared once
     * consumed, so a stream() without a fresh recipe streams the full collection.
     */
    private static final ThreadLocal<IJeiBrewingRecipe> CURRENT_RECIPE = new ThreadLocal<>();

    @Redirect(method = "getNewPotions", at = @At(value = "INVOKE", target = "Lmezz/jei/api/recipe/vanilla/IVanillaRecipeFactory;createBrewingRecipe(Ljava/util/List;Lnet/minecraft/world/item/ItemStack;Lnet/minecraft/world/item/ItemStack;Lnet/minecraft/resources/Identifier;)Lmezz/jei/api/recipe/vanilla/IJeiBrewingRecipe;"))
    private static IJeiBrewingRecipe jeirewired$captureRecipe(
        IVanillaRecipeFactory factory,
        List<ItemStack> ingredients,
        ItemStack potionInput,
        ItemStack potionOutput,
        Identifier uid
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
        CURRENT_RECIPE.remove();
        // With no indexed match the original collection is streamed, so the caller's own search
        // still runs over every recipe.
        return match == null ? recipes.stream() : Stream.of(match);
    }

    @Redirect(method = "getNewPotions", at = @At(value = "INVOKE", target = "Ljava/util/Collection;add(Ljava/lang/Object;)Z"))
    private static boolean jeirewired$trackAdd(Collection<Object> recipes, Object value) {
        boolean added = recipes.add(value);
        if (added) {
            // Only successful additions are reported, so an element the collection rejects is
            // never indexed.
            BrewingRecipeIndex.added(recipes, value);
        }
        return added;
    }

    @Redirect(method = "getNewPotions", at = @At(value = "INVOKE", target = "Ljava/util/Collection;remove(Ljava/lang/Object;)Z"))
    private static boolean jeirewired$trackRemove(Collection<Object> recipes, Object value) {
        boolean removed = recipes.remove(value);
        if (removed) {
            BrewingRecipeIndex.removed(recipes, value);
        }
        return removed;
    }
}
