/*
 * Creates hash maps presized from a source collection's size, so filling them from that collection
 * avoids rehashing. Presizing applies only when RegistrationWork.enabled() is true and the source
 * is one of four JDK list classes; otherwise, and for null or empty sources, the map keeps its
 * default capacity.
 */
package org.galderen.jeirewired.fabric263.shared.jeirewired;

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
        // Presize only from the standard JDK list implementations; anything else keeps default growth.
        String name = source.getClass().getName();
        if (!name.equals("java.util.ArrayList")
                && !name.equals("java.util.Arrays$ArrayList")
                && !name.equals("java.util.ImmutableCollections$List12")
                && !name.equals("java.util.ImmutableCollections$ListN")) {
            return 0;
        }
        int size = source.size();
        // Size plus a third plus one keeps the map under the default 0.75 load factor, so 300
        // elements give 401; the result is capped at 2^30.
        return size == 0 ? 0 : (int) Math.min(1_073_741_824L, size + size / 3L + 1L);
    }
}
