/*
 * Keeps keys whose value is the shared List.of() instance out of IdentityHashMap maps, recording
 * them in one side set instead, while put and get report such keys as mapped to List.of(). That
 * one side set is shared by every map passed in.
 */
package org.galderen.jeirewired.fabric12111.shared.jeirewired;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.galderen.shared.jeirewired.IdentityArraySet;

public final class FocusLinkStorage {
    private IdentityArraySet<Object> empty;

    @SuppressWarnings("unchecked")
    public <K, V> V put(Map<K, V> map, K key, V value) {
        // Only an identity map paired with that exact empty-list instance takes this path; other
        // maps and values go straight to map.put.
        if (RegistrationWork.enabled() && map.getClass() == IdentityHashMap.class && value == List.of()) {
            if (empty == null) {
                empty = new IdentityArraySet<>();
            }
            boolean added = empty.add(key);
            V previous = map.isEmpty() ? null : map.remove(key);
            // Example: the first such put of an absent key k returns null; a second returns
            // List.of(), because add reports k as already present.
            return previous == null && !added ? (V) List.of() : previous;
        }
        boolean wasEmpty = empty != null && empty.remove(key);
        V previous = map.put(key, value);
        return previous == null && wasEmpty ? (V) List.of() : previous;
    }

    @SuppressWarnings("unchecked")
    public <K, V> V get(Map<K, V> map, K key) {
        return empty != null && empty.contains(key) ? (V) List.of() : map.get(key);
    }
}
