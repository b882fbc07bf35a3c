/*
 * Builds comparators: one lets identical string references compare equal without consulting the
 * delegate, the other orders values by where their key first appears in a list.
 */
package org.galderen.jeirewired.fabric1211.shared.jeirewired;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.function.Function;

public final class SortRankLookup {
    private SortRankLookup() {
    }

    public static Comparator<String> identicalKeys(Comparator<String> delegate) {
        // Only while RegistrationWork is enabled, the same non-null reference gives 0 at once; any
        // other pair goes to delegate.
        return RegistrationWork.enabled() ? (first, second) -> first != null && first == second
            ? 0
            : delegate.compare(first, second) : delegate;
    }

    public static <T, V> Comparator<V> comparator(List<T> order, Function<V, T> key) {
        HashMap<T, Integer> ranks = new HashMap<>();
        for (int i = 0; i < order.size(); i++) {
            // putIfAbsent keeps the first position of a duplicate key. Keys absent from order get
            // Integer.MAX_VALUE and sort last.
            ranks.putIfAbsent(order.get(i), i);
        }
        return Comparator.comparingInt(value -> ranks.getOrDefault(key.apply(value), Integer.MAX_VALUE));
    }
}
