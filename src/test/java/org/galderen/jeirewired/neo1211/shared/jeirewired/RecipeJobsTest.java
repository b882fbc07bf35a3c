/*
 * Tests neo1211's recipe helpers. These are: posting lookups and catalyst rows that survive
 * partition merging, null-dropping mapping, focus link storage, de-duplication, supplier reading
 * by role and the brewing index. The grindstone sampling limit is driven through the static mixin
 * handlers by reflection, and the test also covers preview fallback, nesting of menu update
 * batches, and grid overlap measured against JEI's own MathUtil. The sampling property set by the
 * grindstone test is cleared after each test.
 */
package org.galderen.jeirewired.neo1211.shared.jeirewired;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import mezz.jei.api.ingredients.IIngredientSupplier;
import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.vanilla.IJeiBrewingRecipe;
import mezz.jei.common.util.ImmutableRect2i;
import mezz.jei.common.util.MathUtil;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.enchantment.Enchantment;

import org.galderen.jeirewired.neo1211.mixin.GrindstoneRecipeMakerMixin;
import org.galderen.jeirewired.neo1211.mixin.GrindstoneRecipeRepresentativeMixin;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

class RecipeJobsTest {
    @AfterEach
    void clear() {
        System.clearProperty("jeirewired.enableRecipeSampling");
    }

    @Test
    void postingIndexAnswersRecipeCategoryAndCatalystLookups() {
        RecipePostingPipeline<String, String> postings = new RecipePostingPipeline<>();
        // Every ingredient gets type "item" and is its own key, so "coal" posts under (item, coal)
        // in smelting for both iron and gold.
        postings.add("smelting", "iron", List.of("iron ore", "coal"), ingredient -> "item", ingredient -> ingredient);
        postings.add("smelting", "gold", List.of("gold ore", "coal"), ingredient -> "item", ingredient -> ingredient);
        postings.add("blasting", "fast iron", List.of("iron ore"), ingredient -> "item", ingredient -> ingredient);
        postings.addCatalyst("smelting", "item", "furnace");
        // All adds come before compact, and the lookups that follow run on the compacted index.
        postings.compact();
        // Recipes come back in the order they were added: iron, then gold.
        assertEquals(List.of("iron", "gold"), postings.recipes("smelting", "item", "coal"));
        // Coal was never posted under blasting, so the list is empty.
        assertEquals(List.of(), postings.recipes("blasting", "item", "coal"));
        // Ties from the comparator leave the order open, so the check compares sets.
        assertEquals(Set.of("smelting", "blasting"), new HashSet<>(postings.categories("item", "iron ore", (left, right) -> 0).toList()));
        assertTrue(postings.isCatalyst("smelting", "item", "furnace"));
        // A catalyst belongs to its category, so the furnace does not count for blasting.
        assertFalse(postings.isCatalyst("blasting", "item", "furnace"));
    }

    @Test
    void catalystAddedAfterReservingPartitionRowsIsKept() {
        RecipePostingIndex<String, String> index = new RecipePostingIndex<>();
        RecipePostingIndex<String, String> partition = new RecipePostingIndex<>();
        index.addCatalyst("smelting", "item", "furnace");
        partition.add("smelting", "iron", List.of("iron ore"), ingredient -> "item", ingredient -> ingredient);
        // Rows are reserved across both indexes before the partition is merged.
        index.reservePartitionRows(List.of(index, partition));
        // This catalyst is added after the reservation; the test checks that absorbing the
        // partition keeps it.
        index.addCatalyst("blasting", "item", "blast furnace");
        index.absorbPartition(partition);
        assertTrue(index.isCatalyst("blasting", "item", "blast furnace"));
        // The partition's recipe is found in the merged index.
        assertEquals(List.of("iron"), index.recipes("smelting", "item", "iron ore"));
    }

