/*
 * Wraps Map put and get so that, when RegistrationWork is enabled and the map is exactly an
 * IdentityHashMap, keys given the List.of() instance are kept in an identity set instead of the
 * map. get checks that set first, and put reports previous values as if those keys were in the
 * map. The set belongs to the instance, not to any one map.
 */
package org.galderen.jeirewired.fabric263.shared.jeirewired;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.galderen.shared.jeirewired.IdentityArraySet;

public final class FocusLinkStorage {
    // Keys whose value is the shared empty list, kept out of the backing map.
    private IdentityArraySet<Object> empty;

    public <K, V> V put(Map<K, V> map, K key, V value) {
        if (RegistrationWork.enabled()
                && map.getClass() == IdentityHashMap.class
                && value == List.of()) {
            if (empty == null) {
                empty = new IdentityArraySet<>();
            }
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
