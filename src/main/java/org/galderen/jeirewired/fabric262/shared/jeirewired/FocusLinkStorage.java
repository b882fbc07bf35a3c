/*
 * When RegistrationWork is enabled and the map is exactly an IdentityHashMap, a key whose value is
 * the shared empty list is recorded in a side set instead of the map. get() checks that set first.
 * put() returns the previous value in the way Map.put does, and that value is the empty list when
 * the key was previously recorded as empty.
 */
package org.galderen.jeirewired.fabric262.shared.jeirewired;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.galderen.shared.jeirewired.IdentityArraySet;

public final class FocusLinkStorage {
    private IdentityArraySet<Object> empty;

    public <K, V> V put(Map<K, V> links, K subtype, V values) {
        if (RegistrationWork.enabled()
                && links.getClass() == IdentityHashMap.class
                && (List<Object>) values == List.of()) {
            if (empty == null) {
                empty = new IdentityArraySet<>();
            }
            boolean add = empty.add(subtype);
            V removed = links.isEmpty() ? null : links.remove(subtype);
            // If the key was already in the set and the map held nothing for it, the previous
            // value was the empty list.
            return removed != null || add ? removed : (V) List.of();
        }
        // A non-empty value takes the key out of the side set, so get() falls through to the map
        // again.
        boolean wasEmpty = empty != null && empty.remove(subtype);
        V removed = links.put(subtype, values);
        return removed != null || !wasEmpty ? removed : (V) List.of();
    }

    public <K, V> V get(Map<K, V> links, K subtype) {
        return empty != null && empty.contains(subtype) ? (V) List.of() : links.get(subtype);
    }
}
