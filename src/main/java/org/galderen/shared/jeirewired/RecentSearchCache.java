/*
 * Caches recent search result sets keyed by the identity of a prefix object and the exact token.
 * It uses the same generation reset, least-recently-used eviction and count and size bounds as the
 * ingredient list cache. Tokens shorter than two characters are never looked up or stored.
 */
package org.galderen.shared.jeirewired;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import mezz.jei.gui.ingredients.IListElement;

/**
 * Small generation-aware cache for JEI's most recent search results.
 */
public final class RecentSearchCache {

    static final int MAX_ENTRIES = 8;
    static final int MAX_RESULT_SIZE = 2_048;
    static final int MAX_RETAINED_RESULTS = 8_192;

    private final LinkedHashMap<Key, Set<IListElement<?>>> entries = new LinkedHashMap<>(MAX_ENTRIES + 1, 0.75F, true);
    private long generation = Long.MIN_VALUE;
    private int retainedResults;

    public Set<IListElement<?>> get(long currentGeneration, Object prefixInfo, String token) {
        // A null or one-character token returns null, the same as a miss, and a put with such a
        // token does nothing.
        if (token == null || token.length() < 2) {
            return null;
        }
        clearForGeneration(currentGeneration);
        return entries.get(new Key(prefixInfo, token));
    }

    public void put(long currentGeneration, Object prefixInfo, String token, Set<IListElement<?>> results) {
        if (token == null || token.length() < 2 || results == null || results.size() > MAX_RESULT_SIZE) {
            return;
        }
        clearForGeneration(currentGeneration);
        // The set is stored by reference; retainedResults adds the new size after subtracting the
        // size of any set this key replaced.
        Set<IListElement<?>> previous = entries.put(new Key(prefixInfo, token), results);
        if (previous != null) {
            retainedResults -= previous.size();
        }
        retainedResults += results.size();
        trim();
    }

    public void invalidate(long currentGeneration) {
        entries.clear();
        retainedResults = 0;
        generation = currentGeneration;
    }

    private void clearForGeneration(long currentGeneration) {
        // Invalidating here means a get with a new generation also empties the cache.
        if (generation != currentGeneration) {
            invalidate(currentGeneration);
        }
    }

    private void trim() {
        Iterator<Map.Entry<Key, Set<IListElement<?>>>> iterator = entries.entrySet().iterator();
        // Eldest entries are removed first until both the eight-entry limit and the 8,192-element
        // limit hold.
        while ((entries.size() > MAX_ENTRIES || retainedResults > MAX_RETAINED_RESULTS) && iterator.hasNext()) {
            Map.Entry<Key, Set<IListElement<?>>> eldest = iterator.next();
            retainedResults -= eldest.getValue().size();
            iterator.remove();
        }
    }

    private static final class Key {
        private final Object prefixInfo;
        private final String token;
        private final int hashCode;

        private Key(Object prefixInfo, String token) {
            this.prefixInfo = prefixInfo;
            this.token = token;
            // Hash and equality use identity for prefixInfo, so two equal but distinct prefix
            // objects never share an entry.
            this.hashCode = 31 * System.identityHashCode(prefixInfo) + token.hashCode();
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof Key key
                && prefixInfo == key.prefixInfo
                && token.equals(key.token);
        }

        @Override
        public int hashCode() {
            return hashCode;
        }
    }
}
