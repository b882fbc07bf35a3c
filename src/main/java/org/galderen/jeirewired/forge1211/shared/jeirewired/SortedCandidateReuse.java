/*
 * Derives the sorted order of a candidate list from an earlier sorted list without calling the
 * comparator again, but only when every candidate is a distinct instance taken from that list.
 * Elements are located through getCreatedIndex: indexByCreatedIndex builds an array holding each
 * element at its created index, and ranksByCreatedIndex maps each created index to a position in
 * the sorted list. selectByRank marks ranks in a bitset, while reuseIfSubset marks created indices
 * with an epoch and rescans the old list. Both return the old list itself when the counts match,
 * and null whenever reuse is not possible. Scratch arrays are per thread and are reused by later
 * calls.
 */
package org.galderen.jeirewired.forge1211.shared.jeirewired;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mezz.jei.gui.ingredients.IListElement;

public final class SortedCandidateReuse {
    public static final int MIN_CANDIDATES = 512;
    /**
     * Limits how sparse created indices may be: the largest index may be at most max(4096, 4 ×
     * element count).
     */
    private static final int MAX_INDEX_SPAN_MULTIPLIER = 4;
    /**
     * Per-thread scratch, so concurrent callers never share arrays; an array it returns stays
     * valid only until the next call on the same thread.
     */
    private static final ThreadLocal<Scratch> SCRATCH = ThreadLocal.withInitial(Scratch::new);

    private SortedCandidateReuse() {
    }

    public static int[] ranksByCreatedIndex(List<IListElement<?>> sorted, IListElement<?>[] indexed) {
        int[] ranks = new int[indexed.length];
        // -1 marks created indices that have no element in the sorted list.
        Arrays.fill(ranks, -1);
        for (int rank = 0; rank < sorted.size(); rank++) {
            IListElement<?> element = sorted.get(rank);
            ranks[element.getCreatedIndex()] = rank;
        }
        return ranks;
    }

    public static List<IListElement<?>> selectByRank(List<IListElement<?>> sorted,
                                                     IListElement<?>[] indexed,
                                                     int[] ranks,
                                                     List<IListElement<?>> candidates) {
        // Fewer than 64 candidates, or more candidates than sorted elements, means no reuse.
        if (candidates.size() < 64 || candidates.size() > sorted.size()) return null;
        // One bit per rank; for example, 130 sorted elements need (130 + 63) >>> 6 = 3 words.
        long[] bits = SCRATCH.get().beginRanks((sorted.size() + 63) >>> 6);
        for (IListElement<?> candidate : candidates) {
            int id = candidate.getCreatedIndex();
            // The candidate must be the very instance stored at its slot; otherwise it did not
            // come from this snapshot.
            if (id < 0 || id >= indexed.length || indexed[id] != candidate) return null;
            int rank = ranks[id];
            if (rank < 0 || rank >= sorted.size()) return null;
            int word = rank >>> 6;
            long bit = 1L << (rank & 63);
            // A repeated candidate would be output only once and lose an entry, so reuse is
            // abandoned.
            if ((bits[word] & bit) != 0L) return null;
            bits[word] |= bit;
        }
        // With equal counts and no duplicates, every rank is set, so the sorted list itself is the
        // answer.
        if (candidates.size() == sorted.size()) return sorted;
        ArrayList<IListElement<?>> result = new ArrayList<>(candidates.size());
        int words = (sorted.size() + 63) >>> 6;
        for (int word = 0; word < words; word++) {
            // Set bits are visited in ascending order, and selected &= selected - 1 clears the
            // lowest one; bit 5 of word 1 is rank 69.
            for (long selected = bits[word]; selected != 0L; selected &= selected - 1L) {
                result.add(sorted.get((word << 6) + Long.numberOfTrailingZeros(selected)));
            }
        }
        return result;
    }

    public static List<IListElement<?>> reuseIfSubset(List<IListElement<?>> previousSorted,
                                                      IListElement<?>[] previousByCreatedIndex,
                                                      List<IListElement<?>> candidates) {
        return reuseIfSubset(previousSorted, previousByCreatedIndex, candidates, MIN_CANDIDATES);
    }

    public static List<IListElement<?>> reuseIfSubset(List<IListElement<?>> previousSorted,
                                                      IListElement<?>[] previousByCreatedIndex,
                                                      List<IListElement<?>> candidates,
                                                      int minimumCandidates) {
        // Example: with 2000 previous elements, candidates must number between 512 and 2000 and
        // also at least (2000 + 3) / 4 = 500.
        if (candidates.size() < minimumCandidates || candidates.size() > previousSorted.size()
                || candidates.size() < (previousSorted.size() + 3) / 4) return null;
        Scratch scratch = SCRATCH.get();
        int[] currentIds = scratch.begin(previousByCreatedIndex.length);
        // A slot equal to this epoch means the element was seen during this call, which avoids
        // clearing the array every time.
        int epoch = scratch.epoch;
        for (IListElement<?> candidate : candidates) {
            int createdIndex = candidate.getCreatedIndex();
            if (createdIndex < 0 || createdIndex >= previousByCreatedIndex.length
                    || previousByCreatedIndex[createdIndex] != candidate || currentIds[createdIndex] == epoch) return null;
            currentIds[createdIndex] = epoch;
        }
        if (candidates.size() == previousSorted.size()) return previousSorted;

        ArrayList<IListElement<?>> ordered = new ArrayList<>(candidates.size());
        for (IListElement<?> element : previousSorted) {
            if (currentIds[element.getCreatedIndex()] == epoch) {
                ordered.add(element);
            }
        }
        // A count mismatch means a previous element was missing from the array slots, so null is
        // returned instead of a short list.
        return ordered.size() == candidates.size() ? ordered : null;
    }

    public static IListElement<?>[] indexByCreatedIndex(List<IListElement<?>> elements) {
        int maxIndex = -1;
        for (IListElement<?> element : elements) {
            int createdIndex = element.getCreatedIndex();
            if (createdIndex < 0) return null;
            maxIndex = Math.max(maxIndex, createdIndex);
        }
        // Example: 1000 elements allow a largest index of 4096, and 2000 elements allow 8000.
        if (maxIndex > Math.max(4096, elements.size() * MAX_INDEX_SPAN_MULTIPLIER)) return null;
        IListElement<?>[] indexed = new IListElement<?>[maxIndex + 1];
        for (IListElement<?> element : elements) {
            int createdIndex = element.getCreatedIndex();
            // Two distinct elements sharing a created index make the array ambiguous.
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
            // The array grows only when too small; otherwise only the words in use are zeroed.
            if (rankBits.length < words) {
                rankBits = new long[words];
            } else {
                Arrays.fill(rankBits, 0, words, 0L);
            }
            return rankBits;
        }

        /**
         * A new array starts again from epoch 0; when ++epoch wraps to 0, every mark is cleared so
         * stale marks cannot match the new epoch.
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
