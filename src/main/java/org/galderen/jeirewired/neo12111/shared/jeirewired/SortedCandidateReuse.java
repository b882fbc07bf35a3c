/*
 * Derives the order of a candidate list from an earlier sorted list instead of sorting again. This
 * works only when every candidate is a distinct element of that list, matched by its created
 * index. indexByCreatedIndex builds the lookup table from created index to element, and
 * ranksByCreatedIndex maps each created index to its position in the sorted list. selectByRank and
 * reuseIfSubset then rebuild the order, one through a rank bitset and the other through epoch
 * marks. Each returns null whenever candidates cannot be matched, so the caller must sort them
 * itself.
 */
package org.galderen.jeirewired.neo12111.shared.jeirewired;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mezz.jei.gui.ingredients.IListElement;

public final class SortedCandidateReuse {
    /**
     * This is the default minimum for reuseIfSubset, and SortedResultCache uses it as the smallest
     * list size worth caching.
     */
    public static final int MIN_CANDIDATES = 512;
    /**
     * indexByCreatedIndex refuses to build a table when the largest created index exceeds
     * max(4096, 4 × size). This bounds the array size for sparse indexes.
     */
    private static final int MAX_INDEX_SPAN_MULTIPLIER = 4;
    /**
     * Buffers are per thread, so concurrent callers never share them. An array returned by Scratch
     * is only valid until the next call on the same thread.
     */
    private static final ThreadLocal<Scratch> SCRATCH = ThreadLocal.withInitial(Scratch::new);

    private SortedCandidateReuse() {
    }

    public static int[] ranksByCreatedIndex(List<IListElement<?>> sorted, IListElement<?>[] byCreatedIndex) {
        // Created indexes that do not appear in sorted keep the value -1. Every element of sorted
        // must have a created index below byCreatedIndex.length, or the array store throws.
        int[] ranks = new int[byCreatedIndex.length];
        Arrays.fill(ranks, -1);
        for (int rank = 0; rank < sorted.size(); rank++) {
            IListElement<?> element = sorted.get(rank);
            ranks[element.getCreatedIndex()] = rank;
        }
        return ranks;
    }

    public static List<IListElement<?>> selectByRank(List<IListElement<?>> sorted,
                                                     IListElement<?>[] byCreatedIndex,
                                                     int[] ranks,
                                                     List<IListElement<?>> candidates) {
        // Fewer than 64 candidates, or more candidates than sorted elements, returns null without
        // touching the buffers.
        if (candidates.size() < 64 || candidates.size() > sorted.size()) {
            return null;
        }
        Scratch scratch = SCRATCH.get();
        // One bit per rank in the previous sorted list; set bits are emitted in rank order.
        long[] selected = scratch.beginRanks((sorted.size() + 63) >>> 6);
        for (IListElement<?> candidate : candidates) {
            int index = candidate.getCreatedIndex();
            // The candidate must be the exact instance stored at its created index. An element
            // that merely shares an index does not match.
            if (index < 0 || index >= byCreatedIndex.length || byCreatedIndex[index] != candidate) {
                return null;
            }
            int rank = ranks[index];
            if (rank < 0 || rank >= sorted.size()) {
                return null;
            }
            int word = rank >>> 6;
            long bit = 1L << (rank & 63);
            // A candidate that appears twice returns null, because a bitset can hold each rank
            // only once and would drop the copy.
            if ((selected[word] & bit) != 0L) {
                return null;
            }
            selected[word] |= bit;
        }
        // After the checks above, equal size means the candidates are a permutation of sorted, so
        // the earlier list itself is returned.
        if (candidates.size() == sorted.size()) {
            return sorted;
        }
        ArrayList<IListElement<?>> ordered = new ArrayList<>(candidates.size());
        for (int word = 0, words = (sorted.size() + 63) >>> 6; word < words; word++) {
            long value = selected[word];
            while (value != 0L) {
                // Example: word 1 with value 0b1010 yields ranks 65 and 67, in that order. value
                // &= value - 1 clears the lowest set bit, so the output is in ascending rank.
                ordered.add(sorted.get((word << 6) + Long.numberOfTrailingZeros(value)));
                value &= value - 1;
            }
        }
        return ordered;
    }

    public static List<IListElement<?>> reuseIfSubset(List<IListElement<?>> sorted,
                                                      IListElement<?>[] byCreatedIndex,
                                                      List<IListElement<?>> candidates) {
        return reuseIfSubset(sorted, byCreatedIndex, candidates, MIN_CANDIDATES);
    }

    public static List<IListElement<?>> reuseIfSubset(List<IListElement<?>> sorted,
                                                      IListElement<?>[] byCreatedIndex,
                                                      List<IListElement<?>> candidates,
                                                      int minimumCandidates) {
        if (candidates.size() < minimumCandidates || candidates.size() > sorted.size()
                || candidates.size() < (sorted.size() + 3) / 4) {
            return null;
        }
        Scratch scratch = SCRATCH.get();
        int[] marks = scratch.begin(byCreatedIndex.length);
        int current = scratch.epoch;
        for (IListElement<?> candidate : candidates) {
            int index = candidate.getCreatedIndex();
            // A mark already equal to the current epoch means this candidate was seen earlier in
            // the loop, so it is a duplicate.
            if (index < 0 || index >= byCreatedIndex.length || byCreatedIndex[index] != candidate || marks[index] == current) {
                return null;
            }
            marks[index] = current;
        }
        if (candidates.size() == sorted.size()) {
            return sorted;
        }
        ArrayList<IListElement<?>> ordered = new ArrayList<>(candidates.size());
        for (IListElement<?> item : sorted) {
            if (marks[item.getCreatedIndex()] == current) {
                ordered.add(item);
            }
        }
        // If byCreatedIndex holds elements that are not in sorted, fewer items are emitted than
        // there are candidates. In that case the method returns null rather than a partial list.
        return ordered.size() == candidates.size() ? ordered : null;
    }

    public static IListElement<?>[] indexByCreatedIndex(List<IListElement<?>> sorted) {
        int max = -1;
        for (IListElement<?> item : sorted) {
            int index = item.getCreatedIndex();
            if (index < 0) {
                return null;
            }
            max = Math.max(max, index);
        }
        // Example: 1000 items with a largest index of 5000 exceed max(4096, 4000) = 4096, so the
        // method returns null.
        if (max > Math.max(4096, sorted.size() * MAX_INDEX_SPAN_MULTIPLIER)) {
            return null;
        }
        IListElement<?>[] result = new IListElement<?>[max + 1];
        for (IListElement<?> item : sorted) {
            int index = item.getCreatedIndex();
            // Two distinct elements with the same created index return null. The same instance
            // appearing twice is accepted.
            if (result[index] != null && result[index] != item) {
                return null;
            }
            result[index] = item;
        }
        return result;
    }

    private static final class Scratch {
        private int[] marks = new int[0];
        private int epoch;
        private long[] rankBits = new long[0];

        private long[] beginRanks(int words) {
            // The buffer only grows. When it is reused, only the first words entries are cleared,
            // which is all selectByRank reads.
            if (rankBits.length < words) {
                rankBits = new long[words];
            } else {
                Arrays.fill(rankBits, 0, words, 0L);
            }
            return rankBits;
        }

        // Marks equal to the current epoch count as set, so the array is only cleared on epoch wrap-around.
        private int[] begin(int size) {
            if (marks.length < size) {
                marks = new int[size];
                // A fresh array is all zeros, so the epoch restarts at 0 and the increment below
                // makes the first epoch 1.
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
