/*
 * Keeps IdentityHashMap keys whose value is the shared List.of() instance in a separate identity
 * set instead of the map. While RegistrationWork.enabled() is true, get answers List.of() for
 * those keys. put returns what Map.put would: storing empty twice for a new key returns null and
 * then List.of().
 */
package org.galderen.jeirewired.neo1211.shared.jeirewired;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.galderen.shared.jeirewired.IdentityArraySet;

/** Stores the ordinary empty list for focused search without retaining it. */
public final class FocusLinkStorage {
    private IdentityArraySet<Object> empty;

    @SuppressWarnings({"unchecked", "rawtypes"})
    public <K, V> V put(Map<K, V> map, K key, V value) {
        if (RegistrationWork.enabled()
                && map.getClass() == IdentityHashMap.class
                && value == (List) List.of()) {
            if (this.empty == null) {
                this.empty = new IdentityArraySet<>();
            }
            boolean added = this.empty.add(key);
            // Any real value for the key is removed so get cannot find both.
            V previous = map.isEmpty() ? null : map.remove(key);
            return previous == null && !added ? (V) List.of() : previous;
        }

        // A non-empty put moves the key back from the set into the map.
        boolean wasEmpty = this.empty != null && this.empty.remove(key);
        V previous = map.put(key, value);
        return previous == null && wasEmpty ? (V) List.of() : previous;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public <K, V> V get(Map<K, V> map, K key) {
        return this.empty != null && this.empty.contains(key)
                ? (V) List.of()
                : map.get(key);
    }
}
