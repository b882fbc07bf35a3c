/*
 * Maps the non-null elements of a collection in iteration order, skipping nulls without calling
 * the mapper on them.
 */
package org.galderen.jeirewired.fabric1201.shared.jeirewired;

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
                multiple = new ArrayList<>(Math.max(2, Math.min(32, source.size())));
                multiple.add(first);
                multiple.add(mapped);
            } else {
                first = mapped;
                found = true;
            }
        }

        // No results give List.of() and one gives an immutable singleton list. Two or more give a
        // mutable ArrayList, created only when the second result arrives and sized between 2 and
        // 32 from the source size.
        return multiple != null ? multiple : found ? Collections.singletonList(first) : List.of();
    }
}
