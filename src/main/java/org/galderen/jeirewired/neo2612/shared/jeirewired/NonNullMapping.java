package org.galderen.jeirewired.neo2612.shared.jeirewired;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

/**
 * One-pass non-null projection.
 *
 * <p>Zero results give the shared immutable empty list, one gives a singleton list, and only two or more
 * use an ArrayList. Null inputs are skipped before the mapper runs.</p>
 */
public final class NonNullMapping {
    private NonNullMapping() {
    }

    /**
     * Only null inputs are skipped; null mapper results are kept. The zero and one result cases
     * return immutable lists, while two or more return a mutable ArrayList.
     */
    public static <T, R> List<R> map(Collection<T> source, Function<? super T, ? extends R> mapper) {
        R first = null;
        boolean hasFirst = false;
        ArrayList<R> list = null;

        for (T input : source) {
            if (input == null) continue;
            R mapped = mapper.apply(input);
            if (list != null) {
                list.add(mapped);
            } else if (hasFirst) {
                // source.size() also counts skipped nulls; the capacity is held between 2 and 32.
                list = new ArrayList<>(Math.max(2, Math.min(32, source.size())));
                list.add(first);
                list.add(mapped);
            } else {
                first = mapped;
                hasFirst = true;
            }
        }

        return list != null
                ? list
                : (hasFirst ? Collections.singletonList(first) : List.of());
    }
}
