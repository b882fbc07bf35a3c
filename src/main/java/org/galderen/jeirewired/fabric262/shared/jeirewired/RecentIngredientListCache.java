/*
 * Keeps the last few filtered ingredient lists, keyed by ingredient type, source elements and
 * filter text, for one generation number at a time. Every get and put first compares the caller's
 * generation, and any different value empties the whole cache, so callers change the generation
 * whenever the underlying data changes. put skips lists over 2,048 elements and then trims least
 * recently used entries until at most 8 remain and their sizes sum to at most 8,192. get returns
 * null both on a miss and for null filter text, and stored lists are handed back as the same
 * objects.
 */
package org.galderen.jeirewired.fabric262.shared.jeirewired;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class RecentIngredientListCache {
    static final int MAX_ENTRIES = 8;
    static final int MAX_RESULT_SIZE = 2_048;
    static final int MAX_RETAINED_RESULTS = 8_192;

    // Access-ordered, so iteration starts at the least recently used entry.
    private final LinkedHashMap<Key, List<?>> entries = new LinkedHashMap<>(MAX_ENTRIES + 1, 0.75F, true);
    /**
     * Starting at Long.MIN_VALUE makes the first call with any other generation adopt it through
     * invalidate.
     */
    private long generation = Long.MIN_VALUE;
    /**
     * Sum of the sizes of all stored lists, kept in step on insert, replacement and eviction.
     */
    private int retainedResults;

    public List<?> get(long currentGeneration, Object ingredientType, Object sourceElements, String filterText) {
        if (filterText == null) {
            return null;
        }
        clearForGeneration(currentGeneration);
        // A hit moves the entry to the most recently used end of the access order.
        return entries.get(new Key(ingredientType, sourceElements, filterText));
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
        List<?> previous = entries.put(
                new Key(ingredientType, sourceElements, filterText),
                results
        );
        // Replacing an existing key subtracts the old list first, so its size is not counted
        // twice.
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
        // With four stored lists of 2,000 elements, adding a fifth gives 10,000 > 8,192, so the
        // eldest is removed and 8,000 remain.
        while ((entries.size() > MAX_ENTRIES || retainedResults > MAX_RETAINED_RESULTS) && iterator.hasNext()) {
            Map.Entry<Key, List<?>> eldest = iterator.next();
            retainedResults -= eldest.getValue().size();
            iterator.remove();
        }
    }

    // Compares ingredient type and source elements by identity, filter text by value.
    private static final class Key {
        private final Object ingredientType;
        private final Object sourceElements;
        private final String filterText;
        private final int hashCode;

        private Key(Object ingredientType, Object sourceElements, String filterText) {
            this.ingredientType = ingredientType;
            this.sourceElements = sourceElements;
            this.filterText = filterText;
            // The hash is computed once; filterText cannot be null here because get and put return
            // early on null.
            this.hashCode = 31 * (31 * System.identityHashCode(ingredientType)
                    + System.identityHashCode(sourceElements)) + filterText.hashCode();
        }
        @Override public boolean equals(Object other) {
            return other instanceof Key key
                    && ingredientType == key.ingredientType
                    && sourceElements == key.sourceElements
                    && filterText.equals(key.filterText);
        }
        @Override public int hashCode() { return hashCode; }
    }
}
