/*
 * Replaces the registry scan in JEI's brewing getNewPotions with an indexed lookup. The redirected
 * factory call stores each newly built recipe in a thread-local. The next registry stream() call
 * uses it to ask BrewingRecipeIndex for an equal registered recipe and returns a one-element
 * stream, or the full stream when there is no match or no stored recipe. Redirected add and remove
 * calls report only successful changes, so the index follows the collection. createBrewingRecipe
 * must run before the stream() call it feeds.
 */
package org.galderen.jeirewired.neo263.mixin;

import java.util.Collection;
import java.util.List;
import java.util.stream.Stream;

import mezz.jei.api.recipe.vanilla.IJeiBrewingRecipe;
import mezz.jei.api.recipe.vanilla.IVanillaRecipeFactory;
import mezz.jei.library.util.BrewingRecipeMakerCommon;

import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

import org.galderen.jeirewired.neo263.shared.jeirewired.BrewingRecipeIndex;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(value = BrewingRecipeMakerCommon.class, remap = false)
public abstract class BrewingRecipeMakerMixin {
    /**
     * Candidate recipe for the current thread; it is set at creation and cleared once an index
     * lookup has used it.
     */
    private static final ThreadLocal<IJeiBrewingRecipe> CURRENT_RECIPE = new ThreadLocal<>();

    @Redirect(method = "getNewPotions", at = @At(value = "INVOKE", target = "Lmezz/jei/api/recipe/vanilla/IVanillaRecipeFactory;createBrewingRecipe(Ljava/util/List;Lnet/minecraft/world/item/ItemStack;Lnet/minecraft/world/item/ItemStack;Lnet/minecraft/resources/Identifier;)Lmezz/jei/api/recipe/vanilla/IJeiBrewingRecipe;"))
    private static IJeiBrewingRecipe jeirewired$captureRecipe(final IVanillaRecipeFactory factory,
                                                              final List<ItemStack> ingredients,
                                                              final ItemStack potionInput,
                                                              final ItemStack potionOutput,
                                                              final Identifier uid) {
        final var recipe = factory.createBrewingRecipe(ingredients, potionInput, potionOutput, uid);
        CURRENT_RECIPE.set(recipe);
        return recipe;
    }

    @Redirect(method = "getNewPotions", at = @At(value = "INVOKE", target = "Ljava/util/Collection;stream()Ljava/util/stream/Stream;"))
    private static Stream<?> jeirewired$indexedLookup(final Collection<?> recipeBrewingRegistry) {
        final var candidate = CURRENT_RECIPE.get();
        // A stream() call with no recipe created before it falls back to the unchanged full
        // stream.
        if (candidate == null) {
            return recipeBrewingRegistry.stream();
        }

        @SuppressWarnings("unchecked")
        final var registry = (Collection<IJeiBrewingRecipe>) recipeBrewingRegistry;
        final var match = BrewingRecipeIndex.find(registry, candidate);
        // Cleared after use so a later stream() call on this thread cannot reuse a stale
        // candidate.
        CURRENT_RECIPE.remove();
        // Without an index match the whole registry is streamed, so the method's own filtering
        // over all entries still runs.
        return match == null ? recipeBrewingRegistry.stream() : Stream.of(match);
    }

    @Redirect(method = "getNewPotions", at = @At(value = "INVOKE", target = "Ljava/util/Collection;add(Ljava/lang/Object;)Z"))
    private static boolean jeirewired$trackAdd(final Collection<Object> recipeBrewingRegistry, final Object recipe) {
        final var added = recipeBrewingRegistry.add(recipe);
        // Only adds that changed the collection are reported to the index.
        if (added) {
            BrewingRecipeIndex.added(recipeBrewingRegistry, recipe);
        }
        return added;
    }

    @Redirect(method = "getNewPotions", at = @At(value = "INVOKE", target = "Ljava/util/Collection;remove(Ljava/lang/Object;)Z"))
    private static boolean jeirewired$trackRemove(final Collection<Object> recipeBrewingRegistry, final Object recipe) {
        final var removed = recipeBrewingRegistry.remove(recipe);
        // Only removals that changed the collection are reported to the index.
        if (removed) {
            BrewingRecipeIndex.removed(recipeBrewingRegistry, recipe);
        }
        return removed;
    }

}
