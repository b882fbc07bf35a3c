/*
 * Remembers up to eight recent filtered ingredient lists, keyed by ingredient type, source
 * collection and filter text. It empties itself whenever a caller passes a generation different
 * from the last one seen. The map is in access order, so each hit moves its entry to the end and
 * eviction starts at the least recently used entry. A running total of stored list sizes limits
 * memory as well as the entry count.
 */
package org.galderen.jeirewired.fabric12111.shared.jeirewired;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Small LRU cache for filtered ingredient list results. */
public final class RecentIngredientListCache {
    static final int MAX_ENTRIES = 8;
    static final int MAX_RESULT_SIZE = 2048;
    static final int MAX_RETAINED_RESULTS = 8_192;

    private final LinkedHashMap<Key, List<?>> entries = new LinkedHashMap<>(MAX_ENTRIES + 1, 0.75F, true);
    /**
     * Starts at Long.MIN_VALUE, so the first call with any other generation resets the cache.
     */
    private long generation = Long.MIN_VALUE;
    private int retainedResults;

    public List<?> get(long currentGeneration, Object ingredientType, Object sourceElements, String filterText) {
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
        // A null filter text is rejected because Key hashes it. Lists over 2048 elements are not
        // stored.
        if (filterText == null || results == null || results.size() > MAX_RESULT_SIZE) {
            return;
        }
        clearForGeneration(currentGeneration);
        List<?> previous = entries.put(new Key(ingredientType, sourceElements, filterText), results);
        // When an entry is replaced, the old list's size is removed from the total before the new
        // size is added.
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
        // Removes entries from the eldest end until at most 8 entries and 8192 elements remain.
        // For example, eight lists of 2048 elements total 16384, so the four eldest are removed.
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

        /**
         * Type and source are matched by identity, so an equal but distinct collection is a miss.
         * The hash is computed once from the identity hashes and the text hash.
         */
        private Key(Object ingredientType, Object sourceElements, String filterText) {
            this.ingredientType = ingredientType;
            this.sourceElements = sourceElements;
            this.filterText = filterText;
            hashCode = 31
                * (31 * System.identityHashCode(ingredientType) + System.identityHashCode(sourceElements))
                + filterText.hashCode();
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
