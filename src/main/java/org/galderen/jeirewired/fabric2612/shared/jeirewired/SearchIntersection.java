/*
 * Computes the intersection of several sets of JEI list elements by keeping the members of the
 * smallest set that every other set contains. intersect handles the empty and one-set cases
 * directly, times the call for SearchDiagnostics when profiling is on, and otherwise goes through
 * intersectSerial, which drops repeated sets and, for larger inputs, orders the remaining checks
 * by size. collectMatches does the scan and presizes its result from a sample when the candidate
 * set is very large. A single input set is returned behind a copy-on-write wrapper, so writes to
 * the result never reach it.
 */
package org.galderen.jeirewired.fabric2612.shared.jeirewired;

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

import org.galderen.shared.jeirewired.IdentityArraySet;

/**
 * Intersects search result sets using identity semantics.
 */
public final class SearchIntersection {
    /**
     * Below this many candidates, or with two or fewer sets, the checks keep their input order
     * instead of being sorted by size.
     */
    private static final int MIN_SORTED_INTERSECTION_CANDIDATES = 8192;
    /**
     * Candidate sets at least this large get a result presized from their first RESULT_SIZE_SAMPLE
     * members.
     */
    private static final int MIN_SAMPLED_RESULT_CANDIDATES = 65_536;
    private static final int RESULT_SIZE_SAMPLE = 2048;

    private SearchIntersection() {
    }

    public static <T> Set<T> newResultSet() {
        return new IdentityArraySet<>();
    }

    public static Set<IListElement<?>> intersect(List<Set<IListElement<?>>> searchResults) {
        // Zero stands for profiling being off, and recordSerial then reports nothing.
        long started = SearchDiagnostics.enabled() ? System.nanoTime() : 0L;
        if (searchResults.isEmpty()) {
            Set<IListElement<?>> empty = identitySet();
            recordSerial(started);
            return empty;
        }
        if (searchResults.size() == 1) {
            SearchDiagnostics.singleSetFastPath();
            // The caller may change the result; the wrapper copies on the first write, so the
            // input set stays as it is.
            Set<IListElement<?>> result = new CopyOnWriteIdentitySet<>(searchResults.get(0));
            recordSerial(started);
            return result;
        }

        Set<IListElement<?>> smallest = findSmallest(searchResults);
        Set<IListElement<?>> result = intersectSerial(searchResults, smallest);
        recordSerial(started);
        return result;
    }

    public static Set<IListElement<?>> intersectSerial(List<Set<IListElement<?>>> searchResults) {
        return searchResults.isEmpty() ? identitySet() : intersectSerial(searchResults, findSmallest(searchResults));
    }

    private static Set<IListElement<?>> intersectSerial(List<Set<IListElement<?>>> searchResults, Set<IListElement<?>> smallest) {
        // Example: three sets whose smallest has 10,000 members take the sorted path, while two
        // sets of any size or a 5,000-member smallest set do not.
        if (searchResults.size() <= 2 || smallest.size() < MIN_SORTED_INTERSECTION_CANDIDATES) {
            return intersectInInputOrder(searchResults, smallest);
        }
        Set<IListElement<?>>[] checks = uniqueChecks(searchResults, smallest);
        // Empty when every entry is the smallest set itself, so the result is that set behind the
        // copy-on-write wrapper.
        if (checks.length == 0) {
            return new CopyOnWriteIdentitySet<>(smallest);
        }
        // Ascending size puts the smallest check first, and matchesAll stops at the first set that
        // lacks the candidate.
        Arrays.sort(checks, (left, right) -> Integer.compare(left.size(), right.size()));
        return intersectAgainstChecks(smallest, checks);
    }

    private static Set<IListElement<?>> intersectInInputOrder(List<Set<IListElement<?>>> searchResults, Set<IListElement<?>> smallest) {
        return collectMatches(smallest, uniqueChecks(searchResults, smallest));
    }

    private static Set<IListElement<?>> intersectAgainstChecks(Set<IListElement<?>> smallest, Set<IListElement<?>>[] checks) {
        return collectMatches(smallest, checks);
    }

