/*
 * Builds comparators for sorting. One skips the delegate when both sides are the same String
 * reference while registration work is enabled. The other orders values by the position of their
 * key in a list.
 */
package org.galderen.jeirewired.fabric12111.shared.jeirewired;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.function.Function;

public final class SortRankLookup {
    private SortRankLookup() {}
    public static Comparator<String> identicalKeys(Comparator<String> delegate) {
        if (!RegistrationWork.enabled()) {
            return delegate;
        }
        return (left, right) -> left != null && left == right ? 0 : delegate.compare(left, right);
    }
    public static <T, V> Comparator<V> comparator(List<T> order, Function<V, T> key) {
        HashMap<T, Integer> ranks = new HashMap<>();
        for (int i = 0; i < order.size(); i++) {
            ranks.putIfAbsent(order.get(i), i);
        }
        // A key repeated in the list keeps its first position, so [a, b, a] ranks a as 0. Absent
        // keys get Integer.MAX_VALUE and sort after every listed one.
        return Comparator.comparingInt(value -> ranks.getOrDefault(key.apply(value), Integer.MAX_VALUE));
    }
}
