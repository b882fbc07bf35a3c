/*
 * Chooses how search result streams drop repeated elements, based on two JVM switches read once at
 * class load. The sequential path filters with a stateful Seen predicate. Seen tracks plain
 * ListElements by created index, either in a bitmap over a caller-supplied domain array or in a
 * growable array, and moves everything into a HashSet the first time an element cannot be tracked
 * that way. The other path hands RecipeDistinct a factory for fresh Seen instances. With indexing
 * disabled, both paths use Stream.distinct.
 */
package org.galderen.jeirewired.neo12111.shared.jeirewired;

import java.util.Arrays;
import java.util.HashSet;
import java.util.function.Predicate;
import java.util.stream.Stream;

import mezz.jei.gui.ingredients.IListElement;
import mezz.jei.gui.ingredients.ListElement;

/**
 * Removes duplicate elements from search results. Plain {@code ListElement}s are tracked by their
 * created index; anything else switches the filter over to a {@code HashSet}.
 */
public final class SearchDistinct {
    private static final boolean ENABLED = !Boolean.getBoolean("jeirewired.disableIndexedDistinct");
    private static final boolean DIRECT =
            !Boolean.getBoolean("jeirewired.disableSequentialDistinct");
    /**
     * Largest created index tracked without the HashSet; it also caps the growable array at 65536
     * slots.
     */
    private static final int MAX_INDEX = 0xffff;

    private SearchDistinct() {
    }

    /** Runs an empty pipeline once so the classes involved are loaded ahead of first use. */
    static void prewarm() {
        sequential(Stream.empty(), null).toList();
    }

    public static Stream<IListElement<?>> sequential(
            Stream<IListElement<?>> input, IListElement<?>[] domain) {
        if (!DIRECT) {
            return distinct(input, domain);
        }
        // Seen holds unsynchronized mutable state, so it is used as a filter only on sequential
        // streams; parallel ones fall back to Stream.distinct.
        if (ENABLED && !input.isParallel()) {
            return input.filter(new Seen(domain));
        }
        return input.distinct();
    }

    public static Stream<IListElement<?>> distinct(Stream<IListElement<?>> input) {
        return distinct(input, null);
    }

    public static Stream<IListElement<?>> distinct(
            Stream<IListElement<?>> input, IListElement<?>[] domain) {
        // The factory ignores its argument; each invocation builds a new Seen over the same
        // domain.
        return ENABLED ? RecipeDistinct.distinct(input, reuse -> new Seen(domain)) : input.distinct();
    }

    /**
     * Runs in one of three modes. A domain bitmap is used when a domain is given, an id-indexed
     * array when it is not, and a HashSet after any element fails the indexed checks; the mode
     * only ever moves toward the HashSet.
     */
    private static final class Seen implements Predicate<IListElement<?>> {
        private final IListElement<?>[] domain;
        private long[] bits;
        private IListElement<?>[] indexed;
        private HashSet<IListElement<?>> fallback;
        private int size;

        private Seen(IListElement<?>[] domain) {
            this.domain = domain;
            if (domain != null) {
                // One bit per domain slot, rounded up to whole longs: a domain of 130 elements
                // needs (130 + 63) >>> 6 = 3 words.
                bits = new long[(domain.length + 63) >>> 6];
            }
        }

        @Override
        public boolean test(IListElement<?> element) {
            if (fallback != null) {
                return fallback.add(element);
            }
            // Only exact ListElement instances are indexed; null and subclasses go straight to the
            // HashSet.
            if (element == null || element.getClass() != ListElement.class) {
                return fallback(element);
            }
            int id = element.getCreatedIndex();
            if (id < 0 || id > MAX_INDEX) {
                return fallback(element);
            }
            if (domain != null) {
                // An element that is not the one stored at its own index in the domain can't be
                // keyed by that index.
                if (id >= domain.length || domain[id] != element) {
                    return fallback(element);
                }
                int word = id >>> 6;
                // Java masks a long shift count to its low six bits, so id 70 lands in word 1 at
                // bit 6.
                long bit = 1L << id;
                if ((bits[word] & bit) != 0L) {
                    return false;
                }
                bits[word] |= bit;
                size++;
                return true;
            }
            if (indexed == null) {
                // The first array holds at least 32 slots, or enough for the first id.
                indexed = new IListElement<?>[Math.max(32, id + 1)];
            } else if (id >= indexed.length) {
                // Grows to the larger of id + 1 and double the length, never past 65536: length 32
                // and id 40 gives 64.
                indexed = Arrays.copyOf(indexed, Math.min(MAX_INDEX + 1, Math.max(id + 1, indexed.length * 2)));
            }
            IListElement<?> previous = indexed[id];
            if (previous == element) {
                return false;
            }
            // Two distinct elements sharing a created index can't share a slot, so tracking
            // switches to the HashSet.
            if (previous != null) {
                return fallback(element);
            }
            indexed[id] = element;
            size++;
            return true;
        }

        private boolean fallback(IListElement<?> element) {
            // Sized so the elements already accepted fit under HashSet's default 0.75 load factor:
            // 30 accepted gives capacity 41.
            fallback = new HashSet<>(Math.max(16, size * 4 / 3 + 1));
            if (bits != null) {
                for (int word = 0; word < bits.length; word++) {
                    // Visits each set bit: numberOfTrailingZeros gives its position, and selected
                    // & (selected - 1) clears the lowest set bit.
                    for (long selected = bits[word]; selected != 0L; selected &= selected - 1L) {
                        fallback.add(domain[(word << 6) + Long.numberOfTrailingZeros(selected)]);
                    }
                }
                // Clearing the bitmap and array keeps every later call on the HashSet branch.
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
