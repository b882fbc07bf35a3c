package org.galderen.jeirewired.neo262.shared.jeirewired;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

public final class NonNullMapping {
    private NonNullMapping() {
    }

    /**
     * Null inputs are skipped and never reach mapper, but null results from mapper are kept. No
     * list is allocated for zero or one result, and those come back immutable; two or more give a
     * mutable ArrayList.
     */
    public static <T, R> List<R> map(Collection<T> values, Function<? super T, ? extends R> mapper) {
        Object first = null;
        boolean hasFirst = false;
        ArrayList<R> results = null;
        for (T value : values) {
            if (value == null) {
                continue;
            }
            R result = mapper.apply(value);
            if (results != null) {
                results.add(result);
            } else if (hasFirst) {
                results = new ArrayList<>(Math.max(2, Math.min(32, values.size())));
                @SuppressWarnings("unchecked")
                R firstResult = (R) first;
                results.add(firstResult);
                results.add(result);
            } else {
                first = result;
                hasFirst = true;
            }
        }
        if (results != null) {
            return results;
        }
        return hasFirst ? Collections.singletonList((R) first) : List.of();
    }
}
