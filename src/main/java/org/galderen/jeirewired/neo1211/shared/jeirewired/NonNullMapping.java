/*
 * Maps a collection to a list while skipping null source values; the mapper's own results, null
 * included, are kept. It allocates nothing for zero results and only a singleton list for one.
 */
package org.galderen.jeirewired.neo1211.shared.jeirewired;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

public final class NonNullMapping {
    private NonNullMapping() {
    }

    public static <T, R> List<R> map(Collection<T> source, Function<? super T, ? extends R> mapper) {
        R first = null;
        boolean found = false;
        ArrayList<R> multiple = null;
        for (T value : source) {
            if (value == null) {
                continue;
            }
            R mapped = mapper.apply(value);
            if (multiple != null) {
                multiple.add(mapped);
            } else if (found) {
                // The backing list is built only when a second value appears, with a capacity
                // clamped to 2..32.
                multiple = new ArrayList<>(Math.max(2, Math.min(32, source.size())));
                multiple.add(first);
                multiple.add(mapped);
            } else {
                first = mapped;
                found = true;
            }
        }
        // Returns List.of() when nothing was mapped, a singleton list for one value, and an
        // ArrayList otherwise; for example [null, a, b] gives an ArrayList of f(a), f(b).
        return multiple != null ? multiple : found ? Collections.singletonList(first) : List.of();
    }
}
