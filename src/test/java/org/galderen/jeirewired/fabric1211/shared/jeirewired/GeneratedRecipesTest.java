package org.galderen.jeirewired.fabric1211.shared.jeirewired;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.class_1706;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1829;
import net.minecraft.class_3803;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import org.galderen.jeirewired.fabric1201.shared.jeirewired.GeneratedRecipeDiagnostics;
import org.galderen.jeirewired.fabric1201.shared.jeirewired.GeneratedRecipeRepresentativeLimiter;

class GeneratedRecipesTest {
    @AfterEach
    void clear() {
        System.clearProperty("jeirewired.enableRecipeSampling");
    }

    private static Item registered(String path, Item item) {
        return Registry.register(BuiltInRegistries.ITEM, ResourceLocation.fromNamespaceAndPath("fabric1211", path), item);
    }

    @Test
    void samplingChecksAFewItemsOfEachFamilyPerEnchantmentAndOnlyEnchantableItemsAreCandidates() {
        System.setProperty("jeirewired.enableRecipeSampling", "true");
        Object sharpness = new Object();
        List<class_1799> swords = Stream.of("a", "b", "c", "d").map(path -> new class_1799(registered("sword_" + path, new class_1829()))).toList();
        Item stick = registered("stick", new Item());

        GeneratedRecipeRepresentativeLimiter.beginGrindstone();
        for (class_1799 sword : swords.subList(0, 3)) {
            assertTrue(GeneratedRecipeRepresentativeLimiter.shouldCheckGrindstone(sharpness, sword));
            GeneratedRecipeRepresentativeLimiter.recordGrindstone(sharpness, sword);
        }
        assertFalse(GeneratedRecipeRepresentativeLimiter.shouldCheckGrindstone(sharpness, swords.get(3)));
        assertTrue(GeneratedRecipeRepresentativeLimiter.shouldCheckGrindstone(sharpness, new class_1799(stick)));
        assertTrue(GeneratedRecipeRepresentativeLimiter.shouldCheckGrindstone(new Object(), swords.get(3)));
        // The anvil pass keeps its own counts, and once a pass ends every item is checked again.
        assertTrue(GeneratedRecipeRepresentativeLimiter.shouldCheckAnvil(sharpness, swords.get(3)));
        GeneratedRecipeRepresentativeLimiter.endGrindstone();
        assertTrue(GeneratedRecipeRepresentativeLimiter.shouldCheckGrindstone(sharpness, swords.get(3)));

        class_1792 sword = swords.get(0).method_7909();
        assertEquals(List.of(sword), GeneratedRecipeDiagnostics.candidates(Stream.of(sword, stick), item -> new class_1799(item).method_7923()));
    }

    @Test
    void menuUpdatesInsideABatchAreHeldBackAndBrokenSmithingPreviewsFallBack() {
        class_1706 anvil = new class_1706();
        class_1706 other = new class_1706();
        assertTrue(GeneratedMenuBatchState.beginAnvil(anvil, false));
        assertTrue(GeneratedMenuBatchState.suppresses(anvil));
        assertFalse(GeneratedMenuBatchState.beginAnvil(other, true));
        assertTrue(GeneratedMenuBatchState.beginAnvil(anvil, true));
        assertFalse(GeneratedMenuBatchState.finishAnvil(anvil));
        assertTrue(GeneratedMenuBatchState.finishAnvil(anvil));
        assertFalse(GeneratedMenuBatchState.suppresses(anvil));

        class_3803 outer = new class_3803();
        class_3803 inner = new class_3803();
        Object first = GeneratedMenuBatchState.suppress(outer);
        Object second = GeneratedMenuBatchState.suppress(inner);
        assertTrue(GeneratedMenuBatchState.suppresses(inner));
        GeneratedMenuBatchState.restore(second);
        assertTrue(GeneratedMenuBatchState.suppresses(outer));
        GeneratedMenuBatchState.restore(first);
        assertNull(first);
        assertFalse(GeneratedMenuBatchState.suppresses(outer));
        assertSame(outer, second);

        List<RuntimeException> failures = new ArrayList<>();
        assertEquals("output", RecipePreviewSafety.resolve(() -> true, () -> "output", "empty", failures::add));
        assertEquals("empty", RecipePreviewSafety.resolve(() -> false, () -> "output", "empty", failures::add));
        assertEquals("empty", RecipePreviewSafety.resolve(() -> true, () -> {
            throw new IllegalStateException("broken preview");
        }, "empty", failures::add));
        assertEquals(1, failures.size());
    }
}
