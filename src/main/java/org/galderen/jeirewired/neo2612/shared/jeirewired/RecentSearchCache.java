/*
 * An access-ordered LRU cache of search result sets, keyed by the identity of the prefix info plus
 * the stripped token text. It is bounded by entry count and by the total number of elements
 * retained. A change of generation seen on get or put empties it, and tokens shorter than two
 * characters are never looked up or stored.
 */
package org.galderen.jeirewired.neo2612.shared.jeirewired;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import mezz.jei.gui.ingredients.IListElement;

public final class RecentSearchCache {

    static final int MAX_ENTRIES = 8;
    static final int MAX_RESULT_SIZE = 2048;
    static final int MAX_RETAINED_RESULTS = 8192;

    /**
     * Access order makes each get move its entry to the end, so trim evicts starting from the
     * least recently used entry.
     */
    private final LinkedHashMap<Key, Set<IListElement<?>>> entries =
        new LinkedHashMap<>(MAX_ENTRIES + 1, 0.75F, true);

    /**
     * The first call with a generation other than Long.MIN_VALUE adopts it.
     */
    private long generation = Long.MIN_VALUE;
    private int retainedResults;

    public Set<IListElement<?>> get(long observedGeneration, Object prefixInfo, String strippedToken) {
        // A token such as "a" returns null without checking the generation. A null token would
        // also fail in Key.
        if (strippedToken == null || strippedToken.length() < 2) {
            return null;
        }
        clearForGeneration(observedGeneration);
        return this.entries.get(new Key(prefixInfo, strippedToken));
    }

    public void put(long observedGeneration, Object prefixInfo, String strippedToken, Set<IListElement<?>> elements) {
        // Sets over 2048 elements are skipped without clearing anything or changing the
        // generation.
        if (strippedToken == null || strippedToken.length() < 2 || elements == null || elements.size() > MAX_RESULT_SIZE) {
            return;
        }
        clearForGeneration(observedGeneration);
        Set<IListElement<?>> previous = this.entries.put(new Key(prefixInfo, strippedToken), elements);
        // The size of the replaced set is subtracted so retainedResults stays the sum over the
        // sets still stored.
        if (previous != null) {
            this.retainedResults -= previous.size();
        }
        this.retainedResults += elements.size();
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
        Iterator<Map.Entry<Key, Set<IListElement<?>>>> iterator = this.entries.entrySet().iterator();
        // For example, a ninth entry forces one eviction even when totals are small. Four sets of
        // 2048 plus a fifth of 10 total 8202, so the oldest set is removed, leaving 6154.
        while ((this.entries.size() > MAX_ENTRIES || this.retainedResults > MAX_RETAINED_RESULTS)
            && iterator.hasNext()) {
            Map.Entry<Key, Set<IListElement<?>>> eldest = iterator.next();
            this.retainedResults -= eldest.getValue().size();
            iterator.remove();
        }
    }

    /**
     * prefixInfo is matched by identity and strippedToken by content. The hash is computed once.
     */
    private static final class Key {
        private final Object prefixInfo;
        private final String strippedToken;
        private final int hashCode;

        private Key(Object prefixInfo, String strippedToken) {
            this.prefixInfo = prefixInfo;
            this.strippedToken = strippedToken;
            int result = System.identityHashCode(prefixInfo);
            result = 31 * result + strippedToken.hashCode();
            this.hashCode = result;
        }

        @Override
        public boolean equals(Object object) {
            if (!(object instanceof Key other)) {
                return false;
            }
            return this.prefixInfo == other.prefixInfo && this.strippedToken.equals(other.strippedToken);
        }

        @Override
        public int hashCode() {
            return this.hashCode;
        }
    }
}
