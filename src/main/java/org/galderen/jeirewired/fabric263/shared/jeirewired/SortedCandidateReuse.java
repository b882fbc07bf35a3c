/*
 * Produces a new candidate list in the order of an earlier sorted list instead of sorting again,
 * using each element's created index as an array slot. indexByCreatedIndex builds the
 * created-index lookup, and ranksByCreatedIndex turns the sorted list into a rank per created
 * index. selectByRank and reuseIfSubset check that every candidate is a distinct element of the
 * earlier list and emit them in its order. Each returns null when a check fails, leaving the
 * caller to sort normally. A per-thread Scratch keeps the bit and mark arrays for reuse across
 * calls.
 */
package org.galderen.jeirewired.fabric263.shared.jeirewired;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mezz.jei.gui.ingredients.IListElement;

public final class SortedCandidateReuse {
    public static final int MIN_CANDIDATES = 512;
    private static final int MAX_INDEX_SPAN_MULTIPLIER = 4;
    private static final ThreadLocal<Scratch> SCRATCH = ThreadLocal.withInitial(Scratch::new);

    private SortedCandidateReuse() {
    }

    public static int[] ranksByCreatedIndex(List<IListElement<?>> sorted, IListElement<?>[] indexed) {
        int[] ranks = new int[indexed.length];
        // -1 marks created indexes absent from the sorted list, and selectByRank rejects those
        // slots.
        Arrays.fill(ranks, -1);
        for (int rank = 0; rank < sorted.size(); rank++) {
            IListElement<?> element = sorted.get(rank);
            // The createdIndex domain is exact here; duplicates/invalid ids would have
            // prevented indexByCreatedIndex from returning a snapshot.
            ranks[element.getCreatedIndex()] = rank;
        }
        return ranks;
    }

    public static List<IListElement<?>> selectByRank(
            List<IListElement<?>> sorted,
            IListElement<?>[] indexed,
            int[] ranks,
            List<IListElement<?>> candidates) {
        // Fewer than 64 candidates, or more than the sorted list holds, are left to a normal sort.
        if (candidates.size() < 64 || candidates.size() > sorted.size()) {
            return null;
        }
        // One bit per rank, rounded up to whole longs: 130 ranks need (130 + 63) >>> 6 = 3 words.
        long[] bits = SCRATCH.get().beginRanks((sorted.size() + 63) >>> 6);
        for (IListElement<?> candidate : candidates) {
            int id = candidate.getCreatedIndex();
            // The identity check requires the exact object the index was built from, not merely
            // one with the same created index.
            if (id < 0 || id >= indexed.length || indexed[id] != candidate) {
                return null;
            }
            int rank = ranks[id];
            if (rank < 0 || rank >= sorted.size()) {
                return null;
            }
            int word = rank >>> 6;
            long bit = 1L << (rank & 63);
            // A rank seen twice means a duplicate candidate, so the one-to-one mapping fails and
            // reuse is abandoned.
            if ((bits[word] & bit) != 0L) {
                return null;
            }
            bits[word] |= bit;
        }
        // With no duplicates and an equal count, every rank is set, so the earlier list is
        // returned as is.
        if (candidates.size() == sorted.size()) {
            return sorted;
        }
        ArrayList<IListElement<?>> result = new ArrayList<>(candidates.size());
        int words = (sorted.size() + 63) >>> 6;
        for (int word = 0; word < words; word++) {
            long selected = bits[word];
            // Set bits are visited lowest first, so elements come out in ascending rank, and
            // selected &= selected - 1 clears the lowest set bit; for example, word 1 with bits 0
            // and 5 set adds ranks 64 and 69.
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
        // The candidates must also cover at least a quarter of the earlier list, rounded up: 1,000
        // previous elements need at least 250 candidates.
        if (candidates.size() < minimumCandidates
                || candidates.size() > previousSorted.size()
                || candidates.size() < (previousSorted.size() + 3) / 4) {
            return null;
        }
        Scratch scratch = SCRATCH.get();
        int[] currentIds = scratch.begin(previousByCreatedIndex.length);
        // Marks from earlier calls carry older epochs and read as unmarked, so the array needs no
        // clearing between calls.
        int epoch = scratch.epoch;
        for (IListElement<?> candidate : candidates) {
            int createdIndex = candidate.getCreatedIndex();
            if (createdIndex < 0 || createdIndex >= previousByCreatedIndex.length
                    || previousByCreatedIndex[createdIndex] != candidate
                    || currentIds[createdIndex] == epoch) {
                return null;
            }
            currentIds[createdIndex] = epoch;
        }
        if (candidates.size() == previousSorted.size()) {
            // Same distinct elements as the previous list, so its order is the sorted result.
            return previousSorted;
        }
        ArrayList<IListElement<?>> ordered = new ArrayList<>(candidates.size());
        for (IListElement<?> element : previousSorted) {
            if (currentIds[element.getCreatedIndex()] == epoch) {
                ordered.add(element);
            }
        }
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
        // Example: 1,000 elements allow a maximum created index of 4,096, while 2,000 allow 8,000;
        // a larger index returns null instead of allocating a sparse array.
        if (maxIndex > Math.max(4_096, elements.size() * MAX_INDEX_SPAN_MULTIPLIER)) {
            return null;
        }
        IListElement<?>[] indexed = new IListElement<?>[maxIndex + 1];
        for (IListElement<?> element : elements) {
            int createdIndex = element.getCreatedIndex();
            // Two different objects sharing a created index would make the lookup ambiguous, so
            // null is returned.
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
         * Grows the array only when too short; otherwise it zeroes just the first words entries
         * the caller will read.
         */
        private long[] beginRanks(int words) {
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
                epoch = 0;
            }
            // An epoch of zero would match the zero-filled array, so after the counter wraps
            // around to zero the marks are cleared and counting restarts at 1.
            if (++epoch == 0) {
                Arrays.fill(marks, 0);
                epoch = 1;
            }
            return marks;
        }
    }
}
