/*
 * Creates HashMap and LinkedHashMap instances presized from a source collection's size. Presizing
 * happens only while RegistrationWork is enabled and the source is one of four JDK list classes;
 * otherwise the maps take default capacity.
 */
package org.galderen.jeirewired.fabric1211.shared.jeirewired;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;

public final class StartupCollections {
    private StartupCollections() {
    }

    public static <K, V> HashMap<K, V> uidMap(Collection<?> source) {
        int capacity = capacity(source);
        // A capacity of 0 means the default constructor.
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
        // Classes are matched by exact name, so subclasses and all other collections get capacity
        // 0.
        if (!name.equals("java.util.ArrayList")
            && !name.equals("java.util.Arrays$ArrayList")
            && !name.equals("java.util.ImmutableCollections$List12")
            && !name.equals("java.util.ImmutableCollections$ListN")) {
            return 0;
        }
        int size = source.size();
        // size + size/3 + 1 fits n entries under the default 0.75 load factor: 300 entries give
        // 401. The math is in long to avoid overflow, and the result is capped at 2^30, HashMap's
        // maximum capacity.
        return size == 0 ? 0 : (int) Math.min(1_073_741_824L, size + size / 3L + 1L);
    }
}
