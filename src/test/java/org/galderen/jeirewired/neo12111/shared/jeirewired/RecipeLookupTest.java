/*
 * Checks the helpers behind recipe lookups. FocusLinkStorage must read and write an identity map
 * of focus links. RecipeDistinct must drop repeated recipes, with or without an
 * IdentityRecipePrefix cache. BrewingRecipeIndex must find the stored recipe equal to a newly
 * built one and follow the adds and removes it is told of.
 */
package org.galderen.jeirewired.neo12111.shared.jeirewired;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import mezz.jei.api.recipe.vanilla.IJeiBrewingRecipe;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

class RecipeLookupTest {
    /**
     * As a record, a Brewing equals any other with the same input and reagent, which lets a lookup
     * find a stored twin. Its uid is built from the same two strings.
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
    void focusLinksAndDistinctRecipesKeepJeisAnswers() {
        // As RecipeFocusLinkStorageMixin stores and reads JEI's identity map of focus links.
        FocusLinkStorage links = new FocusLinkStorage();
        Map<Object, Object> focusLinks = new IdentityHashMap<>();
        List<Object> linked = List.of(List.of("input", "output"));
        // put returns the previous value, or null when the key was absent. An empty list is stored
        // as a real value, and reading it back gives that list rather than null.
        assertNull(links.put(focusLinks, "a", List.of()));
        assertNull(links.put(focusLinks, "b", linked));
        assertEquals(List.of(), links.get(focusLinks, "a"));
        assertSame(linked, links.get(focusLinks, "b"));
        // Overwriting a returns its old empty list.
        assertEquals(List.of(), links.put(focusLinks, "a", linked));
        assertSame(linked, links.get(focusLinks, "a"));

        // As PluginRecipeDistinctMixin makes JEI's recipe stream distinct.
        List<Object> recipes = new ArrayList<>();
        for (int i = 0; i < 600; i++) {
            recipes.add(new Object());
        }
        IdentityRecipePrefix.Cache<Object> prefix = new IdentityRecipePrefix.Cache<>();
        // 600 distinct objects streamed twice must come back once each, in first-seen order, both
        // with the prefix cache and without it.
        assertEquals(recipes, RecipeDistinct.distinct(Stream.concat(recipes.stream(), recipes.stream()), prefix, recipes).toList());
        assertEquals(recipes, RecipeDistinct.distinct(Stream.concat(recipes.stream(), recipes.stream())).toList());
        // new String("x") equals "x" without being the same object, yet only one x survives, so
        // duplicates are judged by equals here.
        assertEquals(List.of("x", "y"), RecipeDistinct.distinct(Stream.of("x", new String("x"), "y")).toList());
    }

    @Test
    void aNewBrewingRecipeFindsItsStoredTwinAndTheIndexFollowsAddsAndRemoves() {
        // As BrewingRecipeMakerMixin looks up each recipe it makes and tracks the adds and removes.
        Collection<IJeiBrewingRecipe> recipes = new HashSet<>();
        Brewing awkward = new Brewing("water", "nether_wart");
        recipes.add(awkward);
        for (int i = 0; i < 100; i++) {
            recipes.add(new Brewing("potion" + i, "sugar"));
        }
        // A fresh but equal Brewing finds the stored instance itself.
        assertSame(awkward, BrewingRecipeIndex.find(recipes, new Brewing("water", "nether_wart")));
        assertNull(BrewingRecipeIndex.find(recipes, new Brewing("water", "sugar")));
        Brewing swift = new Brewing("water", "sugar");
        recipes.add(swift);
        // The index is told of each add and remove only after the collection has changed.
        BrewingRecipeIndex.added(recipes, swift);
        assertSame(swift, BrewingRecipeIndex.find(recipes, new Brewing("water", "sugar")));
        recipes.remove(awkward);
        BrewingRecipeIndex.removed(recipes, awkward);
        // After removal, even the instance itself is not found.
        assertNull(BrewingRecipeIndex.find(recipes, awkward));
        // awkward is re-added without a call to added, and it is still expected to be found.
        recipes.add(awkward);
        assertSame(awkward, BrewingRecipeIndex.find(recipes, new Brewing("water", "nether_wart")));
    }
}
