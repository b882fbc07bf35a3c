/*
 * Rebuilds a sorted order for a candidate list by picking the candidates out of an earlier sorted
 * list instead of sorting again. Elements are located through their created index in a lookup
 * array built by indexByCreatedIndex, and each candidate must be the very same object stored
 * there. selectByRank marks candidate ranks in a bit set and reads them back in ascending order.
 * reuseIfSubset marks created indexes and walks the earlier order. Both return null whenever exact
 * reuse cannot be shown, and both borrow per-thread scratch arrays that are reused across calls.
 */
package org.galderen.jeirewired.fabric12111.shared.jeirewired;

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
     * Maps each created index to its position in sorted, with -1 for indexes not present. Every
     * element of sorted needs a created index below indexed.length.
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

    public static List<IListElement<?>> selectByRank(
            List<IListElement<?>> sorted,
            IListElement<?>[] indexed,
            int[] ranks,
            List<IListElement<?>> candidates
    ) {
        // Lists of under 64 candidates, or longer than sorted, are refused with null so that the
        // caller sorts them itself.
        if (candidates.size() < 64 || candidates.size() > sorted.size()) {
            return null;
        }

        long[] bits = SCRATCH.get().beginRanks((sorted.size() + 63) >>> 6);

        for (IListElement<?> candidate : candidates) {
            int id = candidate.getCreatedIndex();
            // A candidate must be the identical object recorded at its created index, otherwise
            // its rank would describe a different element.
            if (id < 0 || id >= indexed.length || indexed[id] != candidate) {
                return null;
            }
            int rank = ranks[id];
            if (rank < 0 || rank >= sorted.size()) {
                return null;
            }

            int word = rank >>> 6;
            long bit = 1L << (rank & 63);
            // An already set bit means a duplicate candidate, which a set of distinct ranks cannot
            // reproduce.
            if ((bits[word] & bit) != 0L) {
                return null;
            }
            bits[word] |= bit;
        }

        // With distinct ranks and equal counts, the candidates are a permutation of sorted, so the
        // earlier list itself is returned.
        if (candidates.size() == sorted.size()) {
            return sorted;
        }

        ArrayList<IListElement<?>> result = new ArrayList<>(candidates.size());
        int words = (sorted.size() + 63) >>> 6;
        for (int word = 0; word < words; word++) {
            long selected = bits[word];
            while (selected != 0L) {
                // Example: word 2 with lowest set bit 2 gives rank 130. Clearing that bit with
                // selected & (selected - 1) moves on to the next rank, so elements come out in
                // ascending rank.
                int rank = (word << 6) + Long.numberOfTrailingZeros(selected);
                result.add(sorted.get(rank));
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
        return reuseIfSubset(
                previousSorted,
                previousByCreatedIndex,
                candidates,
                MIN_CANDIDATES
        );
    }

    public static List<IListElement<?>> reuseIfSubset(
            List<IListElement<?>> previousSorted,
            IListElement<?>[] previousByCreatedIndex,
            List<IListElement<?>> candidates,
            int minimumCandidates
    ) {
        // Example: with 2000 previously sorted elements, the quarter bound below is (2000 + 3) / 4
        // = 500, so 499 candidates return null and 500 proceed.
        if (candidates.size() < minimumCandidates || candidates.size() > previousSorted.size()) {
            return null;
        }

        // A subset smaller than a quarter of the previous order is sorted
        // directly instead of being filtered out of that order.
        if (candidates.size() < (previousSorted.size() + 3) / 4) {
            return null;
        }

        Scratch scratch = SCRATCH.get();
        // Each call gets a fresh epoch, so marks left by earlier calls never equal it and the
        // array needs no clearing.
        int[] currentIds = scratch.begin(previousByCreatedIndex.length);
        int epoch = scratch.epoch;

        for (IListElement<?> candidate : candidates) {
            int createdIndex = candidate.getCreatedIndex();
            if (createdIndex < 0
                    || createdIndex >= previousByCreatedIndex.length
                    || previousByCreatedIndex[createdIndex] != candidate
                    || currentIds[createdIndex] == epoch) {
                // A slot already holding this epoch means the same candidate appeared twice.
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
                // No candidate duplicates were admitted above, so each matching
                // element is copied exactly once in the previous sorted order.
                ordered.add(element);
            }
        }
        // A count below the candidate total means previousSorted lacked some candidates that the
        // index array holds, so the result is rejected.
        return ordered.size() == candidates.size() ? ordered : null;
    }

    /**
     * Slot i of the result holds the element whose created index is i. Returns null on a negative
     * index, on two different elements sharing an index, or when the highest index exceeds
     * max(4096, 4 × size); for example, 2000 elements allow indexes up to 8000. The same element
     * listed twice is accepted.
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
        if (maxIndex > Math.max(4096, elements.size() * MAX_INDEX_SPAN_MULTIPLIER)) {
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
         * Only the first words entries are zeroed; later entries may hold stale bits, but
         * selectByRank reads no further.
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
         * A grown array starts zeroed with epoch reset, and the increment makes epoch at least 1,
         * so zero slots never count as marked. If the epoch wraps to 0, the array is cleared and
         * the epoch restarts at 1.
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
