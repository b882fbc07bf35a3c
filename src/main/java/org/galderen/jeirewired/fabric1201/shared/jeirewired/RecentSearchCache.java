/*
 * Keeps up to eight recent search-token results, each a set of JEI list elements, keyed by the
 * identity of prefixInfo plus the token text. A generation change empties the cache. put evicts
 * least recently used sets while there are more than eight entries or more than 8192 elements in
 * total.
 */
package org.galderen.jeirewired.fabric1201.shared.jeirewired;

import java.util.LinkedHashMap;
import java.util.Set;

import mezz.jei.gui.ingredients.IListElement;

public final class RecentSearchCache {

    static final int MAX_ENTRIES = 8;
    static final int MAX_RESULT_SIZE = 2048;
    static final int MAX_RETAINED_RESULTS = 8192;

    private final LinkedHashMap<Key, Set<IListElement<?>>> entries = new LinkedHashMap<>(MAX_ENTRIES + 1, 0.75F, true);
    private long generation = Long.MIN_VALUE;
    private int retainedResults;

    public Set<IListElement<?>> get(long currentGeneration, Object prefixInfo, String token) {
        // Null tokens and tokens shorter than two characters, including empty ones, are never
        // looked up or stored.
        if (token == null || token.length() < 2) {
            return null;
        }
        clearForGeneration(currentGeneration);
        return this.entries.get(new Key(prefixInfo, token));
    }

    public void put(long currentGeneration, Object prefixInfo, String token, Set<IListElement<?>> results) {
        // Sets over 2048 elements are skipped. Replacing a key subtracts the old set's size before
        // adding the new one, so retainedResults equals the sum of the stored sets' sizes as
        // counted at put time.
        if (token == null || token.length() < 2 || results == null || results.size() > MAX_RESULT_SIZE) {
            return;
        }
        clearForGeneration(currentGeneration);
        Set<IListElement<?>> previous = this.entries.put(new Key(prefixInfo, token), results);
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

    /**
     * Example: entries stored under generation 3 are all cleared by a get with generation 4, which
     * then returns null.
     */
    private void clearForGeneration(long currentGeneration) {
        if (this.generation != currentGeneration) {
            invalidate(currentGeneration);
        }
    }

    private void trim() {
        var iterator = this.entries.entrySet().iterator();
        while ((this.entries.size() > MAX_ENTRIES || this.retainedResults > MAX_RETAINED_RESULTS) && iterator.hasNext()) {
            var eldest = iterator.next();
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
            // Matches equals by combining the identity hash of prefixInfo with the string hash of
            // token.
            this.hashCode = 31 * System.identityHashCode(prefixInfo) + token.hashCode();
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof Key key && this.prefixInfo == key.prefixInfo && this.token.equals(key.token);
        }

        @Override
        public int hashCode() {
            return this.hashCode;
        }
    }
}
