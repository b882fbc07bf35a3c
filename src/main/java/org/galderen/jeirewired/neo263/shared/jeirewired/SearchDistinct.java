/*
 * Removes repeated list elements from search result streams. When enabled, a stateful predicate
 * tracks the elements seen so far by their created index, in a bit set over a supplied domain
 * array or in a growable array. Once an element can't be placed that way, the predicate switches
 * for good to a HashSet. With the indexed predicate turned off by its system property, plain
 * Stream.distinct is used.
 */
package org.galderen.jeirewired.neo263.shared.jeirewired;

import java.util.Arrays;
import java.util.HashSet;
import java.util.function.Predicate;
import java.util.stream.Stream;

import mezz.jei.gui.ingredients.IListElement;
import mezz.jei.gui.ingredients.ListElement;

public final class SearchDistinct {
    private static final boolean ENABLED = !Boolean.getBoolean("jeirewired.disableIndexedDistinct");
    private static final boolean DIRECT = !Boolean.getBoolean("jeirewired.disableSequentialDistinct");
    private static final int MAX_INDEX = 0xFFFF;

    private SearchDistinct() {
    }

    static void prewarm() {
        sequential(Stream.empty(), null).toList();
    }

    /**
     * Seen keeps unsynchronized state, so only sequential streams get it directly and a parallel
     * stream uses Stream.distinct; with the direct path disabled, the call goes through distinct
     * instead.
     */
    public static Stream<IListElement<?>> sequential(Stream<IListElement<?>> input, IListElement<?>[] domain) {
        if (!DIRECT) return distinct(input, domain);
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
        private int size;
        private final IListElement<?>[] domain;
        private long[] bits;

        private Seen(IListElement<?>[] domain) {
            this.domain = domain;
            if (domain != null) bits = new long[(domain.length + 63) >>> 6];
        }

        @Override
        public boolean test(IListElement<?> element) {
            if (fallback != null) return fallback.add(element);
            // Only the exact ListElement class takes the indexed path; null, subclasses and other
            // implementations go to the HashSet.
            if (element == null || element.getClass() != ListElement.class) return fallback(element);
            int id = element.getCreatedIndex();
            if (id < 0 || id > MAX_INDEX) return fallback(element);
            if (domain != null) {
                // The domain path needs domain[id] to be this very object; on any mismatch the
                // index can't identify the element, so tracking falls back.
                if (id >= domain.length || domain[id] != element) return fallback(element);
                int word = id >>> 6;
                // Java masks a long shift to its low six bits, so id 70 lands in word 1 at bit 6.
                long bit = 1L << id;
                if ((bits[word] & bit) != 0L) return false;
                bits[word] |= bit;
                size++;
                return true;
            }
            if (indexed == null) indexed = new IListElement<?>[Math.max(32, id + 1)];
            else if (id >= indexed.length) indexed = Arrays.copyOf(indexed, Math.min(65_536, Math.max(id + 1, indexed.length * 2)));
            IListElement<?> previous = indexed[id];
            if (previous == element) return false;
            // A different object already holds this index, so indices no longer identify elements
            // uniquely and tracking moves to the HashSet.
            if (previous != null) return fallback(element);
            indexed[id] = element;
            size++;
            return true;
        }

        private boolean fallback(IListElement<?> element) {
            // Sized so that the default 0.75 load factor holds every element seen so far without
            // rehashing; 30 seen gives a capacity of 41.
            fallback = new HashSet<>(Math.max(16, size * 4 / 3 + 1));
            if (bits != null) {
                for (int word = 0; word < bits.length; word++) {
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
