/*
 * Removes duplicate list elements from streams with a stateful predicate that remembers elements
 * by their created index instead of hashing them. sequential filters the stream with one Seen.
 * distinct hands RecipeDistinct a factory that builds a fresh Seen. Either method uses
 * Stream.distinct when indexed distinct is disabled by a system property. An element the index
 * cannot place moves the predicate to a HashSet for the rest of the stream.
 */
package org.galderen.jeirewired.fabric263.shared.jeirewired;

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
     * Created indexes above this go straight to the HashSet; the same value caps the indexed array
     * at 65_536 slots.
     */
    private static final int MAX_INDEX = 65_535;

    private SearchDistinct() {
    }

    /**
     * Runs an empty stream with no domain through sequential; toList makes the pipeline execute
     * even though nothing passes through it.
     */
    static void prewarm() {
        sequential(Stream.empty(), null).toList();
    }

    public static Stream<IListElement<?>> sequential(Stream<IListElement<?>> input, IListElement<?>[] domain) {
        if (!DIRECT) return distinct(input, domain);
        // Seen mutates its fields without synchronization, so a parallel stream gets
        // Stream.distinct instead.
        if (!ENABLED || input.isParallel()) return input.distinct();
        return input.filter(new Seen(domain));
    }

    public static Stream<IListElement<?>> distinct(Stream<IListElement<?>> input) {
        return distinct(input, null);
    }

    public static Stream<IListElement<?>> distinct(Stream<IListElement<?>> input, IListElement<?>[] domain) {
        return ENABLED ? RecipeDistinct.distinct(input, ignored -> new Seen(domain)) : input.distinct();
    }

    // Tracks seen elements by their created index; switches to a HashSet for anything it cannot index.
    private static final class Seen implements Predicate<IListElement<?>> {
        private final IListElement<?>[] domain;
        private long[] bits;
        private IListElement<?>[] indexed;
        private HashSet<IListElement<?>> fallback;
        private int size;

        private Seen(IListElement<?>[] domain) {
            this.domain = domain;
            // One bit per domain slot, rounded up to whole longs: a domain of 100 needs (100 + 63)
            // >>> 6 = 2 longs.
            if (domain != null) this.bits = new long[domain.length + 63 >>> 6];
        }

        @Override
        public boolean test(IListElement<?> element) {
            if (fallback != null) return fallback.add(element);
            if (element == null || element.getClass() != ListElement.class) return fallback(element);

            int id = element.getCreatedIndex();
            if (id < 0 || id > MAX_INDEX) return fallback(element);
            if (domain != null) {
                // The bitset path needs domain[id] to be this very element, so each bit stands for
                // one identity.
                if (id >= domain.length || domain[id] != element) return fallback(element);
                int group = id >>> 6;
                // Java masks a long shift count to its low six bits, so id 70 lands in group 1 as
                // bit 6.
                long mask = 1L << id;
                if ((bits[group] & mask) != 0L) return false;
                bits[group] |= mask;
                size++;
                return true;
            }

            if (indexed == null) indexed = new IListElement<?>[Math.max(32, id + 1)];
            else if (id >= indexed.length) {
                // Grows to at least id + 1, doubling when that is larger, and never past 65_536
                // slots: length 32 with id 40 becomes 64.
                indexed = Arrays.copyOf(indexed, Math.min(MAX_INDEX + 1, Math.max(id + 1, indexed.length * 2)));
            }

            IListElement<?> current = indexed[id];
            if (current == element) return false;
            // Two distinct elements that share a created index can't share a slot, so the HashSet
            // takes over.
            if (current != null) return fallback(element);

            indexed[id] = element;
            size++;
            return true;
        }

        private boolean fallback(IListElement<?> element) {
            // Presized so that size entries fit under the default 0.75 load factor: 300 entries
            // ask for 401.
            fallback = new HashSet<>(Math.max(16, size * 4 / 3 + 1));
            if (bits != null) {
                for (int group = 0; group < bits.length; group++) {
                    long value = bits[group];
                    while (value != 0L) {
                        // numberOfTrailingZeros picks the lowest set bit and value &= value - 1
                        // clears it, so each marked domain element is replayed once.
                        fallback.add(domain[(group << 6) + Long.numberOfTrailingZeros(value)]);
                        value &= value - 1L;
                    }
                }
                bits = null;
            }
            if (indexed != null) {
                for (IListElement<?> previous : indexed) {
                    if (previous != null) fallback.add(previous);
                }
                indexed = null;
            }
            // From here on, duplicates are judged by equals and hashCode rather than by identity.
            return fallback.add(element);
        }
    }
}
