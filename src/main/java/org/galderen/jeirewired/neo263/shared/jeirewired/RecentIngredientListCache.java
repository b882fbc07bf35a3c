/*
 * Keeps the last few ingredient-list filter results in a least-recently-used map keyed by
 * ingredient type and source elements, both compared by identity, plus the filter text. Every get
 * and put first compares the caller's generation with the stored one and drops all entries when
 * they differ, so moving to a new generation invalidates everything. Lists over MAX_RESULT_SIZE
 * are never stored, and trim evicts the least recently used entries until both the entry count and
 * the summed list sizes fit their limits.
 */
package org.galderen.jeirewired.neo263.shared.jeirewired;

import java.util.LinkedHashMap;
import java.util.List;

public final class RecentIngredientListCache {
    static final int MAX_ENTRIES = 8;
    static final int MAX_RESULT_SIZE = 2048;
    static final int MAX_RETAINED_RESULTS = 8_192;

    /**
     * Access order (third argument true) makes both get and put move an entry to the end, so
     * iteration starts at the least recently used entry.
     */
    private final LinkedHashMap<Key, List<?>> entries = new LinkedHashMap<>(MAX_ENTRIES + 1, 0.75f, true);
    /**
     * Starts at Long.MIN_VALUE, so the first call with any other generation resets the still-empty
     * map.
     */
    private long generation = Long.MIN_VALUE;
    /**
     * Sum of the sizes of all stored lists, kept in step by put, trim and invalidate.
     */
    private int retainedResults;

    public List<?> get(long currentGeneration, Object ingredientType, Object sourceElements, String filterText) {
        if (filterText == null) {
            return null;
        }
        clearForGeneration(currentGeneration);
        return entries.get(new Key(ingredientType, sourceElements, filterText));
    }

    public void put(long currentGeneration, Object ingredientType, Object sourceElements, String filterText,
                    List<?> results) {
        if (filterText == null || results == null || results.size() > MAX_RESULT_SIZE) {
            return;
        }
        clearForGeneration(currentGeneration);
        // Replacing an existing key subtracts the old list's size, so each key is counted once.
        List<?> previous = entries.put(new Key(ingredientType, sourceElements, filterText), results);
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
        // Example: eight entries of 1024 elements hold 8192. Adding a ninth entry of 100 gives 9
        // entries and 8292, so evicting the eldest 1024 leaves 8 entries and 7268.
        while ((entries.size() > MAX_ENTRIES || retainedResults > MAX_RETAINED_RESULTS) && iterator.hasNext()) {
            var eldest = iterator.next();
            retainedResults -= eldest.getValue().size();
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
            // identityHashCode agrees with the == checks in equals. The hash is computed once
            // because all fields are final.
            hashCode = 31 * (31 * System.identityHashCode(ingredientType)
                    + System.identityHashCode(sourceElements)) + filterText.hashCode();
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof Key key
                    && ingredientType == key.ingredientType
                    && sourceElements == key.sourceElements
                    && filterText.equals(key.filterText);
        }

        @Override
        public int hashCode() {
            return hashCode;
        }
    }
}
