/*
 * Speeds up the duplicate check in JEI's getNewPotions, using three redirects that share state.
 * The createBrewingRecipe redirect saves the new recipe in a thread-local. The next
 * Collection.stream() call uses it to ask BrewingRecipeIndex for a match, and returns a
 * one-element stream on success. The add and remove redirects tell the index about every actual
 * change to the collection, so it stays in step with the collection.
 */
package org.galderen.jeirewired.neo1211.mixin;

import java.util.Collection;
import java.util.List;
import java.util.stream.Stream;

import mezz.jei.api.recipe.vanilla.IJeiBrewingRecipe;
import mezz.jei.api.recipe.vanilla.IVanillaRecipeFactory;
import mezz.jei.library.util.BrewingRecipeMakerCommon;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

import org.galderen.jeirewired.neo1211.shared.jeirewired.BrewingRecipeIndex;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(value = BrewingRecipeMakerCommon.class, remap = false)
public abstract class BrewingRecipeMakerMixin {
    /**
     * Per-thread storage keeps concurrent getNewPotions calls on different threads from seeing
     * each other's recipe. The stored value is only meant to live from one createBrewingRecipe
     * call to the next stream call.
     */
    private static final ThreadLocal<IJeiBrewingRecipe> CURRENT_RECIPE = new ThreadLocal<>();

    @Redirect(method = "getNewPotions", at = @At(value = "INVOKE", target = "Lmezz/jei/api/recipe/vanilla/IVanillaRecipeFactory;createBrewingRecipe(Ljava/util/List;Lnet/minecraft/world/item/ItemStack;Lnet/minecraft/world/item/ItemStack;Lnet/minecraft/resources/ResourceLocation;)Lmezz/jei/api/recipe/vanilla/IJeiBrewingRecipe;"))
    private static IJeiBrewingRecipe jeirewired$captureRecipe(
            final IVanillaRecipeFactory factory,
            final List<ItemStack> ingredients,
            final ItemStack potionInput,
            final ItemStack potionOutput,
            final ResourceLocation uid) {
        final IJeiBrewingRecipe recipe = factory.createBrewingRecipe(ingredients, potionInput, potionOutput, uid);
        CURRENT_RECIPE.set(recipe);
        return recipe;
    }

    @SuppressWarnings("unchecked")
    @Redirect(method = "getNewPotions", at = @At(value = "INVOKE", target = "Ljava/util/Collection;stream()Ljava/util/stream/Stream;"))
    private static Stream<?> jeirewired$indexedLookup(final Collection<?> recipes) {
        // With no saved recipe, this stream call is not the lookup that follows creation, and the
        // original stream is returned.
        final IJeiBrewingRecipe candidate = CURRENT_RECIPE.get();
        if (candidate == null) {
            return recipes.stream();
        }
        final Collection<IJeiBrewingRecipe> typedRecipes = (Collection<IJeiBrewingRecipe>) recipes;
        final IJeiBrewingRecipe match = BrewingRecipeIndex.find(typedRecipes, candidate);
        // The saved recipe is cleared whether or not a match is found, so a later stream call in
        // the same thread falls back to the full collection.
        CURRENT_RECIPE.remove();
        return match == null ? recipes.stream() : Stream.of(match);
    }

    @Redirect(method = "getNewPotions", at = @At(value = "INVOKE", target = "Ljava/util/Collection;add(Ljava/lang/Object;)Z"))
    private static boolean jeirewired$trackAdd(final Collection<Object> recipes, final Object value) {
        final boolean added = recipes.add(value);
        // The index is told only when add reports a change. Duplicates rejected by the collection
        // are never counted.
        if (added) {
            BrewingRecipeIndex.added(recipes, value);
        }
        return added;
    }

    @Redirect(method = "getNewPotions", at = @At(value = "INVOKE", target = "Ljava/util/Collection;remove(Ljava/lang/Object;)Z"))
    private static boolean jeirewired$trackRemove(final Collection<Object> recipes, final Object value) {
        final boolean removed = recipes.remove(value);
        // As with add, the index is only told about removals that actually took an element out.
        if (removed) {
            BrewingRecipeIndex.removed(recipes, value);
        }
        return removed;
    }
}
