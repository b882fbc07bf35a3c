/*
 * Creates HashMap and LinkedHashMap instances presized from a source collection's size. Presizing
 * happens only while RegistrationWork is enabled and the source is one of four JDK list classes;
 * otherwise the maps get the default capacity.
 */
package org.galderen.shared.jeirewired;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;

/** Presizes maps from the size of a known list source to avoid rehashing. */
public final class StartupCollections {
    private StartupCollections() {
    }

    public static <K, V> HashMap<K, V> uidMap(Collection<?> source) {
        int capacity = capacity(source);
        return capacity == 0 ? new HashMap<>() : new HashMap<>(capacity);
    }

    public static <K, V> LinkedHashMap<K, V> orderedMap(Collection<?> source) {
        int capacity = capacity(source);
        return capacity == 0 ? new LinkedHashMap<>() : new LinkedHashMap<>(capacity);
    }

    private static int capacity(Collection<?> source) {
        if (!RegistrationWork.enabled() || source == null) return 0;
        // Only these list types are used to size the map.
        String name = source.getClass().getName();
        // Matched by class name because Arrays$ArrayList and the ImmutableCollections lists cannot
        // be referenced directly.
        if (!name.equals("java.util.ArrayList")
                && !name.equals("java.util.Arrays$ArrayList")
                && !name.equals("java.util.ImmutableCollections$List12")
                && !name.equals("java.util.ImmutableCollections$ListN")) return 0;
        int size = source.size();
        // size + size/3 + 1 stays under the default 0.75 load factor: 300 entries give 401, and
        // 0.75 × 401 ≥ 300. The result is capped at 2^30, the largest HashMap table size.
        return size == 0 ? 0 : (int) Math.min(1_073_741_824L, size + size / 3L + 1L);
    }
}
