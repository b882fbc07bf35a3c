/*
 * Redirects calls inside JEI's getNewPotions so that finding an existing brewing recipe equal to a
 * new one can use BrewingRecipeIndex instead of streaming the whole collection. The factory
 * redirect stores each created recipe in a thread-local, and the next stream() call consumes it to
 * query the index. The add and remove redirects report every change that actually took effect,
 * keeping the index in step with the collection.
 */
package org.galderen.jeirewired.fabric262.mixin;

import java.util.Collection;
import java.util.List;
import java.util.stream.Stream;

import mezz.jei.api.recipe.vanilla.IJeiBrewingRecipe;
import mezz.jei.api.recipe.vanilla.IVanillaRecipeFactory;
import mezz.jei.library.util.BrewingRecipeMakerCommon;

import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

import org.galderen.jeirewired.fabric262.shared.jeirewired.BrewingRecipeIndex;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(value = BrewingRecipeMakerCommon.class, remap = false)
public abstract class BrewingRecipeMakerMixin {
    /**
     * A per-thread handoff from the factory redirect to the next stream() call. It is cleared once
     * used.
     */
    private static final ThreadLocal<IJeiBrewingRecipe> CURRENT_RECIPE = new ThreadLocal<>();

    // Remembers the recipe just created so the next lookup can use the index.
    @Redirect(method = "getNewPotions", at = @At(value = "INVOKE", target = "Lmezz/jei/api/recipe/vanilla/IVanillaRecipeFactory;createBrewingRecipe(Ljava/util/List;Lnet/minecraft/world/item/ItemStack;Lnet/minecraft/world/item/ItemStack;Lnet/minecraft/resources/Identifier;)Lmezz/jei/api/recipe/vanilla/IJeiBrewingRecipe;"))
    private static IJeiBrewingRecipe jeirewired$captureRecipe(IVanillaRecipeFactory factory,
                                                              List<ItemStack> ingredients, ItemStack potionInput,
                                                              ItemStack potionOutput, Identifier uid) {
        IJeiBrewingRecipe recipe = factory.createBrewingRecipe(ingredients, potionInput, potionOutput, uid);
        CURRENT_RECIPE.set(recipe);
        return recipe;
    }

    @Redirect(method = "getNewPotions", at = @At(value = "INVOKE", target = "Ljava/util/Collection;stream()Ljava/util/stream/Stream;"))
    @SuppressWarnings("unchecked")
    private static Stream<?> jeirewired$indexedLookup(Collection<?> recipes) {
        IJeiBrewingRecipe candidate = CURRENT_RECIPE.get();
        // Without a captured recipe, for example a stream() call made before any recipe was
        // created, the original full stream is used.
        if (candidate == null) return recipes.stream();
        // The cast assumes the streamed collection holds brewing recipes.
        IJeiBrewingRecipe match = BrewingRecipeIndex.find((Collection<IJeiBrewingRecipe>) recipes, candidate);
        // Clearing after the lookup means one captured recipe serves exactly one stream() call.
        CURRENT_RECIPE.remove();
        // Falls back to a full scan when the index has no match.
        return match == null ? recipes.stream() : Stream.of(match);
    }

    @Redirect(method = "getNewPotions", at = @At(value = "INVOKE", target = "Ljava/util/Collection;add(Ljava/lang/Object;)Z"))
    private static boolean jeirewired$trackAdd(Collection<Object> recipes, Object value) {
        boolean added = recipes.add(value);
        // The index hears only of additions that changed the collection, so a duplicate rejected
        // by a set is not indexed twice.
        if (added) BrewingRecipeIndex.added(recipes, value);
        return added;
    }

    @Redirect(method = "getNewPotions", at = @At(value = "INVOKE", target = "Ljava/util/Collection;remove(Ljava/lang/Object;)Z"))
    private static boolean jeirewired$trackRemove(Collection<Object> recipes, Object value) {
        boolean removed = recipes.remove(value);
        // Likewise, only removals that actually happened update the index.
        if (removed) BrewingRecipeIndex.removed(recipes, value);
        return removed;
    }
}
