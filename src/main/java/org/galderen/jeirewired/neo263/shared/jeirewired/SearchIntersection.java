/*
 * Intersects the per-token result sets of a search into one set of list elements. No sets give an
 * empty set, and a single set gives a copy-on-write view that shares it until the first write.
 * Otherwise the code walks the smallest set and keeps each element that every other distinct set
 * contains. Large multi-set inputs test the other sets smallest first, and very large candidate
 * sets sample a prefix to size the result ahead of time.
 */
package org.galderen.jeirewired.neo263.shared.jeirewired;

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

public final class SearchIntersection {
    private static final int MIN_SORTED_INTERSECTION_CANDIDATES = 8_192;

    // Large candidate sets sample a prefix to estimate the result size before
    // allocating the result set.
    private static final int MIN_SAMPLED_RESULT_CANDIDATES = 65_536;
    private static final int RESULT_SIZE_SAMPLE = 2_048;

    private SearchIntersection() {
    }

    public static <T> Set<T> newResultSet() {
        return new IdentityArraySet<>();
    }

    public static Set<IListElement<?>> intersect(List<Set<IListElement<?>>> searchResults) {
        // Zero marks profiling as off, so recordSerial skips the timing call.
        long started = SearchDiagnostics.enabled() ? System.nanoTime() : 0L;
        if (searchResults.isEmpty()) {
            Set<IListElement<?>> empty = identitySet();
            recordSerial(started);
            return empty;
        }
        if (searchResults.size() == 1) {
            SearchDiagnostics.singleSetFastPath();
            // The view wraps the set instead of copying it, so callers can change the result
            // without touching the input; the first write makes the copy.
            Set<IListElement<?>> result = new CopyOnWriteIdentitySet<>(searchResults.get(0));
            recordSerial(started);
            return result;
        }
        // Every element of the intersection is in the smallest set, so walking it keeps the work
        // bounded by its size.
        Set<IListElement<?>> smallest = findSmallest(searchResults);
        Set<IListElement<?>> result = intersectSerial(searchResults, smallest);
        recordSerial(started);
        return result;
    }

    public static Set<IListElement<?>> intersectSerial(List<Set<IListElement<?>>> searchResults) {
        // Same intersection without the timing or the single-set view; a single set still goes
        // through the check path with no checks, which yields a fresh copy.
        return searchResults.isEmpty() ? identitySet() : intersectSerial(searchResults, findSmallest(searchResults));
    }

    private static Set<IListElement<?>> intersectSerial(
            List<Set<IListElement<?>>> searchResults,
            Set<IListElement<?>> smallest
    ) {
        // With two or fewer sets, or fewer than 8,192 candidates, the checks stay in input order;
        // only larger intersections pay for a sort.
        if (searchResults.size() <= 2 || smallest.size() < MIN_SORTED_INTERSECTION_CANDIDATES) {
            return intersectInInputOrder(searchResults, smallest);
        }

        Set<IListElement<?>>[] checks = uniqueChecks(searchResults, smallest);
        // No checks remain when every set is the same object as the smallest, so the result is
        // that set, behind a copy-on-write view.
        if (checks.length == 0) {
            return new CopyOnWriteIdentitySet<>(smallest);
        }
        // The smallest check is tried first; the result is the same in any order, because a
        // candidate must be in all of them.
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

    private static Set<IListElement<?>> collectMatches(Set<IListElement<?>> candidates, Set<IListElement<?>>[] checks) {
        int candidateCount = candidates.size();
        Set<IListElement<?>> result;
        Iterator<IListElement<?>> iterator = candidates.iterator();
        // For 65,536 or more candidates the first 2,048 are tested to estimate the match rate: 512
        // matches among 100,000 candidates project 25,000, and an eighth of slack gives a capacity
        // of 28,125, capped at the candidate count.
        if (candidateCount >= MIN_SAMPLED_RESULT_CANDIDATES) {
            int sampleCount = Math.min(RESULT_SIZE_SAMPLE, candidateCount);
            ArrayList<IListElement<?>> sampleMatches = new ArrayList<>(sampleCount);
            int sampled = 0;
            while (sampled < sampleCount && iterator.hasNext()) {
                IListElement<?> candidate = iterator.next();
                sampled++;
                if (matchesAll(candidate, checks)) {
                    sampleMatches.add(candidate);
                }
            }
            long projected = sampled == 0 ? 0L : (long) sampleMatches.size() * candidateCount / sampled;
            // The slack is at least 8 slots, so a sample with no matches still gets a small
            // nonzero capacity.
            long expected = projected + Math.max(8L, projected / 8L);
            result = identitySet((int) Math.min(candidateCount, expected));
            result.addAll(sampleMatches);
        } else {
            result = identitySet();
        }

        // The sample used the same iterator, so this loop goes on after the sampled prefix and
        // tests each candidate once.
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
            if (!set.contains(candidate)) return false;
        }
        return true;
    }

