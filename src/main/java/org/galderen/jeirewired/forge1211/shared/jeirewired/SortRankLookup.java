/*
 * Builds comparators for sorting: one skips the delegate for identical String instances when
 * registration work is enabled, and one orders values by where their key first appears in a list.
 */
package org.galderen.jeirewired.forge1211.shared.jeirewired;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.function.Function;

public final class SortRankLookup {
    private SortRankLookup() {
    }

    public static Comparator<String> identicalKeys(Comparator<String> delegate) {
        if (!RegistrationWork.enabled()) return delegate;
        return (first, second) -> {
            // The same String instance compares equal without consulting the delegate.
            return first != null && first == second ? 0 : delegate.compare(first, second);
        };
    }

    public static <T, V> Comparator<V> comparator(List<T> order, Function<V, T> key) {
        HashMap<T, Integer> ranks = new HashMap<>();
        for (int i = 0; i < order.size(); i++) {
            // putIfAbsent keeps the first position of a duplicate, so the order [a, b, a] ranks a
            // at 0.
            ranks.putIfAbsent(order.get(i), i);
        }
        // Keys missing from the order get Integer.MAX_VALUE, so they sort after every listed key.
        return Comparator.comparingInt(value -> ranks.getOrDefault(key.apply(value), Integer.MAX_VALUE));
    }
}
