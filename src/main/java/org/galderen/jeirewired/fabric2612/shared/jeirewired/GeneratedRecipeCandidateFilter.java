package org.galderen.jeirewired.fabric2612.shared.jeirewired;

import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Stream;

public final class GeneratedRecipeCandidateFilter {
	private GeneratedRecipeCandidateFilter() {}

	// Collects the matching items, in stream order, into an unmodifiable list.
	public static <T> List<T> filter(
		Stream<T> items,
		Predicate<? super T> isCandidate
	) {
		// This consumes the stream, so it cannot be used again after the call.
		return items.filter(isCandidate).toList();
	}
}