    @Test
    void focusGroupsLinksAndDistinctRecipes() {
        // Null entries are dropped before mapping, so toUpperCase never sees null: [iron, null,
        // gold] gives [IRON, GOLD].
        assertEquals(List.of("IRON", "GOLD"), NonNullMapping.map(java.util.Arrays.asList("iron", null, "gold"), String::toUpperCase));
        // A list holding only null maps to an empty list.
        assertEquals(List.of(), NonNullMapping.map(Collections.singletonList((String) null), String::toUpperCase));

        FocusLinkStorage links = new FocusLinkStorage();
        Map<Object, Object> map = new IdentityHashMap<>();
        assertNull(links.put(map, "recipe", List.of()));
        // An empty list is not written into the map.
        assertTrue(map.isEmpty(), "the shared empty list is kept beside the map");
        // get returns the very List.of() instance, not a copy.
        assertSame(List.of(), links.get(map, "recipe"));
        // Putting over the empty value returns that same instance as the previous value.
        assertSame(List.of(), links.put(map, "recipe", List.of("link")));
        assertEquals(List.of("link"), links.get(map, "recipe"));

        // Only the first occurrence is kept: a,b,a,c,b gives a,b,c.
        assertEquals(List.of("a", "b", "c"), RecipeDistinct.distinct(Stream.of("a", "b", "a", "c", "b")).toList());
    }

    @Test
    void ingredientSupplierIsReadByRole() {
        List<ITypedIngredient<?>> inputs = List.of(Fixtures.info(1, "iron ingot").getTypedIngredient());
        IIngredientSupplier supplier = role -> role == RecipeIngredientRole.INPUT ? inputs : List.of();
        assertEquals(inputs, IngredientSupplierBridge.ingredients(supplier, RecipeIngredientRole.INPUT));
        assertEquals(List.of(), IngredientSupplierBridge.ingredients(supplier, RecipeIngredientRole.OUTPUT));
        // A string is not a supplier, so the bridge throws IllegalStateException.
        assertThrows(IllegalStateException.class, () -> IngredientSupplierBridge.ingredients("no supplier", RecipeIngredientRole.INPUT));
    }

