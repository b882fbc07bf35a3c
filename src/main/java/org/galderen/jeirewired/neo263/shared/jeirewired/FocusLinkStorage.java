/*
 * Keeps keys whose value is the shared List.of() instance in a side set instead of an
 * IdentityHashMap, while reporting previous values as if they had been stored. Example: putting
 * List.of() twice for one key returns null then List.of(); putting x afterwards returns List.of(),
 * and get returns x.
 */
package org.galderen.jeirewired.neo263.shared.jeirewired;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.galderen.shared.jeirewired.IdentityArraySet;

public final class FocusLinkStorage {
    private IdentityArraySet<Object> empty;

    public <K, V> V put(Map<K, V> map, K key, V value) {
        if (RegistrationWork.enabled() && map.getClass() == IdentityHashMap.class && value == List.of()) {
            if (empty == null) empty = new IdentityArraySet<>();
            boolean added = empty.add(key);
            V previous = map.isEmpty() ? null : map.remove(key);
            return previous == null && !added ? (V) List.of() : previous;
        }
        boolean wasEmpty = empty != null && empty.remove(key);
        V previous = map.put(key, value);
        return previous == null && wasEmpty ? (V) List.of() : previous;
    }

    public <K, V> V get(Map<K, V> map, K key) {
        return empty != null && empty.contains(key) ? (V) List.of() : map.get(key);
    }
}
