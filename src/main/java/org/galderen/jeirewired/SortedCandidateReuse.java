/*
 * Lets a new candidate list reuse an earlier sort: when the candidates are distinct members of the
 * previous sorted list, their order is read off that list instead of sorting again.
 * indexByCreatedIndex builds the lookup array, and reuseIfSubset checks membership with a
 * per-thread mark array stamped by an epoch number, so it needn't be cleared between calls. Both
 * methods return null whenever reuse can't be proven.
 */
package org.galderen.jeirewired;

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
        // Too few candidates, or more than the previous list holds, so they can't be a distinct
        // subset worth reusing.
        if (candidates.size() < minimumCandidates || candidates.size() > previousSorted.size()) {
            return null;
        }
        // Requires at least a quarter of the previous size, rounded up: with 10,000 previous
        // elements, 2,500 candidates qualify and 2,499 don't.
        if (candidates.size() < ((previousSorted.size() + MAX_INDEX_SPAN_MULTIPLIER - 1)
                / MAX_INDEX_SPAN_MULTIPLIER)) {
            return null;
        }
        Scratch scratch = SCRATCH.get();
        int[] currentIds = scratch.begin(previousByCreatedIndex.length);
        int epoch = scratch.epoch;
        for (IListElement<?> candidate : candidates) {
            int createdIndex = candidate.getCreatedIndex();
            // Rejects indices out of range, elements not identical to the previous one at that
            // index, and duplicates already stamped during this call.
            if (createdIndex < 0
                    || createdIndex >= previousByCreatedIndex.length
                    || previousByCreatedIndex[createdIndex] != candidate
                    || currentIds[createdIndex] == epoch) {
                return null;
            }
            currentIds[createdIndex] = epoch;
        }

        // Same size and every candidate a distinct previous member means the same set, so the
        // previous order is returned as is.
        if (candidates.size() == previousSorted.size()) {
            return previousSorted;
        }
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
        // Bounds the array size: 1,000 elements may reach index 4,096, while 2,000 elements may
        // reach index 8,000.
        if (maxIndex > Math.max(4096, elements.size() * MAX_INDEX_SPAN_MULTIPLIER)) {
            return null;
        }
        IListElement<?>[] indexed = new IListElement<?>[maxIndex + 1];
        for (IListElement<?> element : elements) {
            int createdIndex = element.getCreatedIndex();
            // Two different elements sharing a created index can't be told apart, so no index is
            // built.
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

        private int[] begin(int requiredLength) {
            if (marks.length < requiredLength) {
                marks = new int[requiredLength];
                epoch = 0;
            }
            // When the counter wraps around to zero, stale stamps could match the new epoch, so
            // the marks are wiped and counting restarts at 1.
            if (++epoch == 0) {
                Arrays.fill(marks, 0);
                epoch = 1;
            }
            return marks;
        }
    }
}
