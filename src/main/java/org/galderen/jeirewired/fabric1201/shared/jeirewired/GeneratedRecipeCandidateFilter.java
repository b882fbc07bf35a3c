/*
 * Keeps the stream items that pass the predicate, in encounter order, as an unmodifiable list;
 * GeneratedRecipeDiagnostics.candidates uses it when not profiling.
 */
package org.galderen.jeirewired.fabric1201.shared.jeirewired;

import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Stream;

public final class GeneratedRecipeCandidateFilter {
    private GeneratedRecipeCandidateFilter() {
    }

    public static <T> List<T> filter(Stream<T> items, Predicate<? super T> isCandidate) {
        return items.filter(isCandidate).toList();
    }
}
