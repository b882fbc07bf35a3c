/*
 * Computes the elements shared by several search-result sets. A single input is wrapped in a
 * copy-on-write view instead of being copied. Otherwise the smallest set supplies the candidates,
 * and each candidate is tested against the other distinct sets. Those sets are sorted smallest
 * first when there are more than two inputs and at least 8_192 candidates. Large candidate sets
 * are sampled first so the result can be presized. The public intersect also reports its elapsed
 * time to SearchDiagnostics when profiling is on.
 */
package org.galderen.jeirewired.fabric1201.shared.jeirewired;

import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import mezz.jei.gui.ingredients.IListElement;

import org.galderen.jeirewired.fabric1211.shared.jeirewired.FocusedPass;

public final class SearchIntersection {
    /**
     * With fewer candidates than this, or with two or fewer input sets, the checks run in input
     * order without sorting.
     */
    private static final int MIN_SORTED_INTERSECTION_CANDIDATES = 8_192;
    /**
     * Candidate sets of at least 65_536 elements get a sampled size estimate before the result set
     * is allocated.
     */
    private static final int MIN_SAMPLED_RESULT_CANDIDATES = 64 * 1024;

    private static final int RESULT_SIZE_SAMPLE = 2_048;

    private SearchIntersection() {
    }

    public static <T> Set<T> newResultSet() {
        return new IdentityArraySet<>();
    }

    public static Set<IListElement<?>> intersect(List<Set<IListElement<?>>> searchResults) {
        // Zero means the call is not timed, and recordSerial then reports nothing.
        long started = SearchDiagnostics.enabled() ? System.nanoTime() : 0L;
        if (searchResults.isEmpty()) {
            Set<IListElement<?>> empty = identitySet();
            recordSerial(started);
            return empty;
        }

        // Reads of the returned set go to the input set until the caller first modifies the
        // result.
        if (searchResults.size() == 1) {
            SearchDiagnostics.singleSetFastPath();
            Set<IListElement<?>> result = new CopyOnWriteIdentitySet<>(searchResults.get(0));
            recordSerial(started);
            return result;
        }

        Set<IListElement<?>> smallest = findSmallest(searchResults);
        Set<IListElement<?>> result = intersectSerial(searchResults, smallest);
        recordSerial(started);
        return result;
    }

    /**
     * Same intersection without timing; unlike intersect, a single input is copied through
     * collectMatches with no checks instead of being wrapped.
     */
    public static Set<IListElement<?>> intersectSerial(List<Set<IListElement<?>>> searchResults) {
        if (searchResults.isEmpty()) {
            return identitySet();
        }
        return intersectSerial(searchResults, findSmallest(searchResults));
    }

    private static Set<IListElement<?>> intersectSerial(List<Set<IListElement<?>>> searchResults, Set<IListElement<?>> smallest) {
        if (searchResults.size() <= 2 || smallest.size() < MIN_SORTED_INTERSECTION_CANDIDATES) {
            return intersectInInputOrder(searchResults, smallest);
        }

        // An empty result here means every other input is the smallest set object itself, so
        // nothing needs checking and a lazy copy is enough.
        Set<IListElement<?>>[] checks = uniqueChecks(searchResults, smallest);
        if (checks.length == 0) {
            return new CopyOnWriteIdentitySet<>(smallest);
        }

        // Check against the smallest sets first so mismatches are rejected early.
        Arrays.sort(checks, (left, right) -> Integer.compare(left.size(), right.size()));
        return intersectAgainstChecks(smallest, checks);
    }

    private static Set<IListElement<?>> intersectInInputOrder(
            List<Set<IListElement<?>>> searchResults,
            Set<IListElement<?>> smallest
    ) {
        return collectMatches(smallest, uniqueChecks(searchResults, smallest));
    }

    private static Set<IListElement<?>> intersectAgainstChecks(
            Set<IListElement<?>> smallest,
            Set<IListElement<?>>[] checks
    ) {
        return collectMatches(smallest, checks);
    }

    private static Set<IListElement<?>> collectMatches(
            Set<IListElement<?>> candidates,
            Set<IListElement<?>>[] checks
    ) {
        int candidateCount = candidates.size();
        Iterator<IListElement<?>> iterator = candidates.iterator();
        Set<IListElement<?>> result;
        // Example: 100_000 candidates where 512 of the first 2_048 match projects 25_000, padded
        // by 3_125 to reserve 28_125.
        if (candidateCount >= MIN_SAMPLED_RESULT_CANDIDATES) {
            // Sample the first candidates to estimate the match density,
            // then presize the result set from that estimate.
            int sampleCount = Math.min(RESULT_SIZE_SAMPLE, candidateCount);
            ArrayList<IListElement<?>> sampleMatches = new ArrayList<>(sampleCount);
            int sampled = 0;
            // The sample is taken from the same iterator, so the loop below resumes after it and
            // no candidate is tested twice.
            while (sampled < sampleCount && iterator.hasNext()) {
                IListElement<?> candidate = iterator.next();
                if (matchesAll(candidate, checks)) {
                    sampleMatches.add(candidate);
                }
                sampled++;
            }

            // Pad the projection, but never reserve more than the candidate count.
            long projected = sampled == 0 ? 0L
                    : ((long) sampleMatches.size() * candidateCount) / sampled;
            // The padding is at least 8, so a sample with no matches still reserves a small set.
            long expected = projected + Math.max(8L, projected / 8L);
            // The min keeps the value within int range, because candidateCount is an int.
            result = identitySet((int) Math.min(candidateCount, expected));
            result.addAll(sampleMatches);
        } else {
            result = identitySet();
        }
        while (iterator.hasNext()) {
            IListElement<?> candidate = iterator.next();
            if (matchesAll(candidate, checks)) {
                result.add(candidate);
            }
        }
        return result;
    }

