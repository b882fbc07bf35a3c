/*
 * Creates HashMap and LinkedHashMap instances presized for a source collection, but only when
 * RegistrationWork is enabled and the source is one of four JDK list classes; otherwise the maps
 * use default sizing.
 */
package org.galderen.jeirewired.fabric2612.shared.jeirewired;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;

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
        if (!RegistrationWork.enabled() || source == null) {
            return 0;
        }
        String name = source.getClass().getName();
        // Classes are matched by exact name, so any other collection, including a subclass of
        // ArrayList, gets a default-sized map.
        if (!name.equals("java.util.ArrayList")
                && !name.equals("java.util.Arrays$ArrayList")
                && !name.equals("java.util.ImmutableCollections$List12")
                && !name.equals("java.util.ImmutableCollections$ListN")) {
            return 0;
        }
        int size = source.size();
        // Adding a third plus one keeps the size under the 0.75 load factor, so the map need not
        // grow; 300 entries give capacity 401, and the value is capped at 2^30.
        return size == 0 ? 0 : (int) Math.min(1L << 30, size + size / 3L + 1L);
    }
}
