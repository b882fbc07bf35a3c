/*
 * Holds recent search token results per prefix info object, on the same scheme as the ingredient
 * list cache: one generation at a time, a change of generation clears everything, and trim keeps
 * at most 8 entries totalling at most 8,192 elements, evicting least recently used first. Tokens
 * that are null or shorter than 2 characters are neither looked up nor stored, and sets over 2,048
 * elements are skipped.
 */
package org.galderen.jeirewired.fabric262.shared.jeirewired;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import mezz.jei.gui.ingredients.IListElement;

public final class RecentSearchCache {
    static final int MAX_ENTRIES = 8;
    static final int MAX_RESULT_SIZE = 2_048;
    static final int MAX_RETAINED_RESULTS = 8_192;

    // Access-ordered, so iteration starts at the least recently used entry.
    private final LinkedHashMap<Key, Set<IListElement<?>>> entries =
            new LinkedHashMap<>(MAX_ENTRIES + 1, 0.75F, true);
    private long generation = Long.MIN_VALUE;
    private int retainedResults;

    public Set<IListElement<?>> get(long currentGeneration, Object prefixInfo, String token) {
        // Returns before clearForGeneration, so a short token never clears a stale generation.
        if (token == null || token.length() < 2) {
            return null;
        }
        clearForGeneration(currentGeneration);
        return entries.get(new Key(prefixInfo, token));
    }

    public void put(
            long currentGeneration,
            Object prefixInfo,
            String token,
            Set<IListElement<?>> results
    ) {
        if (token == null || token.length() < 2 || results == null || results.size() > MAX_RESULT_SIZE) {
            return;
        }
        clearForGeneration(currentGeneration);
        Set<IListElement<?>> previous = entries.put(new Key(prefixInfo, token), results);
        // The old set's size is subtracted when a key is replaced, keeping retainedResults equal
        // to the stored total.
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
        Iterator<Map.Entry<Key, Set<IListElement<?>>>> iterator = entries.entrySet().iterator();
        // Stops once both limits hold or no entries remain; a new set is never larger than 2,048,
        // so the loop stops before reaching it.
        while ((entries.size() > MAX_ENTRIES || retainedResults > MAX_RETAINED_RESULTS) && iterator.hasNext()) {
            Map.Entry<Key, Set<IListElement<?>>> eldest = iterator.next();
            retainedResults -= eldest.getValue().size();
            iterator.remove();
        }
    }

    // Compares prefix info by identity, token by value.
    private static final class Key {
        private final Object prefixInfo;
        private final String token;
        private final int hashCode;
        private Key(Object prefixInfo, String token) {
            this.prefixInfo = prefixInfo;
            this.token = token;
            // The identity hash of prefixInfo means two equal but distinct prefix objects give
            // different keys.
            this.hashCode = 31 * System.identityHashCode(prefixInfo) + token.hashCode();
        }
        @Override public boolean equals(Object other) {
            return other instanceof Key key
                    && prefixInfo == key.prefixInfo
                    && token.equals(key.token);
        }
        @Override public int hashCode() { return hashCode; }
    }
}
