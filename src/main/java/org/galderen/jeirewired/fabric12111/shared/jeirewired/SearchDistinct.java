/*
 * Removes duplicate list elements from streams with a stateful predicate that remembers elements
 * by their created index instead of hashing them. Two system properties, read at class load, can
 * turn off the indexed predicate or the direct sequential route, which falls back to
 * Stream.distinct or to RecipeDistinct.distinct. Because the predicate keeps state, sequential
 * applies it only to non-parallel streams and uses Stream.distinct for parallel ones.
 */
package org.galderen.jeirewired.fabric12111.shared.jeirewired;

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
     * 65535, the highest created index the indexed stores accept; larger or negative indices go to
     * the hash-set fallback.
     */
    private static final int MAX_INDEX = Short.MAX_VALUE * 2 + 1;

    private SearchDistinct() {
    }

    /**
     * Runs the sequential route once over an empty stream with no domain, so the path the flags
     * select is loaded before real searches run.
     */
    static void prewarm() {
        sequential(Stream.empty(), null).toList();
    }

    public static Stream<IListElement<?>> sequential(Stream<IListElement<?>> source,
                                                     IListElement<?>[] domain) {
        if (!DIRECT) {
            return distinct(source, domain);
        }
        return ENABLED && !source.isParallel() ? source.filter(new Seen(domain)) : source.distinct();
    }

    public static Stream<IListElement<?>> distinct(Stream<IListElement<?>> source) {
        return distinct(source, null);
    }

    public static Stream<IListElement<?>> distinct(Stream<IListElement<?>> source,
                                                   IListElement<?>[] domain) {
        // Gives RecipeDistinct.distinct a factory that builds a fresh Seen for the given domain.
        return ENABLED ? RecipeDistinct.distinct(source, ignored -> new Seen(domain)) : source.distinct();
    }

    /**
     * Remembers seen elements in one of three stores: a bitset over a domain array, a growable
     * array indexed by created index, or a HashSet once an element fits neither. It is not
     * synchronized.
     */
    private static final class Seen implements Predicate<IListElement<?>> {
        private final IListElement<?>[] domain;
        private IListElement<?>[] indexed;
        private HashSet<IListElement<?>> fallback;
        private long[] bits;
        private int size;

        private Seen(IListElement<?>[] domain) {
            this.domain = domain;
            // One bit per domain slot, rounded up to whole 64-bit words, so a domain of 100
            // elements needs 2 words.
            if (domain != null) bits = new long[domain.length + 63 >>> 6];
        }

        @Override public boolean test(IListElement<?> value) {
            // After the switch to the hash set, every later test goes through it, and duplicates
            // are judged by equals and hashCode instead of by index.
            if (fallback != null) return fallback.add(value);
            // Only the exact ListElement class is indexed; null and subclasses go to the hash set.
            if (value == null || value.getClass() != ListElement.class) return fallback(value);
            int id = value.getCreatedIndex();
            if (id < 0 || id > MAX_INDEX) return fallback(value);
            if (domain != null) {
                // Reject an element from another domain instead of writing into a
                // bitset sized from this one. The fallback set keeps correctness.
                if (id >= domain.length || domain[id] != value) return fallback(value);
                int word = id >>> 6;
                // Java uses only the low 6 bits of a long shift count, so 1L << id picks bit id
                // mod 64 in word id / 64; id 70 sets bit 6 of word 1.
                long mask = 1L << id;
                if ((bits[word] & mask) != 0L) return false;
                bits[word] |= mask;
                size++;
                return true;
            }
            // Without a domain, the slot array starts at 32 or id + 1 entries and grows to at
            // least double, capped at 65536 so index 65535 still fits.
            if (indexed == null) indexed = new IListElement[Math.max(32, id + 1)];
            else if (id >= indexed.length) indexed = Arrays.copyOf(indexed,
                    Math.min(Short.MAX_VALUE * 2 + 2, Math.max(id + 1, indexed.length * 2)));
            IListElement<?> other = indexed[id];
            if (other == value) return false;
            // A different element already holds this index, so index lookup can no longer tell the
            // two apart and every element moves to the hash set.
            if (other != null) return fallback(value);
            indexed[id] = value;
            size++;
            return true;
        }

        private boolean fallback(IListElement<?> value) {
            // Sized so that the elements seen so far fit under HashSet's default 0.75 load factor
            // without rehashing.
            fallback = new HashSet<>(Math.max(16, size * 4 / 3 + 1));
            if (bits != null) {
                for (int word = 0; word < bits.length; word++)
                    for (long selected = bits[word]; selected != 0L; selected &= selected - 1)
                        fallback.add(domain[(word << 6) + Long.numberOfTrailingZeros(selected)]);
                bits = null;
            }
            if (indexed != null) {
                for (IListElement<?> other : indexed) if (other != null) fallback.add(other);
                indexed = null;
            }
            return fallback.add(value);
        }
    }
}
