/*
 * Creates a HashMap or LinkedHashMap presized for a source collection's element count. It falls
 * back to the default constructor when registration work is off or the source is null or empty. It
 * does the same when the source is not one of four JDK list classes matched by exact class name.
 */
package org.galderen.jeirewired.fabric12111.shared.jeirewired;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;

public final class StartupCollections {
    private StartupCollections() {}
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
        // Example: size 300 gives 300 + 100 + 1 = 401, above 300 / 0.75, so with the default load
        // factor the map holds 300 entries without resizing. The result is capped at 2^30.
        return size == 0 ? 0 : (int) Math.min(1_073_741_824L, size + size / 3L + 1L);
    }
}
