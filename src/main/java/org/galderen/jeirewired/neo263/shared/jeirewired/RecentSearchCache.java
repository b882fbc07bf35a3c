/*
 * Caches recent search-token results as sets of list elements. They sit in a least-recently-used
 * map keyed by the prefix info object, compared by identity, and the token text. A generation that
 * differs from the stored one clears all entries before any lookup or insert. Null values, tokens
 * shorter than two characters and sets over MAX_RESULT_SIZE are neither looked up nor stored.
 * Eviction keeps at most MAX_ENTRIES sets and MAX_RETAINED_RESULTS elements in total, dropping the
 * least recently used first.
 */
package org.galderen.jeirewired.neo263.shared.jeirewired;

import java.util.LinkedHashMap;
import java.util.Set;

import mezz.jei.gui.ingredients.IListElement;

public final class RecentSearchCache {
    static final int MAX_ENTRIES = 8;
    static final int MAX_RESULT_SIZE = 2048;
    static final int MAX_RETAINED_RESULTS = 8_192;

    private final LinkedHashMap<Key, Set<IListElement<?>>> entries = new LinkedHashMap<>(MAX_ENTRIES + 1, 0.75f, true);
    private long generation = Long.MIN_VALUE;
    private int retainedResults;

    public Set<IListElement<?>> get(long currentGeneration, Object prefixInfo, String token) {
        // A null return covers both a miss and a rejected token. A one-character token such as "a"
        // is always a miss.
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
        // Replacing an existing key subtracts the old set's size, so retainedResults counts each
        // key once.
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
        if (generation != currentGeneration) {
            invalidate(currentGeneration);
        }
    }

    private void trim() {
        var iterator = entries.entrySet().iterator();
        // Stops as soon as both limits hold or the map is empty. Each removal subtracts that set's
        // size recorded at insertion.
        while ((entries.size() > MAX_ENTRIES || retainedResults > MAX_RETAINED_RESULTS) && iterator.hasNext()) {
            var eldest = iterator.next();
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
            // identityHashCode matches the == comparison of prefixInfo in equals, and token is
            // non-null here because get and put reject null tokens first.
            hashCode = 31 * System.identityHashCode(prefixInfo) + token.hashCode();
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
