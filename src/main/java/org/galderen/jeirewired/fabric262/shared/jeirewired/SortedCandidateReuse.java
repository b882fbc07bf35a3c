/*
 * Orders a new candidate list by reusing a previous sorted list instead of re-sorting, when the
 * candidates are a subset of that list. Elements are identified by getCreatedIndex:
 * indexByCreatedIndex builds a lookup array from created index to element, and ranksByCreatedIndex
 * maps created index to position in the sorted list. selectByRank marks candidate ranks in a
 * bitset and reads them back in rank order, while reuseIfSubset marks created indices with an
 * epoch counter and filters the previous list. Each returns null when reuse is not possible, and
 * per-thread Scratch buffers are reused across calls.
 */
package org.galderen.jeirewired.fabric262.shared.jeirewired;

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

    /**
     * Every sorted element's created index must lie within indexed.length; unlisted indices keep
     * -1, and if an element appears twice, its later rank wins.
     */
    public static int[] ranksByCreatedIndex(List<IListElement<?>> sorted, IListElement<?>[] indexed) {
        int[] ranks = new int[indexed.length];
        Arrays.fill(ranks, -1);
        for (int rank = 0; rank < sorted.size(); rank++) {
            IListElement<?> element = sorted.get(rank);
            ranks[element.getCreatedIndex()] = rank;
        }
        return ranks;
    }

    public static List<IListElement<?>> selectByRank(List<IListElement<?>> sorted, IListElement<?>[] indexed,
            int[] ranks, List<IListElement<?>> candidates) {
        // Fewer than 64 candidates, or more candidates than the previous list holds, gives null.
        if (candidates.size() < 64 || candidates.size() > sorted.size()) {
            return null;
        }
        // One bit per rank in the previous sorted order; duplicates or unknown elements abort reuse.
        long[] bits = SCRATCH.get().beginRanks((sorted.size() + 63) >>> 6);
        for (IListElement<?> candidate : candidates) {
            int id = candidate.getCreatedIndex();
            if (id < 0 || id >= indexed.length || indexed[id] != candidate) {
                return null;
            }
            int rank = ranks[id];
            if (rank < 0 || rank >= sorted.size()) {
                return null;
            }
            // For example, rank 130 sets bit 2 of word 2.
            int word = rank >>> 6;
            long bit = 1L << (rank & 63);
            if ((bits[word] & bit) != 0L) {
                return null;
            }
            bits[word] |= bit;
        }
        // All candidates are distinct members and as many as the previous list, so they are
        // exactly that list.
        if (candidates.size() == sorted.size()) {
            return sorted;
        }
        ArrayList<IListElement<?>> result = new ArrayList<>(candidates.size());
        int words = (sorted.size() + 63) >>> 6;
        for (int word = 0; word < words; word++) {
            long selected = bits[word];
            // Set bits are read lowest first, which yields ascending rank; selected &= selected -
            // 1 clears the lowest set bit.
            while (selected != 0L) {
                result.add(sorted.get((word << 6) + Long.numberOfTrailingZeros(selected)));
                selected &= selected - 1L;
            }
        }
        return result;
    }

    public static List<IListElement<?>> reuseIfSubset(List<IListElement<?>> previousSorted,
            IListElement<?>[] previousByCreatedIndex, List<IListElement<?>> candidates) {
        return reuseIfSubset(previousSorted, previousByCreatedIndex, candidates, MIN_CANDIDATES);
    }

    public static List<IListElement<?>> reuseIfSubset(List<IListElement<?>> previousSorted,
            IListElement<?>[] previousByCreatedIndex, List<IListElement<?>> candidates, int minimumCandidates) {
        // Candidates must also number at least a quarter of the previous list, rounded up; for
        // example, a previous list of 1000 needs at least 250.
        if (candidates.size() < minimumCandidates || candidates.size() > previousSorted.size()
                || candidates.size() < (previousSorted.size() + 3) / 4) {
            return null;
        }
        Scratch scratch = SCRATCH.get();
        // A slot equal to the returned epoch means "seen in this call", so the array need not be
        // cleared between calls.
        int[] currentIds = scratch.begin(previousByCreatedIndex.length);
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
            return previousSorted;
        }
        ArrayList<IListElement<?>> ordered = new ArrayList<>(candidates.size());
        for (IListElement<?> element : previousSorted) {
            if (currentIds[element.getCreatedIndex()] == epoch) {
                ordered.add(element);
            }
        }
        // A count mismatch means some candidate is indexed but absent from the previous sorted
        // list, so reuse is refused.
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
        // Created indices must stay within max(4096, 4 × size); 1000 elements allow up to 4096,
        // and 2000 allow up to 8000.
        if (maxIndex > Math.max(4096, elements.size() * MAX_INDEX_SPAN_MULTIPLIER)) {
            return null;
        }
        IListElement<?>[] indexed = new IListElement<?>[maxIndex + 1];
        for (IListElement<?> element : elements) {
            int createdIndex = element.getCreatedIndex();
            // The same element twice is accepted, but two different elements sharing a created
            // index give null.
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
         * The array is replaced only when too short; otherwise only the first words longs are
         * zeroed, and later words may hold stale bits.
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
         * A fresh array restarts the epoch at 1; when the counter wraps to 0, the marks are
         * cleared so a value set long ago cannot match the new epoch.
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