    private static boolean matchesAll(IListElement<?> candidate, Set<IListElement<?>>[] checks) {
        for (Set<IListElement<?>> set : checks) {
            // Stops at the first set that lacks the candidate.
            if (!set.contains(candidate)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Ties keep the earlier set, since only a strictly smaller size replaces the current choice.
     */
    private static Set<IListElement<?>> findSmallest(List<Set<IListElement<?>>> searchResults) {
        Set<IListElement<?>> smallest = searchResults.get(0);
        for (int i = 1; i < searchResults.size(); i++) {
            Set<IListElement<?>> current = searchResults.get(i);
            if (current.size() < smallest.size()) {
                smallest = current;
            }
        }
        return smallest;
    }

    /**
     * Skips the smallest set and any set object already kept, compared by reference; e.g. inputs
     * [A, B, A, C] with smallest C give [A, B].
     */
    private static Set<IListElement<?>>[] uniqueChecks(
            List<Set<IListElement<?>>> searchResults,
            Set<IListElement<?>> smallest
    ) {
        @SuppressWarnings("unchecked")
        Set<IListElement<?>>[] checks = new Set[Math.max(0, searchResults.size() - 1)];
        int count = 0;
        for (Set<IListElement<?>> set : searchResults) {
            if (set == smallest) {
                continue;
            }

            boolean seen = false;
            for (int i = 0; i < count; i++) {
                if (checks[i] == set) {
                    seen = true;
                    break;
                }
            }

            if (!seen) {
                checks[count++] = set;
            }
        }

        return count == checks.length ? checks : Arrays.copyOf(checks, count);
    }

    private static Set<IListElement<?>> identitySet() {
        // Uses IdentityArraySet when FocusedPass.ENABLED is set, and otherwise a set backed by
        // IdentityHashMap, which compares keys with ==.
        return FocusedPass.ENABLED
                ? new IdentityArraySet<>()
                : Collections.newSetFromMap(new IdentityHashMap<>());
    }

    private static Set<IListElement<?>> identitySet(int expectedSize) {
        return FocusedPass.ENABLED
                ? new IdentityArraySet<>(Math.max(0, expectedSize))
                : Collections.newSetFromMap(new IdentityHashMap<>(Math.max(0, expectedSize)));
    }

    private static void recordSerial(long started) {
        if (started != 0L) {
            SearchDiagnostics.serial(System.nanoTime() - started);
        }
    }

    /**
     * Set view that reads from source until its first change, then copies source into its own
     * identity set and works on that copy; no method here writes to source.
     */
    private static final class CopyOnWriteIdentitySet<E> extends AbstractSet<E> {

        private final Set<E> source;
        private Set<E> copy;

        private CopyOnWriteIdentitySet(Set<E> source) {
            this.source = source;
        }

        private Set<E> current() {
            return this.copy == null ? this.source : this.copy;
        }

        private Set<E> writable() {
            if (this.copy == null) {
                this.copy = Collections.newSetFromMap(new IdentityHashMap<>());
                this.copy.addAll(this.source);
            }
            return this.copy;
        }

        @Override
        public Iterator<E> iterator() {
            Iterator<E> iterator = this.current().iterator();
            // Records whether this iterator walks source; removals then go to the copy, while the
            // iterator keeps walking the unchanged source.
            boolean copyingAtCreation = this.copy == null;
            return new Iterator<>() {
                private E last;
                private boolean removable;

                @Override
                public boolean hasNext() {
                    return iterator.hasNext();
                }

                @Override
                public E next() {
                    this.last = iterator.next();
                    this.removable = true;
                    return this.last;
                }

                @Override
                public void remove() {
                    if (!this.removable) {
                        throw new IllegalStateException();
                    }
                    if (copyingAtCreation && CopyOnWriteIdentitySet.this.copy == null) {
                        CopyOnWriteIdentitySet.this.writable().remove(this.last);
                    } else if (copyingAtCreation) {
                        CopyOnWriteIdentitySet.this.writable().remove(this.last);
                    } else {
                        // Here the iterator already walks the copy, so it removes the element
                        // directly.
                        iterator.remove();
                    }
                    this.removable = false;
                }
            };
        }

        @Override
        public int size() {
            return this.current().size();
        }

        @Override
        public boolean contains(Object value) {
            return this.current().contains(value);
        }

        @Override
        public boolean add(E value) {
            return this.writable().add(value);
        }

        @Override
        public boolean remove(Object value) {
            // Checking the current view first means removing an absent value never triggers a
            // copy.
            return this.current().contains(value) && this.writable().remove(value);
        }

        @Override
        public boolean addAll(Collection<? extends E> values) {
            // An empty argument returns false without making a copy; removeAll and retainAll
            // likewise skip the copy when nothing can change.
            return values.isEmpty() ? false : this.writable().addAll(values);
        }

        @Override
        public boolean removeAll(Collection<?> values) {
            return values.isEmpty() || this.isEmpty() ? false : this.writable().removeAll(values);
        }

        @Override
        public boolean retainAll(Collection<?> values) {
            return this.isEmpty() ? false : this.writable().retainAll(values);
        }

        @Override
        public void clear() {
            // Replaces the view with a fresh empty set instead of copying source first; an already
            // empty view is left as it is.
            if (!this.isEmpty()) {
                this.copy = Collections.newSetFromMap(new IdentityHashMap<>());
            }
        }
    }

}
