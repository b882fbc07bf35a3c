/*
 * When registration work is enabled, keys that map to the empty list are kept in a side set
 * instead of an identity map. The put and get return values stay the same as a plain map would
 * give.
 */
package org.galderen.jeirewired.neo12111.shared.jeirewired;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.galderen.shared.jeirewired.IdentityArraySet;

public final class FocusLinkStorage {
    private IdentityArraySet<Object> empty;

    @SuppressWarnings("unchecked")
    public <K, V> V put(Map<K, V> links, K key, V value) {
        if (RegistrationWork.enabled() && links.getClass() == IdentityHashMap.class && value == List.of()) {
            if (this.empty == null) this.empty = new IdentityArraySet<>();
            boolean cached = this.empty.add(key);
            V old = links.isEmpty() ? null : links.remove(key);
            // A key that was already marked reports the empty list as its previous value, as a map
            // holding it would.
            return old == null && !cached ? (V) List.of() : old;
        }
        boolean cached = this.empty != null && this.empty.remove(key);
        V old = links.put(key, value);
        return old == null && cached ? (V) List.of() : old;
    }

    @SuppressWarnings("unchecked")
    public <K, V> V get(Map<K, V> links, K key) {
        return this.empty != null && this.empty.contains(key) ? (V) List.of() : links.get(key);
    }
}
