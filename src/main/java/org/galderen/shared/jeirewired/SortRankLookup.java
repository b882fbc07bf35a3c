/*
 * Two comparator helpers. identicalKeys skips the delegate when it gets the same non-null string
 * twice, and only does so while RegistrationWork is enabled. comparator orders values by where
 * their key first appears in a fixed list.
 */
package org.galderen.shared.jeirewired;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.function.Function;

/** Lets identical string references compare equal without calling the delegate comparator. */
public final class SortRankLookup {
    private SortRankLookup() {
    }

    public static Comparator<String> identicalKeys(Comparator<String> delegate) {
        if (!RegistrationWork.enabled()) {
            return delegate;
        }
        // Two nulls still go to the delegate.
        return (first, second) -> first != null && first == second ? 0 : delegate.compare(first, second);
    }

    public static <T, V> Comparator<V> comparator(List<T> order, Function<V, T> key) {
        HashMap<T, Integer> ranks = new HashMap<>();
        for (int i = 0; i < order.size(); i++) {
            // putIfAbsent keeps the first position of a duplicate; [a, b, a] ranks a=0 and b=1.
            // Keys that are not in the list get Integer.MAX_VALUE and sort last.
            ranks.putIfAbsent(order.get(i), i);
        }
        return Comparator.comparingInt(value -> ranks.getOrDefault(key.apply(value), Integer.MAX_VALUE));
    }
}
