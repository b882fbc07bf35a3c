/*
 * Keeps, in stream order, the stacks the predicate accepts and returns them as an unmodifiable
 * list.
 */
package org.galderen.jeirewired.neo262.shared.jeirewired;

import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Stream;

public final class GeneratedRecipeCandidateFilter {
    private GeneratedRecipeCandidateFilter() {
    }

    public static <T> List<T> filter(Stream<T> stacks, Predicate<? super T> openable) {
        return stacks.filter(openable).toList();
    }
}
