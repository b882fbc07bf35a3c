/*
 * Checks how shared code limits generated anvil and grindstone recipes. One test turns on recipe
 * sampling and counts how many stacks of each item family the limiter lets through per enchantment
 * within a grindstone pass. The other test checks the order of calls for menu batches. Anvil begin
 * and finish calls nest, and a batch reports only at its outermost finish. Grindstone suppress and
 * restore tokens must be unwound in reverse order, like a stack.
 */
package org.galderen.shared.jeirewired;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Stream;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.AnvilMenu;
import net.minecraft.world.inventory.GrindstoneMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.enchantment.Enchantment;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class GeneratedRecipesTest {
    @AfterEach
    void clear() {
        // System properties are global to the JVM, so clearing this one after each test keeps
        // sampling from staying on for other tests.
        System.clearProperty("jeirewired.enableRecipeSampling");
    }

    /**
     * Registers the item under the "limits" namespace at the given path and wraps it in a stack,
     * so every path used in one run must differ.
     */
    private static ItemStack registered(String path, Item item) {
        return new ItemStack(Registry.register(BuiltInRegistries.ITEM, ResourceLocation.fromNamespaceAndPath("limits", path), item));
    }

    @Test
    void samplingChecksAFewItemsOfEachFamilyPerEnchantment() {
        // Sampling is enabled here, and clear() removes the property again after the test.
        System.setProperty("jeirewired.enableRecipeSampling", "true");
        // The single enchantment whose per-family counts are tracked through the grindstone pass
        // below.
        Enchantment sharpness = new Enchantment(SwordItem.class, false);
        // Four stacks of the same family (SwordItem) under distinct paths: three fill the quota,
        // and the fourth shows it being enforced.
        List<ItemStack> swords = Stream.of("a", "b", "c", "d").map(path -> registered("sword_" + path, new SwordItem())).toList();
        ItemStack stick = registered("stick", new Item());

        // Counts recorded from here on belong to this grindstone pass until endGrindstone.
        GeneratedRecipeRepresentativeLimiter.beginGrindstone();
        // Each of the first three swords is allowed and then recorded, so sharpness ends the loop
        // with three SwordItem stacks counted.
        for (ItemStack sword : swords.subList(0, 3)) {
            assertTrue(GeneratedRecipeRepresentativeLimiter.shouldCheckGrindstone(sharpness, sword));
            GeneratedRecipeRepresentativeLimiter.recordGrindstone(sharpness, sword);
        }
        // With three swords already recorded for sharpness, the fourth is refused, so the quota
        // per enchantment and family is three.
        assertFalse(GeneratedRecipeRepresentativeLimiter.shouldCheckGrindstone(sharpness, swords.get(3)));
        // A plain Item is a different family whose count for sharpness is still zero, so it is
        // allowed.
        assertTrue(GeneratedRecipeRepresentativeLimiter.shouldCheckGrindstone(sharpness, stick));
        // A separately constructed enchantment built the same way starts with its own empty
        // counts.
        assertTrue(GeneratedRecipeRepresentativeLimiter.shouldCheckGrindstone(new Enchantment(SwordItem.class, false), swords.get(3)));
        // The anvil pass keeps its own counts, and once a pass ends every item is checked again.
        assertTrue(GeneratedRecipeRepresentativeLimiter.shouldCheckAnvil(sharpness, swords.get(3)));
        GeneratedRecipeRepresentativeLimiter.endGrindstone();
        assertTrue(GeneratedRecipeRepresentativeLimiter.shouldCheckGrindstone(sharpness, swords.get(3)));
        // Keeps only the stacks for which m_41792_ holds, in input order: here the sword stays and
        // the stick is dropped.
        assertEquals(List.of(swords.get(0)), GeneratedRecipeCandidateFilter.filter(Stream.of(swords.get(0), stick), ItemStack::m_41792_));
    }

    @Test
    void menuUpdatesInsideABatchAreHeldBackAndReportedOnce() {
        AnvilMenu anvil = new AnvilMenu();
        AnvilMenu other = new AnvilMenu();
        // The first begin for a menu opens a batch and returns true, and from then on the menu's
        // updates are suppressed.
        assertTrue(GeneratedMenuBatchState.beginAnvil(anvil, false));
        assertTrue(GeneratedMenuBatchState.suppresses(anvil));
        // While the anvil's batch is open, a different menu cannot begin one and gets false.
        assertFalse(GeneratedMenuBatchState.beginAnvil(other, true));
        // A second begin on the same menu nests inside the open batch and is accepted.
        assertTrue(GeneratedMenuBatchState.beginAnvil(anvil, true));
        // The inner finish returns false and reports nothing. The outer finish returns true, so
        // the held-back update is reported once, and suppression is lifted.
        assertFalse(GeneratedMenuBatchState.finishAnvil(anvil));
        assertTrue(GeneratedMenuBatchState.finishAnvil(anvil));
        assertFalse(GeneratedMenuBatchState.suppresses(anvil));
        // With no batch open, the no-argument finish has nothing to report and returns false.
        assertFalse(GeneratedMenuBatchState.finishAnvil());

        GrindstoneMenu outer = new GrindstoneMenu();
        GrindstoneMenu inner = new GrindstoneMenu();
        // Each suppress returns the menu that was suppressed before it: null for the first call,
        // outer for the nested one.
        Object first = GeneratedMenuBatchState.suppress(outer);
        Object second = GeneratedMenuBatchState.suppress(inner);
        assertTrue(GeneratedMenuBatchState.suppresses(inner));
        // Only the most recently suppressed menu counts as suppressed.
        assertFalse(GeneratedMenuBatchState.suppresses(outer));
        // Restoring the inner token puts outer back, so tokens must be restored in reverse order
        // of the suppress calls.
        GeneratedMenuBatchState.restore(second);
        assertTrue(GeneratedMenuBatchState.suppresses(outer));
        GeneratedMenuBatchState.restore(first);
        assertNull(first);
        assertFalse(GeneratedMenuBatchState.suppresses(outer));
        assertSame(outer, second);
    }
}
