/*
 * Removes duplicate JEI list elements from a stream. When indexed mode is on and the stream is
 * sequential, a stateful Seen filter tracks elements by their creation index. It switches to a
 * HashSet once an element cannot be tracked that way. Otherwise the stream's own distinct is used.
 * Two system properties, read once at class load, can turn off the indexed tracking or the direct
 * sequential path.
 */
package org.galderen.jeirewired.forge1211.shared.jeirewired;

import java.util.Arrays;
import java.util.HashSet;
import java.util.function.Predicate;
import java.util.stream.Stream;

import mezz.jei.gui.ingredients.IListElement;
import mezz.jei.gui.ingredients.ListElement;

public final class SearchDistinct {
    private static final boolean ENABLED =
        !Boolean.getBoolean("jeirewired.disableIndexedDistinct");
    private static final boolean DIRECT =
        !Boolean.getBoolean("jeirewired.disableSequentialDistinct");
    /**
     * Largest creation index tracked without hashing; higher indexes go to the HashSet fallback,
     * and the sparse array never grows past 65,536 slots.
     */
    private static final int MAX_INDEX = 0xffff;

    private SearchDistinct() {
    }

    /**
     * Builds and drains an empty pipeline, which constructs a Seen with no domain but never tests
     * an element.
     */
    static void prewarm() {
        sequential(Stream.empty(), null).toList();
    }

    public static Stream<IListElement<?>> sequential(
        final Stream<IListElement<?>> input,
        final IListElement<?>[] domain
    ) {
        if (!DIRECT) {
            return distinct(input, domain);
        }
        // Seen holds mutable state without synchronization, so this filter is applied only to
        // sequential streams; each call creates its own Seen.
        if (ENABLED && !input.isParallel()) {
            return input.filter(new Seen(domain));
        }
        return input.distinct();
    }

    public static Stream<IListElement<?>> distinct(final Stream<IListElement<?>> input) {
        return distinct(input, null);
    }

    public static Stream<IListElement<?>> distinct(
        final Stream<IListElement<?>> input,
        final IListElement<?>[] domain
    ) {
        // Each Seen comes from the factory passed to RecipeDistinct; the factory's argument is
        // ignored and every Seen reads the same domain array.
        return ENABLED ? RecipeDistinct.distinct(input, ignored -> new Seen(domain)) : input.distinct();
    }

    /**
     * Tracks seen elements by their creation index: a bitset over the domain when one is given,
     * otherwise a sparse array; anything that doesn't fit either switches to a hash set.
     */
    private static final class Seen implements Predicate<IListElement<?>> {
        private IListElement<?>[] indexed;
        private HashSet<IListElement<?>> fallback;
        private int size;
        private final IListElement<?>[] domain;
        private long[] bits;

        private Seen(final IListElement<?>[] domain) {
            this.domain = domain;
            if (domain != null) {
                // One bit per domain slot, 64 to a word; a domain of 100 elements needs 2 words.
                bits = new long[(domain.length + 63) >>> 6];
            }
        }

        @Override
        public boolean test(final IListElement<?> element) {
            // Once switched to hashing, every later element goes straight to the set, and
            // duplicates are then judged by equals and hashCode rather than by identity.
            if (fallback != null) {
                return fallback.add(element);
            }
            // Only exact ListElement instances are indexed; subclasses and null go to the HashSet,
            // which accepts null.
            if (element == null || element.getClass() != ListElement.class) {
                return fallback(element);
            }
            final int id = element.getCreatedIndex();
            if (id < 0 || id > MAX_INDEX) {
                return fallback(element);
            }

            if (domain != null) {
                // The index identifies an element only if the domain holds that same instance at
                // that position; anything else is hashed instead.
                if (id >= domain.length || domain[id] != element) {
                    return fallback(element);
                }
                final int word = id >>> 6;
                // Java masks long shift counts to six bits, so id 70 lands in word 1 at bit 6.
                final long bit = 1L << id;
                if ((bits[word] & bit) != 0L) {
                    return false;
                }
                bits[word] |= bit;
                size++;
                return true;
            }

            if (indexed == null) {
                // Starts at no fewer than 32 slots. Growth doubles the length but reaches at least
                // id+1 and stops at 65,536; for example, length 32 with id 40 grows to 64.
                indexed = new IListElement<?>[Math.max(32, id + 1)];
            } else if (id >= indexed.length) {
                indexed = Arrays.copyOf(
                    indexed,
                    Math.min(MAX_INDEX + 1, Math.max(id + 1, indexed.length * 2))
                );
            }
            final IListElement<?> previous = indexed[id];
            if (previous == element) {
                return false;
            }
            // A different element already holds this creation index, so the index no longer
            // identifies elements uniquely and tracking moves to hashing.
            if (previous != null) {
                return fallback(element);
            }

            indexed[id] = element;
            size++;
            return true;
        }

        // Moves everything seen so far into a hash set and keeps using it from then on.
        private boolean fallback(final IListElement<?> element) {
            // Presized for the elements seen so far; for example, size 300 gives an initial
            // capacity of 401.
            fallback = new HashSet<>(Math.max(16, (size * 4 / 3) + 1));
            if (bits != null) {
                for (int word = 0; word < bits.length; word++) {
                    // Walks the set bits by clearing the lowest one each step, mapping each bit
                    // back to its domain element.
                    for (long selected = bits[word]; selected != 0L; selected &= selected - 1L) {
                        fallback.add(domain[(word << 6) + Long.numberOfTrailingZeros(selected)]);
                    }
                }
                bits = null;
            }
            if (indexed != null) {
                for (final IListElement<?> previous : indexed) {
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
