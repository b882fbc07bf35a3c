/*
 * Covers the recipe lookup helpers. RecipePostingPipeline indexes recipes by category and by
 * ingredient type and uid, and also tracks catalysts. FocusLinkStorage stores focus links in a map
 * the caller supplies. RecipeDistinct and NonNullMapping are stream and list helpers.
 * BrewingRecipeIndex finds an equal stored brewing recipe and is kept up to date by added and
 * removed notices. RectangleIntersections tests one rectangle against a collection of rectangles.
 * Each test builds small inputs and checks only the results.
 */
package org.galderen.jeirewired.fabric1211.shared.jeirewired;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.stream.Stream;

import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.vanilla.IJeiBrewingRecipe;
import mezz.jei.common.util.ImmutableRect2i;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

class LookupTest {
    /**
     * The record's accessors are passed to the pipeline as the functions that extract an
     * ingredient's type and uid.
     */
    private record Ingredient(String type, String uid) {
    }

    /**
     * Record equality uses input and reagent, and getUid is built from the same two fields. The
     * other methods return fixed values, so these two fields alone tell recipes apart.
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
    void recipesAndCategoriesAreFoundByIngredientAndCatalyst() {
        RecipeType<String> smelting = RecipeType.create("minecraft", "smelting", String.class);
        RecipeType<String> blasting = RecipeType.create("minecraft", "blasting", String.class);
        RecipePostingPipeline<RecipeType<?>, Object> postings = new RecipePostingPipeline<>();
        // Each add takes the category, the recipe, its ingredients and the functions that extract
        // type and uid. compact is called after all adds and before any query.
        postings.add(smelting, "iron from ore", List.of(new Ingredient("item", "iron_ore")), Ingredient::type, Ingredient::uid);
        postings.add(blasting, "iron fast", List.of(new Ingredient("item", "iron_ore"), new Ingredient("item", "coal")), Ingredient::type, Ingredient::uid);
        postings.addCatalyst(smelting, "item", "furnace");
        postings.compact();

        assertEquals(List.of("iron from ore"), postings.recipes(smelting, "item", "iron_ore"));
        // Coal appears only in the blasting recipe, so a smelting lookup finds nothing.
        assertEquals(List.of(), postings.recipes(smelting, "item", "coal"));
        // Both categories contain iron_ore. The comparator treats everything as equal, so the
        // result is compared as a set rather than in order.
        assertEquals(Set.of(smelting, blasting), Set.copyOf(postings.categories("item", "iron_ore", (x, y) -> 0).toList()));
        assertTrue(postings.isCatalyst(smelting, "item", "furnace"));
        // The furnace catalyst was registered for smelting only.
        assertFalse(postings.isCatalyst(blasting, "item", "furnace"));
    }

    @Test
    void focusLinksDistinctRecipesAndFocusGroupsKeepJeisAnswers() {
        FocusLinkStorage links = new FocusLinkStorage();
        Map<Object, Object> focusLinks = new IdentityHashMap<>();
        List<Object> linked = List.of(List.of("input", "output"));
        // put returns the previous value, so the first put for each key returns null.
        assertNull(links.put(focusLinks, "a", List.of()));
        assertNull(links.put(focusLinks, "b", linked));
        // An empty link list is stored and returned as an empty list.
        assertEquals(List.of(), links.get(focusLinks, "a"));
        assertSame(linked, links.get(focusLinks, "b"));
        // Replacing "a" returns its earlier empty list.
        assertEquals(List.of(), links.put(focusLinks, "a", linked));
        assertSame(linked, links.get(focusLinks, "a"));

        Object first = new Object();
        Object second = new Object();
        // Later duplicates are dropped and the order of first appearance is kept.
        assertEquals(List.of(first, second), RecipeDistinct.distinct(Stream.of(first, second, first, second)).toList());
        // new String("x") is a separate instance yet is still dropped, so duplicates are found by
        // equality, not by identity.
        assertEquals(List.of("x", "y"), RecipeDistinct.distinct(Stream.of("x", new String("x"), "y")).toList());
        // The null entry is skipped before mapping, so the function never receives null: 1 becomes
        // 2 and 2 becomes 4.
        assertEquals(List.of(2, 4), NonNullMapping.map(Arrays.asList(1, null, 2), value -> value * 2));
    }

    @Test
    void aNewBrewingRecipeFindsItsStoredTwinAndTheIndexFollowsAddsAndRemoves() {
        Collection<IJeiBrewingRecipe> recipes = new HashSet<>();
        Brewing awkward = new Brewing("water", "nether_wart");
        recipes.add(awkward);
        for (int i = 0; i < 100; i++) {
            // After this loop the collection holds 101 recipes.
            recipes.add(new Brewing("potion" + i, "sugar"));
        }

        // The probe is a new but equal record, and the stored instance is returned.
        assertSame(awkward, BrewingRecipeIndex.find(recipes, new Brewing("water", "nether_wart")));
        assertNull(BrewingRecipeIndex.find(recipes, new Brewing("water", "sugar")));
        Brewing swift = new Brewing("water", "sugar");
        recipes.add(swift);
        // The notice follows the change to the collection, and the next find sees swift.
        BrewingRecipeIndex.added(recipes, swift);
        assertSame(swift, BrewingRecipeIndex.find(recipes, new Brewing("water", "sugar")));
        recipes.remove(awkward);
        BrewingRecipeIndex.removed(recipes, awkward);
        assertNull(BrewingRecipeIndex.find(recipes, awkward));
        // A collection changed without notice is re-indexed by its size.
        recipes.add(awkward);
        assertSame(awkward, BrewingRecipeIndex.find(recipes, new Brewing("water", "nether_wart")));
    }

    @Test
    void gridSlotsOverlapExclusionAreasWhateverCollectionHoldsThem() {
        // The slot covers x and y from 18 to 36.
        ImmutableRect2i slot = new ImmutableRect2i(18, 18, 18, 18);
        List<ImmutableRect2i> areas = new ArrayList<>(List.of(new ImmutableRect2i(0, 0, 10, 10), new ImmutableRect2i(30, 30, 5, 5)));
        // The second area, 30 to 35 on both axes, lies inside the slot; the first ends at 10.
        assertTrue(RectangleIntersections.intersects(areas, slot));
        // A queue gives the same answer as a list, so any Collection is accepted.
        assertTrue(RectangleIntersections.intersects(new ConcurrentLinkedQueue<>(areas), slot));
        // Only the first area is left, and it does not reach the slot.
        assertFalse(RectangleIntersections.intersects(areas.subList(0, 1), slot));
        // This area begins at x 36, exactly where the slot ends, so touching edges do not count as
        // overlap.
        assertFalse(RectangleIntersections.intersects(List.of(new ImmutableRect2i(36, 18, 5, 5)), slot));
        // Even with no areas to check, a null slot throws.
        assertThrows(NullPointerException.class, () -> RectangleIntersections.intersects(List.of(), null));
    }
}
