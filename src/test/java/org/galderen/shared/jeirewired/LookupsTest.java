/*
 * Checks two lookups. RectangleIntersections.intersects tests whether a slot overlaps any
 * exclusion area, whatever collection holds the areas. ItemRegistryLookup caches the item registry
 * per PlatformHelper instance and refuses any other registry key.
 */
package org.galderen.shared.jeirewired;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import mezz.jei.common.util.ImmutableRect2i;
import mezz.jei.forge.platform.PlatformHelper;

import net.minecraft.core.registries.Registries;

import org.junit.jupiter.api.Test;

class LookupsTest {
    @Test
    void gridSlotsOverlapExclusionAreasWhateverCollectionHoldsThem() {
        // The slot spans x and y from 18 up to 36, exclusive. The first area (0..10) misses it,
        // and the second (30..35) overlaps it.
        ImmutableRect2i slot = new ImmutableRect2i(18, 18, 18, 18);
        List<ImmutableRect2i> areas = new ArrayList<>(List.of(new ImmutableRect2i(0, 0, 10, 10), new ImmutableRect2i(30, 30, 5, 5)));
        // The same areas in a queue rather than a list must give the same answer.
        Collection<ImmutableRect2i> queued = new ConcurrentLinkedQueue<>(areas);
        assertTrue(RectangleIntersections.intersects(areas, slot));
        assertTrue(RectangleIntersections.intersects(queued, slot));
        // The first area alone lies wholly above and left of the slot, so there is no overlap.
        assertFalse(RectangleIntersections.intersects(areas.subList(0, 1), slot));
        // This area starts at x=36, exactly where the slot ends, so touching edges do not count as
        // an overlap.
        assertFalse(RectangleIntersections.intersects(List.of(new ImmutableRect2i(36, 18, 5, 5)), slot));
        // A null slot throws even when there are no areas to compare against.
        assertThrows(NullPointerException.class, () -> RectangleIntersections.intersects(List.of(), null));
    }

    @Test
    void theItemRegistryIsResolvedOncePerPlatformAndOtherKeysPassThrough() {
        ItemRegistryLookup lookup = new ItemRegistryLookup();
        PlatformHelper platform = new PlatformHelper();
        // The first resolve for this platform builds the lookup, and the next call returns that
        // same instance.
        var items = lookup.resolve(platform, Registries.ITEM);
        assertSame(items, lookup.resolve(platform, Registries.ITEM));
        // A different PlatformHelper instance gets its own lookup rather than the cached one.
        assertNotSame(items, lookup.resolve(new PlatformHelper(), Registries.ITEM));
        assertEquals(items.getValues().toList(), platform.getRegistry(Registries.ITEM).getValues().toList());
        // Any key other than the item registry is rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> lookup.resolve(platform, Registries.ENCHANTMENT));
    }
}
