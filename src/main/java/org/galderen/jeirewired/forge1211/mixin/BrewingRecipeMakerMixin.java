/*
 * Redirects calls inside JEI's BrewingRecipeMakerCommon.getNewPotions so that finding an existing
 * brewing recipe goes through BrewingRecipeIndex rather than streaming the whole collection. The
 * createBrewingRecipe redirect parks each new recipe in a thread-local. The next
 * Collection.stream() redirect on that thread takes it as the search candidate. The add and remove
 * redirects report each successful change of a collection to BrewingRecipeIndex, which keeps the
 * index in step with the collection's contents.
 */
package org.galderen.jeirewired.forge1211.mixin;

import java.util.Collection;
import java.util.List;
import java.util.stream.Stream;

import mezz.jei.api.recipe.vanilla.IJeiBrewingRecipe;
import mezz.jei.api.recipe.vanilla.IVanillaRecipeFactory;
import mezz.jei.library.util.BrewingRecipeMakerCommon;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

import org.galderen.jeirewired.forge1211.shared.jeirewired.BrewingRecipeIndex;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(value = BrewingRecipeMakerCommon.class, remap = false)
public abstract class BrewingRecipeMakerMixin {
    /**
     * This is the hand-off between the create and stream redirects. Because it is thread-local,
     * runs of getNewPotions on separate threads never pick up each other's candidate.
     */
    private static final ThreadLocal<IJeiBrewingRecipe> CURRENT_RECIPE = new ThreadLocal<>();

    @Redirect(method = "getNewPotions", at = @At(value = "INVOKE", target = "Lmezz/jei/api/recipe/vanilla/IVanillaRecipeFactory;createBrewingRecipe(Ljava/util/List;Lnet/minecraft/world/item/ItemStack;Lnet/minecraft/world/item/ItemStack;Lnet/minecraft/resources/ResourceLocation;)Lmezz/jei/api/recipe/vanilla/IJeiBrewingRecipe;"))
    private static IJeiBrewingRecipe jeirewired$captureRecipe(
            IVanillaRecipeFactory factory,
            List<ItemStack> ingredients,
            ItemStack potionInput,
            ItemStack potionOutput,
            ResourceLocation uid
    ) {
        IJeiBrewingRecipe recipe = factory.createBrewingRecipe(ingredients, potionInput, potionOutput, uid);
        CURRENT_RECIPE.set(recipe);
        return recipe;
    }

    @Redirect(method = "getNewPotions", at = @At(value = "INVOKE", target = "Ljava/util/Collection;stream()Ljava/util/stream/Stream;"))
    private static Stream<?> jeirewired$indexedLookup(Collection<?> recipes) {
        // A null candidate means no recipe has been created since the last consumed lookup, so the
        // plain stream is returned.
        IJeiBrewingRecipe candidate = CURRENT_RECIPE.get();
        if (candidate == null) {
            return recipes.stream();
        }

        @SuppressWarnings("unchecked")
        Collection<IJeiBrewingRecipe> typedRecipes = (Collection<IJeiBrewingRecipe>) recipes;
        IJeiBrewingRecipe match = BrewingRecipeIndex.find(typedRecipes, candidate);
        // The candidate is cleared after one use, so a later stream call with no new recipe falls
        // back to the plain stream.
        CURRENT_RECIPE.remove();
        // Stream.of(match) is a one-element stream, so the caller sees only the indexed hit. With
        // no hit, the full collection is streamed.
        return match == null ? recipes.stream() : Stream.of(match);
    }

    @Redirect(method = "getNewPotions", at = @At(value = "INVOKE", target = "Ljava/util/Collection;add(Ljava/lang/Object;)Z"))
    private static boolean jeirewired$trackAdd(Collection<Object> recipes, Object value) {
        boolean added = recipes.add(value);
        // Only changes the collection actually made are reported. An add that returns false, or a
        // remove of an absent value, leaves the index untouched.
        if (added) {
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
