/*
 * Removes duplicate JEI list elements from streams, preferring a Seen predicate that tracks
 * elements by their created index instead of hashing them. Two system properties choose the route.
 * Disabling sequential distinct sends sequential calls through distinct, and disabling indexed
 * distinct makes both paths use Stream.distinct. Seen holds mutable state, so sequential only uses
 * it as a filter on non-parallel streams.
 */
package org.galderen.jeirewired.neo262.shared.jeirewired;

import java.util.Arrays;
import java.util.HashSet;
import java.util.function.Predicate;
import java.util.stream.Stream;

import mezz.jei.gui.ingredients.IListElement;
import mezz.jei.gui.ingredients.ListElement;

public final class SearchDistinct {
    private static final boolean ENABLED = !Boolean.getBoolean("jeirewired.disableIndexedDistinct");
    private static final boolean DIRECT = !Boolean.getBoolean("jeirewired.disableSequentialDistinct");
    private static final int MAX_INDEX = 65535;

    private SearchDistinct() {
    }

    /**
     * Runs an empty stream through sequential and toList, which loads and initializes this class
     * and Seen before a real search reaches them.
     */
    static void prewarm() {
        sequential(Stream.empty(), null).toList();
    }

    public static Stream<IListElement<?>> sequential(
            final Stream<IListElement<?>> stream,
            final IListElement<?>[] element
    ) {
        if (!DIRECT) {
            return distinct(stream, element);
        }
        if (ENABLED && !stream.isParallel()) {
            return stream.filter(new Seen(element));
        }
        return stream.distinct();
    }

    public static Stream<IListElement<?>> distinct(final Stream<IListElement<?>> stream) {
        return distinct(stream, null);
    }

    public static Stream<IListElement<?>> distinct(
            final Stream<IListElement<?>> stream,
            final IListElement<?>[] element
    ) {
        // The factory passed to RecipeDistinct ignores its argument and builds a new Seen on each
        // call, so no Seen state is shared between those calls.
        return ENABLED ? RecipeDistinct.distinct(stream, ignored -> new Seen(element)) : stream.distinct();
    }

    /**
     * Accepts an element the first time it appears and rejects repeats. With a domain array it
     * marks one bit per created index; without one it stores each element in a growable slot array
     * at its created index. Any element those schemes can't place switches it permanently to a
     * HashSet seeded with everything accepted so far.
     */
    private static final class Seen implements Predicate<IListElement<?>> {
        private final IListElement<?>[] domain;
        private IListElement<?>[] indexed;
        private long[] bits;
        private HashSet<IListElement<?>> fallback;
        private int size;

        private Seen(final IListElement<?>[] element) {
            domain = element;
            if (element != null) {
                // One long covers 64 indexes. Because + binds tighter than >>>, a length of 100
                // gives 163 >>> 6 = 2 words.
                bits = new long[element.length + 63 >>> 6];
            }
        }

        @Override
        public boolean test(final IListElement<?> element) {
            if (fallback != null) return fallback.add(element);
            // Only exact ListElement instances are relied on to carry a usable created index;
            // subclasses and null go to the HashSet.
            if (element == null || element.getClass() != ListElement.class) return fallback(element);
            final int index = element.getCreatedIndex();
            if (index < 0 || index > MAX_INDEX) return fallback(element);
            if (domain != null) {
                // The index is used only when the domain slot holds this very element; otherwise
                // another element could share its bit.
                if (index >= domain.length || domain[index] != element) return fallback(element);
                final int word = index >>> 6;
                // Java masks long shift counts to six bits, so index 70 lands in word 1 as bit 6.
                final long bit = 1L << index;
                if ((bits[word] & bit) != 0) return false;
                bits[word] |= bit;
                size++;
                return true;
            }
            if (indexed == null) indexed = new IListElement<?>[Math.max(32, index + 1)];
            else if (index >= indexed.length) {
                // Grows to at least index + 1 and usually doubles, capped at 65536 slots, which
                // still covers MAX_INDEX. Example: a length of 32 and index 40 give 64.
                indexed = Arrays.copyOf(indexed, Math.min(MAX_INDEX + 1, Math.max(index + 1, indexed.length * 2)));
            }
            final IListElement<?> previous = indexed[index];
            if (previous == element) return false;
            // A different element already owns this index, so the slot scheme can't tell the two
            // apart.
            if (previous != null) return fallback(element);
            indexed[index] = element;
            size++;
            return true;
        }

        private boolean fallback(final IListElement<?> element) {
            // Sized so that size entries fit under HashSet's default 0.75 load factor; a size of
            // 30 gives 41.
            fallback = new HashSet<>(Math.max(16, size * 4 / 3 + 1));
            if (bits != null) {
                for (int word = 0; word < bits.length; word++) {
                    // value &= value - 1 clears the lowest set bit, so the loop visits each marked
                    // index once.
                    for (long value = bits[word]; value != 0; value &= value - 1) {
                        final int index = (word << 6) + Long.numberOfTrailingZeros(value);
                        fallback.add(domain[index]);
                    }
                }
                // Nulling both arrays leaves only fallback set, so later test calls go straight to
                // the HashSet.
                bits = null;
            }
            if (indexed != null) {
                for (final IListElement<?> previous : indexed) {
                    if (previous != null) fallback.add(previous);
                }
                indexed = null;
            }
            return fallback.add(element);
        }
    }
}
