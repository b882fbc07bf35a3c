/*
 * Keeps recent ingredient-list results keyed by ingredient type, source elements and filter text,
 * and drops them all whenever the caller passes a different generation number. The LinkedHashMap
 * is in access order, so get and put move an entry to the end and trim evicts from the least
 * recently used front. Limits are 8 entries, 2048 results per list and 8192 results summed over
 * all lists; larger lists are not stored. Lists are kept by reference as given to put.
 */
package org.galderen.jeirewired.forge1211.shared.jeirewired;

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
     * Starts at Long.MIN_VALUE, so the first call with any other generation resets the empty map
     * and adopts that generation.
     */
    private long generation = Long.MIN_VALUE;
    /**
     * Sum of the sizes of all stored lists, kept in step by put and trim. Four stored lists of
     * 2048 sum to 8192; a fifth pushes the sum to 10240, and trim evicts the eldest to bring it
     * back to 8192.
     */
    private int retainedResults;

    public List<?> get(long currentGeneration, Object ingredientType, Object sourceElements, String filterText) {
        // A null filter is never cached, so it always misses; Key also relies on filterText being
        // non-null.
        if (filterText == null) return null;
        clearForGeneration(currentGeneration);
        return entries.get(new Key(ingredientType, sourceElements, filterText));
    }

    public void put(long currentGeneration, Object ingredientType, Object sourceElements, String filterText, List<?> results) {
        // A rejected put returns before the generation check, so it leaves the cache and its
        // generation unchanged.
        if (filterText == null || results == null || results.size() > MAX_RESULT_SIZE) return;
        clearForGeneration(currentGeneration);
        List<?> previous = entries.put(new Key(ingredientType, sourceElements, filterText), results);
        // Replacing an existing key subtracts the old list's size before adding the new one.
        if (previous != null) retainedResults -= previous.size();
        retainedResults += results.size();
        trim();
    }

    public void invalidate(long currentGeneration) {
        entries.clear();
        retainedResults = 0;
        generation = currentGeneration;
    }

    private void clearForGeneration(long currentGeneration) {
        if (generation != currentGeneration) invalidate(currentGeneration);
    }

    private void trim() {
        Iterator<Map.Entry<Key, List<?>>> iterator = entries.entrySet().iterator();
        while ((entries.size() > MAX_ENTRIES || retainedResults > MAX_RETAINED_RESULTS) && iterator.hasNext()) {
            Map.Entry<Key, List<?>> eldest = iterator.next();
            retainedResults -= eldest.getValue().size();
            iterator.remove();
        }
    }

    /**
     * Type and source elements match by identity and filter text by equals; the hash is
     * precomputed from identity hashes to agree with that.
     */
    private static final class Key {
        private final Object ingredientType;
        private final Object sourceElements;
        private final String filterText;
        private final int hashCode;

        private Key(Object ingredientType, Object sourceElements, String filterText) {
            this.ingredientType = ingredientType;
            this.sourceElements = sourceElements;
            this.filterText = filterText;
            hashCode = 31 * (31 * System.identityHashCode(ingredientType) + System.identityHashCode(sourceElements))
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
