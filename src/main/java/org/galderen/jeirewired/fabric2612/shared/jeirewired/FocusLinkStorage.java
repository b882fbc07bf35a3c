/*
 * When registration work is enabled and the map is an `IdentityHashMap`, keys whose value is the
 * shared `List.of()` instance go into a key set instead of the map. `put` and `get` make those
 * keys appear mapped to that list, but reading the map directly does not show them.
 */
package org.galderen.jeirewired.fabric2612.shared.jeirewired;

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
			&& value == (List) List.of()) {
			if (empty == null) {
				empty = new IdentityArraySet<>();
			}
			// Keys mapped to the shared empty list are kept in the key set instead of the map.
			boolean added = empty.add(key);
			V previous = map.isEmpty() ? null : map.remove(key);
			// If the key was already in the set, the previous value is reported as `List.of()`.
			return previous == null && !added ? (V) List.of() : previous;
		}
		boolean wasEmpty = empty != null && empty.remove(key);
		V previous = map.put(key, value);
		// Moving a key out of the set reports `List.of()` as its previous value.
		return previous == null && wasEmpty ? (V) List.of() : previous;
	}

	public <K, V> V get(Map<K, V> map, K key) {
		return empty != null && empty.contains(key) ? (V) List.of() : map.get(key);
	}
}
