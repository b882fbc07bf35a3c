/*
 * Maps the non-null values of a collection, skipping nulls before the mapper sees them, and
 * allocates no list for zero or one result: none gives List.of(), one gives a singleton list, and
 * two or more give an ArrayList.
 */
package org.galderen.jeirewired.forge1211.shared.jeirewired;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

public final class NonNullMapping {
    private NonNullMapping() {}

    public static <T, R> List<R> map(Collection<T> source, Function<? super T, ? extends R> mapper) {
        R first = null;
        boolean found = false;
        ArrayList<R> multiple = null;
        for (T value : source) {
            if (value == null) continue;
            R mapped = mapper.apply(value);
            if (multiple != null) {
                multiple.add(mapped);
            } else if (found) {
                // Created only on the second result and seeded with the first; its capacity is the
                // source size clamped to 2..32.
                multiple = new ArrayList<>(Math.max(2, Math.min(32, source.size())));
                multiple.add(first);
                multiple.add(mapped);
            } else {
                first = mapped;
                found = true;
            }
        }
        if (multiple != null) return multiple;
        if (!found) return List.of();
        return Collections.singletonList(first);
    }
}
