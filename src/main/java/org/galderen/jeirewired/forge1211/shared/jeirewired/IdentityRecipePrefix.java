/*
 * Precomputes, for a recipe list, which positions hold the first occurrence of each element, so
 * that a filter replaying the same list in order can drop repeats with an array lookup instead of
 * hashing. create snapshots the list and marks first occurrences through an IdentityArraySet.
 * newFilter hands out a fresh stateful predicate that follows the snapshot position by position
 * and falls back to a hash set at the first mismatch. Cache rebuilds the snapshot only when the
 * list size changes.
 */
package org.galderen.jeirewired.forge1211.shared.jeirewired;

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
        // Lists above this length, or holding any element that RecipeDistinct.usesIdentityEquality
        // rejects, get no prefix, and the caller receives null.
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
            // Example: source [a, b, a] gives first = [true, true, false].
            first[i] = members.add(source[i]);
        }
        return new IdentityRecipePrefix<>(source, first, members);
    }

    /**
     * Each call returns a new predicate with its own position, so one filter serves one pass.
     * Example with source [a, b, a]: the stream a, b, a, c yields true, true, false; c then misses
     * membership and is added to extra, giving true. The stream a, c yields true; c then
     * mismatches b, extra is seeded with a, and c is added, giving true.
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
                    // The switch is one-way: once fallback is set, later values skip the prefix
                    // and go only through extra.
                    fallback = true;
                    extra = new ObjectOpenHashSet<>(Math.max(8, position));
                    for (int i = 0; i < position; i++) {
                        extra.add(source[i]);
                    }
                }
                // Once the whole prefix has matched in order, any value found in the source is
                // already a repeat.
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

        /**
         * Assumes the list only grows by appending, so an unchanged size means unchanged contents.
         * size starts at -1, so the first call always builds, and a null from create stays cached
         * until the size changes.
         */
        public IdentityRecipePrefix<T> get(List<T> appendOnlyRecipes) {
            if (size != appendOnlyRecipes.size()) {
                prefix = create(appendOnlyRecipes);
                size = appendOnlyRecipes.size();
            }
            return prefix;
        }
    }
}
