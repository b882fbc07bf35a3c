/*
 * Calls small recipe-side helpers directly with plain objects and checks what they return.
 * FocusLinkStorage works on a map the caller owns, RecipeDistinct and NonNullMapping work on
 * streams and lists, BrewingRecipeIndex is kept in step with a list that the test changes itself,
 * GeneratedMenuBatchState holds which menu is suppressed, and RectangleIntersections tests one
 * rectangle against a collection.
 */
package org.galderen.jeirewired.fabric12111.shared.jeirewired;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import mezz.jei.api.recipe.vanilla.IJeiBrewingRecipe;
import mezz.jei.common.util.ImmutableRect2i;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

class RecipeJobTest {
    /**
     * A brewing recipe defined only by its name. Two Brew objects with the same name are equal
     * records, and getUid gives both the id test:<name>.
     */
    private record Brew(String name) implements IJeiBrewingRecipe {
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
            return ResourceLocation.fromNamespaceAndPath("test", name);
        }
    }

    @Test
    void focusLinksFocusNormalizingAndDistinctRecipes() {
        FocusLinkStorage links = new FocusLinkStorage();
        Map<Object, Object> map = new IdentityHashMap<>();
        Object recipe = new Object();
        // Storing an empty list returns null and adds nothing to the map. The next line shows that
        // get still returns the shared empty list for that recipe.
        assertNull(links.put(map, recipe, List.of()));
        assertTrue(map.isEmpty());
        assertSame(List.of(), links.get(map, recipe));
        // put returns the previous value, here the empty list.
        assertSame(List.of(), links.put(map, recipe, List.of("stick")));
        assertEquals(List.of("stick"), links.get(map, recipe));
        // A recipe that was never stored gives null, unlike one stored with an empty list.
        assertNull(links.get(map, new Object()));
        // Null entries are skipped before mapping, so String.valueOf never turns them into the
        // text null.
        assertEquals(List.of("a", "b"), NonNullMapping.map(Arrays.asList("a", null, "b"), String::valueOf));
        assertEquals(List.of(), NonNullMapping.map(Arrays.asList((String) null), String::valueOf));

        // There are 600 distinct objects, and each appears twice once the stream is concatenated.
        List<Object> recipes = IntStream.range(0, 600).mapToObj(i -> new Object()).toList();
        // On a sequential stream the duplicates are dropped and first-seen order is kept.
        assertEquals(recipes, RecipeDistinct.distinct(Stream.concat(recipes.stream(), recipes.stream())).toList());
        // On the parallel stream only the count of 600 is checked.
        assertEquals(600, RecipeDistinct.distinct(Stream.concat(recipes.stream(), recipes.stream()).parallel()).count());
        // new String("a") equals "a", so equality, not identity, decides what counts as a repeat.
        assertEquals(List.of("a", "b"), RecipeDistinct.distinct(Stream.of("a", "b", new String("a"))).toList());
    }

    @Test
    void brewingIndexFindsTheStoredRecipeAndFollowsAddsAndRemoves() {
        List<IJeiBrewingRecipe> recipes = new ArrayList<>(List.of(new Brew("awkward"), new Brew("thick")));
        // A new Brew with the same name finds the instance stored in the list, not the probe
        // passed in.
        assertSame(recipes.get(1), BrewingRecipeIndex.find(recipes, new Brew("thick")));
        Brew mundane = new Brew("mundane");
        recipes.add(mundane);
        // The test changes the list first and then tells the index, and it does the same for the
        // removal below.
        BrewingRecipeIndex.added(recipes, mundane);
        assertSame(mundane, BrewingRecipeIndex.find(recipes, new Brew("mundane")));
        recipes.remove(mundane);
        BrewingRecipeIndex.removed(recipes, mundane);
        assertNull(BrewingRecipeIndex.find(recipes, new Brew("mundane")));
    }

    @Test
    void generatedRecipeMenusBatchTheirUpdates() {
        Object menu = new Object();
        // beginAnvil returns true for the first menu and true again for the same menu with the
        // flag set. A different menu gets false while this one is active.
        assertTrue(GeneratedMenuBatchState.beginAnvil(menu, false));
        assertTrue(GeneratedMenuBatchState.beginAnvil(menu, true));
        assertFalse(GeneratedMenuBatchState.beginAnvil(new Object(), true));
        assertTrue(GeneratedMenuBatchState.suppresses(menu));
        // finishAnvil with the menu returns false here. The no-argument form returns true and ends
        // the suppression.
        assertFalse(GeneratedMenuBatchState.finishAnvil(menu));
        assertTrue(GeneratedMenuBatchState.finishAnvil());
        assertFalse(GeneratedMenuBatchState.suppresses(menu));

        Object grindstone = new Object();
        // suppress returns the earlier state, and passing that value to restore undoes it.
        Object previous = GeneratedMenuBatchState.suppress(grindstone);
        assertTrue(GeneratedMenuBatchState.suppresses(grindstone));
        GeneratedMenuBatchState.restore(previous);
        assertFalse(GeneratedMenuBatchState.suppresses(grindstone));
    }

    @Test
    void gridOverlapChecksMatchJeisIntersects() {
        // The slot spans 10 to 26 on both axes. The 0,0 area ends at 5 and misses, but the 20,20
        // area spans 20 to 25 and overlaps, so the list intersects.
        ImmutableRect2i slot = new ImmutableRect2i(10, 10, 16, 16);
        List<ImmutableRect2i> areas = List.of(new ImmutableRect2i(0, 0, 5, 5), new ImmutableRect2i(20, 20, 5, 5));
        assertTrue(RectangleIntersections.intersects(areas, slot));
        // The area at x 30 to 35 starts past the slot's right edge at 26.
        assertFalse(RectangleIntersections.intersects(List.of(new ImmutableRect2i(30, 0, 5, 5)), slot));
        // An ArrayDeque holding the same areas gives the same answer as the List.
        assertTrue(RectangleIntersections.intersects(new ArrayDeque<>(areas), slot));
        // A null rectangle throws even when there is no area to compare it with.
        assertThrows(NullPointerException.class, () -> RectangleIntersections.intersects(List.of(), null));
    }
}
