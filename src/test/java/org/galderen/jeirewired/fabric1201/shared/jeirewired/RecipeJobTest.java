/*
 * Exercises the recipe-side helpers on small hand-made data: ingredient postings and catalysts,
 * empty focus links, null-dropping mapping, distinct over recipe lists, the brewing index,
 * per-family sampling of generated grindstone recipes, anvil menu batching, slot overlap and the
 * item registry lookup.
 */
package org.galderen.jeirewired.fabric1201.shared.jeirewired;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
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
import java.util.Optional;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import mezz.jei.api.ingredients.IIngredientSupplier;
import mezz.jei.api.ingredients.IIngredientType;
import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.vanilla.IJeiBrewingRecipe;
import mezz.jei.common.ingredients.TypedIngredient;
import mezz.jei.common.platform.IPlatformRegistry;
import mezz.jei.common.util.ImmutableRect2i;
import mezz.jei.forge.platform.PlatformHelper;

import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1829;
import net.minecraft.class_1887;
import net.minecraft.class_7924;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

class RecipeJobTest {
    /**
     * A string-backed ingredient type, so that plain strings serve as ingredients.
     */
    private static final IIngredientType<String> TEXT = () -> String.class;

    /**
     * Because this is a record, two Brews with the same name are equal even though they are
     * separate instances.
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
    void recipeAndFocusLookupsGoThroughPostingsLinksAndDistinct() {
        RecipePostingPipeline<RecipeType<?>, Object> postings = new RecipePostingPipeline<>();
        RecipeType<Object> crafting = RecipeType.create("minecraft", "crafting", Object.class);
        Object recipe = new Object();
        // Supplies stick and plank for the input role and nothing for any other role.
        IIngredientSupplier supplier = role -> role == RecipeIngredientRole.INPUT
                ? List.of(new TypedIngredient<>(TEXT, "stick"), new TypedIngredient<>(TEXT, "plank")) : List.of();
        postings.add(crafting, recipe, IngredientSupplierBridge.ingredients(supplier, RecipeIngredientRole.INPUT),
                ITypedIngredient::getType, ITypedIngredient::getIngredient);
        postings.addCatalyst(crafting, TEXT, "table");
        // The recipe is posted under each of its inputs: plank finds it, while stone, which was
        // never posted, finds nothing.
        assertEquals(List.of(recipe), postings.recipes(crafting, TEXT, "plank"));
        assertEquals(List.of(), postings.recipes(crafting, TEXT, "stone"));
        assertEquals(List.of(crafting), postings.categories(TEXT, "stick", (left, right) -> 0).toList());
        assertTrue(postings.isCatalyst(crafting, TEXT, "table"));
        // An object that is not an ingredient supplier is rejected with IllegalStateException.
        assertThrows(IllegalStateException.class, () -> IngredientSupplierBridge.ingredients(new Object(), RecipeIngredientRole.INPUT));

        FocusLinkStorage links = new FocusLinkStorage();
        Map<Object, Object> map = new IdentityHashMap<>();
        // Putting the List.of() instance reports no old value and leaves the identity map empty,
        // yet get still returns that empty list.
        assertNull(links.put(map, recipe, List.of()));
        assertTrue(map.isEmpty());
        assertSame(List.of(), links.get(map, recipe));
        // Replacing it with a real list reports the empty list as the old value.
        assertSame(List.of(), links.put(map, recipe, List.of("stick")));
        assertEquals(List.of("stick"), links.get(map, recipe));
        // The null is dropped rather than mapped, so the result holds two strings.
        assertEquals(List.of("a", "b"), NonNullMapping.map(Arrays.asList("a", null, "b"), String::valueOf));

        // Builds 600 distinct objects; the integers only drive the count.
        List<Object> recipes = IntStream.range(0, 600).<Object>mapToObj(Integer::valueOf).map(i -> new Object()).toList();
        IdentityRecipePrefix.Cache<Object> cache = new IdentityRecipePrefix.Cache<>();
        // The stream holds each recipe twice, 1,200 in all, and distinct returns the 600 in their
        // first order.
        assertEquals(recipes, RecipeDistinct.distinct(Stream.concat(recipes.stream(), recipes.stream()), cache, recipes).toList());
        // Without a cache, the strings are deduplicated by equality.
        assertEquals(List.of("a", "b"), RecipeDistinct.distinct(Stream.of("a", "b", "a")).toList());
    }

    @Test
    void brewingIndexFindsTheStoredRecipeAndFollowsAddsAndRemoves() {
        List<IJeiBrewingRecipe> recipes = new ArrayList<>(List.of(new Brew("awkward"), new Brew("thick")));
        // find returns the stored instance, not the equal probe that was passed in.
        assertSame(recipes.get(1), BrewingRecipeIndex.find(recipes, new Brew("thick")));
        Brew mundane = new Brew("mundane");
        recipes.add(mundane);
        // The index is told about each add and remove after the list changes, and it then finds or
        // misses accordingly.
        BrewingRecipeIndex.added(recipes, mundane);
        assertSame(mundane, BrewingRecipeIndex.find(recipes, new Brew("mundane")));
        recipes.remove(mundane);
        BrewingRecipeIndex.removed(recipes, mundane);
        assertNull(BrewingRecipeIndex.find(recipes, new Brew("mundane")));
    }

    @Test
    void generatedRecipesKeepAFewRepresentativesPerFamilyAndBatchMenuUpdates() {
        class_1887 sharpness = new class_1887(class_1829.class, false);
        GeneratedRecipeRepresentativeLimiter.beginGrindstone();
        // Before the sampling property is set, the check passes.
        assertTrue(GeneratedRecipeRepresentativeLimiter.shouldCheckGrindstone(sharpness, new class_1799(new class_1829())));
        System.setProperty("jeirewired.enableRecipeSampling", "true");
        // Starting again after setting the property turns sampling on for this run.
        GeneratedRecipeRepresentativeLimiter.beginGrindstone();
        try {
            for (int i = 0; i < 3; i++) {
                class_1799 sword = new class_1799(new class_1829());
                assertTrue(GeneratedRecipeRepresentativeLimiter.shouldCheckGrindstone(sharpness, sword));
                GeneratedRecipeRepresentativeLimiter.recordGrindstone(sharpness, sword);
            }
            class_1799 fourth = new class_1799(new class_1829());
            // After three swords are recorded, a fourth with the same first argument and the same
            // item class is rejected.
            assertFalse(GeneratedRecipeRepresentativeLimiter.shouldCheckGrindstone(sharpness, fourth));
            // A different first argument, the anvil check, or a different item class is still
            // accepted.
            assertTrue(GeneratedRecipeRepresentativeLimiter.shouldCheckGrindstone(new Object(), fourth));
            assertTrue(GeneratedRecipeRepresentativeLimiter.shouldCheckAnvil(sharpness, fourth));
            assertTrue(GeneratedRecipeRepresentativeLimiter.shouldCheckGrindstone(sharpness, new class_1799(new AxeItem())));
        } finally {
            System.clearProperty("jeirewired.enableRecipeSampling");
            GeneratedRecipeRepresentativeLimiter.endGrindstone();
        }
        // After endGrindstone, with the property cleared, the same check passes again.
        assertTrue(GeneratedRecipeRepresentativeLimiter.shouldCheckGrindstone(sharpness, new class_1799(new class_1829())));
        // candidates keeps only the values that pass the predicate.
        assertEquals(List.of(2), GeneratedRecipeDiagnostics.candidates(Stream.of(1, 2), value -> value == 2));

        Object menu = new Object();
        // Beginning twice for the same menu succeeds, but another menu is refused while that batch
        // is open.
        assertTrue(GeneratedMenuBatchState.beginAnvil(menu, false));
        assertTrue(GeneratedMenuBatchState.beginAnvil(menu, true));
        assertFalse(GeneratedMenuBatchState.beginAnvil(new Object(), true));
        assertTrue(GeneratedMenuBatchState.suppresses(menu));
        // finishAnvil with the menu answers false, while the no-argument form ends the batch and
        // lifts suppression.
        assertFalse(GeneratedMenuBatchState.finishAnvil(menu));
        assertTrue(GeneratedMenuBatchState.finishAnvil());
        assertFalse(GeneratedMenuBatchState.suppresses(menu));
        // suppress returns the prior state, and restore puts that state back.
        Object previous = GeneratedMenuBatchState.suppress(menu);
        assertTrue(GeneratedMenuBatchState.suppresses(menu));
        GeneratedMenuBatchState.restore(previous);
        assertFalse(GeneratedMenuBatchState.suppresses(menu));
    }

    @Test
    void gridOverlapAndItemRegistryLookup() {
        ImmutableRect2i slot = new ImmutableRect2i(10, 10, 16, 16);
        List<ImmutableRect2i> areas = List.of(new ImmutableRect2i(0, 0, 5, 5), new ImmutableRect2i(20, 20, 5, 5));
        // The 16 by 16 slot at 10,10 reaches 26, so the box at 20,20 overlaps it, while the box at
        // 0,0, which ends at 5, does not.
        assertTrue(RectangleIntersections.intersects(areas, slot));
        // A box starting at x 30 lies past 26.
        assertFalse(RectangleIntersections.intersects(List.of(new ImmutableRect2i(30, 0, 5, 5)), slot));
        // Collections that are not lists are accepted too.
        assertTrue(RectangleIntersections.intersects(new ArrayDeque<>(areas), slot));
        // A null slot throws even when there are no areas to test.
        assertThrows(NullPointerException.class, () -> RectangleIntersections.intersects(List.of(), null));

        ItemRegistryLookup lookup = new ItemRegistryLookup();
        PlatformHelper platform = new PlatformHelper();
        IPlatformRegistry<Item> items = lookup.resolve(platform, class_7924.field_41197);
        // Lookups are cached per platform helper: the same helper returns the same registry, and a
        // new helper returns a new one.
        assertSame(items, lookup.resolve(platform, class_7924.field_41197));
        assertNotSame(items, lookup.resolve(new PlatformHelper(), class_7924.field_41197));
        assertEquals(Optional.of(ResourceLocation.fromNamespaceAndPath("minecraft", "oak_planks")), items.getRegistryName(class_1802.field_8118));
        // The enchantment registry key is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> lookup.resolve(platform, Registries.ENCHANTMENT));
    }
}
