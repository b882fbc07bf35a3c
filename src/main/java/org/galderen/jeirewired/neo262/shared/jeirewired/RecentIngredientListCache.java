/*
 * A small LRU cache of filtered ingredient lists, keyed by ingredient type and source list by
 * identity and by filter text by value. Each get and put first compares the caller's generation
 * with the stored one and drops everything when they differ. put then adds the list's size to a
 * running total and evicts least recently used entries until both the entry count and the total
 * are within bounds.
 */
package org.galderen.jeirewired.neo262.shared.jeirewired;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class RecentIngredientListCache {
    static final int MAX_ENTRIES = 8;
    /**
     * Larger lists are never stored, so one entry can never exceed the total limit alone.
     */
    static final int MAX_RESULT_SIZE = 2_048;
    static final int MAX_RETAINED_RESULTS = 8_192;

    /**
     * Access order (true) moves each entry to the end when it is read or written, so iteration
     * starts at the least recently used entry, the one trim removes first.
     */
    private final LinkedHashMap<Key, List<?>> entries = new LinkedHashMap<>(MAX_ENTRIES + 1, 0.75F, true);
    /**
     * Long.MIN_VALUE makes the first call with any other generation run invalidate on the still
     * empty map.
     */
    private long generation = Long.MIN_VALUE;
    /**
     * Running sum of the sizes of all cached lists, kept up to date by put, trim and invalidate.
     */
    private int retainedResults;

    public List<?> get(
        long currentGeneration,
        Object ingredientType,
        Object sourceElements,
        String filterText
    ) {
        // Empty and one-character filters are cached as well.
        if (filterText == null) {
            return null;
        }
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
        // An oversized or null list is skipped without touching the map, so an entry already
        // cached under that key stays.
        if (filterText == null
            || results == null
            || results.size() > MAX_RESULT_SIZE) {
            return;
        }

        clearForGeneration(currentGeneration);
        Key key = new Key(ingredientType, sourceElements, filterText);
        // The list is stored as given, so later changes by the caller show up in what get returns
        // and are not counted in retainedResults.
        List<?> previous = this.entries.put(key, results);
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

    private void trim() {
        Iterator<Map.Entry<Key, List<?>>> iterator = this.entries.entrySet().iterator();
        // Example: four cached lists of 2,048 make 8,192; putting a fifth raises the total to
        // 10,240, so the eldest is evicted and the total returns to 8,192.
        while ((this.entries.size() > MAX_ENTRIES || this.retainedResults > MAX_RETAINED_RESULTS)
            && iterator.hasNext()) {
            Map.Entry<Key, List<?>> eldest = iterator.next();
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
            // Identity hashes match the reference comparison in equals; int overflow simply wraps.
            this.hashCode = 31 * (
                31 * System.identityHashCode(ingredientType)
                    + System.identityHashCode(sourceElements)
            ) + filterText.hashCode();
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
