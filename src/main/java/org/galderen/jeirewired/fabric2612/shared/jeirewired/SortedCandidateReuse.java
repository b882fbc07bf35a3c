/*
 * Derives the sorted order of a candidate subset from a previously sorted list instead of sorting
 * again, using each element's created index as a dense array key. indexByCreatedIndex builds the
 * lookup array and ranksByCreatedIndex maps each created index to its position in the sorted list.
 * selectByRank marks candidate ranks in a bitset and emits them in rank order, while reuseIfSubset
 * marks candidates with an epoch array and filters the previous list. Both return null when a
 * candidate is not the identical object in the index, appears twice, or the sizes fall outside
 * their bounds, and the caller then sorts normally.
 */
package org.galderen.jeirewired.fabric2612.shared.jeirewired;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mezz.jei.gui.ingredients.IListElement;

public final class SortedCandidateReuse {
    public static final int MIN_CANDIDATES = 512;
    private static final int MAX_INDEX_SPAN_MULTIPLIER = 4;
    /**
     * One Scratch per thread; its arrays are reused, and overwritten, by the next call on the same
     * thread.
     */
    private static final ThreadLocal<Scratch> SCRATCH = ThreadLocal.withInitial(Scratch::new);

    private SortedCandidateReuse() {
    }

    public static int[] ranksByCreatedIndex(
            List<IListElement<?>> sorted,
            IListElement<?>[] indexed
    ) {
        // Slots stay -1 for created indexes not in sorted; every sorted element's created index
        // must be below indexed.length.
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
            List<IListElement<?>> candidates
    ) {
        // Below 64 candidates the bitset pass is not used; more candidates than sorted elements
        // cannot be a subset.
        if (candidates.size() < 64 || candidates.size() > sorted.size()) {
            return null;
        }
        // Word count rounds up; for example, 130 sorted elements need (130 + 63) >>> 6 = 3 longs.
        long[] bits = SCRATCH.get().beginRanks((sorted.size() + 63) >>> 6);
        for (IListElement<?> candidate : candidates) {
            int id = candidate.getCreatedIndex();
            // The identity check rejects an element that is merely equal, or one from a different
            // list that shares the created index.
            if (id < 0 || id >= indexed.length || indexed[id] != candidate) {
                return null;
            }
            int rank = ranks[id];
            if (rank < 0 || rank >= sorted.size()) {
                return null;
            }
            int word = rank >>> 6;
            long bit = 1L << (rank & 63);
            // A rank already marked means a duplicate candidate, so the count-based shortcut below
            // would be wrong.
            if ((bits[word] & bit) != 0L) {
                return null;
            }
            bits[word] |= bit;
        }
        // With no duplicates and equal sizes, every rank is marked, so the previous list is
        // returned as is.
        if (candidates.size() == sorted.size()) {
            return sorted;
        }
        ArrayList<IListElement<?>> result = new ArrayList<>(candidates.size());
        int words = (sorted.size() + 63) >>> 6;
        for (int word = 0; word < words; word++) {
            long selected = bits[word];
            while (selected != 0L) {
                // The lowest set bit gives the next rank; for example, word 1 holding 0b100 yields
                // rank 66, and selected & (selected - 1) then clears that bit.
                int rank = (word << 6) + Long.numberOfTrailingZeros(selected);
                selected &= selected - 1L;
                result.add(sorted.get(rank));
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
        // For a previous list of 2,000 elements the candidates must number at least (2,000 + 3) /
        // 4 = 500 and the minimum, and at most 2,000.
        if (candidates.size() < minimumCandidates
                || candidates.size() > previousSorted.size()
                || candidates.size() < (previousSorted.size() + 3) / 4) {
            return null;
        }
        Scratch scratch = SCRATCH.get();
        int[] currentIds = scratch.begin(previousByCreatedIndex.length);
        // A slot counts as marked only if it equals this call's epoch, so the array never needs
        // clearing between calls.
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
            // Every element of previousSorted must have a created index inside
            // previousByCreatedIndex.
            if (currentIds[element.getCreatedIndex()] == epoch) {
                ordered.add(element);
            }
        }
        // If some candidate was not in previousSorted, fewer elements are collected and the result
        // is rejected.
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
        // Keeps the array dense; 1,000 elements allow a highest index of 4,096, and 2,000 elements
        // allow 8,000.
        if (maxIndex > Math.max(4_096, elements.size() * MAX_INDEX_SPAN_MULTIPLIER)) {
            return null;
        }
        IListElement<?>[] indexed = new IListElement<?>[maxIndex + 1];
        for (IListElement<?> element : elements) {
            int createdIndex = element.getCreatedIndex();
            // Two different elements with one created index make the lookup ambiguous; the same
            // element listed twice is tolerated.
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
            if (rankBits.length < words) {
                rankBits = new long[words];
            } else {
                // Only the prefix the caller will read is cleared; longer leftovers are beyond its
                // word count.
                Arrays.fill(rankBits, 0, words, 0L);
            }
            return rankBits;
        }

        private int[] begin(int requiredLength) {
            if (marks.length < requiredLength) {
                marks = new int[requiredLength];
                // A fresh array is all zeros, so the epoch can restart.
                epoch = 0;
            }
            // When the counter wraps to zero, the array is cleared so marks from earlier rounds
            // cannot match the new epoch.
            if (++epoch == 0) {
                Arrays.fill(marks, 0);
                epoch = 1;
            }
            return marks;
        }
    }
}
