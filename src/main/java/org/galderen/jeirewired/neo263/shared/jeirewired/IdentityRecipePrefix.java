package org.galderen.jeirewired.neo263.shared.jeirewired;

import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;

import java.util.List;
import java.util.function.Predicate;

import org.galderen.shared.jeirewired.IdentityArraySet;

/**
 * Preserves the vanilla filter order while avoiding equality-hashing of registry recipe objects.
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
        if (recipes.size() > 65_536) {
            return null;
        }
        Object[] source = recipes.toArray();
        for (Object recipe : source) {
            // Returns null unless every recipe compares by identity, so the fallback hash set
            // agrees with the == checks.
            if (!RecipeDistinct.usesIdentityEquality(recipe)) {
                return null;
            }
        }
        boolean[] first = new boolean[source.length];
        IdentityArraySet<Object> members = new IdentityArraySet<>(source.length);
        for (int i = 0; i < source.length; i++) {
            // The flag is add's result: with add true only for a new instance, [a, b, a] gives
            // [true, true, false].
            first[i] = members.add(source[i]);
        }
        return new IdentityRecipePrefix<>(source, first, members);
    }

    @SuppressWarnings("unchecked")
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
                    // Example: after passing a and b, a candidate c mismatches, so extra becomes
                    // {a, b} and c is accepted.
                    fallback = true;
                    extra = new ObjectOpenHashSet<>(Math.max(8, position));
                    for (int i = 0; i < position; i++) {
                        extra.add(source[i]);
                    }
                }
                // Reached only after the whole prefix matched, so every source instance was
                // already passed and counts as a repeat.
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
            // The cache is keyed on size alone, so the list must only grow. A null result is also
            // kept until the size changes.
            if (this.size != appendOnlyRecipes.size()) {
                this.prefix = create(appendOnlyRecipes);
                this.size = appendOnlyRecipes.size();
            }
            return this.prefix;
        }
    }
}
