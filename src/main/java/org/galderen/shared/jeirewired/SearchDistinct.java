/*
 * Removes repeated list elements from search streams, tracking them by created index instead of
 * hashing where it can. Two switches, read once from system properties, choose between the
 * index-tracking predicate, RecipeDistinct and the standard Stream.distinct. The index tracker
 * uses a bit set over a supplied element array, or a growable array keyed by index, and moves to a
 * HashSet once an element breaks those rules.
 */
package org.galderen.shared.jeirewired;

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
     * Largest created index the array paths accept; any larger index goes to the hash set.
     */
    private static final int MAX_INDEX = 65_535;

    private SearchDistinct() {
    }

    /**
     * Runs the sequential path over an empty stream, which loads and initializes the classes it
     * uses before a real search reaches them.
     */
    static void prewarm() {
        sequential(Stream.empty(), null).toList();
    }

    public static Stream<IListElement<?>> sequential(
            Stream<IListElement<?>> input,
            IListElement<?>[] domain
    ) {
        if (!DIRECT) return distinct(input, domain);
        // Seen keeps unsynchronized state, so it filters only sequential streams, and parallel
        // ones use Stream.distinct. Used as a filter, it passes the first occurrence of an element
        // and drops the later ones.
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
        // Each Seen that the factory makes starts empty; the factory ignores its argument.
        return ENABLED
                ? RecipeDistinct.distinct(input, reuse -> new Seen(domain))
                : input.distinct();
    }

    private static final class Seen implements Predicate<IListElement<?>> {
        private final IListElement<?>[] domain;
        private IListElement<?>[] indexed;
        private long[] bits;
        private HashSet<IListElement<?>> fallback;
        /**
         * Count of accepted elements, used only to size the fallback HashSet.
         */
        private int size;

        private Seen(IListElement<?>[] domain) {
            this.domain = domain;
            // One bit per domain slot, packed into 64-bit words.
            if (domain != null) bits = new long[(domain.length + 63) >>> 6];
        }

        @Override
        public boolean test(IListElement<?> element) {
            if (fallback != null) return fallback.add(element);
            // Only elements whose class is exactly ListElement take the index paths; null and
            // subclasses go to the hash set.
            if (element == null || element.getClass() != ListElement.class) return fallback(element);
            int id = element.getCreatedIndex();
            if (id < 0 || id > MAX_INDEX) return fallback(element);
            if (domain != null) {
                // The bit path requires the element to be the very object stored at its index in
                // the domain; any other object falls back.
                if (id >= domain.length || domain[id] != element) return fallback(element);
                int word = id >>> 6;
                // Java uses only the low six bits of a long shift count, so id 70 sets bit 6 of
                // word 1.
                long bit = 1L << id;
                if ((bits[word] & bit) != 0L) return false;
                bits[word] |= bit;
                size++;
                return true;
            }
            // The array grows to at least id + 1 and at least double its length, capped at
            // MAX_INDEX + 1. From the first 32 slots, id 100 makes 101 slots.
            if (indexed == null) indexed = new IListElement<?>[Math.max(32, id + 1)];
            else if (id >= indexed.length) indexed = Arrays.copyOf(
                    indexed,
                    Math.min(MAX_INDEX + 1, Math.max(id + 1, indexed.length * 2))
            );
            IListElement<?> previous = indexed[id];
            if (previous == element) return false;
            // A different object already holding this index cannot be told apart by index, so
            // tracking switches to equality hashing.
            if (previous != null) return fallback(element);
            indexed[id] = element;
            size++;
            return true;
        }

        // Moves everything seen so far into a hash set and uses it from now on.
        private boolean fallback(IListElement<?> element) {
            // A capacity of size*4/3+1 holds every accepted element under HashSet's default 0.75
            // load factor without resizing.
            fallback = new HashSet<>(Math.max(16, size * 4 / 3 + 1));
            if (bits != null) {
                for (int word = 0; word < bits.length; word++) {
                    // Clearing the lowest set bit each pass visits only the set bits, and the
                    // trailing-zero count gives the position: word 1, bit 3 maps to domain[67].
                    for (long selected = bits[word]; selected != 0; selected &= selected - 1) {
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
