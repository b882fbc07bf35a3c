/*
 * Calls the port's shared recipe helpers directly with plain objects instead of going through
 * mixins. Focus links are stored in a caller-supplied map, and whether that map compares keys by
 * identity changes what gets stored. Recipe de-duplication is a Stream stage that keeps the first
 * of each equal recipe. The brewing index is told about each add and remove made to its recipe
 * set. Anvil batches nest, and only the outermost finish can report that the menu needs updating.
 * Grid slots are tested for strict overlap with exclusion areas.
 */
package org.galderen.jeirewired.fabric2612.shared.jeirewired;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import mezz.jei.api.recipe.vanilla.IJeiBrewingRecipe;
import mezz.jei.common.util.ImmutableRect2i;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.AnvilMenu;
import net.minecraft.world.inventory.GrindstoneMenu;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

/**
 * Recipe jobs of fabric2612, called as the port's mixins call them: focus groups and links,
 * distinct recipes, the brewing index, batched generated-recipe menus and grid
 * overlap checks.
 */
class RecipeJobsTest {
    /**
     * As a record, Brew is equal to any Brew with the same id, so find can be checked to return
     * the set's own instance rather than the probe passed in.
     */
    record Brew(String id) implements IJeiBrewingRecipe {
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
            return ResourceLocation.fromNamespaceAndPath("test", id);
        }
    }

    @Test
    void focusLinksKeepTheirMembers() {
        // Null elements are skipped before mapping: [1, null, 3] becomes [2, 4].
        assertEquals(List.of(2, 4), NonNullMapping.map(Arrays.asList(1, null, 3), value -> value + 1));
        assertEquals(List.of(), NonNullMapping.map(Collections.singletonList(null), value -> value));

        FocusLinkStorage links = new FocusLinkStorage();
        Map<Object, Object> values = new IdentityHashMap<>();
        Object recipe = new Object();
        // Putting an empty link list returns null, as there was no previous value. A recipe put
        // this way then reads back as List.of(), while a recipe never put reads as null.
        assertNull(links.put(values, recipe, List.of()));
        assertTrue(values.isEmpty(), "recipes without links are kept out of the map");
        assertSame(List.of(), links.get(values, recipe));
        List<String> focused = List.of("water");
        // The second put returns the previous empty list and stores the focused list in its place.
        assertSame(List.of(), links.put(values, recipe, focused));
        assertSame(focused, links.get(values, recipe));
        assertNull(links.get(values, new Object()));
        Map<Object, Object> plain = new HashMap<>();
        // With a HashMap, the empty put does add an entry.
        links.put(plain, recipe, List.of());
        assertEquals(1, plain.size(), "only identity maps keep empty links apart");
    }

    @Test
    void pluginRecipesAreDistinctInOrder() {
        Object a = new Object();
        Object b = new Object();
        // new String("x") is equal to "x" but is a different object, so duplicates are dropped by
        // equality; the first occurrence of each keeps its position.
        List<Object> recipes = List.of(a, "x", b, a, "y", new String("x"), "z", b, "w");
        List<Object> expected = List.of(a, "x", b, "y", "z", "w");
        assertEquals(expected, RecipeDistinct.distinct(recipes.stream()).toList());
        // Filtering after distinct keeps only "x", b, "y", "z" and "w", in first-occurrence order.
        assertEquals(expected.subList(1, 6), RecipeDistinct.distinct(recipes.stream()).filter(r -> r instanceof String || r == b).toList());
        // limit(3) stops after a, "x" and b.
        assertEquals(expected.subList(0, 3), RecipeDistinct.distinct(recipes.stream()).limit(3).toList());
        List<Object> collected = new ArrayList<>();
        RecipeDistinct.distinct(recipes.stream()).forEach(collected::add);
        assertEquals(expected, collected);
        Stream<Object> stage = RecipeDistinct.distinct(recipes.stream());
        // Like any Stream, the distinct stage can be consumed only once, so a second terminal
        // operation throws.
        stage.toList();
        assertThrows(IllegalStateException.class, stage::toList);
    }

    @Test
    void brewingIndexFindsTheStoredRecipeAndFollowsAddsAndRemoves() {
        Set<Object> recipes = new HashSet<>(List.of(new Brew("a"), new Brew("b")));
        Brew stored = new Brew("c");
        recipes.add(stored);
        @SuppressWarnings("unchecked")
        Set<IJeiBrewingRecipe> brews = (Set<IJeiBrewingRecipe>) (Set<?>) recipes;
        assertSame(stored, BrewingRecipeIndex.find(brews, new Brew("c")));
        Brew added = new Brew("d");
        assertTrue(recipes.add(added));
        // The index has to be told about the add after the set changes, so that find returns the
        // newly added instance.
        BrewingRecipeIndex.added(recipes, added);
        assertSame(added, BrewingRecipeIndex.find(brews, new Brew("d")));
        assertTrue(recipes.remove(stored));
        // After stored is removed and reported, find for id c returns null.
        BrewingRecipeIndex.removed(recipes, stored);
        assertNull(BrewingRecipeIndex.find(brews, new Brew("c")));
        // Brew e is added without a call to added.
        recipes.add(new Brew("e"));
        assertEquals(new Brew("e"), BrewingRecipeIndex.find(brews, new Brew("e")), "an untold change of size rebuilds the index");
    }

    @Test
    void generatedRecipeMenusUpdateOnceABatch() {
        AnvilMenu anvil = new AnvilMenu();
        // Trace: begin(false), then begin(true), then two finishes. The inner finish returns
        // false; the outer one returns true because a begin inside the batch passed true.
        assertTrue(GeneratedMenuBatchState.beginAnvil(anvil, false));
        assertTrue(GeneratedMenuBatchState.suppresses(anvil));
        assertTrue(GeneratedMenuBatchState.beginAnvil(anvil, true));
        assertFalse(GeneratedMenuBatchState.beginAnvil(new AnvilMenu(), true), "another menu cannot join the batch");
        assertFalse(GeneratedMenuBatchState.finishAnvil(anvil), "only the outermost finish updates the menu");
        assertTrue(GeneratedMenuBatchState.finishAnvil(anvil));
        assertFalse(GeneratedMenuBatchState.suppresses(anvil));
        // A batch whose only begin passed false returns false from its finish.
        assertTrue(GeneratedMenuBatchState.beginAnvil(anvil, false));
        assertFalse(GeneratedMenuBatchState.finishAnvil(anvil), "unchanged inputs need no new result");

        GrindstoneMenu grindstone = new GrindstoneMenu();
        // suppress returns the previous state, and restore puts that state back.
        Object previous = GeneratedMenuBatchState.suppress(grindstone);
        assertTrue(GeneratedMenuBatchState.suppresses(grindstone));
        GeneratedMenuBatchState.restore(previous);
        assertFalse(GeneratedMenuBatchState.suppresses(grindstone));
    }

    @Test
    void gridSlotsOverlapExclusionAreasLikeJeiDoes() {
        // The slot spans x and y from 10 up to 28. The area at 27 with size 4 overlaps it by one
        // pixel, while the area at 0 with size 5 stops at 5.
        ImmutableRect2i slot = new ImmutableRect2i(10, 10, 18, 18);
        List<ImmutableRect2i> areas = new ArrayList<>(List.of(new ImmutableRect2i(0, 0, 5, 5), new ImmutableRect2i(27, 27, 4, 4)));
        assertTrue(RectangleIntersections.intersects(areas, slot));
        assertFalse(RectangleIntersections.intersects(areas.subList(0, 1), slot));
        // An area starting at x 28 only touches the slot's right edge, which does not count as
        // overlap.
        assertFalse(RectangleIntersections.intersects(Set.of(new ImmutableRect2i(28, 10, 4, 4)), slot));
        assertFalse(RectangleIntersections.intersects(List.of(new ImmutableRect2i(12, 12, 0, 4)), slot), "empty areas block nothing");
        // A null slot throws even when there are no areas to check.
        assertThrows(NullPointerException.class, () -> RectangleIntersections.intersects(List.of(), null));
    }
}
