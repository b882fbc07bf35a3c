/*
 * Intersects a list of element sets by scanning the smallest set and keeping each candidate that
 * every other distinct set contains. A lone set is wrapped in a copy-on-write view instead of
 * being copied. With two or fewer sets, or when the smallest set holds fewer than 8,192 elements,
 * the other sets are checked in input order; otherwise they are checked in ascending size. Large
 * candidate sets sample a prefix to presize the result. Result sets are identity-based, with their
 * type chosen by FocusedPass.ENABLED. intersect reports its elapsed time to SearchDiagnostics when
 * profiling is on.
 */
package org.galderen.jeirewired.neo2612.shared.jeirewired;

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
    private static final int MIN_SORTED_INTERSECTION_CANDIDATES = 8192;
    private static final int MIN_SAMPLED_RESULT_CANDIDATES = 65536;
    private static final int RESULT_SIZE_SAMPLE = 2048;

    private SearchIntersection() {
    }

    public static <T> Set<T> newResultSet() {
        return new IdentityArraySet<>();
    }

    public static Set<IListElement<?>> intersect(List<Set<IListElement<?>>> searchResults) {
        // A start time of zero means the call is not being timed, and recordSerial skips it.
        long started = SearchDiagnostics.enabled() ? System.nanoTime() : 0L;
        // An empty list of sets yields an empty result, not every element.
        if (searchResults.isEmpty()) {
            Set<IListElement<?>> empty = identitySet();
            recordSerial(started);
            return empty;
        }

        if (searchResults.size() == 1) {
            SearchDiagnostics.singleSetFastPath();
            // The caller's set is not copied up front; any write to the returned set goes to a
            // private copy, leaving the input untouched.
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
     * Skips timing and the lone-set wrapper. For a single set, uniqueChecks returns no checks, and
     * collectMatches copies every element into a new set.
     */
    public static Set<IListElement<?>> intersectSerial(List<Set<IListElement<?>>> searchResults) {
        return searchResults.isEmpty() ? identitySet() : intersectSerial(searchResults, findSmallest(searchResults));
    }

    private static Set<IListElement<?>> intersectSerial(
            List<Set<IListElement<?>>> searchResults,
            Set<IListElement<?>> smallest
    ) {
        // For example, three sets whose smallest holds 10,000 elements take the sorted path, while
        // any two sets go in input order.
        if (searchResults.size() <= 2 || smallest.size() < MIN_SORTED_INTERSECTION_CANDIDATES) {
            return intersectInInputOrder(searchResults, smallest);
        }

        Set<IListElement<?>>[] checks = uniqueChecks(searchResults, smallest);
        // Every other set was the smallest set itself, so the smallest set is already the answer.
        if (checks.length == 0) return new CopyOnWriteIdentitySet<>(smallest);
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
        // Example: with 100,000 candidates, if 512 of the 2,048 sampled match, the projection is
        // 25,000 and the expected size is 25,000 plus 3,125 = 28,125, capped at the candidate
        // count.
        int candidateCount = candidates.size();
        // Large candidate sets sample a prefix first to size the result set up front.
        final Set<IListElement<?>> result;
        Iterator<IListElement<?>> iterator = candidates.iterator();
        if (candidateCount >= MIN_SAMPLED_RESULT_CANDIDATES) {
            int sampleCount = Math.min(RESULT_SIZE_SAMPLE, candidateCount);
            ArrayList<IListElement<?>> sampleMatches = new ArrayList<>(sampleCount);
            int sampled = 0;
            while (sampled < sampleCount && iterator.hasNext()) {
                IListElement<?> candidate = iterator.next();
                if (matchesAll(candidate, checks)) sampleMatches.add(candidate);
                sampled++;
            }
            // Guards against division by zero when the iterator yields nothing during the sample.
            long projected = sampled == 0 ? 0L : (long) sampleMatches.size() * candidateCount / sampled;
            long expected = projected + Math.max(8L, projected / 8L);
            result = identitySet((int) Math.min(candidateCount, expected));
            result.addAll(sampleMatches);
        } else {
            result = identitySet();
        }
        // Resumes the same iterator after the sample, so sampled candidates are not tested twice.
        while (iterator.hasNext()) {
            IListElement<?> candidate = iterator.next();
            if (matchesAll(candidate, checks)) result.add(candidate);
        }
        return result;
    }

    private static boolean matchesAll(IListElement<?> candidate, Set<IListElement<?>>[] checks) {
        // Checks run in array order and stop at the first set missing the candidate.
        for (Set<IListElement<?>> set : checks) if (!set.contains(candidate)) return false;
        return true;
    }

    /**
     * Expects a non-empty list. On ties, the earlier set wins because only a strictly smaller size
     * replaces it.
     */
    private static Set<IListElement<?>> findSmallest(List<Set<IListElement<?>>> searchResults) {
        Set<IListElement<?>> smallest = searchResults.get(0);
        for (int i = 1; i < searchResults.size(); i++) {
            Set<IListElement<?>> current = searchResults.get(i);
            if (current.size() < smallest.size()) smallest = current;
        }
        return smallest;
    }

    private static Set<IListElement<?>>[] uniqueChecks(
            List<Set<IListElement<?>>> searchResults,
            Set<IListElement<?>> smallest
    ) {
        // Capacity excludes one copy of the smallest set. Every reference to it is skipped, and
        // later repeats of any set are dropped by an identity scan.
        Set<IListElement<?>>[] checks = new Set[Math.max(0, searchResults.size() - 1)];
        int count = 0;
        for (Set<IListElement<?>> set : searchResults) {
            if (set == smallest) continue;
            boolean seen = false;
            for (int i = 0; i < count; i++) if (checks[i] == set) {
                seen = true;
                break;
            }
            if (!seen) checks[count++] = set;
        }
        // Trimmed when skipping left slots unused. For example, [A, B, A, C] with C smallest
        // allocates 3 slots, fills [A, B], and returns a copy of length 2.
        return count == checks.length ? checks : Arrays.copyOf(checks, count);
    }

    private static Set<IListElement<?>> identitySet() {
        return FocusedPass.ENABLED
                ? new IdentityArraySet<>()
                : Collections.newSetFromMap(new IdentityHashMap<>());
    }

    /**
     * A negative expected size is clamped to zero before it reaches either constructor.
     */
    private static Set<IListElement<?>> identitySet(int expectedSize) {
        return FocusedPass.ENABLED
                ? new IdentityArraySet<>(Math.max(0, expectedSize))
                : Collections.newSetFromMap(new IdentityHashMap<>(Math.max(0, expectedSize)));
    }

    private static void recordSerial(long started) {
        if (started != 0L) SearchDiagnostics.serial(System.nanoTime() - started);
    }

    /**
     * Reads go to the source until the first mutation; after that they go to a private
     * identity-based copy. No method here mutates the source.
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

        @Override public Iterator<E> iterator() {
            final Iterator<E> iterator = current().iterator();
            // Records whether this iterator walks the source or the copy, which decides where
            // remove applies.
            final boolean copyingAtCreation = this.copy == null;
            return new Iterator<E>() {
                private E last;
                private boolean removable;

                @Override public boolean hasNext() {
                    return iterator.hasNext();
                }

                @Override public E next() {
                    this.last = iterator.next();
                    this.removable = true;
                    return this.last;
                }

                @Override public void remove() {
                    if (!this.removable) throw new IllegalStateException();
                    // Both branches remove from the copy, creating it on the first removal, while
                    // iteration continues over the source so every source element is still
                    // visited.
                    if (copyingAtCreation && copy == null) {
                        writable().remove(this.last);
                    } else if (copyingAtCreation) {
                        writable().remove(this.last);
                    } else {
                        // This iterator walks the copy itself, so removal happens in place.
                        iterator.remove();
                    }
                    this.removable = false;
                }
            };
        }

        @Override public int size() {
            return current().size();
        }

        @Override public boolean contains(Object value) {
            return current().contains(value);
        }

        @Override public boolean add(E value) {
            return writable().add(value);
        }

        @Override public boolean remove(Object value) {
            // A value that is not present returns false without forcing a copy.
            return current().contains(value) && writable().remove(value);
        }

        @Override public boolean addAll(Collection<? extends E> values) {
            // An empty argument returns false without copying. retainAll has no such case, because
            // retaining nothing empties the set.
            if (values.isEmpty()) return false;
            return writable().addAll(values);
        }

        @Override public boolean removeAll(Collection<?> values) {
            if (values.isEmpty() || isEmpty()) return false;
            return writable().removeAll(values);
        }

        @Override public boolean retainAll(Collection<?> values) {
            if (isEmpty()) return false;
            return writable().retainAll(values);
        }

        @Override public void clear() {
            // Replaces the contents with a fresh empty copy instead of copying the source only to
            // clear it.
            if (!isEmpty()) this.copy = Collections.newSetFromMap(new IdentityHashMap<>());
        }
    }
}
