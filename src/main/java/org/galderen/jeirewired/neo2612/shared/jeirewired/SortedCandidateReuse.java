/*
 * Puts a subset of candidates into the order of an earlier sorted list without sorting again.
 * indexByCreatedIndex builds an array indexed by created index, and ranksByCreatedIndex maps each
 * created index to a position in the sorted list. selectByRank and reuseIfSubset check that every
 * candidate is a distinct, identical member of that list and return them in sorted order. They
 * return null so the caller falls back to a full sort. Per-thread Scratch buffers are reused
 * between calls.
 */
package org.galderen.jeirewired.neo2612.shared.jeirewired;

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
        // -1 marks created indexes that have no position in sorted.
        int[] ranks = new int[indexed.length];
        Arrays.fill(ranks, -1);
        for (int rank = 0; rank < sorted.size(); rank++) {
            IListElement<?> element = sorted.get(rank);
            ranks[element.getCreatedIndex()] = rank;
        }
        return ranks;
    }

    public static List<IListElement<?>> selectByRank(
            List<IListElement<?>> sorted, IListElement<?>[] indexed, int[] ranks,
            List<IListElement<?>> candidates
    ) {
        // Fewer than 64 candidates are left to a normal sort; more than sorted.size() cannot be a
        // subset without duplicates.
        if (candidates.size() < 64 || candidates.size() > sorted.size()) return null;
        // The scratch holds one bit per rank, so 130 sorted elements need (130 + 63) >>> 6 = 3
        // words.
        long[] bits = SCRATCH.get().beginRanks((sorted.size() + 63) >>> 6);
        for (IListElement<?> candidate : candidates) {
            int id = candidate.getCreatedIndex();
            // The identity check requires the very object indexed at that slot, not just an
            // element that shares its created index.
            if (id < 0 || id >= indexed.length || indexed[id] != candidate) return null;
            int rank = ranks[id];
            if (rank < 0 || rank >= sorted.size()) return null;
            int word = rank >>> 6;
            long bit = 1L << (rank & 63);
            // A duplicate candidate returns null, because the bitset could emit it only once.
            if ((bits[word] & bit) != 0) return null;
            bits[word] |= bit;
        }
        // Equal size with no duplicates means every rank was set, so the sorted list itself is
        // returned.
        if (candidates.size() == sorted.size()) return sorted;
        ArrayList<IListElement<?>> result = new ArrayList<>(candidates.size());
        int words = (sorted.size() + 63) >>> 6;
        for (int word = 0; word < words; word++) {
            long selected = bits[word];
            while (selected != 0) {
                // Words are read in ascending order and the lowest set bit first, so the output
                // follows rank order; in word 1, bits 0b1010 give ranks 65 and 67.
                result.add(sorted.get((word << 6) + Long.numberOfTrailingZeros(selected)));
                selected &= selected - 1;
            }
        }
        return result;
    }

    /** Uses the default minimum candidate count. */
    public static List<IListElement<?>> reuseIfSubset(
            List<IListElement<?>> previousSorted, IListElement<?>[] previousByCreatedIndex,
            List<IListElement<?>> candidates
    ) {
        return reuseIfSubset(previousSorted, previousByCreatedIndex, candidates, MIN_CANDIDATES);
    }

    public static List<IListElement<?>> reuseIfSubset(
            List<IListElement<?>> previousSorted, IListElement<?>[] previousByCreatedIndex,
            List<IListElement<?>> candidates, int minimumCandidates
    ) {
        if (candidates.size() < minimumCandidates || candidates.size() > previousSorted.size()
                || candidates.size() < (previousSorted.size() + 3) / 4) {
            return null;
        }
        Scratch scratch = SCRATCH.get();
        // Marks are compared to the current epoch, so the array does not have to be cleared on
        // each call.
        int[] currentIds = scratch.begin(previousByCreatedIndex.length);
        int epoch = scratch.epoch;
        for (IListElement<?> candidate : candidates) {
            int createdIndex = candidate.getCreatedIndex();
            if (createdIndex < 0 || createdIndex >= previousByCreatedIndex.length
                    || previousByCreatedIndex[createdIndex] != candidate) return null;
            if (currentIds[createdIndex] == epoch) return null;
            currentIds[createdIndex] = epoch;
        }
        if (candidates.size() == previousSorted.size()) return previousSorted;

        ArrayList<IListElement<?>> ordered = new ArrayList<>(candidates.size());
        for (IListElement<?> element : previousSorted) if (currentIds[element.getCreatedIndex()] == epoch) {
            ordered.add(element);
        }
        // Candidates were only checked against the index array, so a size mismatch means some of
        // them were missing from previousSorted.
        return ordered.size() == candidates.size() ? ordered : null;
    }

    public static IListElement<?>[] indexByCreatedIndex(List<IListElement<?>> elements) {
        int maxIndex = -1;
        for (IListElement<?> element : elements) {
            int createdIndex = element.getCreatedIndex();
            if (createdIndex < 0) return null;
            maxIndex = Math.max(maxIndex, createdIndex);
        }
        // Sparse indexes are rejected: for 600 elements the largest allowed created index is
        // max(4096, 2400) = 4096.
        if (maxIndex > Math.max(4096, elements.size() * MAX_INDEX_SPAN_MULTIPLIER)) return null;
        IListElement<?>[] indexed = new IListElement<?>[maxIndex + 1];
        for (IListElement<?> element : elements) {
            int createdIndex = element.getCreatedIndex();
            // Two distinct elements that share a created index make the lookup ambiguous, so the
            // method returns null.
            if (indexed[createdIndex] != null && indexed[createdIndex] != element) return null;
            indexed[createdIndex] = element;
        }
        return indexed;
    }

    private static final class Scratch {
        private int[] marks = new int[0];
        private int epoch;
        private long[] rankBits = new long[0];
        private long[] beginRanks(int words) {
            if (rankBits.length < words) rankBits = new long[words];
            else Arrays.fill(rankBits, 0, words, 0L);
            return rankBits;
        }

        private int[] begin(int requiredLength) {
            if (marks.length < requiredLength) {
                marks = new int[requiredLength];
                epoch = 0;
            }
            // When the epoch wraps to 0 the marks are cleared, so values left from earlier epochs
            // cannot match.
            if (++epoch == 0) {
                Arrays.fill(marks, 0);
                epoch = 1;
            }
            return marks;
        }
    }
}
