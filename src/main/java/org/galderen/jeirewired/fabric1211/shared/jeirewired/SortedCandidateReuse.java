/*
 * Orders a candidate list by reusing an earlier sorted list instead of sorting again, matching
 * elements by createdIndex and by identity. indexByCreatedIndex builds the lookup array, and
 * ranksByCreatedIndex maps each created index to its position in the sorted list. selectByRank
 * marks ranks in a bitset, while reuseIfSubset stamps marks with an epoch. Both keep their arrays
 * in per-thread scratch. Either returns null when a candidate is not in the earlier list, appears
 * twice, or fails a size check, and the caller then sorts normally.
 */
package org.galderen.jeirewired.fabric1211.shared.jeirewired;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mezz.jei.gui.ingredients.IListElement;

public final class SortedCandidateReuse {
    /**
     * Default lower bound for reuseIfSubset; SortedResultCache uses it as its smallest cacheable
     * size.
     */
    public static final int MIN_CANDIDATES = 512;
    /**
     * indexByCreatedIndex gives up when the highest created index exceeds this multiple of the
     * element count, or 4096 if that is larger.
     */
    private static final int MAX_INDEX_SPAN_MULTIPLIER = 4;
    /**
     * Scratch arrays are reused across calls on the same thread and are only read within one call.
     */
    private static final ThreadLocal<Scratch> SCRATCH = ThreadLocal.withInitial(Scratch::new);

    private SortedCandidateReuse() {
    }

    public static int[] ranksByCreatedIndex(
        List<IListElement<?>> sorted,
        IListElement<?>[] indexed) {
        // Each sorted element's createdIndex must be below indexed.length. Slots with no sorted
        // element keep -1.
        int[] ranks = new int[indexed.length];
        Arrays.fill(ranks, -1);
        for (int rank = 0; rank < sorted.size(); rank++) {
            IListElement<?> element = sorted.get(rank);
            ranks[element.getCreatedIndex()] = rank;
        }
        return ranks;
    }

    public static List<IListElement<?>> selectByRank(
        List<IListElement<?>> sorted,
        IListElement<?>[] indexed,
        int[] ranks,
        List<IListElement<?>> candidates) {
        // Fewer than 64 candidates are not worth it, and more candidates than sorted elements
        // cannot be a subset.
        if (candidates.size() < 64 || candidates.size() > sorted.size()) {
            return null;
        }
        // The + binds before >>>, so this is the number of 64-bit words, rounded up: 1000 ranks
        // need 16 words.
        long[] bits = SCRATCH.get().beginRanks(sorted.size() + 63 >>> 6);
        for (IListElement<?> candidate : candidates) {
            int id = candidate.getCreatedIndex();
            // The slot must hold this very object, not just an element with the same created
            // index.
            if (id < 0 || id >= indexed.length || indexed[id] != candidate) {
                return null;
            }
            int rank = ranks[id];
            if (rank < 0 || rank >= sorted.size()) {
                return null;
            }
            int word = rank >>> 6;
            long bit = 1L << (rank & 63);
            // A rank already marked means a duplicate candidate, which would make the result
            // shorter than the input.
            if ((bits[word] & bit) != 0L) {
                return null;
            }
            bits[word] |= bit;
        }
        // All candidates are distinct members of sorted, so equal size means the same set, and the
        // earlier list itself is returned.
        if (candidates.size() == sorted.size()) {
            return sorted;
        }

        ArrayList<IListElement<?>> result = new ArrayList<>(candidates.size());
        int words = sorted.size() + 63 >>> 6;
        // Scanning words in ascending order yields ranks in sorted order. numberOfTrailingZeros
        // finds the lowest set bit, and selected & (selected - 1) clears it. A word 0b1010 emits
        // ranks 1 and then 3.
        for (int word = 0; word < words; word++) {
            long selected = bits[word];
            while (selected != 0L) {
                result.add(sorted.get((word << 6) + Long.numberOfTrailingZeros(selected)));
                selected &= selected - 1L;
            }
        }
        return result;
    }

