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

@Mixin(value = BrewingRecipeMakerCommon.class, remap = false)
public abstract class BrewingRecipeMakerMixin {
    /**
     * Hands the recipe just created to the next lookup on the same thread.
     */
    private static final ThreadLocal<IJeiBrewingRecipe> CURRENT_RECIPE = new ThreadLocal<>();

    /**
     * Creates the recipe as requested and remembers it for the lookup that follows.
     */
    private static IJeiBrewingRecipe jeirewired$captureRecipe(IVanillaRecipeFactory factory,
                                                              List<ItemStack> ingredients, ItemStack potionInput,
                                                              ItemStack potionOutput, Identifier uid) {
        IJeiBrewingRecipe recipe = factory.createBrewingRecipe(ingredients, potionInput, potionOutput, uid);
        CURRENT_RECIPE.set(recipe);
        return recipe;
    }

    @SuppressWarnings("unchecked")
    private static Stream<?> jeirewired$indexedLookup(Collection<?> recipes) {
        // With no captured recipe, the caller scans the whole collection as before.
        IJeiBrewingRecipe candidate = CURRENT_RECIPE.get();
        if (candidate == null) {
            return recipes.stream();
        }
        IJeiBrewingRecipe match = BrewingRecipeIndex.find((Collection<IJeiBrewingRecipe>) recipes, candidate);
        // Cleared after one indexed lookup, so a later lookup cannot reuse a stale candidate.
        CURRENT_RECIPE.remove();
        // When the index has no match, the caller falls back to scanning every recipe.
        return match == null ? recipes.stream() : Stream.of(match);
    }

    /**
     * The index is told only when the collection actually changed, which keeps the two in step.
     */
    private static boolean jeirewired$trackAdd(Collection<Object> recipes, Object recipe) {
        boolean added = recipes.add(recipe);
        if (added) {
            BrewingRecipeIndex.added(recipes, recipe);
        }
        return added;
    }

    /**
     * Same rule as adding: the index is updated only on a real removal.
     */
    private static boolean jeirewired$trackRemove(Collection<Object> recipes, Object recipe) {
        boolean removed = recipes.remove(recipe);
        if (removed) {
            BrewingRecipeIndex.removed(recipes, recipe);
        }
        return removed;
    }
}
