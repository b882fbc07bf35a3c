/*
 * Removes duplicate list elements from a stream, preferring a stateful filter that records
 * elements by their created index over hashing them. Two system properties pick the route: with
 * the sequential switch off every call goes through distinct, with the indexed switch off or a
 * parallel stream Stream.distinct is used, and otherwise one Seen predicate filters the stream
 * directly. Seen marks elements in a bitset when a domain array is given, in a growable array
 * indexed by created index when not, and moves everything into a HashSet the first time an element
 * fits neither.
 */
package org.galderen.jeirewired.fabric262.shared.jeirewired;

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
     * Largest created index the fast paths accept, which bounds the indexed array at 65536 slots.
     */
    private static final int MAX_INDEX = 0xFFFF;

    private SearchDistinct() {
    }

    static void prewarm() {
        // Runs the sequential path once over an empty stream with no domain, so the classes it
        // uses are loaded before real searches; the list it yields is empty.
        sequential(Stream.empty(), null).toList();
    }

    public static Stream<IListElement<?>> sequential(
        Stream<IListElement<?>> input,
        IListElement<?>[] domain
    ) {
        if (!DIRECT) {
            return distinct(input, domain);
        }
        // Seen keeps mutable state without synchronisation, so it is applied only to sequential
        // streams.
        if (!ENABLED || input.isParallel()) {
            return input.distinct();
        }
        return input.filter(new Seen(domain));
    }

    public static Stream<IListElement<?>> distinct(Stream<IListElement<?>> input) {
        return distinct(input, null);
    }

    public static Stream<IListElement<?>> distinct(
        Stream<IListElement<?>> input,
        IListElement<?>[] domain
    ) {
        // RecipeDistinct receives a factory; each Seen it creates starts empty and shares the same
        // domain array.
        return ENABLED
            ? RecipeDistinct.distinct(input, reuse -> new Seen(domain))
            : input.distinct();
    }

    private static final class Seen implements Predicate<IListElement<?>> {
        private final IListElement<?>[] domain;
        private long[] bits;
        private IListElement<?>[] indexed;
        private HashSet<IListElement<?>> fallback;
        /**
         * Count of elements accepted by the fast paths, used only to presize the fallback HashSet.
         */
        private int size;

        private Seen(IListElement<?>[] domain) {
            this.domain = domain;
            if (domain != null) {
                // One bit per domain slot, rounded up to whole longs: a domain of 100 elements
                // needs (100 + 63) >>> 6 = 2 words.
                bits = new long[(domain.length + 63) >>> 6];
            }
        }

        @Override
        public boolean test(IListElement<?> element) {
            // Once in fallback mode every element goes straight to the HashSet, whose add returns
            // false for duplicates.
            if (fallback != null) {
                return fallback.add(element);
            }
            // Only exact ListElement instances use the fast paths; null and subclasses switch to
            // hashing.
            if (element == null || element.getClass() != ListElement.class) {
                return fallback(element);
            }
            int id = element.getCreatedIndex();
            if (id < 0 || id > MAX_INDEX) {
                return fallback(element);
            }
            if (domain != null) {
                // The index must lead back to this very object in the domain, otherwise two
                // different elements could share one bit.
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
                indexed = new IListElement<?>[Math.max(32, id + 1)];
            } else if (id >= indexed.length) {
                // Growth at least doubles and is capped at 65536 slots, which still fits any id up
                // to MAX_INDEX; length 32 and id 40 give 64.
                indexed = Arrays.copyOf(
                    indexed,
                    Math.min(MAX_INDEX + 1, Math.max(id + 1, indexed.length * 2))
                );
            }
            IListElement<?> previous = indexed[id];
            if (previous == element) {
                return false;
            }
            // Another element already holds this index, so position can no longer tell them apart
            // and the filter switches to hashing.
            if (previous != null) {
                return fallback(element);
            }
            indexed[id] = element;
            size++;
            return true;
        }

        private boolean fallback(IListElement<?> element) {
            // Sized from the fast-path count so the migration need not rehash: 300 accepted
            // elements give 401.
            fallback = new HashSet<>(Math.max(16, size * 4 / 3 + 1));
            if (bits != null) {
                for (int word = 0; word < bits.length; word++) {
                    long selected = bits[word];
                    while (selected != 0L) {
                        // numberOfTrailingZeros finds the lowest set bit, and selected &= selected
                        // - 1 clears it, so each marked domain slot is added once.
                        fallback.add(domain[(word << 6) + Long.numberOfTrailingZeros(selected)]);
                        selected &= selected - 1L;
                    }
                }
                // Dropping the fast-path structures leaves the HashSet as the only record, which
                // the check at the top of test relies on.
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
