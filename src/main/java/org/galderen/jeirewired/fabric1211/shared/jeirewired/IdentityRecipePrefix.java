/*
 * Checks a recipe list once and then filters later passes over it, dropping repeats. create
 * rejects lists over 65536 entries or with any recipe failing RecipeDistinct.usesIdentityEquality,
 * and marks the index of each recipe's first occurrence. newFilter replays those marks while
 * candidates arrive in list order and switches to a hash set on the first mismatch. Cache rebuilds
 * the prefix only when the list size changes.
 */
package org.galderen.jeirewired.fabric1211.shared.jeirewired;

import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;

import java.util.List;
import java.util.function.Predicate;

import org.galderen.shared.jeirewired.IdentityArraySet;

public final class IdentityRecipePrefix<T> {
	private final Object[] source;
	private final boolean[] firstOccurrence;
	private final IdentityArraySet<Object> membership;

	private IdentityRecipePrefix(Object[] source, boolean[] firstOccurrence, IdentityArraySet<Object> membership) {
		this.source = source;
		this.firstOccurrence = firstOccurrence;
		this.membership = membership;
	}

	public static <T> IdentityRecipePrefix<T> create(List<T> recipes) {
		if (recipes.size() > (1 << 16)) {
			return null;
		}

		Object[] source = recipes.toArray();
		for (Object recipe : source) {
			if (!RecipeDistinct.usesIdentityEquality(recipe)) {
				return null;
			}
		}

		boolean[] first = new boolean[source.length];
		IdentityArraySet<Object> members = new IdentityArraySet<>(source.length);
		for (int i = 0; i < source.length; i++) {
			// Set.add returns true only for an element not yet present, so repeats are marked
			// false.
			first[i] = members.add(source[i]);
		}

		return new IdentityRecipePrefix<>(source, first, members);
	}

	/**
	 * Each predicate keeps its own position, so a fresh one is needed per pass. With source [a, b,
	 * a], candidates a, b, a, c, c give true, true, false, true, false.
	 */
	Predicate<T> newFilter() {
		return new Predicate<>() {
			private int position;
			private ObjectOpenHashSet<Object> extra;
			private boolean fallback;

			@Override
			public boolean test(T candidate) {
				if (!fallback && position < source.length) {
					if (candidate == source[position]) {
						return firstOccurrence[position++];
					}

					// The prefix marks no longer apply from here, so the seen set is seeded with
					// the part of the prefix already consumed.
					fallback = true;
					extra = new ObjectOpenHashSet<>(Math.max(8, position));
					for (int i = 0; i < position; i++) {
						extra.add(source[i]);
					}
				}

				if (!fallback && membership.contains(candidate)) {
					return false;
				}

				if (extra == null) {
					extra = new ObjectOpenHashSet<>(8);
				}

				return extra.add(candidate);
			}
		};
	}

	public static final class Cache<T> {
		private int size = -1;
		private IdentityRecipePrefix<T> prefix;

		public IdentityRecipePrefix<T> get(List<T> appendOnlyRecipes) {
			// A null result is cached too; an equal size is taken to mean unchanged contents,
			// which holds only while the list is only appended to.
			if (size != appendOnlyRecipes.size()) {
				prefix = create(appendOnlyRecipes);
				size = appendOnlyRecipes.size();
			}

			return prefix;
		}
	}
}
