/*
 * Creates HashMap and LinkedHashMap instances presized from a source collection's size when
 * RegistrationWork.enabled() and the source is one of four JDK list classes; otherwise the maps
 * use default sizing.
 */
package org.galderen.jeirewired.fabric262.shared.jeirewired;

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

    // Presizes only for list types whose size() is cheap and exact.
    private static int capacity(Collection<?> source) {
        if (!RegistrationWork.enabled() || source == null) {
            return 0;
        }
        // Matching by class name also covers JDK classes that are not public and cannot be
        // referenced directly.
        String name = source.getClass().getName();
        if (!name.equals("java.util.ArrayList")
                && !name.equals("java.util.Arrays$ArrayList")
                && !name.equals("java.util.ImmutableCollections$List12")
                && !name.equals("java.util.ImmutableCollections$ListN")) {
            return 0;
        }
        int size = source.size();
        // Using size + size/3 + 1 lets size entries fit under the default 0.75 load factor without
        // a resize, capped at 2^30; for example, 300 gives 401.
        return size == 0 ? 0 : (int) Math.min(1_073_741_824L, size + size / 3L + 1L);
    }
}
