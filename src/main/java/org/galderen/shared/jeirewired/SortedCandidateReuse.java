/*
 * Derives the sorted order of a subset from an already sorted list without calling a comparator.
 * indexByCreatedIndex builds an array keyed by getCreatedIndex, and ranksByCreatedIndex maps each
 * created index to its position in the sorted list. selectByRank and reuseIfSubset check that
 * every candidate is a distinct object from that array, then emit the candidates in the earlier
 * order. Whenever a check fails they return null, so the caller sorts normally. Each thread has
 * its own Scratch buffers, which are reused across calls instead of being allocated each time.
 */
package org.galderen.shared.jeirewired;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mezz.jei.gui.ingredients.IListElement;

/** Reuses the order of a previously sorted candidate list for a subset of its elements. */
public final class SortedCandidateReuse {
    /**
     * Default minimum for reuseIfSubset; SortedResultCache also uses it as the smallest list it
     * caches.
     */
    public static final int MIN_CANDIDATES = 512;
    /**
     * indexByCreatedIndex rejects lists whose largest created index exceeds max(4096, 4 × size);
     * 2,000 elements allow indices up to 8,000.
     */
    private static final int MAX_INDEX_SPAN_MULTIPLIER = 4;
    private static final ThreadLocal<Scratch> SCRATCH = ThreadLocal.withInitial(Scratch::new);

    private SortedCandidateReuse() {
    }

    public static int[] ranksByCreatedIndex(
            List<IListElement<?>> sorted,
            IListElement<?>[] indexed
    ) {
        // Slots that no sorted element fills stay -1, which selectByRank rejects. Every sorted
        // element's created index must be below indexed.length.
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
        // Fewer than 64 candidates, or more candidates than sorted elements, give null.
        if (candidates.size() < 64 || candidates.size() > sorted.size()) return null;
        // One bit per rank: 1,000 sorted elements need (1000 + 63) >>> 6 = 16 words.
        long[] bits = SCRATCH.get().beginRanks((sorted.size() + 63) >>> 6);
        for (IListElement<?> candidate : candidates) {
            int id = candidate.getCreatedIndex();
            // The identity check rejects a different object that happens to share a created index.
            if (id < 0 || id >= indexed.length || indexed[id] != candidate) return null;
            int rank = ranks[id];
            if (rank < 0 || rank >= sorted.size()) return null;
            int word = rank >>> 6;
            long bit = 1L << (rank & 63);
            // A candidate seen twice gives null, which keeps the count check below exact.
            if ((bits[word] & bit) != 0L) return null;
            bits[word] |= bit;
        }
        // All candidates are distinct members and equal in number to the sorted list, so they are
        // the whole list.
        if (candidates.size() == sorted.size()) return sorted;
        var result = new ArrayList<IListElement<?>>(candidates.size());
        int words = (sorted.size() + 63) >>> 6;
        // Words are walked in order and each word from its lowest set bit, giving ascending rank.
        // For example, word 0 = 0b1010 adds rank 1 and then rank 3, and `selected &= selected - 1`
        // clears each bit after use.
        for (int word = 0; word < words; word++) {
            long selected = bits[word];
            while (selected != 0L) {
                result.add(sorted.get((word << 6) + Long.numberOfTrailingZeros(selected)));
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
        return reuseIfSubset(previousSorted, previousByCreatedIndex, candidates, MIN_CANDIDATES);
    }

    public static List<IListElement<?>> reuseIfSubset(
            List<IListElement<?>> previousSorted,
            IListElement<?>[] previousByCreatedIndex,
            List<IListElement<?>> candidates,
            int minimumCandidates
    ) {
        if (candidates.size() < minimumCandidates || candidates.size() > previousSorted.size()) return null;
        // Also requires at least a quarter of the previous list: 1,000 previous elements need
        // (1000 + 3) / 4 = 250 candidates.
        if (candidates.size() < (previousSorted.size() + 3) / 4) return null;
        Scratch scratch = SCRATCH.get();
        // Slots equal to the current epoch mark candidates, so the array never has to be cleared
        // between calls.
        int[] currentIds = scratch.begin(previousByCreatedIndex.length);
        int epoch = scratch.epoch;
        for (IListElement<?> candidate : candidates) {
            int createdIndex = candidate.getCreatedIndex();
            if (createdIndex < 0
                    || createdIndex >= previousByCreatedIndex.length
                    || previousByCreatedIndex[createdIndex] != candidate
                    || currentIds[createdIndex] == epoch) return null;
            currentIds[createdIndex] = epoch;
        }
        if (candidates.size() == previousSorted.size()) return previousSorted;

        var ordered = new ArrayList<IListElement<?>>(candidates.size());
        for (IListElement<?> element : previousSorted) {
            // Every element of previousSorted must have a created index below the array length.
            if (currentIds[element.getCreatedIndex()] == epoch) ordered.add(element);
        }
        // A candidate missing from previousSorted leaves ordered short, which gives null.
        return ordered.size() == candidates.size() ? ordered : null;
    }

    public static IListElement<?>[] indexByCreatedIndex(List<IListElement<?>> elements) {
        int maxIndex = -1;
        for (IListElement<?> element : elements) {
            int createdIndex = element.getCreatedIndex();
            if (createdIndex < 0) return null;
            maxIndex = Math.max(maxIndex, createdIndex);
        }
        if (maxIndex > Math.max(4096, elements.size() * MAX_INDEX_SPAN_MULTIPLIER)) return null;
        var indexed = new IListElement<?>[maxIndex + 1];
        for (IListElement<?> element : elements) {
            int createdIndex = element.getCreatedIndex();
            // The same object listed twice is accepted; two distinct objects with one created
            // index give null.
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
            // The buffer only grows, and only its first words entries are zeroed.
            if (rankBits.length < words) rankBits = new long[words];
            else Arrays.fill(rankBits, 0, words, 0L);
            return rankBits;
        }

        private int[] begin(int requiredLength) {
            // A new array starts at zeros, so the epoch restarts at 0 and then becomes 1 to avoid
            // matching the fresh slots.
            if (marks.length < requiredLength) {
                marks = new int[requiredLength];
                epoch = 0;
            }
            // When the int wraps to 0, the marks are wiped and the epoch restarts at 1, so old
            // marks cannot match.
            if (++epoch == 0) {
                Arrays.fill(marks, 0);
                epoch = 1;
            }
            return marks;
        }
    }
}
