/*
 * Memoizes recent list results keyed by the identity of an ingredient type and a source object
 * plus the exact filter text. Every get and put carries a generation number, and any change clears
 * the whole cache first. Entries are kept in least-recently-used order and are bounded both by
 * count and by the total number of elements held.
 */
package org.galderen.shared.jeirewired;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Bounded generation-aware memo for the latest element-list invocations.
 */
public final class RecentIngredientListCache {

    static final int MAX_ENTRIES = 8;
    static final int MAX_RESULT_SIZE = 2_048;
    /**
     * Caps the summed size of all stored lists. With 2,048-element results, a fifth put brings the
     * total to 10,240, so the eldest entry goes and at most four such lists stay.
     */
    static final int MAX_RETAINED_RESULTS = 8_192;

    /**
     * Access order true makes get and put move an entry to the end, so iteration starts at the
     * least recently used entry, which trim removes.
     */
    private final LinkedHashMap<Key, List<?>> entries = new LinkedHashMap<>(MAX_ENTRIES + 1, 0.75F, true);
    private long generation = Long.MIN_VALUE;
    private int retainedResults;

    public List<?> get(long currentGeneration, Object ingredientType, Object sourceElements, String filterText) {
        // A null filter is neither looked up nor stored, since Key hashes and compares the text.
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
        List<?> results
    ) {
        if (filterText == null || results == null || results.size() > MAX_RESULT_SIZE) {
            return;
        }
        clearForGeneration(currentGeneration);
        List<?> previous = entries.put(new Key(ingredientType, sourceElements, filterText), results);
        // Replacing a key subtracts the old list's size, so retainedResults stays the sum of the
        // stored sizes.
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
        // The new entry is last and holds at most MAX_RESULT_SIZE elements, so the loop stops
        // before reaching it.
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
            this.hashCode = 31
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