    private static Set<IListElement<?>> findSmallest(List<Set<IListElement<?>>> searchResults) {
        Set<IListElement<?>> smallest = searchResults.get(0);
        for (int i = 1; i < searchResults.size(); i++) {
            Set<IListElement<?>> current = searchResults.get(i);
            if (current.size() < smallest.size()) smallest = current;
        }
        return smallest;
    }

    /**
     * Drops the smallest set and repeats of one set object, compared by reference: for [A, B, A,
     * C] with C smallest, the checks are [A, B]; the array is trimmed only when more than one
     * entry was dropped.
     */
    private static Set<IListElement<?>>[] uniqueChecks(List<Set<IListElement<?>>> searchResults, Set<IListElement<?>> smallest) {
        Set<IListElement<?>>[] checks = new Set[Math.max(0, searchResults.size() - 1)];
        int count = 0;
        for (Set<IListElement<?>> set : searchResults) {
            if (set == smallest) continue;
            boolean seen = false;
            for (int i = 0; i < count; i++) {
                if (checks[i] == set) {
                    seen = true;
                    break;
                }
            }
            if (!seen) checks[count++] = set;
        }
        return count == checks.length ? checks : Arrays.copyOf(checks, count);
    }

    private static Set<IListElement<?>> identitySet() {
        // FocusedPass.ENABLED picks between an IdentityArraySet and a set backed by
        // IdentityHashMap.
        return FocusedPass.ENABLED ? new IdentityArraySet<>() : Collections.newSetFromMap(new IdentityHashMap<>());
    }

    private static Set<IListElement<?>> identitySet(int expectedSize) {
        return FocusedPass.ENABLED
                ? new IdentityArraySet<>(Math.max(0, expectedSize))
                : Collections.newSetFromMap(new IdentityHashMap<>(Math.max(0, expectedSize)));
    }

    private static void recordSerial(long started) {
        if (started != 0L) SearchDiagnostics.serial(System.nanoTime() - started);
    }

    /**
     * Reads go to source until the first change, which copies source into an
     * IdentityHashMap-backed set; after that every call works on the copy, and this class never
     * writes to source.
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
            // Records whether this iterator walks source; removals through it then have to go to
            // the copy so that source stays intact.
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
                    if (!removable) throw new IllegalStateException();
                    // The first two branches both remove from the copy, creating it if needed,
                    // while iteration keeps walking source; an iterator taken after the copy
                    // existed removes through the copy's own iterator.
                    if (copyingAtCreation && CopyOnWriteIdentitySet.this.copy == null) {
                        writable().remove(last);
                    } else if (copyingAtCreation) {
                        writable().remove(last);
                    } else {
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
            // Keep removal of an absent value copy-free.
            return current().contains(value) && writable().remove(value);
        }

        @Override
        public boolean addAll(Collection<? extends E> values) {
            if (values.isEmpty()) return false;
            return writable().addAll(values);
        }

        @Override
        public boolean removeAll(Collection<?> values) {
            // Nothing can change when either side is empty, so those cases skip the copy.
            if (values.isEmpty() || isEmpty()) return false;
            return writable().removeAll(values);
        }

        @Override
        public boolean retainAll(Collection<?> values) {
            if (isEmpty()) return false;
            return writable().retainAll(values);
        }

        @Override
        public void clear() {
            // Installs a fresh empty copy instead of clearing source; a set that is already empty
            // is left as it is.
            if (!isEmpty()) copy = Collections.newSetFromMap(new IdentityHashMap<>());
        }
    }
}
