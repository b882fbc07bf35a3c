/*
 * Holds an array snapshot of a list of identity-compared elements and builds per-pass predicates
 * that accept each value only the first time it appears. Fed the snapshot's elements in order, a
 * predicate answers from firstOccurrence. At the first value out of order it moves to a hash set
 * seeded with what it has passed. Cache keeps one snapshot per list size.
 */
package org.galderen.jeirewired.fabric263.shared.jeirewired;

import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;

import java.util.List;
import java.util.function.Predicate;

import org.galderen.shared.jeirewired.IdentityArraySet;

public final class IdentityRecipePrefix<T> {
    private final Object[] source;
    private final boolean[] firstOccurrence;
    private final IdentityArraySet<Object> membership;

    private IdentityRecipePrefix(
            Object[] source,
            boolean[] firstOccurrence,
            IdentityArraySet<Object> membership
    ) {
        this.source = source;
        this.firstOccurrence = firstOccurrence;
        this.membership = membership;
    }

    public static <T> IdentityRecipePrefix<T> create(List<T> recipes) {
        // null means "no snapshot": over 65,536 elements, or an element RecipeDistinct does not
        // accept. Cache stores it until the size changes.
        if (recipes.size() > 65_536) {
            return null;
        }

        Object[] source = recipes.toArray();

        for (Object value : source) {
            if (!RecipeDistinct.usesIdentityEquality(value)) {
                return null;
            }
        }

        boolean[] first = new boolean[source.length];
        IdentityArraySet<Object> members = new IdentityArraySet<>(source.length);

        for (int i = 0; i < source.length; i++) {
            // firstOccurrence[i] keeps membership.add's result for source[i] in list order, so [a,
            // b, a] gives true, true, false.
            first[i] = members.add(source[i]);
        }

        return new IdentityRecipePrefix<>(source, first, members);
    }

    /**
     * Each call returns fresh state, so every pass over the list needs its own predicate.
     */
    Predicate<T> newFilter() {
        return new Predicate<>() {
            private int position;
            private ObjectOpenHashSet<Object> extra;
            private boolean fallback;

            @Override
            public boolean test(T value) {
                if (!fallback && position < source.length) {
                    if (value == source[position]) {
                        return firstOccurrence[position++];
                    }

                    // A mismatch at position 1 of [a, b, a], say c, copies {a} into extra and then
                    // adds c, returning true; fallback stays set for this predicate.
                    fallback = true;
                    extra = new ObjectOpenHashSet<>(Math.max(8, position));

                    for (int i = 0; i < position; i++) {
                        extra.add(source[i]);
                    }
                }

                // Reached without fallback only after the whole snapshot was consumed in order, so
                // any snapshot member seen here is a repeat.
                if (!fallback && membership.contains(value)) {
                    return false;
                }

                if (extra == null) {
                    extra = new ObjectOpenHashSet<>(8);
                }

                return extra.add(value);
            }
        };
    }

    public static final class Cache<T> {
        private int size = -1;
        private IdentityRecipePrefix<T> prefix;

        public IdentityRecipePrefix<T> get(List<T> appendOnlyRecipes) {
            // The size starts at -1, so the first call builds even for an empty list. Because a
            // list of the same size is treated as unchanged, appended elements are what trigger a
            // rebuild.
            if (size != appendOnlyRecipes.size()) {
                prefix = IdentityRecipePrefix.create(appendOnlyRecipes);
                size = appendOnlyRecipes.size();
            }

            return prefix;
        }
    }
}
