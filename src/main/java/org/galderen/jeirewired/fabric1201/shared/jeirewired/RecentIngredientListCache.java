/*
 * Remembers up to eight recent ingredient-list results, keyed by the identity of the ingredient
 * type and source collection plus the filter text. Whenever the caller passes a different
 * generation number, it drops everything; get and put both check the generation first. put tracks
 * the total size of stored lists and evicts least recently used entries until both the entry limit
 * and the total-size limit hold.
 */
package org.galderen.jeirewired.fabric1201.shared.jeirewired;

import java.util.LinkedHashMap;
import java.util.List;

public final class RecentIngredientListCache {

    static final int MAX_ENTRIES = 8;
    static final int MAX_RESULT_SIZE = 2048;
    static final int MAX_RETAINED_RESULTS = 8192;

    /**
     * Access order (the third argument, true) moves a key to the tail on get and on put of an
     * existing key, so the iterator in trim starts at the least recently used entry.
     */
    private final LinkedHashMap<Key, List<?>> entries = new LinkedHashMap<>(MAX_ENTRIES + 1, 0.75F, true);
    /**
     * Starts at Long.MIN_VALUE, so the first call with any other generation resets the map.
     */
    private long generation = Long.MIN_VALUE;
    private int retainedResults;

    public List<?> get(long currentGeneration, Object ingredientType, Object sourceElements, String filterText) {
        // A null filter is never looked up or stored, which also keeps Key from calling hashCode
        // on null.
        if (filterText == null) {
            return null;
        }
        clearForGeneration(currentGeneration);
        return this.entries.get(new Key(ingredientType, sourceElements, filterText));
    }

    public void put(long currentGeneration, Object ingredientType, Object sourceElements, String filterText,
            List<?> results) {
        // Lists over 2048 elements are not stored. A single entry therefore stays under the 8192
        // total, so trim never evicts the entry just added.
        if (filterText == null || results == null || results.size() > MAX_RESULT_SIZE) {
            return;
        }
        clearForGeneration(currentGeneration);
        List<?> previous = this.entries.put(new Key(ingredientType, sourceElements, filterText), results);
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
        var iterator = this.entries.entrySet().iterator();
        // Example: eight entries totalling 8000 plus a new 1000-element list give 9 entries and
        // 9000 elements. Removing the eldest satisfies both limits if it held at least 808
        // elements; otherwise the next eldest goes too.
        while ((this.entries.size() > MAX_ENTRIES || this.retainedResults > MAX_RETAINED_RESULTS)
                && iterator.hasNext()) {
            var eldest = iterator.next();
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
            // ingredientType and sourceElements hash and compare by identity, so an equal but
            // distinct collection is a miss.
            int hash = System.identityHashCode(ingredientType);
            hash = 31 * hash + System.identityHashCode(sourceElements);
            this.hashCode = 31 * hash + filterText.hashCode();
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
