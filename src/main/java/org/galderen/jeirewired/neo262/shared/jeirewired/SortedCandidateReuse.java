/*
 * Orders a new candidate list by reusing an earlier sorted list instead of re-sorting, provided
 * every candidate is one of the earlier elements, matched by createdIndex and object identity,
 * with no duplicates. indexByCreatedIndex and ranksByCreatedIndex build the lookup arrays.
 * selectByRank and reuseIfSubset return the reused ordering, or null when the caller must sort
 * itself. Per-thread scratch arrays are reused between calls, so they are never handed out.
 */
package org.galderen.jeirewired.neo262.shared.jeirewired;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mezz.jei.gui.ingredients.IListElement;

public final class SortedCandidateReuse {
    /**
     * The default minimum candidate count for reuseIfSubset. Other classes also use it as the
     * smallest list worth caching.
     */
    public static final int MIN_CANDIDATES = 512;
    /**
     * Bounds the spread of created indices: an index array may be at most about four times the
     * element count. reuseIfSubset also requires at least a quarter of the previous list.
     */
    private static final int MAX_INDEX_SPAN_MULTIPLIER = 4;
    private static final ThreadLocal<Scratch> SCRATCH = ThreadLocal.withInitial(Scratch::new);

    private SortedCandidateReuse() {
    }

    public static int[] ranksByCreatedIndex(List<IListElement<?>> sorted, IListElement<?>[] indexed) {
        int[] ranks = new int[indexed.length];
        // Created indices that do not appear in sorted keep -1. Every element of sorted must have
        // a created index inside indexed, or the store throws.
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
            List<IListElement<?>> candidates
    ) {
        if (candidates.size() < 64 || candidates.size() > sorted.size()) {
            return null;
        }
        // Allocates one bit per rank, rounded up to whole 64-bit words; + binds tighter than >>>.
        // For 1,000 sorted elements that is (1000+63)>>>6 = 16 words.
        long[] bits = SCRATCH.get().beginRanks(sorted.size() + 63 >>> 6);
        for (IListElement<?> candidate : candidates) {
            int id = candidate.getCreatedIndex();
            // The identity check rejects a candidate whose created index points at a different
            // object than the one recorded earlier.
            if (id < 0 || id >= indexed.length || indexed[id] != candidate) {
                return null;
            }
            int rank = ranks[id];
            if (rank < 0 || rank >= sorted.size()) {
                return null;
            }
            // Example: rank 130 sets bit 2 of word 2. A bit that is already set means a duplicate
            // candidate, and the method returns null.
            int word = rank >>> 6;
            long bit = 1L << (rank & 63);
            if ((bits[word] & bit) != 0L) {
                return null;
            }
            bits[word] |= bit;
        }
        // Equal counts with no duplicates mean every rank is set, so the earlier list is returned
        // unchanged.
        if (candidates.size() == sorted.size()) {
            return sorted;
        }
        ArrayList<IListElement<?>> result = new ArrayList<>(candidates.size());
        int words = sorted.size() + 63 >>> 6;
        for (int word = 0; word < words; word++) {
            // selected &= selected - 1 clears the lowest set bit on each pass, and
            // numberOfTrailingZeros gives its position. Words are walked low to high, so the
            // output follows sorted order.
            for (long selected = bits[word]; selected != 0L; selected &= selected - 1L) {
                result.add(sorted.get((word << 6) + Long.numberOfTrailingZeros(selected)));
            }
        }
        return result;
    }

    public static List<IListElement<?>> reuseIfSubset(
            List<IListElement<?>> previousSorted,
            IListElement<?>[] previousByCreatedIndex,
            List<IListElement<?>> candidates
    ) {
        return reuseIfSubset(previousSorted, previousByCreatedIndex, candidates, MIN_CANDIDATES);
    }

    public static List<IListElement<?>> reuseIfSubset(
            List<IListElement<?>> previousSorted,
            IListElement<?>[] previousByCreatedIndex,
            List<IListElement<?>> candidates,
            int minimumCandidates
    ) {
        // Example: with 3,000 previous elements, the quarter bound is (3000+3)/4 = 750, so 749
        // candidates return null.
        if (candidates.size() < minimumCandidates
                || candidates.size() > previousSorted.size()
                || candidates.size() < (previousSorted.size() + MAX_INDEX_SPAN_MULTIPLIER - 1)
                        / MAX_INDEX_SPAN_MULTIPLIER) {
            return null;
        }
        Scratch scratch = SCRATCH.get();
        int[] currentIds = scratch.begin(previousByCreatedIndex.length);
        // Marks equal to this epoch mean "seen in this call". Values left over from earlier calls
        // are smaller, so the array needs no clearing.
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
        // Walking the previous list keeps its order. Each element's created index must fall inside
        // currentIds.
        for (IListElement<?> element : previousSorted) {
            if (currentIds[element.getCreatedIndex()] == epoch) {
                ordered.add(element);
            }
        }
        // The count check returns null if the walk picked up a different number of elements than
        // there are candidates.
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
        // Example: 2,000 elements allow a maximum index of max(4096, 8000) = 8000, so an index of
        // 9,000 returns null. An empty list yields an array of length zero.
        if (maxIndex > Math.max(4_096, elements.size() * MAX_INDEX_SPAN_MULTIPLIER)) {
            return null;
        }
        IListElement<?>[] indexed = new IListElement<?>[maxIndex + 1];
        for (IListElement<?> element : elements) {
            int createdIndex = element.getCreatedIndex();
            // The same object at the same index is accepted. Two different objects sharing an
            // index return null.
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

        private long[] beginRanks(int words) {
            // Grows the array when it is too small, and otherwise zeroes only the first words
            // entries, which are the only ones the caller reads.
            if (rankBits.length < words) {
                rankBits = new long[words];
            } else {
                Arrays.fill(rankBits, 0, words, 0L);
            }
            return rankBits;
        }

        private int[] begin(int requiredLength) {
            if (marks.length < requiredLength) {
                marks = new int[requiredLength];
                // A new array is all zeros, so the epoch restarts and the next value is 1.
                epoch = 0;
            }
            // When the counter wraps around to zero, old marks could match again, so the array is
            // cleared and counting restarts at 1.
            if (++epoch == 0) {
                Arrays.fill(marks, 0);
                epoch = 1;
            }
            return marks;
        }
    }
}
