/*
 * Removes repeated JEI list elements from a stream. sequential filters a sequential stream with a
 * stateful Seen predicate and leaves parallel streams to Stream.distinct, while distinct hands a
 * Seen factory to RecipeDistinct. Two system properties, read once, can turn off the Seen path or
 * send sequential through distinct. Seen tracks elements by created index, in a bitmap over a
 * domain array or in a growable array, and moves to a HashSet for anything it cannot index.
 */
package org.galderen.jeirewired.fabric2612.shared.jeirewired;

import java.util.Arrays;
import java.util.HashSet;
import java.util.function.Predicate;
import java.util.stream.Stream;

import mezz.jei.gui.ingredients.IListElement;
import mezz.jei.gui.ingredients.ListElement;

/**
 * Identity-based deduplication of JEI list elements, keyed by each {@code ListElement}'s
 * created index. Elements that cannot be tracked by index switch the filter to a
 * {@code HashSet}.
 */
public final class SearchDistinct {
    private static final boolean ENABLED = !Boolean.getBoolean("jeirewired.disableIndexedDistinct");
    private static final boolean DIRECT = !Boolean.getBoolean("jeirewired.disableSequentialDistinct");
    /**
     * Highest created index tracked by bitmap or array; negative or larger indices go to the
     * HashSet.
     */
    private static final int MAX_INDEX = 0xFFFF;

    private SearchDistinct() {
    }

    /** Runs an empty stream through the sequential distinct path once. */
    static void prewarm() {
        sequential(Stream.empty(), null).toList();
    }

    public static Stream<IListElement<?>> sequential(Stream<IListElement<?>> input, IListElement<?>[] domain) {
        if (!DIRECT) {
            return distinct(input, domain);
        }
        // Seen keeps unsynchronized state, so it is used only on sequential streams.
        return ENABLED && !input.isParallel() ? input.filter(new Seen(domain)) : input.distinct();
    }

    public static Stream<IListElement<?>> distinct(Stream<IListElement<?>> input) {
        return distinct(input, null);
    }

    public static Stream<IListElement<?>> distinct(Stream<IListElement<?>> input, IListElement<?>[] domain) {
        return ENABLED ? RecipeDistinct.distinct(input, reuse -> new Seen(domain)) : input.distinct();
    }

    private static final class Seen implements Predicate<IListElement<?>> {
        private IListElement<?>[] indexed;
        private HashSet<IListElement<?>> fallback;
        /**
         * Number of elements accepted through the bitmap or array, used only to size the HashSet
         * at the switch.
         */
        private int size;
        private final IListElement<?>[] domain;
        private long[] bits;

        private Seen(IListElement<?>[] domain) {
            this.domain = domain;
            if (domain != null) {
                // One bit per domain slot, rounded up to whole 64-bit words: a 100-element domain
                // needs 2 words.
                bits = new long[((domain.length + 63) >>> 6)];
            }
        }

        @Override
        public boolean test(IListElement<?> element) {
            // After the switch every element goes through the HashSet, which compares by equals
            // and hashCode.
            if (fallback != null) {
                return fallback.add(element);
            }
            // Only exact ListElement instances are indexed; subclasses and null go to the HashSet.
            if (element == null || element.getClass() != ListElement.class) {
                return fallback(element);
            }
            int id = element.getCreatedIndex();
            if (id >= 0 && id <= MAX_INDEX) {
                if (domain != null) {
                    // The index counts only if the domain holds this very instance at that slot.
                    if (id < domain.length && domain[id] == element) {
                        int word = id >>> 6;
                        // The shift uses id modulo 64, so id 70 maps to word 1, bit 6.
                        long bit = 1L << id;
                        if ((bits[word] & bit) != 0L) {
                            return false;
                        }
                        bits[word] |= bit;
                        size++;
                        return true;
                    }
                    return fallback(element);
                }
                if (indexed == null) {
                    // Without a domain the array starts at 32 slots, or just past id if that is
                    // larger.
                    indexed = new IListElement<?>[Math.max(32, id + 1)];
                } else if (id >= indexed.length) {
                    // Doubles or jumps to id + 1, whichever is larger, capped at 65,536 slots:
                    // length 32 with id 40 grows to 64.
                    indexed = Arrays.copyOf(indexed, Math.min(MAX_INDEX + 1, Math.max(id + 1, indexed.length * 2)));
                }
                IListElement<?> previous = indexed[id];
                if (previous == element) {
                    return false;
                }
                // A different element with the same index cannot share the slot, so tracking moves
                // to the HashSet.
                if (previous != null) {
                    return fallback(element);
                }
                indexed[id] = element;
                size++;
                return true;
            }
            return fallback(element);
        }

        private boolean fallback(IListElement<?> element) {
            // Capacity sized for the default 0.75 load factor: 30 tracked elements request 41.
            fallback = new HashSet<>(Math.max(16, size * 4 / 3 + 1));
            if (bits != null) {
                for (int word = 0; word < bits.length; word++) {
                    // Walks only set bits: selected &= selected - 1 clears the lowest one each
                    // pass, and numberOfTrailingZeros gives its position.
                    for (long selected = bits[word]; selected != 0L; selected &= selected - 1L) {
                        fallback.add(domain[(word << 6) + Long.numberOfTrailingZeros(selected)]);
                    }
                }
                bits = null;
            }
            if (indexed != null) {
                for (IListElement<?> previous : indexed) {
                    if (previous != null) {
                        fallback.add(previous);
                    }
                }
                indexed = null;
            }
            return fallback.add(element);
        }
    }
}
