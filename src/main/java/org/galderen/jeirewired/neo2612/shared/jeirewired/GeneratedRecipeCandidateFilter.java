/*
 * Keeps the candidates that pass the predicate, consuming the stream and collecting them into an
 * unmodifiable list in stream order.
 */
package org.galderen.jeirewired.neo2612.shared.jeirewired;

import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Stream;

public final class GeneratedRecipeCandidateFilter {
    private GeneratedRecipeCandidateFilter() {
    }

    public static <T> List<T> filter(Stream<T> candidates, Predicate<? super T> candidate) {
        return candidates.filter(candidate).toList();
    }
}
