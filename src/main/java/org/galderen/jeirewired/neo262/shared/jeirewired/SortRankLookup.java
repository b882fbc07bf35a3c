/*
 * Builds comparators. One wraps a string comparator with a same-reference shortcut; the other
 * orders values by the position of their key in a reference list.
 */
package org.galderen.jeirewired.neo262.shared.jeirewired;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.function.Function;

public final class SortRankLookup {
    private SortRankLookup() {
    }

    public static Comparator<String> identicalKeys(Comparator<String> delegate) {
        // RegistrationWork.enabled() is checked once, when the comparator is built. The shortcut
        // returns 0 for the same non-null String instance without calling the delegate.
        return RegistrationWork.enabled()
                ? (first, second) -> first != null && first == second ? 0 : delegate.compare(first, second)
                : delegate;
    }

    public static <T, V> Comparator<V> comparator(List<T> order, Function<V, T> key) {
        HashMap<T, Integer> ranks = new HashMap<>();
        for (int i = 0; i < order.size(); i++) {
            // putIfAbsent keeps the first position of a repeated key. For order [a, b, a], a ranks
            // 0 and b ranks 1.
            ranks.putIfAbsent(order.get(i), i);
        }
        // Keys missing from the list rank Integer.MAX_VALUE, so they sort after every listed key
        // and tie with one another. The map is built once, so later edits to order are not seen.
        return Comparator.comparingInt(value -> ranks.getOrDefault(key.apply(value), Integer.MAX_VALUE));
    }
}
