/*
 * Removes repeated list elements from search streams. Seen is a stateful predicate that remembers
 * accepted elements by created index, using a bitset when a domain array is given or a growable
 * array when it is not. When an element cannot be placed that way, Seen moves everything it has
 * accepted into a HashSet and uses only that set from then on. Two system properties choose
 * between this filter, delegation to RecipeDistinct, and plain Stream.distinct().
 */
package org.galderen.jeirewired.neo1211.shared.jeirewired;

import java.util.Arrays;
import java.util.HashSet;
import java.util.function.Predicate;
import java.util.stream.Stream;

import mezz.jei.gui.ingredients.IListElement;
import mezz.jei.gui.ingredients.ListElement;

/**
 * Identity-based distinct for filtered ingredient lists. Plain {@link ListElement}s are tracked by
 * their created index; anything else switches the filter to a {@link HashSet}.
 */
public final class SearchDistinct {
    /**
     * When disableIndexedDistinct is true, both entry points use plain Stream.distinct().
     */
    private static final boolean ENABLED =
            !Boolean.getBoolean("jeirewired.disableIndexedDistinct");
    /**
     * When DIRECT is false, sequential streams are routed through distinct(input, domain), and so
     * through RecipeDistinct, instead of being filtered directly.
     */
    private static final boolean DIRECT =
            !Boolean.getBoolean("jeirewired.disableSequentialDistinct");
    /**
     * Created indexes above this go to the HashSet, so the index array never exceeds 65_536 slots.
     */
    private static final int MAX_INDEX = 65_535;

    private SearchDistinct() {
    }

    /**
     * A null domain means the Seen made here allocates no bitset.
     */
    static void prewarm() {
        // Loads the classes used by the distinct path ahead of first use.
        sequential(Stream.empty(), null).toList();
    }

    /**
     * Distinct for sequential search streams using the index-based filter; parallel streams keep
     * the plain {@code distinct()}.
     */
    public static Stream<IListElement<?>> sequential(
            final Stream<IListElement<?>> input,
            final IListElement<?>[] domain
    ) {
        if (!DIRECT) {
            return distinct(input, domain);
        }
        // The stateful filter is only safe on a sequential stream.
        return ENABLED && !input.isParallel() ? input.filter(new Seen(domain)) : input.distinct();
    }

    public static Stream<IListElement<?>> distinct(final Stream<IListElement<?>> input) {
        return distinct(input, null);
    }

    /**
     * Passes RecipeDistinct a factory that builds a new Seen over the given domain each time it is
     * called. The factory ignores its argument.
     */
    public static Stream<IListElement<?>> distinct(
            final Stream<IListElement<?>> input,
            final IListElement<?>[] domain
    ) {
        return ENABLED
                ? RecipeDistinct.distinct(input, reuse -> new Seen(domain))
                : input.distinct();
    }

    /**
     * Keeps one of three modes at a time: a domain bitset, an index-addressed array, or the
     * fallback HashSet. Once the HashSet exists, the other two are discarded.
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
                // One bit per domain slot, with the word count rounded up. Example: a domain of
                // 100 elements needs 2 longs.
                this.bits = new long[(domain.length + 63) >>> 6];
            }
        }

        @Override
        public boolean test(final IListElement<?> element) {
            if (this.fallback != null) {
                return this.fallback.add(element);
            }
            // Only exact ListElement instances can be tracked by index. Subclasses and null go to
            // the HashSet, which accepts null.
            if (element == null || element.getClass() != ListElement.class) {
                return this.fallback(element);
            }
            final int id = element.getCreatedIndex();
            if (id < 0 || id > MAX_INDEX) {
                return this.fallback(element);
            }
            if (this.domain != null) {
                // In domain mode the bit stands for the element only when domain[id] is that very
                // object. Any other element goes to the HashSet.
                if (id >= this.domain.length || this.domain[id] != element) {
                    return this.fallback(element);
                }
                final int word = id >>> 6;
                // A Java long shift uses only the low 6 bits of id. Example: id 70 gives word 1,
                // bit 6.
                final long bit = 1L << id;
                if ((this.bits[word] & bit) != 0L) {
                    return false;
                }
                this.bits[word] |= bit;
                ++this.size;
                return true;
            }
            if (this.indexed == null) {
                // The first array has at least 32 slots. Example: a first id of 100 allocates 101
                // slots.
                this.indexed = new IListElement<?>[Math.max(32, id + 1)];
            } else if (id >= this.indexed.length) {
                // Growth doubles the array but reaches at least id+1, capped at 65_536. Example:
                // length 32 and id 40 give 64; length 32 and id 200 give 201.
                final int required = id + 1;
                this.indexed = Arrays.copyOf(
                        this.indexed,
                        Math.min(MAX_INDEX + 1, Math.max(required, this.indexed.length * 2))
                );
            }
            final IListElement<?> previous = this.indexed[id];
            if (previous == element) {
                return false;
            }
            // A different element already holds this created index, so the slot cannot tell the
            // two apart.
            if (previous != null) {
                return this.fallback(element);
            }
            this.indexed[id] = element;
            ++this.size;
            return true;
        }

        /**
         * Copies every element accepted so far into the new set, sized at size*4/3+1 so the
         * default 0.75 load factor avoids rehashing. Dropping bits and indexed sends all later
         * tests straight to the HashSet check at the top of test.
         */
        private boolean fallback(final IListElement<?> element) {
            this.fallback = new HashSet<>(Math.max(16, this.size * 4 / 3 + 1));
            if (this.bits != null) {
                for (int word = 0; word < this.bits.length; ++word) {
                    // selected &= selected - 1 clears the lowest set bit on each pass, and the
                    // trailing-zero count gives its position. Example: word 1 holding 0b101 adds
                    // domain[64] and domain[66].
                    for (long selected = this.bits[word]; selected != 0L; selected &= selected - 1L) {
                        this.fallback.add(this.domain[(word << 6) + Long.numberOfTrailingZeros(selected)]);
                    }
                }
                this.bits = null;
            }
            if (this.indexed != null) {
                for (final IListElement<?> previous : this.indexed) {
                    if (previous != null) {
                        this.fallback.add(previous);
                    }
                }
                this.indexed = null;
            }
            return this.fallback.add(element);
        }
    }
}
