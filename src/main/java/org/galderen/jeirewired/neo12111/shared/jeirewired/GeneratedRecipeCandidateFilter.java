/*
 * Keeps only the recipes the candidate predicate accepts and returns them in stream order as an
 * unmodifiable list.
 */
package org.galderen.jeirewired.neo12111.shared.jeirewired;

import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Stream;

public final class GeneratedRecipeCandidateFilter {
    private GeneratedRecipeCandidateFilter() {
    }

    public static <T> List<T> filter(Stream<T> recipes, Predicate<? super T> candidate) {
        return recipes.filter(candidate).toList();
    }
}
