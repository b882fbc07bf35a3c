/*
 * Comparator helpers. When registration work is enabled, identicalKeys treats the same non-null
 * string reference as equal without calling the delegate. comparator orders values by the position
 * of their key in a rank list.
 */
package org.galderen.jeirewired.neo12111.shared.jeirewired;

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

    public static <T, V> Comparator<V> comparator(List<T> ranks, Function<V, T> keys) {
        HashMap<T, Integer> indexes = new HashMap<>();
        for (int index = 0; index < ranks.size(); index++) {
            // putIfAbsent keeps the first position of a duplicate key: for ranks [a, b, a], a maps
            // to 0. Keys missing from the list get Integer.MAX_VALUE and sort after every listed
            // key. The map is built once, so later edits to ranks are not seen.
            indexes.putIfAbsent(ranks.get(index), index);
        }
        return Comparator.comparingInt(value -> indexes.getOrDefault(keys.apply(value), Integer.MAX_VALUE));
    }
}
