/*
 * Rebuilds the sorted order of a candidate subset from a previously sorted list, using each
 * element's created index instead of sorting again. indexByCreatedIndex builds the lookup from
 * created index to element, and ranksByCreatedIndex maps each created index to its position in the
 * sorted list. selectByRank and reuseIfSubset each check that every candidate is the indexed
 * instance and appears once, and return null whenever reuse cannot be proven, so the caller sorts
 * normally. Working arrays are kept per thread and reused between calls.
 */
package org.galderen.jeirewired.fabric1201.shared.jeirewired;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mezz.jei.gui.ingredients.IListElement;

public final class SortedCandidateReuse {
    public static final int MIN_CANDIDATES = 512;
    /**
     * Used by indexByCreatedIndex: the largest created index may be at most max(4,096, 4 × element
     * count).
     */
    private static final int MAX_INDEX_SPAN_MULTIPLIER = 4;
    /**
     * Each thread gets its own marks and bit arrays, so concurrent calls on different threads
     * never share buffers.
     */
    private static final ThreadLocal<Scratch> SCRATCH = ThreadLocal.withInitial(Scratch::new);

    private SortedCandidateReuse() {
    }

    /**
     * Entries for created indices that are absent from sorted stay -1. Every created index in
     * sorted must be below indexed.length, or the array store throws. Example: sorted [e5, e2]
     * sets ranks[5]=0 and ranks[2]=1.
     */
    public static int[] ranksByCreatedIndex(
            List<IListElement<?>> sorted,
            IListElement<?>[] indexed
    ) {
        int[] ranks = new int[indexed.length];
        java.util.Arrays.fill(ranks, -1);
        for (int rank = 0; rank < sorted.size(); rank++) {
            IListElement<?> element = sorted.get(rank);
            ranks[element.getCreatedIndex()] = rank;
        }
        return ranks;
    }

    /**
     * Narrow live result sets arrive in arbitrary candidate order. A previous
     * ranking mark lets this path restore a subsequence without storing or
     * sorting the candidate list itself. Callers fall back when any stale,
     * duplicate, or out-of-range bound is encountered.
     */
    public static List<IListElement<?>> selectByRank(
            List<IListElement<?>> sorted,
            IListElement<?>[] indexed,
            int[] ranks,
            List<IListElement<?>> candidates
    ) {
        // Fewer than 64 candidates are rejected, as are more candidates than the previous sorted
        // list holds.
        if (candidates.size() < 64 || candidates.size() > sorted.size()) {
            return null;
        }
        // One bit per rank, using ceil(n / 64) words; for example, 130 sorted elements need 3
        // words.
        long[] bits = SCRATCH.get().beginRanks((sorted.size() + 63) >>> 6);
        for (IListElement<?> candidate : candidates) {
            int id = candidate.getCreatedIndex();
            // The identity check rejects an element that has a valid created index but is not the
            // instance recorded for that index.
            if (id < 0 || id >= indexed.length || indexed[id] != candidate) {
                return null;
            }
            int rank = ranks[id];
            if (rank < 0 || rank >= sorted.size()) {
                return null;
            }
            // Example: rank 70 maps to word 1, bit 6.
            int word = rank >>> 6;
            long bit = 1L << (rank & 63);
            // A bit that is already set means the same element was offered twice.
            if ((bits[word] & bit) != 0) {
                return null;
            }
            bits[word] |= bit;
        }
        // With equal sizes and no duplicate ranks, every rank is set, so the previous list object
        // itself is returned rather than a copy.
        if (candidates.size() == sorted.size()) {
            return sorted;
        }

        ArrayList<IListElement<?>> result = new ArrayList<>(candidates.size());
        int words = (sorted.size() + 63) >>> 6;
        for (int word = 0; word < words; word++) {
            long selected = bits[word];
            // Set bits are visited from low to high, which is rank order. selected &= selected - 1
            // clears the lowest bit. Example: selected 0b1010 in word 0 yields ranks 1 and then 3.
            while (selected != 0) {
                int offset = Long.numberOfTrailingZeros(selected);
                result.add(sorted.get((word << 6) + offset));
                selected &= selected - 1;
            }
        }
        return result;
    }

    public static List<IListElement<?>> reuseIfSubset(
            List<IListElement<?>> previousSorted,
            IListElement<?>[] previousByCreatedIndex,
            List<IListElement<?>> candidates
    ) {
        return reuseIfSubset(
                previousSorted, previousByCreatedIndex, candidates, MIN_CANDIDATES);
    }

    public static List<IListElement<?>> reuseIfSubset(
            List<IListElement<?>> previousSorted,
            IListElement<?>[] previousByCreatedIndex,
            List<IListElement<?>> candidates,
            int minimumCandidates
    ) {
        // Candidates must number at least minimumCandidates, at most the previous size, and at
        // least a quarter of the previous size rounded up. Example: with 1,000 previous elements,
        // at least 250 candidates are needed.
        if (candidates.size() < minimumCandidates
                || candidates.size() > previousSorted.size()
                || candidates.size() < (previousSorted.size() + 3) / 4) {
            return null;
        }

        // Mark each candidate with the current epoch; stale or duplicate candidates abort reuse.
        Scratch scratch = SCRATCH.get();
        // begin advances the epoch, so marks left by earlier calls no longer match and the array
        // never needs clearing between calls.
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
        // Walking the previous list in order and keeping the marked elements yields the candidates
        // already in sorted order.
        for (IListElement<?> element : previousSorted) {
            if (currentIds[element.getCreatedIndex()] == epoch) {
                ordered.add(element);
            }
        }
        // A shortfall means some indexed candidate is missing from previousSorted, so the result
        // is rejected.
        return ordered.size() == candidates.size() ? ordered : null;
    }

    /**
     * Returns null if any created index is negative, if the indices are too sparse, or if two
     * different elements share an index; the same element listed twice is accepted. Example: 2,000
     * elements allow a largest index of 8,000, so the array holds at most 8,001 slots.
     */
    public static IListElement<?>[] indexByCreatedIndex(List<IListElement<?>> elements) {
        int maxIndex = -1;
        for (IListElement<?> element : elements) {
            int createdIndex = element.getCreatedIndex();
            if (createdIndex < 0) {
                return null;
            }
            maxIndex = Math.max(maxIndex, createdIndex);
        }
        if (maxIndex > Math.max(4_096, elements.size() * MAX_INDEX_SPAN_MULTIPLIER)) {
            return null;
        }

        IListElement<?>[] indexed = new IListElement[maxIndex + 1];
        for (IListElement<?> element : elements) {
            int createdIndex = element.getCreatedIndex();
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
         * Only the first words entries are cleared; a newly allocated array already starts zeroed.
         */
        private long[] beginRanks(int words) {
            if (rankBits.length < words) {
                rankBits = new long[words];
            } else {
                java.util.Arrays.fill(rankBits, 0, words, 0L);
            }
            return rankBits;
        }

        /**
         * A new array restarts the epoch at 0, and the increment makes it 1. If the increment
         * wraps to 0, the marks are cleared and the epoch restarts at 1, so no stale mark can
         * equal the current epoch.
         */
        private int[] begin(int requiredLength) {
            if (marks.length < requiredLength) {
                marks = new int[requiredLength];
                epoch = 0;
            }
            if (++epoch == 0) {
                java.util.Arrays.fill(marks, 0);
                epoch = 1;
            }
            return marks;
        }
    }
}
