/*
 * Stores focus links in a map. When RegistrationWork is enabled and the map is exactly an
 * IdentityHashMap, keys assigned the List.of() empty list are kept in a side set instead. put and
 * get treat that set as if it held those keys, so callers see the same values either way.
 */
package org.galderen.jeirewired.neo262.shared.jeirewired;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.galderen.shared.jeirewired.IdentityArraySet;

public final class FocusLinkStorage {
    private IdentityArraySet<Object> empty;

    public <K, V> V put(Map<K, V> links, K category, V values) {
        // Keys mapped to the shared empty list are tracked in a set instead of the map.
        if (RegistrationWork.enabled()
            && links.getClass() == IdentityHashMap.class
            && values == List.of()) {
            if (empty == null) {
                empty = new IdentityArraySet<>();
            }
            boolean added = empty.add(category);
            // The previous value comes from the map, or is reported as List.of() when the key was
            // already in the empty set. The isEmpty check skips the remove on an empty map.
            V previous = links.isEmpty() ? null : links.remove(category);
            return previous == null && !added ? (V) List.of() : previous;
        }
        // Any other value moves the key out of the empty set back into the map, reporting
        // List.of() as the previous value if it was there.
        boolean hadEmpty = empty != null && empty.remove(category);
        V previous = links.put(category, values);
        return previous == null && hadEmpty ? (V) List.of() : previous;
    }

    public <K, V> V get(Map<K, V> links, K category) {
        return empty != null && empty.contains(category) ? (V) List.of() : links.get(category);
    }
}
