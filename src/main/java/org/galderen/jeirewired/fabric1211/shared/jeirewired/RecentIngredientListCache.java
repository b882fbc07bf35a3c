/*
 * Keeps up to eight recent filtered ingredient lists. Entries are keyed by ingredient type and
 * source object by identity and by filter text by value. All of them are dropped whenever a call
 * brings a different generation number. The map is in access order, so get and put both refresh an
 * entry, and trim evicts from the least recently used end until both the entry limit and the
 * total-size limit hold.
 */
package org.galderen.jeirewired.fabric1211.shared.jeirewired;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class RecentIngredientListCache {
    static final int MAX_ENTRIES = 8;
    static final int MAX_RESULT_SIZE = 2048;
    static final int MAX_RETAINED_RESULTS = 8192;

    private final LinkedHashMap<Key, List<?>> entries = new LinkedHashMap<>(MAX_ENTRIES + 1, 0.75F, true);
    /**
     * Starts at Long.MIN_VALUE, so the first call with any other generation resets the state.
     */
    private long generation = Long.MIN_VALUE;
    /**
     * Sum of the stored list sizes. Lists are held by reference and their sizes are read again on
     * replace and eviction, so the sum stays right only if they are not resized after put.
     */
    private int retainedResults;

    /**
     * A null filter returns null before the generation check, so it never clears the cache.
     */
    public List<?> get(long currentGeneration, Object ingredientType, Object sourceElements, String filterText) {
        if (filterText == null) {
            return null;
        }
        clearForGeneration(currentGeneration);
        return entries.get(new Key(ingredientType, sourceElements, filterText));
    }

    /**
     * Lists over 2048 elements are not stored. For example, four stored lists of 2048 reach 8192;
     * a fifth of 100 makes 8292, so trim evicts the oldest 2048 and leaves 6244.
     */
    public void put(long currentGeneration, Object ingredientType, Object sourceElements, String filterText, List<?> results) {
        if (filterText == null
            || results == null
            || results.size() > MAX_RESULT_SIZE) {
            return;
        }

        clearForGeneration(currentGeneration);
        List<?> previous = entries.put(new Key(ingredientType, sourceElements, filterText), results);
        if (previous != null) {
            retainedResults -= previous.size();
        }
        retainedResults += results.size();
        trim();
    }

    /**
     * Also records the generation, so a later get or put with the same number does not clear
     * again.
     */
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
        Iterator<Map.Entry<Key, List<?>>> iterator = entries.entrySet().iterator();
        while ((entries.size() > MAX_ENTRIES || retainedResults > MAX_RETAINED_RESULTS) && iterator.hasNext()) {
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
            // Identity hash codes match the == comparison in equals. The hash is computed once
            // because every lookup builds a new Key.
            this.hashCode = 31 * (31 * System.identityHashCode(ingredientType) + System.identityHashCode(sourceElements)) + filterText.hashCode();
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
