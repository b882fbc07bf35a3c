/*
 * Two JVM flags, and whether the stream is parallel, decide whether duplicates are removed by a
 * Seen filter, by RecipeDistinct or by Stream.distinct. When a domain array is supplied, Seen
 * marks accepted creation indexes in a bitset over it instead of growing its own index array.
 */
package org.galderen.jeirewired.fabric1211.shared.jeirewired;

import java.util.Arrays;
import java.util.HashSet;
import java.util.function.Predicate;
import java.util.stream.Stream;

import mezz.jei.gui.ingredients.IListElement;
import mezz.jei.gui.ingredients.ListElement;

/**
 * Distinct filtering for ingredient list streams. Plain ListElement instances
 * are tracked by their creation index; anything else switches to a HashSet.
 */
public final class SearchDistinct {
    private static final boolean ENABLED = !Boolean.getBoolean("jeirewired.disableIndexedDistinct");
    private static final boolean DIRECT = !Boolean.getBoolean("jeirewired.disableSequentialDistinct");
    private static final int MAX_INDEX = 65_535;

    private SearchDistinct() {}

    /**
     * Runs an empty stream through the sequential path with a terminal toList, so that path's code
     * first runs here rather than in a real search.
     */
    static void prewarm() {
        sequential(Stream.empty(), null).toList();
    }

    public static Stream<IListElement<?>> sequential(
            Stream<IListElement<?>> input,
            IListElement<?>[] domain
    ) {
        if (!DIRECT) return distinct(input, domain);
        // Seen keeps unsynchronized state, so it serves only as a filter on sequential streams;
        // parallel streams use Stream.distinct, which compares by equals.
        if (ENABLED && !input.isParallel()) return input.filter(new Seen(domain));
        return input.distinct();
    }

    public static Stream<IListElement<?>> distinct(Stream<IListElement<?>> input) {
        return distinct(input, null);
    }

    public static Stream<IListElement<?>> distinct(
            Stream<IListElement<?>> input,
            IListElement<?>[] domain
    ) {
        // Each call gives RecipeDistinct a factory that builds a new Seen over the same domain.
        return ENABLED ? RecipeDistinct.distinct(input, reuse -> new Seen(domain)) : input.distinct();
    }

    private static final class Seen implements Predicate<IListElement<?>> {
        private final IListElement<?>[] domain;
        private IListElement<?>[] indexed;
        private HashSet<IListElement<?>> fallback;
        private long[] bits;
        private int size;

        private Seen(IListElement<?>[] domain) {
            this.domain = domain;
            // Rounds up to whole longs: a domain of 100 elements needs 2 words.
            if (domain != null) bits = new long[(domain.length + 63) >>> 6];
        }

        @Override public boolean test(IListElement<?> element) {
            // After the switch, every later element goes to the HashSet.
            if (fallback != null) return fallback.add(element);
            if (element == null || element.getClass() != ListElement.class) {
                return fallback(element);
            }
            int id = element.getCreatedIndex();
            if (id < 0 || id > MAX_INDEX) return fallback(element);
            if (domain != null) {
                // An id counts only if the domain holds this exact instance at that slot, which
                // lets fallback rebuild the accepted elements from domain[id].
                if (id >= domain.length || domain[id] != element) return fallback(element);
                int word = id >>> 6;
                // A long shift uses only the low six bits of id, so id 70 sets bit 6 of word 1.
                long bit = 1L << id;
                if ((bits[word] & bit) != 0L) return false;
                bits[word] |= bit;
                ++size;
                return true;
            }
            if (indexed == null) {
                indexed = new IListElement<?>[Math.max(32, id + 1)];
            } else if (id >= indexed.length) {
                // Doubles, or grows just enough for id, capped at 65,536; since id is at most
                // MAX_INDEX the cap still fits it, e.g. length 32 and id 40 grows to 64.
                indexed = Arrays.copyOf(indexed, Math.min(65_536, Math.max(id + 1, indexed.length * 2)));
            }
            IListElement<?> previous = indexed[id];
            if (previous == element) return false;
            // A different instance with the same creation index cannot share the slot, so both are
            // kept by moving to the HashSet.
            if (previous != null) return fallback(element);
            indexed[id] = element;
            ++size;
            return true;
        }

        private boolean fallback(IListElement<?> element) {
            // size * 4 / 3 + 1 keeps the migrated elements under HashSet's 0.75 load factor, e.g.
            // 30 accepted gives capacity 41.
            fallback = new HashSet<>(Math.max(16, size * 4 / 3 + 1));
            if (bits != null) {
                for (int word = 0; word < bits.length; ++word) {
                    // selected &= selected - 1 clears the lowest set bit, so only accepted ids are
                    // visited.
                    for (long selected = bits[word]; selected != 0L; selected &= selected - 1L) {
                        fallback.add(domain[(word << 6) + Long.numberOfTrailingZeros(selected)]);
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
            return fallback.add(element);
        }
    }
}
