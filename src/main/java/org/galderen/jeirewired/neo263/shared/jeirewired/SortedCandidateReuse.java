/*
 * Derives the sorted order of a candidate set from an earlier sorted list, without a fresh sort,
 * when every candidate is one of that list's elements. Candidates are matched by created index and
 * identity through an array from indexByCreatedIndex. selectByRank marks candidate ranks in a
 * bitset and reads them back in rank order, while reuseIfSubset marks candidates and walks the
 * earlier list. Both return null whenever reuse cannot be proven.
 */
package org.galderen.jeirewired.neo263.shared.jeirewired;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mezz.jei.gui.ingredients.IListElement;

public final class SortedCandidateReuse {
    public static final int MIN_CANDIDATES = 512;
    private static final int MAX_INDEX_SPAN_MULTIPLIER = 4;
    private static final ThreadLocal<Scratch> SCRATCH = ThreadLocal.withInitial(Scratch::new);

    private SortedCandidateReuse() {}

    public static int[] ranksByCreatedIndex(List<IListElement<?>> sorted, IListElement<?>[] indexed) {
        // Slots with no element in sorted stay -1; every created index in sorted must be below
        // indexed.length.
        int[] ranks = new int[indexed.length];
        Arrays.fill(ranks, -1);
        for (int rank = 0; rank < sorted.size(); rank++) {
            IListElement<?> element = sorted.get(rank);
            ranks[element.getCreatedIndex()] = rank;
        }
        return ranks;
    }
    public static List<IListElement<?>> selectByRank(
            List<IListElement<?>> sorted, IListElement<?>[] indexed, int[] ranks, List<IListElement<?>> candidates) {
        // Fewer than 64 candidates, or more than the sorted list holds, return null so the caller
        // sorts on its own.
        if (candidates.size() < 64 || candidates.size() > sorted.size()) {
            return null;
        }
        // One bit per rank, in (size + 63) >>> 6 words; for example, 130 ranks need 3 words.
        long[] bits = SCRATCH.get().beginRanks(sorted.size() + 63 >>> 6);
        for (IListElement<?> candidate : candidates) {
            int id = candidate.getCreatedIndex();
            if (id < 0 || id >= indexed.length || indexed[id] != candidate) {
                return null;
            }
            int rank = ranks[id];
            if (rank < 0 || rank >= sorted.size()) {
                return null;
            }
            int word = rank >>> 6;
            long bit = 1L << (rank & 63);
            // A rank seen twice means a duplicate candidate, which would break the count check
            // below.
            if ((bits[word] & bit) != 0L) {
                return null;
            }
            bits[word] |= bit;
        }
        // The candidates now have distinct ranks, all below sorted.size(), so equal counts mean
        // every element is present and the earlier list can be returned as it is.
        if (candidates.size() == sorted.size()) {
            return sorted;
        }
        ArrayList<IListElement<?>> result = new ArrayList<>(candidates.size());
        int words = sorted.size() + 63 >>> 6;
        for (int word = 0; word < words; word++) {
            // Clearing the lowest set bit on each pass yields ranks in increasing order; word 1
            // with bits 0b1010 gives ranks 65 and 67.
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
        if (candidates.size() < minimumCandidates || candidates.size() > previousSorted.size()) {
            return null;
        }
        // Candidates must number at least a quarter of the earlier list, rounded up: 1000 earlier
        // elements need 250.
        if (candidates.size() < (previousSorted.size() + 3) / 4) {
            return null;
        }

        Scratch scratch = SCRATCH.get();
        // Marks equal to the current epoch flag this call's candidates, so the array need not be
        // cleared between calls.
        int[] currentIds = scratch.begin(previousByCreatedIndex.length);
        int epoch = scratch.epoch;
        for (IListElement<?> candidate : candidates) {
            int createdIndex = candidate.getCreatedIndex();
            if (createdIndex < 0
                    || createdIndex >= previousByCreatedIndex.length
                    || previousByCreatedIndex[createdIndex] != candidate
                    || currentIds[createdIndex] == epoch
            ) {
                return null;
            }
            currentIds[createdIndex] = epoch;
        }

        if (candidates.size() == previousSorted.size()) {
            return previousSorted;
        }

        ArrayList<IListElement<?>> ordered = new ArrayList<>(candidates.size());
        for (IListElement<?> element : previousSorted) {
            if (currentIds[element.getCreatedIndex()] == epoch) {
                ordered.add(element);
            }
        }
        // The count differs when a candidate is in the index array but missing from
        // previousSorted; reuse is then refused.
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
        // Bounds the sparse array: with 1000 elements, a maximum index above 4096 returns null.
        if (maxIndex > Math.max(4096, elements.size() * MAX_INDEX_SPAN_MULTIPLIER)) {
            return null;
        }
        IListElement<?>[] indexed = new IListElement<?>[maxIndex + 1];
        for (IListElement<?> element : elements) {
            int createdIndex = element.getCreatedIndex();
            // The same element listed twice is accepted; two different elements sharing a created
            // index are not.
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
            // Only the first words entries are cleared, since callers read no further.
            if (rankBits.length < words) rankBits = new long[words]; else Arrays.fill(rankBits, 0, words, 0L);
            return rankBits;
        }

        private int[] begin(int requiredLength) {
            if (marks.length < requiredLength) {
                marks = new int[requiredLength];
                epoch = 0;
            }
            // When the epoch wraps to 0, stale marks could equal it, so the array is cleared and
            // counting restarts at 1.
            if (++epoch == 0) {
                Arrays.fill(marks, 0);
                epoch = 1;
            }
            return marks;
        }
    }
}