    private static Set<IListElement<?>> collectMatches(Set<IListElement<?>> candidates, Set<IListElement<?>>[] checks) {
        int candidateCount = candidates.size();
        Iterator<IListElement<?>> iterator = candidates.iterator();
        Set<IListElement<?>> result;
        if (candidateCount >= MIN_SAMPLED_RESULT_CANDIDATES) {
            // Example: 100,000 candidates with 512 of the first 2,048 matching project 25,000,
            // plus max(8, 3,125) headroom, for a capacity of 28,125.
            int sampleCount = Math.min(RESULT_SIZE_SAMPLE, candidateCount);
            ArrayList<IListElement<?>> sampleMatches = new ArrayList<>(sampleCount);
            int sampled = 0;
            while (sampled < sampleCount && iterator.hasNext()) {
                IListElement<?> candidate = iterator.next();
                if (matchesAll(candidate, checks)) {
                    sampleMatches.add(candidate);
                }
                sampled++;
            }
            // Guards the division when the iterator yields nothing during sampling.
            long projected = sampled == 0 ? 0L : (long) sampleMatches.size() * candidateCount / sampled;
            long expected = projected + Math.max(8L, projected / 8L);
            // Never asks for more room than there are candidates, which also keeps the cast to int
            // in range.
            result = identitySet((int) Math.min(candidateCount, expected));
            result.addAll(sampleMatches);
        } else {
            result = identitySet();
        }
        // Continues from where sampling stopped, so each candidate is tested once and sample
        // matches come first in the result.
        while (iterator.hasNext()) {
            IListElement<?> candidate = iterator.next();
            if (matchesAll(candidate, checks)) {
                result.add(candidate);
            }
        }
        return result;
    }

    private static boolean matchesAll(IListElement<?> candidate, Set<IListElement<?>>[] checks) {
        for (Set<IListElement<?>> check : checks) {
            if (!check.contains(candidate)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Ties keep the earliest set; the list must not be empty because index 0 is read first.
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
     * Returns every set except the smallest one, skipping repeated instances. Checking the
     * same set twice cannot change a candidate's membership in the intersection.
     */
    private static Set<IListElement<?>>[] uniqueChecks(List<Set<IListElement<?>>> searchResults, Set<IListElement<?>> smallest) {
        // Sized for all sets but one and trimmed afterwards: [A, B, A, C] with smallest B gives
        // [A, C] from a 3-slot array.
        @SuppressWarnings("unchecked")
        Set<IListElement<?>>[] checks = new Set[Math.max(0, searchResults.size() - 1)];
        int count = 0;
        for (Set<IListElement<?>> set : searchResults) {
            // Compares by reference, so every occurrence of the smallest instance is skipped, not
            // just the first.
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
        // FocusedPass.ENABLED chooses between an IdentityArraySet and an IdentityHashMap-backed
        // set; negative sizes are clamped to zero in the overload below.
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
        // Zero means timing was not started, so no serial sample is recorded.
        if (started != 0L) {
            SearchDiagnostics.serial(System.nanoTime() - started);
        }
    }

    /**
     * Read view over a source set that makes its own identity-based copy on the first change,
     * leaving the source untouched.
     */
    private static final class CopyOnWriteIdentitySet<E> extends AbstractSet<E> {
        private final Set<E> source;
        private Set<E> copy;

        private CopyOnWriteIdentitySet(Set<E> source) {
            this.source = source;
        }

        private Set<E> current() {
            return copy == null ? source : copy;
        }

        private Set<E> writable() {
            if (copy == null) {
                copy = Collections.newSetFromMap(new IdentityHashMap<>());
                copy.addAll(source);
            }
            return copy;
        }

        @Override
        public Iterator<E> iterator() {
            Iterator<E> iterator = current().iterator();
            // Records whether iteration runs over the source; removals from such an iterator go to
            // the copy while iteration keeps walking the source.
            boolean copyingAtCreation = copy == null;
            return new Iterator<>() {
                private E last;
                private boolean removable;

                @Override
                public boolean hasNext() {
                    return iterator.hasNext();
                }

                @Override
                public E next() {
                    last = iterator.next();
                    removable = true;
                    return last;
                }

                @Override
                public void remove() {
                    // Allows at most one remove per call to next, matching the Iterator contract.
                    if (!removable) {
                        throw new IllegalStateException();
                    }
                    if (copyingAtCreation && copy == null) {
                        writable().remove(last);
                    } else if (copyingAtCreation) {
                        writable().remove(last);
                    } else {
                        // The iterator already walks the copy, so it can remove directly.
                        iterator.remove();
                    }
                    removable = false;
                }
            };
        }

        @Override
        public int size() {
            return current().size();
        }

        @Override
        public boolean contains(Object value) {
            return current().contains(value);
        }

        @Override
        public boolean add(E value) {
            return writable().add(value);
        }

        @Override
        public boolean remove(Object value) {
            // Checks membership first, so removing an absent value does not force a copy.
            return current().contains(value) && writable().remove(value);
        }

        @Override
        public boolean addAll(Collection<? extends E> values) {
            // Empty arguments return false without copying; removeAll and retainAll below also
            // skip the copy when this set is empty.
            return values.isEmpty() ? false : writable().addAll(values);
        }

        @Override
        public boolean removeAll(Collection<?> values) {
            return values.isEmpty() || isEmpty() ? false : writable().removeAll(values);
        }

        @Override
        public boolean retainAll(Collection<?> values) {
            return isEmpty() ? false : writable().retainAll(values);
        }

        @Override
        public void clear() {
            // Replaces the view with a new empty copy instead of copying the source just to clear
            // it.
            if (!isEmpty()) {
                copy = Collections.newSetFromMap(new IdentityHashMap<>());
            }
        }
    }
}
