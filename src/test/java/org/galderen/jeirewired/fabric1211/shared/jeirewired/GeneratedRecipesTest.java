/*
 * Tests GeneratedMenuBatchState, which holds back updates for one menu at a time, and
 * RecipePreviewSafety, which falls back to an empty value when a preview check says no or the
 * preview throws. beginAnvil and finishAnvil nest for a single menu, with only the outermost
 * finish returning true. suppress returns the menu that was suppressed before, and restore
 * reinstates it, so the calls can nest.
 */
package org.galderen.jeirewired.fabric1211.shared.jeirewired;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1706;
import net.minecraft.class_3803;

import org.junit.jupiter.api.Test;

class GeneratedRecipesTest {
    @Test
    void menuUpdatesInsideABatchAreHeldBackAndBrokenSmithingPreviewsFallBack() {
        class_1706 anvil = new class_1706();
        class_1706 other = new class_1706();
        // The first begin on a menu returns true and starts holding back its updates.
        assertTrue(GeneratedMenuBatchState.beginAnvil(anvil, false));
        assertTrue(GeneratedMenuBatchState.suppresses(anvil));
        // While one menu's batch is open, beginAnvil for another menu returns false.
        assertFalse(GeneratedMenuBatchState.beginAnvil(other, true));
        assertTrue(GeneratedMenuBatchState.beginAnvil(anvil, true));
        // Two begins need two finishes: the inner finish returns false and only the outer one
        // returns true and ends suppression.
        assertFalse(GeneratedMenuBatchState.finishAnvil(anvil));
        assertTrue(GeneratedMenuBatchState.finishAnvil(anvil));
        assertFalse(GeneratedMenuBatchState.suppresses(anvil));

        class_3803 outer = new class_3803();
        class_3803 inner = new class_3803();
        // suppress returns the menu suppressed before it: null for the outer call and outer for
        // the inner call. Restoring in reverse order unwinds them.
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
        // The check decides between the output supplier and the fallback; a check returning false
        // never calls the output.
        assertEquals("output", RecipePreviewSafety.resolve(() -> true, () -> "output", "empty", failures::add));
        assertEquals("empty", RecipePreviewSafety.resolve(() -> false, () -> "output", "empty", failures::add));
        // A throwing output is passed to the failure consumer and the fallback is returned, so
        // only this case adds to failures.
        assertEquals("empty", RecipePreviewSafety.resolve(() -> true, () -> {
            throw new IllegalStateException("broken preview");
        }, "empty", failures::add));
        assertEquals(1, failures.size());
    }
}
