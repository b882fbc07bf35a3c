/*
 * Keeps a small least-recently-used cache of filtered ingredient lists, keyed by ingredient type
 * and source elements, both compared by identity, plus the filter text. Every get or put carries a
 * generation number, and a number that differs from the stored one empties the cache before the
 * call proceeds. Size is bounded both by entry count and by the summed sizes of the stored lists.
 */
package org.galderen.jeirewired.neo12111.shared.jeirewired;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class RecentIngredientListCache {
    static final int MAX_ENTRIES = 8;
    /**
     * Larger lists are never stored, so one entry adds at most 2048 to retainedResults.
     */
    static final int MAX_RESULT_SIZE = 2048;
    static final int MAX_RETAINED_RESULTS = 8192;

    // Access-ordered so that trimming drops the least recently used entries first.
    private final LinkedHashMap<Key, List<?>> entries = new LinkedHashMap<>(MAX_ENTRIES + 1, 0.75F, true);
    /**
     * Long.MIN_VALUE makes the first call with any other generation clear the cache and adopt that
     * generation.
     */
    private long generation = Long.MIN_VALUE;
    private int retainedResults;

    /**
     * A null filter returns null exactly like a miss; a lookup under a new generation also wipes
     * all entries.
     */
    public List<?> get(long currentGeneration, Object ingredientType, Object sourceElements, String filterText) {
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
        // Replacing a 100-element list with a 300-element one under the same key changes
        // retainedResults by minus 100, then plus 300.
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
        // Iteration starts at the least recently accessed entry; since one list holds at most 2048
        // elements, the entry just added is never removed.
        while ((entries.size() > MAX_ENTRIES || retainedResults > MAX_RETAINED_RESULTS) && iterator.hasNext()) {
            Map.Entry<Key, List<?>> eldest = iterator.next();
            retainedResults -= eldest.getValue().size();
            iterator.remove();
        }
    }

    /**
     * filterText is never null here because get and put return early on null; the hash is computed
     * once from identity hashes.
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
            this.hashCode = 31 * (31 * System.identityHashCode(ingredientType) + System.identityHashCode(sourceElements))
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
