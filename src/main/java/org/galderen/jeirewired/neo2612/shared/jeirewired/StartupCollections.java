package org.galderen.jeirewired.neo2612.shared.jeirewired;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Creates maps presized from a source collection's size when registration work is enabled.
 */
public final class StartupCollections {
    private StartupCollections() {
    }

    public static <K, V> HashMap<K, V> uidMap(Collection<?> source) {
        int capacity = capacity(source);
        // A capacity of 0 means use the default constructor.
        return capacity == 0 ? new HashMap<>() : new HashMap<>(capacity);
    }

    public static <K, V> LinkedHashMap<K, V> orderedMap(Collection<?> source) {
        int capacity = capacity(source);
        return capacity == 0 ? new LinkedHashMap<>() : new LinkedHashMap<>(capacity);
    }

    private static int capacity(Collection<?> source) {
        if (!RegistrationWork.enabled() || source == null) return 0;
        // Only presizes for known JDK list types; any other collection gets a default map.
        String name = source.getClass().getName();
        if (!name.equals("java.util.ArrayList")
                && !name.equals("java.util.Arrays$ArrayList")
                && !name.equals("java.util.ImmutableCollections$List12")
                && !name.equals("java.util.ImmutableCollections$ListN")) return 0;
        int size = source.size();
        // About size * 4/3 keeps the map under its resize threshold at the default load factor.
        return size == 0 ? 0 : (int) Math.min(0x40000000L, size + (long) size / 3L + 1L);
    }
}
