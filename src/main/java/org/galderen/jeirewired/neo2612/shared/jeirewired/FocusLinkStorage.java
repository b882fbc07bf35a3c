/*
 * Keeps ingredients whose links are the List.of() empty list in a side identity set instead of the
 * map, when RegistrationWork is enabled and the map is exactly an IdentityHashMap. put and get
 * then answer as if that empty list were stored in the map.
 */
package org.galderen.jeirewired.neo2612.shared.jeirewired;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.galderen.shared.jeirewired.IdentityArraySet;

public final class FocusLinkStorage {
    private IdentityArraySet<Object> empty;

    @SuppressWarnings({"rawtypes", "unchecked"})
    public <K, V> V put(Map<K, V> links, K ingredient, V values) {
        // The value is compared by reference, so only the instance List.of() returns takes the
        // side-set path.
        if (!RegistrationWork.enabled() || links.getClass() != IdentityHashMap.class || values != (List) List.of()) {
            // Clears any empty marker so that get no longer hides the newly stored value.
            boolean wasEmpty = empty != null && empty.remove(ingredient);
            V previous = links.put(ingredient, values);
            return previous == null && wasEmpty ? (V) List.of() : previous;
        }
        if (empty == null) {
            empty = new IdentityArraySet<>();
        }
        boolean added = empty.add(ingredient);
        V previous = links.isEmpty() ? null : links.remove(ingredient);
        // Reports List.of() as the previous value when the ingredient was already marked empty.
        return previous == null && !added ? (V) List.of() : previous;
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public <K, V> V get(Map<K, V> links, K ingredient) {
        return empty != null && empty.contains(ingredient) ? (V) List.of() : links.get(ingredient);
    }
}
