/*
 * Caches recent ingredient filter results, keyed by ingredient type, source element collection and
 * filter text. Entries live in an access-ordered LinkedHashMap, so both get() and put() refresh an
 * entry and trim() evicts from the least recently used end. Each get() and put() first compares
 * the caller's generation with the stored one and drops everything when they differ.
 * retainedResults holds the summed sizes of the stored lists, so total elements are capped as well
 * as the entry count.
 */
package org.galderen.jeirewired.fabric2612.shared.jeirewired;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class RecentIngredientListCache {
    static final int MAX_ENTRIES = 8;
    /**
     * Lists larger than this are never stored. With the 8192 total, at most four lists of 2048
     * fit: a fifth brings the total to 10240, and trim() evicts the eldest to get back to 8192.
     */
    static final int MAX_RESULT_SIZE = 2048;
    static final int MAX_RETAINED_RESULTS = 8192;

    private final LinkedHashMap<Key, List<?>> entries = new LinkedHashMap<>(MAX_ENTRIES + 1, 0.75F, true);
    /**
     * Starts at Long.MIN_VALUE, so the first call with any other generation runs invalidate() and
     * records that generation.
     */
    private long generation = Long.MIN_VALUE;
    private int retainedResults;

    public List<?> get(long currentGeneration, Object ingredientType, Object sourceElements, String filterText) {
        // Null text is never stored, because Key calls hashCode() and equals() on it, so the
        // lookup is skipped and the generation is left unchanged.
        if (filterText == null) {
            return null;
        }
        clearForGeneration(currentGeneration);
        return entries.get(new Key(ingredientType, sourceElements, filterText));
    }

    public void put(long currentGeneration, Object ingredientType, Object sourceElements, String filterText, List<?> results) {
        if (filterText == null || results == null || results.size() > MAX_RESULT_SIZE) {
            return;
        }
        clearForGeneration(currentGeneration);
        // Replacing an existing key subtracts the old list's size, so retainedResults stays the
        // sum of the stored sizes.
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
        Iterator<Map.Entry<Key, List<?>>> iterator = entries.entrySet().iterator();
        // The iterator starts at the least recently accessed entry, and each removal subtracts
        // that entry's size until both limits hold.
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
            // Type and source elements are matched by identity, consistent with equals(); only the
            // text is compared by value. The hash is computed once, at construction.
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
