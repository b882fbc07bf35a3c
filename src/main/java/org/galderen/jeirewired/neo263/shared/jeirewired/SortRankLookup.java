/*
 * Builds comparators: one treats the same non-null string instance as equal without calling the
 * delegate, and the other ranks values by their first position in a list.
 */
package org.galderen.jeirewired.neo263.shared.jeirewired;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.function.Function;

public final class SortRankLookup {
    private SortRankLookup() {
    }

    public static Comparator<String> identicalKeys(Comparator<String> delegate) {
        return RegistrationWork.enabled() ? (left, right) -> left != null && left == right ? 0 : delegate.compare(left, right) : delegate;
    }

    public static <T, V> Comparator<V> comparator(List<T> order, Function<V, T> key) {
        HashMap<T, Integer> ranks = new HashMap<>();
        for (int index = 0; index < order.size(); index++) ranks.putIfAbsent(order.get(index), index);
        // Keys absent from the list rank as Integer.MAX_VALUE and sort last; for order [a, b, a],
        // a ranks 0 and b ranks 1.
        return Comparator.comparingInt(value -> ranks.getOrDefault(key.apply(value), Integer.MAX_VALUE));
    }
}
