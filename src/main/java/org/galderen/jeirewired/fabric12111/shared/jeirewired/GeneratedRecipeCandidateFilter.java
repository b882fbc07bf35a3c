/*
 * Keeps the stream items that satisfy the predicate, in encounter order, as an unmodifiable list.
 */
package org.galderen.jeirewired.fabric12111.shared.jeirewired;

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
