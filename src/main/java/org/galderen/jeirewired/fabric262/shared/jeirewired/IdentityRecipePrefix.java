/*
 * Snapshots a list whose elements all compare by identity and hands out stateful predicates that
 * pass only the first occurrence of each value. While a predicate is fed the snapshot's elements
 * in their own order, it answers from a precomputed array. Any other value switches it to tracking
 * in a hash set. Cache rebuilds the snapshot only when the list's size changes.
 */
package org.galderen.jeirewired.fabric262.shared.jeirewired;

import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;

import java.util.List;
import java.util.function.Predicate;

import org.galderen.shared.jeirewired.IdentityArraySet;

/**
 * Identity filter for an append-only recipe list prefix.
 */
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
        // Returns null for more than 65,536 elements or for any element RecipeDistinct rejects;
        // Cache keeps that null until the size changes.
        if (recipes.size() > 65_536) return null;
        Object[] source = recipes.toArray();
        for (Object recipe : source) {
            if (!RecipeDistinct.usesIdentityEquality(recipe)) return null;
        }
        boolean[] first = new boolean[source.length];
        IdentityArraySet<Object> members = new IdentityArraySet<>(source.length);
        for (int i = 0; i < source.length; i++) first[i] = members.add(source[i]);
        return new IdentityRecipePrefix<>(source, first, members);
    }

    Predicate<T> newFilter() {
        return new Predicate<>() {
            private int position;
            private ObjectOpenHashSet<Object> extra;
            private boolean fallback;

            @Override
            public boolean test(T value) {
                // With source [a, b, a], the calls test(a), test(b), test(a) give true, true,
                // false from firstOccurrence. A later test(c) finds c outside membership and adds
                // it to extra.
                if (!fallback && position < source.length) if (value == source[position]) return firstOccurrence[position++];
                else {
                    // On the first out-of-order value, the prefix consumed so far is copied into
                    // extra, and extra decides from then on.
                    fallback = true;
                    extra = new ObjectOpenHashSet<>(Math.max(8, position));
                    for (int i = 0; i < position; i++) extra.add(source[i]);
                }
                if (!fallback && membership.contains(value)) return false;
                if (extra == null) extra = new ObjectOpenHashSet<>(8);
                return extra.add(value);
            }
        };
    }

    public static final class Cache<T> {
        private int size = -1;
        private IdentityRecipePrefix<T> prefix;

        public IdentityRecipePrefix<T> get(List<T> appendOnlyRecipes) {
            if (size != appendOnlyRecipes.size()) {
                prefix = IdentityRecipePrefix.create(appendOnlyRecipes);
                size = appendOnlyRecipes.size();
            }
            return prefix;
        }
    }
}
