/*
 * Checks BrewingRecipeIndex against a HashSet of 101 recipes. find returns the stored recipe equal
 * to a new probe, added and removed keep the index current, and a change made without notice is
 * still picked up. Brewing is a record, so equality comes from input and reagent, and assertSame
 * can tell the stored instance from the probe.
 */
package org.galderen.shared.jeirewired;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import mezz.jei.api.recipe.vanilla.IJeiBrewingRecipe;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

class BrewingIndexTest {
    /**
     * The uid is built from the two fields; the other methods return fixed values.
     */
    private record Brewing(String input, String reagent) implements IJeiBrewingRecipe {
        public List<ItemStack> getPotionInputs() {
            return List.of();
        }

        public List<ItemStack> getIngredients() {
            return List.of();
        }

        public ItemStack getPotionOutput() {
            return ItemStack.EMPTY;
        }

        public int getBrewingSteps() {
            return 1;
        }

        public ResourceLocation getUid() {
            return ResourceLocation.fromNamespaceAndPath(input, reagent);
        }
    }

    @Test
    void aNewRecipeFindsItsStoredTwinAndTheIndexFollowsAddsAndRemoves() {
        Collection<IJeiBrewingRecipe> recipes = new HashSet<>();
        Brewing awkward = new Brewing("water", "nether_wart");
        recipes.add(awkward);
        // A hundred filler recipes, each with a different input and the same reagent.
        for (int i = 0; i < 100; i++) {
            recipes.add(new Brewing("potion" + i, "sugar"));
        }

        assertSame(awkward, BrewingRecipeIndex.find(recipes, new Brewing("water", "nether_wart")));
        // The same input with a different reagent matches nothing.
        assertNull(BrewingRecipeIndex.find(recipes, new Brewing("water", "sugar")));
        Brewing swift = new Brewing("water", "sugar");
        recipes.add(swift);
        BrewingRecipeIndex.added(recipes, swift);
        assertSame(swift, BrewingRecipeIndex.find(recipes, new Brewing("water", "sugar")));
        recipes.remove(awkward);
        BrewingRecipeIndex.removed(recipes, awkward);
        // Once removed and reported, the old instance itself is no longer found.
        assertNull(BrewingRecipeIndex.find(recipes, awkward));
        // A collection changed without notice is re-indexed by its size.
        recipes.add(awkward);
        // The sizes run 101, then 102 with swift, then 101 after the removal, and now 102 again
        // without any added call.
        assertSame(awkward, BrewingRecipeIndex.find(recipes, new Brewing("water", "nether_wart")));
        // An empty list finds nothing.
        assertNull(BrewingRecipeIndex.find(new ArrayList<>(), awkward));
    }
}
