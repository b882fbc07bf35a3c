package org.galderen.jeirewired.fabric262.shared.jeirewired;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

public final class NonNullMapping {
    private NonNullMapping() {
    }

    /**
     * Maps the non-null source elements in order; null results from mapper are kept. With no
     * results it returns List.of(), with one a singletonList (both immutable), otherwise an
     * ArrayList.
     */
    public static <T, R> List<R> map(Collection<T> source, Function<? super T, ? extends R> mapper) {
        R first = null;
        boolean found = false;
        ArrayList<R> multiple = null;
        for (var value : source) {
            if (value == null) {
                continue;
            }
            var mapped = mapper.apply(value);
            if (multiple != null) {
                multiple.add(mapped);
            } else if (found) {
                // Initial capacity is the source size clamped to 2..32.
                multiple = new ArrayList<>(Math.max(2, Math.min(32, source.size())));
                multiple.add(first);
                multiple.add(mapped);
            } else {
                first = mapped;
                found = true;
            }
        }
        return multiple != null ? multiple : found ? Collections.singletonList(first) : List.of();
    }
}
