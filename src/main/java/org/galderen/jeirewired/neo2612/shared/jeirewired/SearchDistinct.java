/*
 * Removes duplicate list elements from streams by filtering through a stateful Seen predicate that
 * tracks elements by their created index. It falls back to a HashSet once an element does not fit
 * that scheme. Two system properties read at load choose the route: disableSequentialDistinct
 * sends sequential through distinct, and disableIndexedDistinct makes both routes use
 * Stream.distinct. distinct hands RecipeDistinct.distinct a factory that builds a fresh Seen on
 * each call.
 */
package org.galderen.jeirewired.neo2612.shared.jeirewired;

import java.util.Arrays;
import java.util.HashSet;
import java.util.function.Predicate;
import java.util.stream.Stream;

import mezz.jei.gui.ingredients.IListElement;
import mezz.jei.gui.ingredients.ListElement;

public final class SearchDistinct {
    private static final boolean ENABLED = !Boolean.getBoolean("jeirewired.disableIndexedDistinct");
    private static final boolean DIRECT = !Boolean.getBoolean("jeirewired.disableSequentialDistinct");
    /**
     * Highest created index the index-based paths accept; it matches the 65,536-slot cap on growth
     * of the indexed array.
     */
    private static final int MAX_INDEX = 65_535;

    private SearchDistinct() {
    }

    static void prewarm() {
        // Runs the sequential path once on an empty stream with no domain; toList forces the
        // terminal operation to execute.
        sequential(Stream.empty(), null).toList();
    }

    public static Stream<IListElement<?>> sequential(
            Stream<IListElement<?>> input,
            IListElement<?>[] domain
    ) {
        if (!DIRECT) return distinct(input, domain);
        // Seen keeps mutable, unsynchronised state, so it is only applied to sequential streams;
        // parallel ones use Stream.distinct.
        return ENABLED && !input.isParallel()
                ? input.filter(new Seen(domain))
                : input.distinct();
    }

    public static Stream<IListElement<?>> distinct(Stream<IListElement<?>> input) {
        return distinct(input, null);
    }

    public static Stream<IListElement<?>> distinct(
            Stream<IListElement<?>> input,
            IListElement<?>[] domain
    ) {
        return ENABLED ? RecipeDistinct.distinct(input, ignored -> new Seen(domain)) : input.distinct();
    }

    /**
     * Returns true for the first occurrence of an element. It uses a bitset over the domain when a
     * domain is given, a sparse array keyed by index otherwise, and a HashSet after any element
     * fails those checks.
     */
    private static final class Seen implements Predicate<IListElement<?>> {
        private final IListElement<?>[] domain;
        private long[] bits;
        private IListElement<?>[] indexed;
        private HashSet<IListElement<?>> fallback;
        private int size;

        private Seen(IListElement<?>[] domain) {
            this.domain = domain;
            // One bit per domain slot, rounded up to whole words: 100 entries give (100+63)>>>6 =
            // 2 longs.
            if (domain != null) bits = new long[(domain.length + 63) >>> 6];
        }

        @Override
        public boolean test(IListElement<?> element) {
            if (fallback != null) return fallback.add(element);
            // An exact class comparison, so subclasses and other IListElement types always take
            // the HashSet route.
            if (element == null || element.getClass() != ListElement.class) return fallback(element);
            int id = element.getCreatedIndex();
            if (id < 0 || id > MAX_INDEX) return fallback(element);

            if (domain != null) {
                // A bit is only meaningful if the element is the very object stored at domain[id].
                if (id >= domain.length || domain[id] != element) return fallback(element);
                int word = id >>> 6;
                // A Java long shift uses only the low 6 bits of id, so id 70 maps to word 1, bit
                // 6.
                long bit = 1L << id;
                if ((bits[word] & bit) != 0L) return false;
                bits[word] |= bit;
                size++;
                return true;
            }

            // The array starts at max(32, id+1) and then grows to the larger of id+1 or double its
            // length, capped at 65,536. For example, length 32 with id 40 grows to 64.
            if (indexed == null) indexed = new IListElement<?>[Math.max(32, id + 1)];
            else if (id >= indexed.length) {
                indexed = Arrays.copyOf(
                        indexed,
                        Math.min(65_536, Math.max(id + 1, indexed.length << 1))
                );
            }
            IListElement<?> previous = indexed[id];
            // The same object again is a duplicate; a different object at the same index cannot be
            // told apart by index, so it moves to the HashSet.
            if (previous == element) return false;
            if (previous != null) return fallback(element);
            indexed[id] = element;
            size++;
            return true;
        }

        private boolean fallback(IListElement<?> element) {
            // The set is sized from the elements seen so far and loaded from the bitset or array.
            // From here on, duplicates are judged by equals and hashCode rather than by identity.
            fallback = new HashSet<>(Math.max(16, size * 4 / 3 + 1));
            if (bits != null) {
                for (int word = 0; word < bits.length; word++) {
                    // x &= x-1 clears the lowest set bit each pass, and numberOfTrailingZeros
                    // gives that bit's position within the word.
                    for (long selected = bits[word]; selected != 0L; selected &= selected - 1L) {
                        fallback.add(domain[(word << 6) + Long.numberOfTrailingZeros(selected)]);
                    }
                }
                bits = null;
            }
            if (indexed != null) {
                for (IListElement<?> previous : indexed) if (previous != null) fallback.add(previous);
                indexed = null;
            }
            return fallback.add(element);
        }
    }
}
