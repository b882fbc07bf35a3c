/*
 * Comparator helpers: one short-circuits identical non-null string references when
 * RegistrationWork is enabled, the other ranks values by where their key first appears in a given
 * order.
 */
package org.galderen.jeirewired.fabric2612.shared.jeirewired;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.function.Function;

public final class SortRankLookup {
    private SortRankLookup() {
    }

    public static Comparator<String> identicalKeys(Comparator<String> delegate) {
        return RegistrationWork.enabled()
                ? (left, right) -> left != null && left == right ? 0 : delegate.compare(left, right)
                : delegate;
    }

    public static <T, V> Comparator<V> comparator(List<T> order, Function<V, T> key) {
        HashMap<T, Integer> ranks = new HashMap<>();
        for (int i = 0; i < order.size(); i++) {
            // putIfAbsent keeps the first position for duplicates; for order [a, b, a], a ranks 0
            // and b ranks 1, and an unlisted key gets Integer.MAX_VALUE, so it sorts last.
            ranks.putIfAbsent(order.get(i), i);
        }
        return Comparator.comparingInt(value -> ranks.getOrDefault(key.apply(value), Integer.MAX_VALUE));
    }
}
