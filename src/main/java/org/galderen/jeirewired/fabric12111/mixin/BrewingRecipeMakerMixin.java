/*
 * Redirects three calls inside JEI's getNewPotions to work with BrewingRecipeIndex. Each newly
 * created brewing recipe is stored in a thread-local, and the next Collection.stream() call on
 * that thread uses it for an index lookup. Every add or remove that changes a collection is
 * reported so the index stays in step with the collection's contents.
 */
package org.galderen.jeirewired.fabric12111.mixin;

import java.util.Collection;
import java.util.List;
import java.util.stream.Stream;

import mezz.jei.api.recipe.vanilla.IJeiBrewingRecipe;
import mezz.jei.api.recipe.vanilla.IVanillaRecipeFactory;
import mezz.jei.library.util.BrewingRecipeMakerCommon;

import net.minecraft.class_1799;
import net.minecraft.class_2960;

import org.galderen.jeirewired.fabric12111.shared.jeirewired.BrewingRecipeIndex;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(value = BrewingRecipeMakerCommon.class, remap = false)
public abstract class BrewingRecipeMakerMixin {
    /**
     * Carries the recipe just built to the following stream() redirect on the same thread. It is
     * cleared only after a lookup has used it.
     */
    private static final ThreadLocal<IJeiBrewingRecipe> CURRENT_RECIPE = new ThreadLocal<>();

    @SuppressWarnings("unused")
    @Redirect(method = "getNewPotions", at = @At(value = "INVOKE", target = "Lmezz/jei/api/recipe/vanilla/IVanillaRecipeFactory;createBrewingRecipe(Ljava/util/List;Lnet/minecraft/class_1799;Lnet/minecraft/class_1799;Lnet/minecraft/class_2960;)Lmezz/jei/api/recipe/vanilla/IJeiBrewingRecipe;"))
    private static IJeiBrewingRecipe jeirewired$captureRecipe(
            IVanillaRecipeFactory factory,
            List<class_1799> ingredients,
            class_1799 potionInput,
            class_1799 potionOutput,
            class_2960 uid) {
        IJeiBrewingRecipe recipe = factory.createBrewingRecipe(ingredients, potionInput, potionOutput, uid);
        CURRENT_RECIPE.set(recipe);
        return recipe;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Redirect(method = "getNewPotions", at = @At(value = "INVOKE", target = "Ljava/util/Collection;stream()Ljava/util/stream/Stream;"))
    private static Stream<?> jeirewired$indexedLookup(Collection<?> recipes) {
        IJeiBrewingRecipe candidate = CURRENT_RECIPE.get();
        // With no pending recipe, this stream() call does not follow a creation, so the collection
        // is streamed unchanged.
        if (candidate == null) {
            return recipes.stream();
        }
        IJeiBrewingRecipe match = BrewingRecipeIndex.find((Collection) recipes, candidate);
        CURRENT_RECIPE.remove();
        // A match becomes a one-element stream. Without a match the whole collection is streamed,
        // so the calling code sees every recipe.
        return match == null ? recipes.stream() : Stream.of(match);
    }

    @SuppressWarnings("unchecked")
    @Redirect(method = "getNewPotions", at = @At(value = "INVOKE", target = "Ljava/util/Collection;add(Ljava/lang/Object;)Z"))
    private static boolean jeirewired$trackAdd(Collection<Object> recipes, Object value) {
        boolean added = recipes.add(value);
        // Only changes that actually altered the collection reach the index. A duplicate add or a
        // failed remove therefore leaves the index untouched.
        if (added) {
            BrewingRecipeIndex.added(recipes, value);
        }
        return added;
    }

    @SuppressWarnings("unchecked")
    @Redirect(method = "getNewPotions", at = @At(value = "INVOKE", target = "Ljava/util/Collection;remove(Ljava/lang/Object;)Z"))
    private static boolean jeirewired$trackRemove(Collection<Object> recipes, Object value) {
        boolean removed = recipes.remove(value);
        if (removed) {
            BrewingRecipeIndex.removed(recipes, value);
        }
        return removed;
    }
}
