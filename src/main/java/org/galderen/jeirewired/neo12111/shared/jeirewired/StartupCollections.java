/*
 * Creates hash maps that are presized from the size of an input collection. Presizing happens only
 * when registration work is enabled and the input's class is one of four JDK list classes;
 * otherwise the maps use the default size.
 */
package org.galderen.jeirewired.neo12111.shared.jeirewired;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;

public final class StartupCollections {
    private StartupCollections() {
    }

    public static <K, V> HashMap<K, V> uidMap(Collection<?> input) {
        int capacity = capacity(input);
        return capacity == 0 ? new HashMap<>() : new HashMap<>(capacity);
    }

    public static <K, V> LinkedHashMap<K, V> orderedMap(Collection<?> input) {
        int capacity = capacity(input);
        return capacity == 0 ? new LinkedHashMap<>() : new LinkedHashMap<>(capacity);
    }

    private static int capacity(Collection<?> input) {
        if (!RegistrationWork.enabled() || input == null) {
            return 0;
        }
        String type = input.getClass().getName();
        // The check compares exact class names, so subclasses of these lists and any other
        // collection get default-sized maps.
        if (!type.equals("java.util.ArrayList") && !type.equals("java.util.Arrays$ArrayList") &&
                !type.equals("java.util.ImmutableCollections$List12") &&
                !type.equals("java.util.ImmutableCollections$ListN")) {
            return 0;
        }
        int size = input.size();
        // Under the default 0.75 load factor, size + size/3 + 1 holds size entries without
        // resizing. For example, 300 gives 401; the table rounds up to 512, whose threshold of 384
        // covers 300. The long arithmetic avoids int overflow before the result is capped at 2^30.
        return size == 0 ? 0 : (int) Math.min(1 << 30, size + size / 3L + 1);
    }
}
