/*
 * Caches recent search-token results per prefix object, cleared as a whole whenever the caller's
 * generation number changes. The map is kept in access order, so trimming removes the least
 * recently used token first, keeping at most 8 entries and 8192 retained elements.
 */
package org.galderen.jeirewired.neo1211.shared.jeirewired;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import mezz.jei.gui.ingredients.IListElement;

public final class RecentSearchCache {
    static final int MAX_ENTRIES = 8;
    static final int MAX_RESULT_SIZE = 2048;
    static final int MAX_RETAINED_RESULTS = 8192;

    private final LinkedHashMap<Key, Set<IListElement<?>>> entries =
            new LinkedHashMap<>(MAX_ENTRIES + 1, 0.75F, true);
    private long generation = Long.MIN_VALUE;
    private int retainedResults;

    public Set<IListElement<?>> get(long currentGeneration, Object prefixInfo, String token) {
        // Tokens shorter than two characters are never looked up, and they don't trigger the
        // generation check either.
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
        // Short tokens and result sets over 2048 elements are skipped, so the cache never holds
        // them.
        if (token == null || token.length() < 2 || results == null
                || results.size() > MAX_RESULT_SIZE) {
            return;
        }
        clearForGeneration(currentGeneration);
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

    /**
     * The iterator starts at the least recently accessed entry, and each removal takes its size
     * off the running total until both limits hold.
     */
    private void trim() {
        Iterator<Map.Entry<Key, Set<IListElement<?>>>> iterator = entries.entrySet().iterator();
        while ((entries.size() > MAX_ENTRIES || retainedResults > MAX_RETAINED_RESULTS)
                && iterator.hasNext()) {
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
            // prefixInfo is matched by identity and the token by value, which is why the identity
            // hash is combined with the string hash.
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
