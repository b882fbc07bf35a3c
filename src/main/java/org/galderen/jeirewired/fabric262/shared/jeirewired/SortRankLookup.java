/*
 * Builds string and key-order comparators, the latter ranking values by where their key first
 * appears in a given list.
 */
package org.galderen.jeirewired.fabric262.shared.jeirewired;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.function.Function;

public final class SortRankLookup {
    private SortRankLookup() {
    }

    public static Comparator<String> identicalKeys(Comparator<String> delegate) {
        // When enabled, the same non-null String reference compares as 0 without calling delegate;
        // equal but distinct strings still go to delegate.
        return RegistrationWork.enabled()
            ? (first, second) -> first != null && first == second ? 0 : delegate.compare(first, second)
            : delegate;
    }

    public static <T, V> Comparator<V> comparator(List<T> order, Function<V, T> key) {
        HashMap<T, Integer> ranks = new HashMap<>();
        for (int i = 0; i < order.size(); i++) {
            // putIfAbsent keeps a duplicate's first position; keys not in the list rank
            // Integer.MAX_VALUE and sort last, so with order [a, b], c sorts after b.
            ranks.putIfAbsent(order.get(i), i);
        }
        return Comparator.comparingInt(value -> ranks.getOrDefault(key.apply(value), Integer.MAX_VALUE));
    }
}