    /**
     * Equality comes from input and output, and the uid is built from them too, so two Brewing
     * values with the same pair are equal.
     */
    private record Brewing(String input, String output) implements IJeiBrewingRecipe {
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
            return ResourceLocation.fromNamespaceAndPath("minecraft", input + "_" + output);
        }
    }

    @Test
    void brewingIndexFindsTheStoredEqualRecipeAndFollowsChanges() {
        Collection<IJeiBrewingRecipe> recipes = new ArrayList<>(List.of(new Brewing("water", "awkward")));
        Brewing stored = (Brewing) recipes.iterator().next();
        // An equal probe returns the stored instance.
        assertSame(stored, BrewingRecipeIndex.find(recipes, new Brewing("water", "awkward")));
        // A pair not in the collection gives null.
        assertNull(BrewingRecipeIndex.find(recipes, new Brewing("awkward", "swiftness")));
        Brewing added = new Brewing("awkward", "swiftness");
        recipes.add(added);
        // The collection changes first and the index is told afterwards.
        BrewingRecipeIndex.added(recipes, added);
        assertSame(added, BrewingRecipeIndex.find(recipes, new Brewing("awkward", "swiftness")));
        recipes.remove(stored);
        BrewingRecipeIndex.removed(recipes, stored);
        assertNull(BrewingRecipeIndex.find(recipes, new Brewing("water", "awkward")));
    }

    @Test
    void grindstoneChecksAtMostThreeItemsPerFamilyAndEnchantment() throws ReflectiveOperationException {
        System.setProperty("jeirewired.enableRecipeSampling", "true");
        Holder<Enchantment> sharpness = new Holder<>() { };
        Holder<Enchantment> mending = new Holder<>() { };
        // The maker's arguments are unused and passed as null; beginning the pass starts the
        // per-family count.
        call(GrindstoneRecipeMakerMixin.class, "jeirewired$beginRepresentatives", null, null, null, new CallbackInfoReturnable<>("getDisenchantRecipes", false));
        int checked = 0;
        for (int i = 0; i < 6; i++) {
            if (canEnchant(sharpness, new ItemStack(new SwordItem()))) {
                checked++;
            }
        }
        // Within the pass, only three of the six swords get through for sharpness.
        assertEquals(3, checked);
        // An axe is in another family, so its count is separate.
        assertTrue(canEnchant(sharpness, new ItemStack(new AxeItem())));
        // Another enchantment starts its own count for swords.
        assertTrue(canEnchant(mending, new ItemStack(new SwordItem())));
        call(GrindstoneRecipeMakerMixin.class, "jeirewired$endRepresentatives", List.of());
        // After the pass ends, swords are checked again without a limit.
        assertTrue(canEnchant(sharpness, new ItemStack(new SwordItem())));
    }

    /**
     * JEI's canEnchant as the representative mixin wraps it, with JEI's own check accepting the pair.
     */
    private static boolean canEnchant(Holder<Enchantment> enchantment, ItemStack stack) throws ReflectiveOperationException {
        // The HEAD callback is cancellable, so skipFullFamily can stop the check.
        CallbackInfoReturnable<Boolean> head = new CallbackInfoReturnable<>("canEnchant", true);
        call(GrindstoneRecipeRepresentativeMixin.class, "jeirewired$skipFullFamily", null, stack, enchantment, null, head);
        if (head.isCancelled()) {
            return false;
        }
        // The RETURN callback carries true, as if JEI accepted the pair, so the stack is counted.
        call(GrindstoneRecipeRepresentativeMixin.class, "jeirewired$recordRepresentative", null, stack, enchantment, null, new CallbackInfoReturnable<Boolean>("canEnchant", true, true));
        return true;
    }

    private static void call(Class<?> mixin, String handler, Object... arguments) throws ReflectiveOperationException {
        // The first declared method with that name is picked, so handler names must be unique; the
        // result is dropped.
        Method method = Arrays.stream(mixin.getDeclaredMethods()).filter(candidate -> candidate.getName().equals(handler)).findFirst().orElseThrow();
        method.setAccessible(true);
        method.invoke(null, arguments);
    }

    @Test
    void smithingPreviewFallsBackAndMenuUpdatesBatch() {
        List<RuntimeException> failures = new ArrayList<>();
        // A true guard with a throwing supplier returns the fallback and records one failure.
        assertEquals("empty", RecipePreviewSafety.resolve(() -> true, () -> { throw new IllegalStateException(); }, "empty", failures::add));
        assertEquals(1, failures.size());
        // With the guard false, the fallback is returned.
        assertEquals("empty", RecipePreviewSafety.resolve(() -> false, () -> "sword", "empty", failures::add));
        // With the guard true and a working supplier, the supplier's value is returned.
        assertEquals("sword", RecipePreviewSafety.resolve(() -> true, () -> "sword", "empty", failures::add));

        Object anvil = new Object();
        assertTrue(GeneratedMenuBatchState.beginAnvil(anvil, false));
        // A second begin on the same anvil nests inside the open batch.
        assertTrue(GeneratedMenuBatchState.beginAnvil(anvil, true));
        assertFalse(GeneratedMenuBatchState.beginAnvil(new Object(), true), "another menu is refused while a batch is open");
        assertTrue(GeneratedMenuBatchState.suppresses(anvil));
        // The inner finish reports nothing, because the batch is still open.
        assertFalse(GeneratedMenuBatchState.finishAnvil(anvil));
        assertTrue(GeneratedMenuBatchState.finishAnvil(anvil), "the outer finish reports the change");
        assertFalse(GeneratedMenuBatchState.suppresses(anvil));
        // suppress returns the earlier state, and restore puts it back.
        Object previous = GeneratedMenuBatchState.suppress(anvil);
        assertTrue(GeneratedMenuBatchState.suppresses(anvil));
        GeneratedMenuBatchState.restore(previous);
        assertFalse(GeneratedMenuBatchState.suppresses(anvil));
    }

    @Test
    void gridOverlapAgreesWithJei() {
        // The slot covers 10 to 27 on both axes.
        ImmutableRect2i slot = new ImmutableRect2i(10, 10, 18, 18);
        // The areas are given as an ArrayList, an immutable list, an empty set and a deque, so
        // every path of the helper is compared with JEI's answer.
        for (Collection<ImmutableRect2i> areas : List.<Collection<ImmutableRect2i>>of(
                new ArrayList<>(List.of(new ImmutableRect2i(0, 0, 5, 5), new ImmutableRect2i(20, 20, 5, 5))),
                List.of(new ImmutableRect2i(0, 0, 5, 5)), Set.of(), new java.util.ArrayDeque<>(List.of(new ImmutableRect2i(27, 27, 1, 1))))) {
            assertEquals(MathUtil.intersects(areas, slot), RectangleIntersections.intersects(areas, slot), areas.toString());
        }
    }
}
