/*
 * Builds two comparators. One skips the delegate for the same string reference when
 * RegistrationWork is enabled; the other ranks values by the position of their key in an order
 * list.
 */
package org.galderen.jeirewired.neo2612.shared.jeirewired;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.function.Function;

public final class SortRankLookup {
    private SortRankLookup() {
    }

    /** Skips delegate comparisons only for the exact same string object. */
    public static Comparator<String> identicalKeys(Comparator<String> delegate) {
        return RegistrationWork.enabled()
                ? (first, second) -> first != null && first == second ? 0 : delegate.compare(first, second)
                : delegate;
    }

    /** Keeps the first-match rank for duplicate ordering entries. */
    public static <T, V> Comparator<V> comparator(List<T> order, Function<V, T> key) {
        HashMap<T, Integer> ranks = new HashMap<>();
        // Example: order [a, b, a] gives a rank 0 and b rank 1; keys missing from the list get
        // Integer.MAX_VALUE and sort after every listed key.
        for (int i = 0; i < order.size(); i++) ranks.putIfAbsent(order.get(i), i);
        return Comparator.comparingInt(value ->
                ranks.getOrDefault(key.apply(value), Integer.MAX_VALUE));
    }
}
