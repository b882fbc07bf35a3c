/*
 * Caches sets of JEI list elements found for a search token, keyed by the identity of a
 * prefix-info object and the token text. It uses the same generation wipe, least-recently-used
 * order and size bounds as the ingredient-list cache. Tokens shorter than two characters are
 * neither looked up nor stored.
 */
package org.galderen.jeirewired.neo12111.shared.jeirewired;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import mezz.jei.gui.ingredients.IListElement;

public final class RecentSearchCache {
    static final int MAX_ENTRIES = 8;
    static final int MAX_RESULT_SIZE = 2048;
    /**
     * With eight keys and 8192 summed elements allowed, putting a 2048-element set while 6200 are
     * held makes 8248, so the oldest entries are evicted until the total is at or below 8192.
     */
    static final int MAX_RETAINED_RESULTS = 8192;

    // Access-ordered so that trimming drops the least recently used entries first.
    private final LinkedHashMap<Key, Set<IListElement<?>>> entries = new LinkedHashMap<>(MAX_ENTRIES + 1, 0.75F, true);
    private long generation = Long.MIN_VALUE;
    private int retainedResults;

    /**
     * Returns null both for a miss and for a null or one-character token, so callers cannot tell
     * these cases apart.
     */
    public Set<IListElement<?>> get(long currentGeneration, Object prefixInfo, String token) {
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
        // The replaced set's size is subtracted first so that retainedResults stays equal to the
        // sum of the stored set sizes.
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
        Iterator<Map.Entry<Key, Set<IListElement<?>>>> iterator = entries.entrySet().iterator();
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
         * prefixInfo is compared by identity, so two equal but distinct objects give separate
         * entries.
         */
        private Key(Object prefixInfo, String token) {
            this.prefixInfo = prefixInfo;
            this.token = token;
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
