/*
 * Checks that RectangleIntersections.intersects finds overlaps between a grid slot and exclusion
 * areas held in any Collection. It also checks that SearchDiagnostics reads its profiling and
 * cache switches from system properties when the class initialises. A second copy of the class is
 * loaded after the properties are set, so the test can see the switches flip.
 */
package org.galderen.jeirewired.neo12111.shared.jeirewired;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import mezz.jei.common.util.ImmutableRect2i;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class GridAndDiagnosticsTest {
    @AfterEach
    void clear() {
        System.clearProperty("jeirewired.profileSearch");
        System.clearProperty("jeirewired.disableCache");
    }

    @Test
    void gridSlotsOverlapExclusionAreasWhateverCollectionHoldsThem() {
        // As IngredientGridIntersectionsMixin asks for each slot of the grid.
        ImmutableRect2i slot = new ImmutableRect2i(18, 18, 18, 18);
        // The first area ends at 10 and misses; the second spans 30 to 35 and overlaps the slot's
        // corner.
        List<ImmutableRect2i> areas = new ArrayList<>(List.of(new ImmutableRect2i(0, 0, 10, 10), new ImmutableRect2i(30, 30, 5, 5)));
        // A queue is not a List, so the check must work without indexed access.
        Collection<ImmutableRect2i> queued = new ConcurrentLinkedQueue<>(areas);
        assertTrue(RectangleIntersections.intersects(areas, slot));
        assertTrue(RectangleIntersections.intersects(queued, slot));
        assertFalse(RectangleIntersections.intersects(areas.subList(0, 1), slot));
        // This area starts at x = 36, exactly the slot's right edge, so touching edges must not
        // count as overlap.
        assertFalse(RectangleIntersections.intersects(List.of(new ImmutableRect2i(36, 18, 5, 5)), slot));
    }

    @Test
    void searchProfilingIsOffAndCachesOnUnlessTheirPropertiesSayOtherwise() throws Exception {
        // These values come from the normally loaded copy, before either property is set.
        assertFalse(SearchDiagnostics.enabled());
        assertTrue(SearchDiagnostics.cacheEnabled());
        System.setProperty("jeirewired.profileSearch", "true");
        System.setProperty("jeirewired.disableCache", "true");
        // A second copy of the class reads the properties again as it initialises.
        String name = SearchDiagnostics.class.getName();
        URL root = SearchDiagnostics.class.getProtectionDomain().getCodeSource().getLocation();
        // Loading is child-first for this class only. findClass reads it from the same code-source
        // root, so it is a separate class with its own static state, and every other class comes
        // from the parent.
        try (URLClassLoader loader = new URLClassLoader(new URL[]{root}, getClass().getClassLoader()) {
            @Override
            protected Class<?> loadClass(String className, boolean resolve) throws ClassNotFoundException {
                return className.equals(name) ? findClass(className) : super.loadClass(className, resolve);
            }
        }) {
            Class<?> profiled = Class.forName(name, true, loader);
            assertEquals(true, profiled.getMethod("enabled").invoke(null));
            assertEquals(false, profiled.getMethod("cacheEnabled").invoke(null));
            // These calls are made with profiling on; the test passes as long as neither throws.
            profiled.getMethod("cacheHit").invoke(null);
            profiled.getMethod("reportNow").invoke(null);
        }
    }
}
