/*
 * Keeps up to eight recent search results, keyed by a prefix object and a search token. It clears
 * itself whenever the generation passed in differs from the last one. Tokens shorter than two
 * characters are neither looked up nor stored. Entries are in access order and are evicted from
 * the least recently used end until the entry count and the total element count are both within
 * their limits.
 */
package org.galderen.jeirewired.fabric12111.shared.jeirewired;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import mezz.jei.gui.ingredients.IListElement;

/** Small LRU cache for recently completed Rewired ingredient searches. */
public final class RecentSearchCache {
    static final int MAX_ENTRIES = 8;
    static final int MAX_RESULT_SIZE = 2048;
    static final int MAX_RETAINED_RESULTS = 8_192;

    private final LinkedHashMap<Key, Set<IListElement<?>>> entries =
        new LinkedHashMap<>(MAX_ENTRIES + 1, 0.75F, true);
    private long generation = Long.MIN_VALUE;
    private int retainedResults;

    public Set<IListElement<?>> get(long currentGeneration, Object prefixInfo, String token) {
        // A null or one-character token returns null before the generation is checked.
        if (token == null || token.length() < 2) {
            return null;
        }

        clearForGeneration(currentGeneration);
        return entries.get(new Key(prefixInfo, token));
    }

    public void put(
        long currentGeneration,
        Object prefixInfo,
        String token,
        Set<IListElement<?>> results) {
        // Sets over 2048 elements are skipped, so one entry never exceeds a quarter of the
        // 8192-element total.
        if (token == null || token.length() < 2 || results == null || results.size() > MAX_RESULT_SIZE) {
            return;
        }

        clearForGeneration(currentGeneration);
        Set<IListElement<?>> previous = entries.put(new Key(prefixInfo, token), results);
        // The replaced set's size is taken off the total so that the count matches the stored
        // sets.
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
        Iterator<Map.Entry<Key, Set<IListElement<?>>>> iterator = entries.entrySet().iterator();
        // Subtracts each removed set's size until at most eight entries and 8192 elements remain.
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

        /**
         * prefixInfo is compared by identity and may be null, because identityHashCode(null) is 0.
         * token is compared by value.
         */
        private Key(Object prefixInfo, String token) {
            this.prefixInfo = prefixInfo;
            this.token = token;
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
