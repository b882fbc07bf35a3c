/*
 * Covers several small lookup helpers with hand-made inputs. The helpers are null-skipping
 * mapping, focus-link storage in an identity map, distinct recipe streams, the brewing recipe
 * index, and rectangle overlap across collection kinds. Brew is a record, so two Brew values with
 * the same potion are equal but separate objects. This lets assertSame show that the index returns
 * the stored instance, not the probe.
 */
package org.galderen.jeirewired.neo263.shared.jeirewired;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import mezz.jei.api.recipe.vanilla.IJeiBrewingRecipe;
import mezz.jei.common.util.ImmutableRect2i;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

class LookupTest {
    /**
     * Only the potion name takes part in equality; the other methods return fixed placeholder
     * values.
     */
    private record Brew(String potion) implements IJeiBrewingRecipe {
        public List<ItemStack> getPotionInputs() {
            return List.of();
        }

        public List<ItemStack> getIngredients() {
            return List.of();
        }

        public ItemStack getPotionOutput() {
            return null;
        }

        public int getBrewingSteps() {
            return 1;
        }

        public ResourceLocation getUid() {
            return null;
        }
    }

    @Test
    void focusGroupsFocusLinksAndDistinctRecipes() {
        // Null inputs are dropped before mapping, so an all-null list maps to an empty list.
        assertEquals(List.of(), NonNullMapping.map(Arrays.asList(null, null), String::valueOf));
        assertEquals(List.of("1", "2"), NonNullMapping.map(Arrays.asList(1, null, 2), String::valueOf));

        FocusLinkStorage links = new FocusLinkStorage();
        // The map compares keys by reference, so the two plain objects are separate keys.
        Map<Object, List<String>> map = new IdentityHashMap<>();
        Object noLinks = new Object();
        Object linked = new Object();
        // Storing an empty list for a new key returns null and, as the next check shows, adds no
        // entry.
        assertNull(links.put(map, noLinks, List.of()));
        links.put(map, linked, List.of("recipe"));
        assertFalse(map.containsKey(noLinks));
        // An absent key reads back as the List.of() instance itself.
        assertSame(List.of(), links.get(map, noLinks));
        assertEquals(List.of("recipe"), links.get(map, linked));
        // put returns the earlier value as get would see it, which is the empty list for a key
        // that was never stored.
        assertSame(List.of(), links.put(map, noLinks, List.of("late")));
        assertEquals(List.of("late"), links.get(map, noLinks));

        Object same = new Object();
        // The first occurrence of each value is kept, in encounter order.
        assertEquals(List.of("a", "b", "c"), RecipeDistinct.distinct(Stream.of("a", "b", "a", "c", "b")).toList());
        assertEquals(List.of(same), RecipeDistinct.distinct(Stream.of(same, same)).toList());
        // skip counts distinct values only: a and b remain, and skipping one leaves b.
        assertEquals(List.of("b"), RecipeDistinct.distinct(Stream.of("a", "b", "a")).skip(1).toList());
    }

    @Test
    void brewingIndexFindsTheStoredEqualRecipeAndFollowsAddsAndRemoves() {
        List<IJeiBrewingRecipe> recipes = new ArrayList<>(List.of(new Brew("swiftness")));
        Brew strength = new Brew("strength");
        // An equal recipe that is not in the list gives null.
        assertNull(BrewingRecipeIndex.find(recipes, new Brew("strength")));
        recipes.add(strength);
        // added and removed report the list changes that the test makes directly on the list.
        BrewingRecipeIndex.added(recipes, strength);
        assertSame(strength, BrewingRecipeIndex.find(recipes, new Brew("strength")));
        recipes.remove(strength);
        BrewingRecipeIndex.removed(recipes, strength);
        assertNull(BrewingRecipeIndex.find(recipes, new Brew("strength")));
        // A different collection holding the same recipe finds it too.
        List<IJeiBrewingRecipe> other = new ArrayList<>(List.of(strength));
        assertSame(strength, BrewingRecipeIndex.find(other, new Brew("strength")));
    }

    @Test
    void gridOverlapAgreesWithJeiForEveryCollectionKind() {
        // The arguments are x, y, width and height, so the slot spans 16 to 38 on both axes.
        ImmutableRect2i slot = new ImmutableRect2i(16, 16, 22, 22);
        List<ImmutableRect2i> areas = List.of(new ImmutableRect2i(0, 0, 10, 10), new ImmutableRect2i(30, 30, 5, 5));
        // The first area ends at 10, short of the slot, but the second area, 30 to 35, lies inside
        // it.
        assertTrue(RectangleIntersections.intersects(areas, slot));
        assertTrue(RectangleIntersections.intersects(new ArrayDeque<>(areas), slot));
        // Only the first area is left, so there is no overlap.
        assertFalse(RectangleIntersections.intersects(new ArrayList<>(areas.subList(0, 1)), slot));
        // A zero-width rectangle at x 20, even though it lies within the slot's span, does not
        // count as intersecting.
        assertFalse(RectangleIntersections.intersects(List.of(new ImmutableRect2i(20, 20, 0, 5)), slot));
    }
}
