/*
 * Removes repeated list elements from a stream with a stateful seen-tracker that keys plain
 * ListElement instances by their created index instead of hashing them. With a domain array whose
 * slot at each index holds that same element, the seen state is a bit set; without one, elements
 * go into a growing array indexed by created index. Any element that fits neither path switches
 * the tracker for good to a HashSet seeded with everything seen so far. System properties can turn
 * index tracking off, which leaves Stream.distinct, or send sequential streams through
 * RecipeDistinct.
 */
package org.galderen.jeirewired.fabric1201.shared.jeirewired;

import java.util.Arrays;
import java.util.HashSet;
import java.util.function.Predicate;
import java.util.stream.Stream;

import mezz.jei.gui.ingredients.IListElement;
import mezz.jei.gui.ingredients.ListElement;

public final class SearchDistinct {
    /**
     * When jeirewired.disableIndexedDistinct is true, every route ends in Stream.distinct.
     */
    private static final boolean ENABLED = !Boolean.getBoolean("jeirewired.disableIndexedDistinct");
    // When disabled, sequential streams are routed through distinct(input, domain) instead.
    private static final boolean DIRECT = !Boolean.getBoolean("jeirewired.disableSequentialDistinct");
    /**
     * Created indexes above this are tracked by hashing, so the indexed array never grows past
     * 65_536 slots.
     */
    private static final int MAX_INDEX = 65_535;

    private SearchDistinct() {
    }

    /**
     * Consumes an empty stream through sequential; with no elements Seen.test never runs, so only
     * the pipeline setup is exercised.
     */
    static void prewarm() {
        sequential(Stream.empty(), null).toList();
    }

    /**
     * Drops repeated elements, tracking plain list elements by their created index
     * and falling back to a hash set otherwise.
     */
    public static Stream<IListElement<?>> sequential(Stream<IListElement<?>> input, IListElement<?>[] domain) {
        if (!DIRECT) {
            return distinct(input, domain);
        }
        // Seen keeps unsynchronized state, so it filters only sequential streams, and parallel
        // ones use the standard distinct.
        return ENABLED && !input.isParallel()
                ? input.filter(new Seen(domain))
                : input.distinct();
    }

    public static Stream<IListElement<?>> distinct(Stream<IListElement<?>> input) {
        return distinct(input, null);
    }

    public static Stream<IListElement<?>> distinct(Stream<IListElement<?>> input, IListElement<?>[] domain) {
        // The factory ignores its argument and builds a fresh Seen sharing this domain each time
        // it is called.
        return ENABLED ? RecipeDistinct.distinct(input, reuse -> new Seen(domain)) : input.distinct();
    }

    /**
     * Filter predicate that returns true the first time an element passes and false for repeats:
     * by reference on the index paths, and by equals and hashCode once in fallback mode.
     */
    private static final class Seen implements Predicate<IListElement<?>> {
        private final IListElement<?>[] domain;
        private IListElement<?>[] indexed;
        private long[] bits;
        private HashSet<IListElement<?>> fallback;
        private int size;

        private Seen(IListElement<?>[] domain) {
            this.domain = domain;
            if (domain != null) {
                // One bit per domain slot, rounded up to whole 64-bit words; e.g. a domain of 100
                // elements needs (100 + 63) >>> 6 = 2 words.
                this.bits = new long[(domain.length + 63) >>> 6];
            }
        }

        @Override
        public boolean test(IListElement<?> element) {
            // Once the fallback set exists, every later element goes straight to it.
            if (this.fallback != null) {
                return this.fallback.add(element);
            }
            // Only exact ListElement instances are tracked by created index; subclasses, other
            // implementations and null use the hash set.
            if (element == null || element.getClass() != ListElement.class) {
                return this.fallback(element);
            }

            int id = element.getCreatedIndex();
            if (id < 0 || id > MAX_INDEX) {
                return this.fallback(element);
            }

            if (this.domain != null) {
                // The bit path requires domain[id] to be this very element, so each bit stands for
                // exactly one object.
                if (id >= this.domain.length || this.domain[id] != element) {
                    return this.fallback(element);
                }
                int word = id >>> 6;
                // Java shifts a long by the low six bits of id only, so this selects the bit
                // within its word; e.g. id 70 is word 1, bit 6.
                long bit = 1L << id;
                if ((this.bits[word] & bit) != 0L) {
                    return false;
                }
                this.bits[word] |= bit;
                this.size++;
                return true;
            }

            if (this.indexed == null) {
                this.indexed = new IListElement<?>[Math.max(32, id + 1)];
            } else if (id >= this.indexed.length) {
                // Grows to at least id + 1, or to double the length if that is larger, capped at
                // 65_536; e.g. length 32 and id 40 gives 64.
                this.indexed = Arrays.copyOf(this.indexed, Math.min(65_536, Math.max(id + 1, this.indexed.length * 2)));
            }
            IListElement<?> previous = this.indexed[id];
            if (previous == element) {
                return false;
            }
            // A different element with the same created index cannot be told apart by index, so
            // tracking switches to hashing.
            if (previous != null) {
                return this.fallback(element);
            }
            this.indexed[id] = element;
            this.size++;
            return true;
        }

        private boolean fallback(IListElement<?> element) {
            // Sized so that size entries fit under the default 0.75 load factor without rehashing;
            // e.g. a size of 30 gives a capacity of 41.
            this.fallback = new HashSet<>(Math.max(16, this.size * 4 / 3 + 1));
            if (this.bits != null) {
                for (int word = 0; word < this.bits.length; word++) {
                    // Visits each set bit by clearing the lowest one on each step and maps it back
                    // to its domain element.
                    for (long selected = this.bits[word]; selected != 0L; selected &= selected - 1L) {
                        this.fallback.add(this.domain[(word << 6) + Long.numberOfTrailingZeros(selected)]);
                    }
                }
                // Nulling the index structures means test never consults them again.
                this.bits = null;
            }
            if (this.indexed != null) {
                for (IListElement<?> previous : this.indexed) {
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
