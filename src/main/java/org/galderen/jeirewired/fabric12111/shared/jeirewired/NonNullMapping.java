package org.galderen.jeirewired.fabric12111.shared.jeirewired;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

public final class NonNullMapping {
    private NonNullMapping() {
    }

    // Maps non-null values, avoiding a list allocation for zero or one result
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
        return multiple != null ? multiple : found ? Collections.singletonList(first) : List.of();
    }
}
