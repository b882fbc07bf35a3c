/*
 * Keeps keys mapped to the List.of() instance in a side set instead of the IdentityHashMap, and
 * answers get and put as if they were still map entries.
 */
package org.galderen.jeirewired.fabric1211.shared.jeirewired;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.galderen.shared.jeirewired.IdentityArraySet;

/** Compact storage for focus mappings whose value is the shared empty list. */
public final class FocusLinkStorage {
  private IdentityArraySet<Object> empty;

  @SuppressWarnings("unchecked")
  public <K, V> V put(Map<K, V> map, K key, V value) {
    // The return value mimics Map.put: a first empty put of k returns null, and a repeat returns
    // List.of().
    if (RegistrationWork.enabled() && map.getClass() == IdentityHashMap.class && value == (List<?>) List.of()) {
      if (empty == null) {
        empty = new IdentityArraySet<>();
      }
      boolean added = empty.add(key);
      V previousValue = map.isEmpty() ? null : map.remove(key);
      return previousValue != null || added ? previousValue : (V) List.of();
    }
    // A real value displaces the set entry; if the map had no value for the key, the displaced
    // empty list is returned.
    boolean previousEmpty = empty != null && empty.remove(key);
    V previousValue = map.put(key, value);
    return previousValue == null && previousEmpty ? (V) List.of() : previousValue;
  }

  @SuppressWarnings("unchecked")
  public <K, V> V get(Map<K, V> map, K key) {
    return empty != null && empty.contains(key) ? (V) List.of() : map.get(key);
  }
}
