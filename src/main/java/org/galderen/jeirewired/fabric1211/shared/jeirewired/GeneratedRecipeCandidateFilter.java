/*
 * Keeps the candidates that pass the predicate, in stream order, as an unmodifiable list from
 * Stream.toList().
 */
package org.galderen.jeirewired.fabric1211.shared.jeirewired;

import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Stream;

public final class GeneratedRecipeCandidateFilter {
  private GeneratedRecipeCandidateFilter() {
  }

  public static <T> List<T> filter(Stream<T> candidates, Predicate<? super T> mayProvideRecipe) {
    return candidates.filter(mayProvideRecipe).toList();
  }
}
