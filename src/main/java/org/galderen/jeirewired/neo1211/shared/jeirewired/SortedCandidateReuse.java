/*
 * Rebuilds the sorted order of a candidate set from an earlier sorted list, without calling any
 * comparator. Each candidate must be the same instance stored at its created index in an array
 * from indexByCreatedIndex, and must appear only once; on any failure the methods return null so
 * the caller sorts normally. selectByRank marks candidate ranks in a bitset and walks the set bits
 * in ascending order. reuseIfSubset stamps candidate ids with an epoch and then filters the
 * earlier list. The scratch arrays are per thread and reused between calls.
 */
package org.galderen.jeirewired.neo1211.shared.jeirewired;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mezz.jei.gui.ingredients.IListElement;

/** Exact reuse for sorted prefix searches without sorting or comparator calls. */
public final class SortedCandidateReuse {
    /**
     * Default minimum for reuseIfSubset; SortedResultCache also uses it as the lower size bound
     * for snapshots.
     */
    public static final int MIN_CANDIDATES = 512;
    /** Candidates must cover at least this fraction (1/n) of the previous sorted list. */
    private static final int MAX_INDEX_SPAN_MULTIPLIER = 4;
    /**
     * One scratch per thread, so concurrent sorts on different threads never share marks or bits.
     */
    private static final ThreadLocal<Scratch> SCRATCH = ThreadLocal.withInitial(Scratch::new);

    private SortedCandidateReuse() {
    }

    public static int[] ranksByCreatedIndex(
        List<IListElement<?>> sorted, IListElement<?>[] indexed
    ) {
        // Slots for created indices absent from the sorted list stay -1, and selectByRank rejects
        // those.
        var ranks = new int[indexed.length];
        Arrays.fill(ranks, -1);
        for (int rank = 0; rank < sorted.size(); rank++) {
            var element = sorted.get(rank);
            // Example: an element with created index 10 at position 3 sets ranks[10] to 3.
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
        // Uses a fixed floor of 64, separate from MIN_CANDIDATES, and also rejects more candidates
        // than there are sorted entries.
        if (candidates.size() < 64 || candidates.size() > sorted.size()) {
            return null;
        }
        // One bit per rank, so 1,000 sorted entries need 16 longs.
        var bits = SCRATCH.get().beginRanks((sorted.size() + 63) >>> 6);
        for (var candidate : candidates) {
            int id = candidate.getCreatedIndex();
            // The identity check confirms the candidate is the very instance recorded at that
            // created index.
            if (id < 0 || id >= indexed.length || indexed[id] != candidate) {
                return null;
            }
            int rank = ranks[id];
            if (rank < 0 || rank >= sorted.size()) {
                return null;
            }
            int word = rank >>> 6;
            long bit = 1L << (rank & 63);
            // A rank seen twice means a duplicate candidate, so reuse is abandoned.
            if ((bits[word] & bit) != 0L) {
                return null;
            }
            bits[word] |= bit;
        }
        // With as many distinct ranks as sorted entries, every rank is set, so the earlier list is
        // returned unchanged.
        if (candidates.size() == sorted.size()) {
            return sorted;
        }
        var result = new ArrayList<IListElement<?>>(candidates.size());
        int words = (sorted.size() + 63) >>> 6;
        for (int word = 0; word < words; word++) {
            long selected = bits[word];
            while (selected != 0L) {
                // Example: word 1 holding bits 0 and 2 yields ranks 64 and 66; the next step
                // clears the lowest set bit.
                int offset = Long.numberOfTrailingZeros(selected);
                result.add(sorted.get((word << 6) + offset));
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
        // Example: with 2,000 previous entries, at least 500 candidates (2,000 divided by 4,
        // rounded up) are required, besides the minimum.
        if (candidates.size() < minimumCandidates
            || candidates.size() > previousSorted.size()
            || candidates.size() < (previousSorted.size() + MAX_INDEX_SPAN_MULTIPLIER - 1)
            / MAX_INDEX_SPAN_MULTIPLIER) {
            return null;
        }
        var scratch = SCRATCH.get();
        // The epoch stamp marks the current call without clearing the array; ids stamped with an
        // older epoch count as unmarked.
        var currentIds = scratch.begin(previousByCreatedIndex.length);
        int epoch = scratch.epoch;
        for (var candidate : candidates) {
            int id = candidate.getCreatedIndex();
            if (id < 0 || id >= previousByCreatedIndex.length
                || previousByCreatedIndex[id] != candidate
                || currentIds[id] == epoch) {
                return null;
            }
            currentIds[id] = epoch;
        }
        if (candidates.size() == previousSorted.size()) {
            return previousSorted;
        }

        var ordered = new ArrayList<IListElement<?>>(candidates.size());
        for (var element : previousSorted) {
            if (currentIds[element.getCreatedIndex()] == epoch) {
                ordered.add(element);
            }
        }
        // A size mismatch means some candidate was not in the earlier list, so the caller must
        // sort.
        return ordered.size() == candidates.size() ? ordered : null;
    }

    public static IListElement<?>[] indexByCreatedIndex(List<IListElement<?>> elements) {
        int maxIndex = -1;
        for (var element : elements) {
            int id = element.getCreatedIndex();
            if (id < 0) {
                return null;
            }
            maxIndex = Math.max(maxIndex, id);
        }
        // Sparse ids are rejected; for example, 100 elements may use ids up to 4,096, and 2,000
        // elements ids up to 8,000.
        if (maxIndex > Math.max(4096, elements.size() * 4)) {
            return null;
        }
        var indexed = new IListElement<?>[maxIndex + 1];
        for (var element : elements) {
            int id = element.getCreatedIndex();
            // Two different elements sharing an id fail, while the same instance listed twice is
            // accepted.
            if (indexed[id] != null && indexed[id] != element) {
                return null;
            }
            indexed[id] = element;
        }
        return indexed;
    }

    private static final class Scratch {
        private int[] marks = new int[0];
        private int epoch;
        private long[] rankBits = new long[0];

        /**
         * The bit array only grows; on reuse just the first words needed are cleared.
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
            // When the epoch wraps to 0 the marks are wiped, so old stamps cannot match the new
            // epoch.
            if (++epoch == 0) {
                Arrays.fill(marks, 0);
                epoch = 1;
            }
            return marks;
        }
    }
}
