/*
 * Keeps the last few result sets of single search tokens, keyed by prefix object by identity and
 * by token text by value. A change of generation clears the cache on the next get or put.
 * Insertion evicts least recently used entries while there are more than eight or the combined set
 * sizes exceed the limit.
 */
package org.galderen.jeirewired.neo262.shared.jeirewired;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import mezz.jei.gui.ingredients.IListElement;

public final class RecentSearchCache {
    static final int MAX_ENTRIES = 8;
    static final int MAX_RESULT_SIZE = 2_048;
    static final int MAX_RETAINED_RESULTS = 8_192;

    private final LinkedHashMap<Key, Set<IListElement<?>>> entries =
        new LinkedHashMap<>(MAX_ENTRIES + 1, 0.75F, true);
    private long generation = Long.MIN_VALUE;
    private int retainedResults;

    public Set<IListElement<?>> get(long currentGeneration, Object prefixInfo, String token) {
        // Tokens shorter than two characters are neither looked up nor stored, so their searches
        // always miss here.
        if (token == null || token.length() < 2) {
            return null;
        }
        clearForGeneration(currentGeneration);
        return this.entries.get(new Key(prefixInfo, token));
    }

    public void put(
        long currentGeneration,
        Object prefixInfo,
        String token,
        Set<IListElement<?>> results
    ) {
        // A rejected set leaves any entry already under the same key in place.
        if (token == null || token.length() < 2
            || results == null
            || results.size() > MAX_RESULT_SIZE) {
            return;
        }

        clearForGeneration(currentGeneration);
        Key key = new Key(prefixInfo, token);
        // When a key is replaced, the old set's size is subtracted before the new one is added, so
        // the total counts each key once.
        Set<IListElement<?>> previous = this.entries.put(key, results);
        if (previous != null) {
            this.retainedResults -= previous.size();
        }
        this.retainedResults += results.size();
        trim();
    }

    public void invalidate(long currentGeneration) {
        this.entries.clear();
        this.retainedResults = 0;
        this.generation = currentGeneration;
    }

    private void clearForGeneration(long currentGeneration) {
        if (this.generation != currentGeneration) {
            invalidate(currentGeneration);
        }
    }

    private void trim() {
        Iterator<Map.Entry<Key, Set<IListElement<?>>>> iterator = this.entries.entrySet().iterator();
        // Since each set holds at most 2,048 elements, the 8,192 total keeps at most four
        // full-size sets, even though up to eight entries are allowed.
        while ((this.entries.size() > MAX_ENTRIES || this.retainedResults > MAX_RETAINED_RESULTS)
            && iterator.hasNext()) {
            Map.Entry<Key, Set<IListElement<?>>> eldest = iterator.next();
            this.retainedResults -= eldest.getValue().size();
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
            // Uses the identity hash of prefixInfo to agree with the == test in equals; two equal
            // but distinct prefix objects make different keys.
            this.hashCode = 31 * System.identityHashCode(prefixInfo) + token.hashCode();
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof Key key
                && this.prefixInfo == key.prefixInfo
                && this.token.equals(key.token);
        }

        @Override
        public int hashCode() {
            return this.hashCode;
        }
    }
}
