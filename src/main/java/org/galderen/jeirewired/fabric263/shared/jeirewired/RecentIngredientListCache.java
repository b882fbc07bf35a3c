/*
 * Memoizes ingredient-list lookups keyed by the identity of the ingredient type and source list
 * plus the filter text, and discards everything whenever the caller's generation number changes.
 * Callers call get first and put on a miss, passing the same generation to both; both methods wipe
 * the map first if the generation differs. Eviction removes the least recently accessed entries
 * and is bounded both by entry count and by the summed size of the stored lists.
 */
package org.galderen.jeirewired.fabric263.shared.jeirewired;

import java.util.LinkedHashMap;
import java.util.List;

/**
 * Keeps a small least-recently-used set of ingredient-list results for the current generation.
 */
public final class RecentIngredientListCache {
    static final int MAX_ENTRIES = 8;
    /**
     * Results over 2048 elements are never stored, so any single entry fits under the 8192 total
     * and the entry just put always survives trim.
     */
    static final int MAX_RESULT_SIZE = 2048;
    static final int MAX_RETAINED_RESULTS = 8192;

    /**
     * accessOrder=true makes iteration run from the least to the most recently read or written
     * entry, which trim relies on. A capacity of MAX_ENTRIES+1 holds the ninth entry briefly
     * before trim removes one.
     */
    private final LinkedHashMap<Key, List<?>> entries =
            new LinkedHashMap<>(MAX_ENTRIES + 1, 0.75f, true);
    /**
     * Starts at Long.MIN_VALUE, so the first call with any other generation resets state and
     * records that generation.
     */
    private long generation = Long.MIN_VALUE;
    /**
     * Summed sizes of the stored lists, kept in step by put, trim and invalidate.
     */
    private int retainedResults;

    public List<?> get(
            long currentGeneration,
            Object ingredientType,
            Object sourceElements,
            String filterText
    ) {
        // A null filter is a miss that leaves state alone. A null return always means a miss,
        // since put never stores null.
        if (filterText == null) {
            return null;
        }
        // Clearing happens on reads too, so a stale generation never serves old results.
        clearForGeneration(currentGeneration);
        return this.entries.get(new Key(ingredientType, sourceElements, filterText));
    }

    public void put(
            long currentGeneration,
            Object ingredientType,
            Object sourceElements,
            String filterText,
            List<?> results
    ) {
        if (filterText == null || results == null || results.size() > MAX_RESULT_SIZE) {
            return;
        }
        clearForGeneration(currentGeneration);
        List<?> previous = this.entries.put(
                new Key(ingredientType, sourceElements, filterText),
                results);
        // When a key is replaced, the old list's size is subtracted so that it is not counted
        // twice.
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
     * Example: five puts of 2048-element lists total 10240; removing the eldest brings the total
     * to 8192, which is not over the limit, so four entries remain.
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
        private final Object ingredientType;
        private final Object sourceElements;
        private final String filterText;
        private final int hashCode;

        private Key(Object ingredientType, Object sourceElements, String filterText) {
            this.ingredientType = ingredientType;
            this.sourceElements = sourceElements;
            this.filterText = filterText;
            // The type and source list are hashed by identity to match the == checks in equals.
            // The hash is computed once, since the key's fields never change.
            this.hashCode = 31 * (31 * System.identityHashCode(ingredientType)
                    + System.identityHashCode(sourceElements)) + filterText.hashCode();
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof Key key
                    && this.ingredientType == key.ingredientType
                    && this.sourceElements == key.sourceElements
                    && this.filterText.equals(key.filterText);
        }

        @Override
        public int hashCode() {
            return this.hashCode;
        }
    }
}
