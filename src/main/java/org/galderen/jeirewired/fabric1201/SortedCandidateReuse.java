/*
 * Puts a new candidate list into sorted order by reusing an earlier sorted list instead of sorting
 * again, but only when every candidate is a distinct member of that earlier list. The array built
 * by indexByCreatedIndex gives lookup by created index, so each candidate can be matched to the
 * earlier list by identity. A per-thread scratch array of epoch stamps records which candidates
 * are present, and it needs no clearing between calls.
 */
package org.galderen.jeirewired.fabric1201;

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

    public static List<IListElement<?>> reuseIfSubset(
            List<IListElement<?>> previousSorted,
            IListElement<?>[] previousByCreatedIndex,
            List<IListElement<?>> candidates
    ) {
        return reuseIfSubset(previousSorted, previousByCreatedIndex, candidates, MIN_CANDIDATES);
    }

    static List<IListElement<?>> reuseIfSubset(
            List<IListElement<?>> previousSorted,
            IListElement<?>[] previousByCreatedIndex,
            List<IListElement<?>> candidates,
            int minimumCandidates
    ) {
        // Reuse needs at least minimumCandidates elements, no more than the previous list, and at
        // least a quarter of it rounded up. With 1000 previous elements the quarter floor is
        // (1000+3)/4 = 250, and the default minimum of 512 raises that floor to 512.
        if (candidates.size() < minimumCandidates
                || candidates.size() > previousSorted.size()
                || candidates.size() < (previousSorted.size() + 3) / 4) {
            return null;
        }

        Scratch scratch = SCRATCH.get();
        int[] currentIds = scratch.begin(previousByCreatedIndex.length);
        int epoch = scratch.epoch;
        for (IListElement<?> candidate : candidates) {
            int createdIndex = candidate.getCreatedIndex();
            // Reuse is abandoned if a candidate is out of range, is not the identical object
            // stored at its index, or appears twice in this call. A reused order therefore never
            // holds foreign or duplicate elements.
            if (createdIndex < 0
                    || createdIndex >= previousByCreatedIndex.length
                    || previousByCreatedIndex[createdIndex] != candidate
                    || currentIds[createdIndex] == epoch) {
                return null;
            }

            currentIds[createdIndex] = epoch;
        }

        // Once the checks pass, equal sizes mean the candidates are exactly the previous set, so
        // the old list is returned as it is.
        if (candidates.size() == previousSorted.size()) {
            return previousSorted;
        }

        // Walking the previous sorted order and keeping only the marked elements gives the
        // candidates in sorted order in linear time.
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

        // Sparse indices are rejected to keep the table small. For example, 1000 elements allow
        // indices up to max(4096, 4000) = 4096, and any negative index also gives null.
        if (maxIndex > Math.max(4096, elements.size() * MAX_INDEX_SPAN_MULTIPLIER)) {
            return null;
        }

        IListElement<?>[] indexed = new IListElement<?>[maxIndex + 1];
        for (IListElement<?> element : elements) {
            int createdIndex = element.getCreatedIndex();
            // The same object may appear twice, but two distinct elements that share an index make
            // the table unusable.
            if (indexed[createdIndex] != null && indexed[createdIndex] != element) {
                return null;
            }

            indexed[createdIndex] = element;
        }

        return indexed;
    }

    /**
     * A reusable mark array: a slot counts as marked only when it equals the current epoch, so
     * stamps from earlier calls are ignored without clearing the array.
     */
    private static final class Scratch {
        private int[] marks = new int[0];
        private int epoch;

        private int[] begin(int requiredLength) {
            // A freshly allocated array is all zeros, so the epoch can restart from zero.
            if (marks.length < requiredLength) {
                marks = new int[requiredLength];
                epoch = 0;
            }

            // When the counter wraps to zero, old stamps could match new epochs, so the array is
            // cleared and counting restarts at 1.
            if (++epoch == 0) {
                Arrays.fill(marks, 0);
                epoch = 1;
            }

            return marks;
        }
    }
}
