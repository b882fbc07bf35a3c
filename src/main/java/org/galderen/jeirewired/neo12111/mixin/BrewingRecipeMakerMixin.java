/*
 * Redirects calls inside JEI's getNewPotions so that finding an existing equal brewing recipe goes
 * through BrewingRecipeIndex instead of streaming the whole collection. Each created recipe is
 * stored in a thread-local, and the next stream() call on a recipe collection consumes it.
 * Successful add and remove calls on collections are reported to the index so it can follow the
 * collection's contents.
 */
package org.galderen.jeirewired.neo12111.mixin;

import java.util.Collection;
import java.util.List;
import java.util.stream.Stream;

import mezz.jei.api.recipe.vanilla.IJeiBrewingRecipe;
import mezz.jei.api.recipe.vanilla.IVanillaRecipeFactory;
import mezz.jei.library.util.BrewingRecipeMakerCommon;

import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

import org.galderen.jeirewired.neo12111.shared.jeirewired.BrewingRecipeIndex;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(value = BrewingRecipeMakerCommon.class, remap = false)
public abstract class BrewingRecipeMakerMixin {
    /**
     * Carries the most recently created recipe from the create call to the next stream() call on
     * the same thread.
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
        // With no pending recipe, the whole collection is streamed as usual.
        if (candidate == null) return recipes.stream();
        @SuppressWarnings("unchecked") Collection<IJeiBrewingRecipe> typedRecipes = (Collection<IJeiBrewingRecipe>) recipes;
        IJeiBrewingRecipe match = BrewingRecipeIndex.find(typedRecipes, candidate);
        // Cleared after use, so a later stream() with no new recipe falls back to normal streaming
        // instead of reusing a stale candidate.
        CURRENT_RECIPE.remove();
        // A found match is returned as a one-element stream. A miss streams the full collection.
        return match == null ? recipes.stream() : Stream.of(match);
    }

    @Redirect(method = "getNewPotions", at = @At(value = "INVOKE", target = "Ljava/util/Collection;add(Ljava/lang/Object;)Z"))
    private static boolean jeirewired$trackAdd(Collection<Object> recipes, Object value) {
        boolean added = recipes.add(value);
        // The index is told only when the collection actually changed, so an add rejected as a
        // duplicate is not recorded.
        if (added) BrewingRecipeIndex.added(recipes, value);
        return added;
    }

    @Redirect(method = "getNewPotions", at = @At(value = "INVOKE", target = "Ljava/util/Collection;remove(Ljava/lang/Object;)Z"))
    private static boolean jeirewired$trackRemove(Collection<Object> recipes, Object value) {
        boolean removed = recipes.remove(value);
        // As with add, only an effective removal is forwarded to the index.
        if (removed) BrewingRecipeIndex.removed(recipes, value);
        return removed;
    }
}
