/*
 * Creates HashMap and LinkedHashMap instances presized from a source collection's size. Presizing
 * applies only when RegistrationWork is enabled and the source is one of four JDK list classes
 * matched by name; otherwise the map gets its default capacity.
 */
package org.galderen.jeirewired.neo1211.shared.jeirewired;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;

/** Maps presized from the size of known list types during registration. */
public final class StartupCollections {
    private StartupCollections() {
    }

    public static <K, V> HashMap<K, V> uidMap(Collection<?> source) {
        int capacity = capacity(source);
        // A capacity of 0 means the no-argument constructor is used.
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
        // Matched by exact class name, so subclasses and any other collections get the default
        // capacity.
        if (!name.equals("java.util.ArrayList")
            && !name.equals("java.util.Arrays$ArrayList")
            && !name.equals("java.util.ImmutableCollections$List12")
            && !name.equals("java.util.ImmutableCollections$ListN")) {
            return 0;
        }
        int size = source.size();
        // Example: size 300 gives 300 + 100 + 1 = 401, and 401 × 0.75 ≈ 300.75 holds 300 entries
        // at the default load factor; the result is capped at 2^30.
        return size == 0 ? 0 : (int) Math.min(1_073_741_824L, size + size / 3L + 1L);
    }
}
