/*
 * Checks lookups over recipes. The first test covers RecipePostingPipeline: recipes are posted per
 * category with ingredients keyed by type and uid, catalysts are added, the pipeline is compacted,
 * and then recipes, categories and catalysts are queried. The second test covers FocusLinkStorage,
 * an identity-based membership set, RecipeDistinct with and without an identity prefix cache, and
 * NonNullMapping.
 */
package org.galderen.shared.jeirewired;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import mezz.jei.api.recipe.RecipeType;

import org.junit.jupiter.api.Test;

class RecipeLookupTest {
    /**
     * Type and uid are handed to the pipeline as extractor functions, so postings are keyed by
     * that pair.
     */
    private record Ingredient(String type, String uid) {
    }

    @Test
    void recipesAndCategoriesAreFoundByIngredientAndCatalyst() {
        RecipeType<String> smelting = RecipeType.create("minecraft", "smelting", String.class);
        RecipeType<String> blasting = RecipeType.create("minecraft", "blasting", String.class);
        RecipePostingPipeline<RecipeType<?>, Object> postings = new RecipePostingPipeline<>();
        postings.add(smelting, "iron from ore", List.of(new Ingredient("item", "iron_ore")), Ingredient::type, Ingredient::uid);
        postings.add(blasting, "iron fast", List.of(new Ingredient("item", "iron_ore"), new Ingredient("item", "coal")), Ingredient::type, Ingredient::uid);
        postings.addCatalyst(smelting, "item", "furnace");
        // All adds come before compact, and every lookup below runs after it.
        postings.compact();

        assertEquals(List.of("iron from ore"), postings.recipes(smelting, "item", "iron_ore"));
        // Coal is an ingredient only of the blasting recipe, so the smelting category has nothing
        // for it: recipes are found per category.
        assertEquals(List.of(), postings.recipes(smelting, "item", "coal"));
        // iron_ore is posted in both categories. The comparator always returns 0 and fixes no
        // order, so the result is compared as a set.
        assertEquals(Set.of(smelting, blasting), Set.copyOf(postings.categories("item", "iron_ore", (x, y) -> 0).toList()));
        assertTrue(postings.isCatalyst(smelting, "item", "furnace"));
        // The furnace catalyst was added only to smelting.
        assertFalse(postings.isCatalyst(blasting, "item", "furnace"));
    }

    @Test
    void focusLinksHiddenRecipesAndDistinctRecipesKeepJeisAnswers() {
        FocusLinkStorage links = new FocusLinkStorage();
        Map<Object, Object> focusLinks = new IdentityHashMap<>();
        List<Object> linked = List.of(List.of("input", "output"));
        // put returns the previous value, which is null for a new key. An empty list is still
        // stored, and get returns it rather than null.
        assertNull(links.put(focusLinks, "a", List.of()));
        assertNull(links.put(focusLinks, "b", linked));
        assertEquals(List.of(), links.get(focusLinks, "a"));
        assertSame(linked, links.get(focusLinks, "b"));
        // Replacing a's empty list returns that old value.
        assertEquals(List.of(), links.put(focusLinks, "a", linked));
        assertSame(linked, links.get(focusLinks, "a"));

        // new String gives an object equal to "hidden" but distinct from it, so the set's answers
        // show that it tests identity.
        String recipe = new String("hidden");
        Set<String> hidden = new IdentityMembershipSet<>(Collections.newSetFromMap(new IdentityHashMap<>()));
        hidden.add(recipe);
        assertTrue(hidden.contains(recipe));
        assertFalse(hidden.contains(new String("hidden")));
        // Removing an equal but different object removes nothing and returns false.
        assertFalse(hidden.removeAll(List.of(new String("hidden"))));
        assertTrue(hidden.removeAll(List.of(recipe)));
        assertTrue(hidden.isEmpty());

        List<Object> recipes = new ArrayList<>();
        // The 600 distinct objects are streamed twice, 1200 in all, and distinct keeps the first
        // occurrence of each in order, giving back the 600.
        for (int i = 0; i < 600; i++) {
            recipes.add(new Object());
        }
        IdentityRecipePrefix.Cache<Object> prefix = new IdentityRecipePrefix.Cache<>();
        Stream<Object> repeated = Stream.concat(recipes.stream(), recipes.stream());
        assertEquals(recipes, RecipeDistinct.distinct(repeated, prefix, recipes).toList());
        // Without a prefix cache, distinct goes by equals, so "x" and new String("x") collapse
        // into one entry.
        assertEquals(List.of("x", "y"), RecipeDistinct.distinct(Stream.of("x", new String("x"), "y")).toList());
        // Focus groups are built from the foci that are there; none makes the shared empty group.
        assertEquals(List.of(2, 4), NonNullMapping.map(Arrays.asList(1, null, 2), value -> value * 2));
        // An input of only nulls maps to an empty list.
        assertEquals(List.of(), NonNullMapping.map(Arrays.asList((Integer) null), value -> value));
    }
}
