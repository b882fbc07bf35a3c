/*
 * Wraps put and get on a map. When RegistrationWork.enabled() is true, the map is exactly an
 * IdentityHashMap and the value is the List.of() instance, the key goes into a side set and is
 * removed from the map. get reports List.of() for recorded keys, and a later put with a different
 * value clears the mark.
 */
package org.galderen.jeirewired.forge1211.shared.jeirewired;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.galderen.shared.jeirewired.IdentityArraySet;

public final class FocusLinkStorage {
    private IdentityArraySet<Object> empty;

    @SuppressWarnings("unchecked")
    public <K, V> V put(Map<K, V> map, K key, V value) {
        if (RegistrationWork.enabled()
                && map.getClass() == IdentityHashMap.class
                && value == (List<?>) List.of()) {
            if (this.empty == null) this.empty = new IdentityArraySet<>();
            boolean emptyKey = this.empty.add(key);
            V previous = map.isEmpty() ? null : map.remove(key);
            // A key that was already recorded reports List.of() as its previous value.
            return previous == null && !emptyKey ? (V) (List<?>) List.of() : previous;
        }

        boolean emptyKey = this.empty != null && this.empty.remove(key);
        V previous = map.put(key, value);
        return previous == null && emptyKey ? (V) (List<?>) List.of() : previous;
    }

    @SuppressWarnings("unchecked")
    public <K, V> V get(Map<K, V> map, K key) {
        return this.empty != null && this.empty.contains(key)
                ? (V) (List<?>) List.of()
                : map.get(key);
    }
}
