/*
 * Collects the candidates that pass the predicate, in encounter order, into an unmodifiable list,
 * consuming the stream.
 */
package org.galderen.jeirewired.fabric262.shared.jeirewired;

import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Stream;

public final class GeneratedRecipeCandidateFilter {
    private GeneratedRecipeCandidateFilter() {
    }

    public static <T> List<T> filter(Stream<T> candidates, Predicate<? super T> valid) {
        return candidates.filter(valid).toList();
    }
}
