package org.galderen.jeirewired.fabric263.shared.jeirewired;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.function.Function;

public final class SortRankLookup {
    private SortRankLookup() {
    }

    /**
     * Returns zero for identical non-null key references without consulting the delegate;
     * all other comparisons go to the delegate.
     */
    public static Comparator<String> identicalKeys(Comparator<String> delegate) {
        // The shortcut is only correct if the delegate treats a key as equal to itself. When
        // registration work is off, the delegate is returned unchanged.
        return RegistrationWork.enabled()
                ? (first, second) -> first != null && first == second ? 0 : delegate.compare(first, second)
                : delegate;
    }

    /**
     * Converts ordered data into constant-time rank lookups.
     * The first occurrence wins for duplicates; unknown values sort after all known values.
     */
    public static <T, V> Comparator<V> comparator(List<T> order, Function<V, T> key) {
        HashMap<T, Integer> ranks = new HashMap<>();
        for (int i = 0; i < order.size(); i++) {
            ranks.putIfAbsent(order.get(i), i);
        }
        // Example: order [a, b, a] gives a→0 and b→1. A value whose key is c ranks MAX_VALUE and
        // sorts last.
        return Comparator.comparingInt(value -> ranks.getOrDefault(key.apply(value), Integer.MAX_VALUE));
    }
}
