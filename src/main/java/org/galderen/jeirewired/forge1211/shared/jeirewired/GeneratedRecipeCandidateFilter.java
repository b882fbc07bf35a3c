/*
 * Keeps the candidates the predicate accepts, in stream order, as an unmodifiable list; the stream
 * is consumed.
 */
package org.galderen.jeirewired.forge1211.shared.jeirewired;

import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Stream;

public final class GeneratedRecipeCandidateFilter {
    private GeneratedRecipeCandidateFilter() {
    }

    public static <T> List<T> filter(Stream<T> candidates, Predicate<? super T> identifiesGeneratedRecipe) {
        return candidates.filter(identifiesGeneratedRecipe).toList();
    }
}
