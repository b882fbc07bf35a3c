/*
 * Keeps recent search-token results keyed by prefix object and token, and clears them whenever a
 * new generation number arrives. Null tokens and tokens shorter than two characters are never
 * stored or looked up. The access-ordered LinkedHashMap lets trim evict the least recently used
 * entries until at most 8 remain and their result sets total at most 8192 elements; sets over 2048
 * elements are skipped. Sets are stored by reference.
 */
package org.galderen.jeirewired.forge1211.shared.jeirewired;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import mezz.jei.gui.ingredients.IListElement;

public final class RecentSearchCache {
    static final int MAX_ENTRIES = 8;
    static final int MAX_RESULT_SIZE = 2048;
    static final int MAX_RETAINED_RESULTS = 8192;

    private final LinkedHashMap<Key, Set<IListElement<?>>> entries = new LinkedHashMap<>(MAX_ENTRIES + 1, 0.75F, true);
    /**
     * Long.MIN_VALUE makes the first call with any other generation adopt that generation through
     * invalidate.
     */
    private long generation = Long.MIN_VALUE;
    private int retainedResults;

    public Set<IListElement<?>> get(long currentGeneration, Object prefixInfo, String token) {
        if (token == null || token.length() < 2) return null;
        clearForGeneration(currentGeneration);
        return entries.get(new Key(prefixInfo, token));
    }

    public void put(long currentGeneration, Object prefixInfo, String token, Set<IListElement<?>> results) {
        // A rejected put leaves the cache and its generation untouched, even when the generation
        // has changed.
        if (token == null || token.length() < 2 || results == null || results.size() > MAX_RESULT_SIZE) return;
        clearForGeneration(currentGeneration);
        Set<IListElement<?>> previous = entries.put(new Key(prefixInfo, token), results);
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

    /**
     * The iterator starts at the least recently accessed entry, so each pass removes the eldest
     * until both limits hold.
     */
    private void trim() {
        Iterator<Map.Entry<Key, Set<IListElement<?>>>> iterator = entries.entrySet().iterator();
        while ((entries.size() > MAX_ENTRIES || retainedResults > MAX_RETAINED_RESULTS) && iterator.hasNext()) {
            Map.Entry<Key, Set<IListElement<?>>> eldest = iterator.next();
            retainedResults -= eldest.getValue().size();
            iterator.remove();
        }
    }

    /**
     * prefixInfo matches by identity and token by equals; the hash combines the identity hash with
     * the token's hash.
     */
    private static final class Key {
        private final Object prefixInfo;
        private final String token;
        private final int hashCode;

        private Key(Object prefixInfo, String token) {
            this.prefixInfo = prefixInfo;
            this.token = token;
            hashCode = 31 * System.identityHashCode(prefixInfo) + token.hashCode();
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof Key key && prefixInfo == key.prefixInfo && token.equals(key.token);
        }

        @Override
        public int hashCode() {
            return hashCode;
        }
    }
}
