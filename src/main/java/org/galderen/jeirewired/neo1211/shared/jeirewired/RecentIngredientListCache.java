/*
 * Keeps a few recent ingredient-list results, keyed by ingredient type, source list and filter
 * text, and drops them all whenever the caller's generation number changes. Entries are kept in
 * access order and trimmed from the least recently used end, so both the entry count and the total
 * number of retained elements stay bounded.
 */
package org.galderen.jeirewired.neo1211.shared.jeirewired;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class RecentIngredientListCache {
    static final int MAX_ENTRIES = 8;
    static final int MAX_RESULT_SIZE = 2048;
    static final int MAX_RETAINED_RESULTS = 8 * 1024;

    /**
     * Access order true makes every get or put move its entry to the end, so iteration starts at
     * the least recently used one.
     */
    private final LinkedHashMap<Key, List<?>> entries = new LinkedHashMap<>(9, 0.75F, true);
    /**
     * Starts at Long.MIN_VALUE, so the first call with any other generation clears the (empty) map
     * and records that generation.
     */
    private long generation = Long.MIN_VALUE;
    private int retainedResults;

    public List<?> get(
            long currentGeneration,
            Object ingredientType,
            Object sourceElements,
            String filterText) {
        // A null filter is a miss and leaves the generation unchanged.
        if (filterText == null) {
            return null;
        }
        clearForGeneration(currentGeneration);
        return entries.get(new Key(ingredientType, sourceElements, filterText));
    }

    public void put(
            long currentGeneration,
            Object ingredientType,
            Object sourceElements,
            String filterText,
            List<?> results) {
        // Results larger than 2048 elements are never stored; the call returns before the
        // generation check.
        if (filterText == null || results == null || results.size() > MAX_RESULT_SIZE) {
            return;
        }
        clearForGeneration(currentGeneration);
        List<?> previous = entries.put(new Key(ingredientType, sourceElements, filterText), results);
        // Replacing a key subtracts the old list's size so the running total counts only lists
        // still held.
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
     * Evicts from the least recently used end until there are at most 8 entries and at most 8192
     * retained elements; for example, eight lists of 2048 elements lose four, leaving 4 × 2048 =
     * 8192.
     */
    private void trim() {
        Iterator<Map.Entry<Key, List<?>>> iterator = entries.entrySet().iterator();
        while ((entries.size() > MAX_ENTRIES || retainedResults > MAX_RETAINED_RESULTS)
                && iterator.hasNext()) {
            Map.Entry<Key, List<?>> eldest = iterator.next();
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
            // Type and source are compared by identity and the text by value, so the hash mixes
            // identity hashes with the string hash and is computed once.
            this.hashCode = 31 * (31 * System.identityHashCode(ingredientType)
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
