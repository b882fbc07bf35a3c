/*
 * An access-ordered LRU cache of filtered ingredient lists, keyed by the identities of the
 * ingredient type and element source plus the filter text. It is bounded both by entry count and
 * by the total number of retained elements. Every get and put first compares the caller's
 * generation with the stored one and empties the cache on any change, so changing the generation
 * number drops old results.
 */
package org.galderen.jeirewired.neo2612.shared.jeirewired;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class RecentIngredientListCache {

    /**
     * Lists longer than MAX_RESULT_SIZE are never stored. MAX_RETAINED_RESULTS caps the sum of the
     * sizes of all stored lists.
     */
    static final int MAX_ENTRIES = 8;
    static final int MAX_RESULT_SIZE = 2048;
    static final int MAX_RETAINED_RESULTS = 8192;

    /**
     * accessOrder true makes each get move its entry to the end, so iteration in trim starts at
     * the least recently used entry.
     */
    private final LinkedHashMap<Key, List<?>> entries =
        new LinkedHashMap<>(MAX_ENTRIES + 1, 0.75F, true);

    /**
     * Starting at Long.MIN_VALUE means the first call with any other generation adopts that
     * generation, clearing a map that is already empty.
     */
    private long generation = Long.MIN_VALUE;
    private int retainedResults;

    public List<?> get(long observedGeneration, Object ingredientType, Object elements, String filter) {
        // A null filter returns early, before the generation is checked. Key needs a non-null
        // filter for hashCode.
        if (filter == null) {
            return null;
        }
        clearForGeneration(observedGeneration);
        return this.entries.get(new Key(ingredientType, elements, filter));
    }

    public void put(long observedGeneration, Object ingredientType, Object elements, String filter, List<?> elementList) {
        // Rejected lists leave both the cache and the stored generation untouched.
        if (filter == null || elementList == null || elementList.size() > MAX_RESULT_SIZE) {
            return;
        }
        clearForGeneration(observedGeneration);
        List<?> previous = this.entries.put(new Key(ingredientType, elements, filter), elementList);
        // Replacing a 100-element list with a 300-element list under the same key raises
        // retainedResults by 200.
        if (previous != null) {
            this.retainedResults -= previous.size();
        }
        this.retainedResults += elementList.size();
        trim();
    }

    public void invalidate(long observedGeneration) {
        this.entries.clear();
        this.retainedResults = 0;
        this.generation = observedGeneration;
    }

    private void clearForGeneration(long observedGeneration) {
        if (this.generation != observedGeneration) {
            invalidate(observedGeneration);
        }
    }

    private void trim() {
        Iterator<Map.Entry<Key, List<?>>> iterator = this.entries.entrySet().iterator();
        // For example, eight stored lists of 1500 elements total 12000. Removal goes 10500, 9000,
        // 7500, so three entries are evicted. The newest entry is last in order, and no single
        // list is over 2048, so it always survives.
        while ((this.entries.size() > MAX_ENTRIES || this.retainedResults > MAX_RETAINED_RESULTS)
            && iterator.hasNext()) {
            Map.Entry<Key, List<?>> eldest = iterator.next();
            this.retainedResults -= eldest.getValue().size();
            iterator.remove();
        }
    }

    /**
     * The ingredient type and elements are compared by identity, so equal but distinct objects
     * give different keys, while the filter is compared by content. The hash is computed once in
     * the constructor.
     */
    private static final class Key {
        private final Object ingredientType;
        private final Object elements;
        private final String filter;
        private final int hashCode;

        private Key(Object ingredientType, Object elements, String filter) {
            this.ingredientType = ingredientType;
            this.elements = elements;
            this.filter = filter;
            int result = System.identityHashCode(ingredientType);
            result = 31 * result + System.identityHashCode(elements);
            result = 31 * result + filter.hashCode();
            this.hashCode = result;
        }

        @Override
        public boolean equals(Object object) {
            if (!(object instanceof Key other)) {
                return false;
            }
            return this.ingredientType == other.ingredientType
                && this.elements == other.elements
                && this.filter.equals(other.filter);
        }

        @Override
        public int hashCode() {
            return this.hashCode;
        }
    }
}
