/*
 * Creates HashMap and LinkedHashMap instances presized from the size of a source collection.
 * Presizing happens when RegistrationWork.enabled() is true and the source's runtime class is one
 * of four JDK list classes, matched by name. Any other source, including subclasses, and a null
 * source get default-sized maps.
 */
package org.galderen.jeirewired.neo262.shared.jeirewired;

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
        if (!name.equals("java.util.ArrayList")
                && !name.equals("java.util.Arrays$ArrayList")
                && !name.equals("java.util.ImmutableCollections$List12")
                && !name.equals("java.util.ImmutableCollections$ListN")) {
            return 0;
        }
        int size = source.size();
        // size + size/3 + 1 is roughly size / 0.75, so filling the map to size entries stays under
        // the default load factor without a rehash. For 300 elements the capacity is 300 + 100 + 1
        // = 401. The result is capped at 2^30.
        return size == 0 ? 0 : (int) Math.min(1_073_741_824L, size + size / 3L + 1L);
    }
}