    public static List<IListElement<?>> reuseIfSubset(
        List<IListElement<?>> previousSorted,
        IListElement<?>[] previousByCreatedIndex,
        List<IListElement<?>> candidates) {
        return reuseIfSubset(previousSorted, previousByCreatedIndex, candidates, MIN_CANDIDATES);
    }

    public static List<IListElement<?>> reuseIfSubset(
        List<IListElement<?>> previousSorted,
        IListElement<?>[] previousByCreatedIndex,
        List<IListElement<?>> candidates,
        int minimumCandidates) {
        // Candidates must make up at least a quarter of the earlier list: with 4000 sorted
        // elements at least 1000 are needed, since (4000 + 3) / 4 is 1000.
        if (candidates.size() < minimumCandidates
            || candidates.size() > previousSorted.size()
            || candidates.size() < (previousSorted.size() + 3) / 4) {
            return null;
        }

        Scratch scratch = SCRATCH.get();
        // begin advances the epoch, so a mark equal to it means seen in this call, without
        // clearing the array.
        int[] currentIds = scratch.begin(previousByCreatedIndex.length);
        int epoch = scratch.epoch;
        for (IListElement<?> candidate : candidates) {
            int createdIndex = candidate.getCreatedIndex();
            if (createdIndex < 0
                || createdIndex >= previousByCreatedIndex.length
                || previousByCreatedIndex[createdIndex] != candidate
                || currentIds[createdIndex] == epoch) {
                return null;
            }
            currentIds[createdIndex] = epoch;
        }
        if (candidates.size() == previousSorted.size()) {
            return previousSorted;
        }
        ArrayList<IListElement<?>> ordered = new ArrayList<>(candidates.size());
        for (IListElement<?> element : previousSorted) {
            // Walking previousSorted keeps its order, and the marks pick out just the candidates.
            if (currentIds[element.getCreatedIndex()] == epoch) {
                ordered.add(element);
            }
        }
        // If fewer elements were found than candidates were given, the result is rejected.
        return ordered.size() == candidates.size() ? ordered : null;
    }

    public static IListElement<?>[] indexByCreatedIndex(List<IListElement<?>> elements) {
        int maxIndex = -1;
        for (IListElement<?> element : elements) {
            int createdIndex = element.getCreatedIndex();
            if (createdIndex < 0) {
                return null;
            }
            maxIndex = Math.max(maxIndex, createdIndex);
        }
        // With 1000 elements the limit is 4096; with 10,000 it is 40,000. This bounds the array
        // allocated below.
        if (maxIndex > Math.max(4096, elements.size() * MAX_INDEX_SPAN_MULTIPLIER)) {
            return null;
        }
        IListElement<?>[] indexed = new IListElement<?>[maxIndex + 1];
        for (IListElement<?> element : elements) {
            int createdIndex = element.getCreatedIndex();
            // Two different objects sharing a created index cause rejection; the same object
            // listed twice is tolerated.
            if (indexed[createdIndex] != null && indexed[createdIndex] != element) {
                return null;
            }
            indexed[createdIndex] = element;
        }
        return indexed;
    }

    private static final class Scratch {
        private int[] marks = new int[0];
        private int epoch;
        private long[] rankBits = new long[0];

        /**
         * Only the first words entries are cleared, since callers read no further.
         */
        private long[] beginRanks(int words) {
            if (rankBits.length < words) {
                rankBits = new long[words];
            } else {
                Arrays.fill(rankBits, 0, words, 0L);
            }
            return rankBits;
        }

        /**
         * A newly allocated array restarts the epoch at zero. When ++epoch wraps to 0, every mark
         * is cleared so stale stamps cannot match the new epoch.
         */
        private int[] begin(int requiredLength) {
            if (marks.length < requiredLength) {
                marks = new int[requiredLength];
                epoch = 0;
            }
            if (++epoch == 0) {
                Arrays.fill(marks, 0);
                epoch = 1;
            }
            return marks;
        }
    }
}
