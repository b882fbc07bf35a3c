/*
 * Routes the duplicate-recipe lookup in JEI's brewing getNewPotions through BrewingRecipeIndex.
 * Each recipe the factory creates there is stashed in a thread-local, and the next
 * Collection.stream() call in that method uses it to ask the index for an existing match. Adds and
 * removes on the recipe collection reach the index only when they really changed the collection,
 * so the index follows the actual contents.
 */
package org.galderen.jeirewired.mixin;

import java.util.Collection;
import java.util.List;
import java.util.stream.Stream;

import mezz.jei.api.recipe.vanilla.IJeiBrewingRecipe;
import mezz.jei.api.recipe.vanilla.IVanillaRecipeFactory;
import mezz.jei.library.util.BrewingRecipeMakerCommon;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

import org.galderen.shared.jeirewired.BrewingRecipeIndex;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(value = BrewingRecipeMakerCommon.class, remap = false)
public abstract class BrewingRecipeMakerMixin {
    /**
     * Per-thread hand-off from the creation redirect to the stream redirect. It is cleared once
     * used, so a later stream call with no fresh recipe falls back to a full stream.
     */
    private static final ThreadLocal<IJeiBrewingRecipe> CURRENT_RECIPE = new ThreadLocal<>();

    // Remembers the recipe just created so the following lookup can use the index.
    @Redirect(method = "getNewPotions", at = @At(value = "INVOKE", target = "Lmezz/jei/api/recipe/vanilla/IVanillaRecipeFactory;createBrewingRecipe(Ljava/util/List;Lnet/minecraft/world/item/ItemStack;Lnet/minecraft/world/item/ItemStack;Lnet/minecraft/resources/ResourceLocation;)Lmezz/jei/api/recipe/vanilla/IJeiBrewingRecipe;"))
    private static IJeiBrewingRecipe jeirewired$captureRecipe(IVanillaRecipeFactory factory,
                                                              List<ItemStack> reagents,
                                                              ItemStack input,
                                                              ItemStack output,
                                                              ResourceLocation id) {
        IJeiBrewingRecipe recipe = factory.createBrewingRecipe(reagents, input, output, id);
        CURRENT_RECIPE.set(recipe);
        return recipe;
    }

    @SuppressWarnings("unchecked")
    @Redirect(method = "getNewPotions", at = @At(value = "INVOKE", target = "Ljava/util/Collection;stream()Ljava/util/stream/Stream;"))
    private static Stream<?> jeirewired$indexedLookup(Collection<?> recipes) {
        IJeiBrewingRecipe wanted = CURRENT_RECIPE.get();
        // Every stream() call inside getNewPotions lands here, so with nothing captured the
        // original behaviour must be kept unchanged.
        if (wanted == null) {
            return recipes.stream();
        }
        IJeiBrewingRecipe existing = BrewingRecipeIndex.find(
                (Collection<IJeiBrewingRecipe>) recipes, wanted);
        CURRENT_RECIPE.remove();
        // A hit becomes a one-element stream, so the caller's search ends on that recipe without
        // scanning the collection; a miss streams everything as before.
        return existing == null ? recipes.stream() : Stream.of(existing);
    }

    @Redirect(method = "getNewPotions", at = @At(value = "INVOKE", target = "Ljava/util/Collection;add(Ljava/lang/Object;)Z"))
    private static boolean jeirewired$trackAdd(Collection<Object> recipes, Object recipe) {
        boolean added = recipes.add(recipe);
        // Forward only real changes: a rejected add, such as adding to a set that already holds
        // the recipe, returns false and must leave the index untouched.
        if (added) {
            BrewingRecipeIndex.added(recipes, recipe);
        }
        return added;
    }

    @Redirect(method = "getNewPotions", at = @At(value = "INVOKE", target = "Ljava/util/Collection;remove(Ljava/lang/Object;)Z"))
    private static boolean jeirewired$trackRemove(Collection<Object> recipes, Object recipe) {
        boolean removed = recipes.remove(recipe);
        // Same rule for removals: removing a recipe that is not present returns false and the
        // index is left alone.
        if (removed) {
            BrewingRecipeIndex.removed(recipes, recipe);
        }
        return removed;
    }
}
