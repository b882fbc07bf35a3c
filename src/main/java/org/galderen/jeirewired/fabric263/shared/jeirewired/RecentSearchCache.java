/*
 * Memoizes token search results keyed by the identity of the prefix object plus the token text,
 * for tokens of at least two characters, and drops everything when the generation number changes.
 * It uses the same limits and the same access-ordered map as RecentIngredientListCache, resets on
 * a generation change in both get and put, and trims from the least recently used end.
 */
package org.galderen.jeirewired.fabric263.shared.jeirewired;

import java.util.LinkedHashMap;
import java.util.Set;

import mezz.jei.gui.ingredients.IListElement;

/**
 * Keeps a small least-recently-used set of token query results for the current generation.
 * The newest completed query is always among the survivors.
 */
public final class RecentSearchCache {
    static final int MAX_ENTRIES = 8;
    static final int MAX_RESULT_SIZE = 2048;
    static final int MAX_RETAINED_RESULTS = 8192;

    private final LinkedHashMap<Key, Set<IListElement<?>>> entries =
            new LinkedHashMap<>(MAX_ENTRIES + 1, 0.75f, true);
    private long generation = Long.MIN_VALUE;
    private int retainedResults;

    public Set<IListElement<?>> get(long currentGeneration, Object prefixInfo, String token) {
        // Tokens shorter than two characters, including empty ones, are neither looked up nor
        // stored, so single-letter searches always miss.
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
        if (token == null || token.length() < 2 ||
                results == null || results.size() > MAX_RESULT_SIZE) {
            return;
        }
        clearForGeneration(currentGeneration);
        // Putting an existing key again moves it to the most recent end and replaces its counted
        // size.
        Set<IListElement<?>> previous = this.entries.put(
                new Key(prefixInfo, token),
                results);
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

    /**
     * Evicts from the eldest end until both limits hold. Results over 2048 are rejected, so the
     * newest entry alone never exceeds the 8192 total and the loop stops before reaching it.
     */
    private void trim() {
        var iterator = this.entries.entrySet().iterator();
        while ((this.entries.size() > MAX_ENTRIES || this.retainedResults > MAX_RETAINED_RESULTS)
                && iterator.hasNext()) {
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
            // prefixInfo is hashed by identity to match the == check in equals. A null token never
            // reaches here, because get and put reject it first.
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
