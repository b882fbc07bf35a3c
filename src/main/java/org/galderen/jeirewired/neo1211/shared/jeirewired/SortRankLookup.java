package org.galderen.jeirewired.neo1211.shared.jeirewired;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.function.Function;

/** Comparator helpers for ranking by a fixed order. */
public final class SortRankLookup {
    private SortRankLookup() {
    }

    /**
     * Wraps the delegate so that comparing the same non-null instance with itself
     * returns zero without calling the delegate.
     */
    public static Comparator<String> identicalKeys(Comparator<String> delegate) {
        // Wraps only when RegistrationWork.enabled(). Otherwise the delegate is returned
        // unchanged.
        return RegistrationWork.enabled()
            ? (left, right) -> (left != null && left == right) ? 0 : delegate.compare(left, right)
            : delegate;
    }

    /** Builds a comparator from each key's first position in the supplied order; unknown keys sort last. */
    public static <T, V> Comparator<V> comparator(List<T> order, Function<V, T> key) {
        var ranks = new HashMap<T, Integer>();
        for (int index = 0; index < order.size(); index++) {
            // putIfAbsent keeps the first position of repeated keys; for example, order [a, b, a]
            // ranks a as 0.
            ranks.putIfAbsent(order.get(index), index);
        }
        // All unknown keys share Integer.MAX_VALUE, so they compare equal to each other.
        return Comparator.comparingInt(value -> ranks.getOrDefault(key.apply(value), Integer.MAX_VALUE));
    }
}
