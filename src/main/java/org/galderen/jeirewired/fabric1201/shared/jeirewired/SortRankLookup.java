/*
 * Helpers that build comparators for sorting: one short-circuits comparisons of the very same
 * String object, and one ranks values by their position in a given list.
 */
package org.galderen.jeirewired.fabric1201.shared.jeirewired;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.function.Function;

public final class SortRankLookup {
    private SortRankLookup() {
    }

    /**
     * When RegistrationWork is enabled, the same non-null reference compares as 0 without calling
     * the delegate; otherwise the delegate is returned unchanged.
     */
    public static Comparator<String> identicalKeys(Comparator<String> delegate) {
        if (!RegistrationWork.enabled()) {
            return delegate;
        }
        return (first, second) -> first != null && first == second ? 0 : delegate.compare(first, second);
    }

    /**
     * Each value ranks at its key's first position in order; later duplicates are ignored.
     * Example: order [a, b, a] gives a=0 and b=1. Keys missing from order get Integer.MAX_VALUE,
     * so they sort last and tie with each other.
     */
    public static <T, V> Comparator<V> comparator(List<T> order, Function<V, T> key) {
        HashMap<T, Integer> ranks = new HashMap<>();
        for (int i = 0; i < order.size(); i++) {
            ranks.putIfAbsent(order.get(i), i);
        }
        return Comparator.comparingInt(value -> ranks.getOrDefault(key.apply(value), Integer.MAX_VALUE));
    }
}
