/*
 * Intersects a list of search-result sets into one set of list elements. The multi-set paths take
 * the smallest set as candidates and keep a candidate only if every other distinct set contains
 * it. A single set is returned as a lazy copy-on-write view instead of being copied. With three or
 * more sets and at least 8192 candidates, the checks are ordered by size. Large candidate sets get
 * a result presized from a sampled match rate. The public intersect records timing and fast-path
 * counts in SearchDiagnostics, while intersectSerial does the same work without recording.
 */
package org.galderen.jeirewired.forge1211.shared.jeirewired;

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
    /**
     * Below this many candidates, or with two sets or fewer, sorting the checks is skipped and
     * input order is kept.
     */
    private static final int MIN_SORTED_INTERSECTION_CANDIDATES = 8192;
    /**
     * Candidate count from which collectMatches tests the first 2048 candidates to presize the
     * result.
     */
    private static final int MIN_SAMPLED_RESULT_CANDIDATES = 65536;
    private static final int RESULT_SIZE_SAMPLE = 2048;

    private SearchIntersection() {
    }

    public static <T> Set<T> newResultSet() {
        return new IdentityArraySet<>();
    }

    public static Set<IListElement<?>> intersect(final List<Set<IListElement<?>>> searchResults) {
        // Zero marks profiling as off, so recordSerial skips the timing.
        final long started = SearchDiagnostics.enabled() ? System.nanoTime() : 0L;
        if (searchResults.isEmpty()) {
            final Set<IListElement<?>> empty = identitySet();
            recordSerial(started);
            return empty;
        }
        if (searchResults.size() == 1) {
            SearchDiagnostics.singleSetFastPath();
            // The caller's set is wrapped, not copied. Until the result is written to, it reads
            // straight through to that set and reflects later changes to it.
            final Set<IListElement<?>> result = new CopyOnWriteIdentitySet<>(searchResults.get(0));
            recordSerial(started);
            return result;
        }

        final Set<IListElement<?>> smallest = findSmallest(searchResults);
        final Set<IListElement<?>> result = intersectSerial(searchResults, smallest);
        recordSerial(started);
        return result;
    }

    public static Set<IListElement<?>> intersectSerial(
        final List<Set<IListElement<?>>> searchResults
    ) {
        if (searchResults.isEmpty()) {
            return identitySet();
        }
        return intersectSerial(searchResults, findSmallest(searchResults));
    }

    private static Set<IListElement<?>> intersectSerial(
        final List<Set<IListElement<?>>> searchResults,
        final Set<IListElement<?>> smallest
    ) {
        if (searchResults.size() <= 2 || smallest.size() < MIN_SORTED_INTERSECTION_CANDIDATES) {
            return intersectInInputOrder(searchResults, smallest);
        }

        // Check the smallest sets first so mismatches are rejected early.
        final Set<IListElement<?>>[] checks = uniqueChecks(searchResults, smallest);
        // Empty when every list entry is the smallest set itself, in which case every candidate
        // matches.
        if (checks.length == 0) {
            return new CopyOnWriteIdentitySet<>(smallest);
        }
        Arrays.sort(checks, (left, right) -> Integer.compare(left.size(), right.size()));
        return intersectAgainstChecks(smallest, checks);
    }

    private static Set<IListElement<?>> intersectInInputOrder(
        final List<Set<IListElement<?>>> searchResults,
        final Set<IListElement<?>> smallest
    ) {
        return collectMatches(smallest, uniqueChecks(searchResults, smallest));
    }

    private static Set<IListElement<?>> intersectAgainstChecks(
        final Set<IListElement<?>> smallest,
        final Set<IListElement<?>>[] checks
    ) {
        return collectMatches(smallest, checks);
    }

    private static Set<IListElement<?>> collectMatches(
        final Set<IListElement<?>> candidates,
        final Set<IListElement<?>>[] checks
    ) {
        final int candidateCount = candidates.size();
        final Iterator<IListElement<?>> iterator = candidates.iterator();
        final Set<IListElement<?>> result;
        if (candidateCount >= MIN_SAMPLED_RESULT_CANDIDATES) {
            // Estimate the result size from a sample to presize the result set.
            final int sampleCount = Math.min(RESULT_SIZE_SAMPLE, candidateCount);
            final ArrayList<IListElement<?>> sampleMatches = new ArrayList<>(sampleCount);
            int sampled = 0;
            while (sampled < sampleCount && iterator.hasNext()) {
                final IListElement<?> candidate = iterator.next();
                if (matchesAll(candidate, checks)) {
                    sampleMatches.add(candidate);
                }
                sampled++;
            }

            // Scales the sample's match rate to the whole set. For example, 512 matches in 2048 of
            // 100,000 candidates projects 25,000, and adding an eighth as headroom presizes for
            // 28,125, capped at the candidate count. The long product keeps the multiplication
            // from overflowing int.
            final long projected = sampled == 0 ? 0L : (long) sampleMatches.size() * candidateCount / sampled;
            final long expected = projected + Math.max(8L, projected / 8L);
            result = identitySet((int) Math.min(candidateCount, expected));
            result.addAll(sampleMatches);
        } else {
            result = identitySet();
        }

        // Continues from where sampling stopped, so each candidate is tested exactly once.
        while (iterator.hasNext()) {
            final IListElement<?> candidate = iterator.next();
            if (matchesAll(candidate, checks)) {
                result.add(candidate);
            }
        }
        return result;
    }

    private static boolean matchesAll(
        final IListElement<?> candidate,
        final Set<IListElement<?>>[] checks
    ) {
        // Stops at the first set that lacks the candidate; with no checks, every candidate
        // matches.
        for (final Set<IListElement<?>> set : checks) {
            if (!set.contains(candidate)) {
                return false;
            }
        }
        return true;
    }

    private static Set<IListElement<?>> findSmallest(
        final List<Set<IListElement<?>>> searchResults
    ) {
        // Strict less-than keeps the earliest set among equal sizes; both callers make sure the
        // list is not empty first.
        Set<IListElement<?>> smallest = searchResults.get(0);
        for (int index = 1; index < searchResults.size(); index++) {
            final Set<IListElement<?>> current = searchResults.get(index);
            if (current.size() < smallest.size()) {
                smallest = current;
            }
        }
        return smallest;
    }

    @SuppressWarnings("unchecked")
    private static Set<IListElement<?>>[] uniqueChecks(
        final List<Set<IListElement<?>>> searchResults,
        final Set<IListElement<?>> smallest
    ) {
        // Room for every set but one. Repeats of the same instance, including the smallest set,
        // are skipped by reference, and the array is trimmed when any were skipped.
        final Set<IListElement<?>>[] checks = new Set[Math.max(0, searchResults.size() - 1)];
        int count = 0;
        for (final Set<IListElement<?>> set : searchResults) {
            if (set == smallest) {
                continue;
            }

            boolean seen = false;
            // The scan compares by reference, so sets equal in content but separate instances stay
            // as separate checks.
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
        // The set type depends on FocusedPass.ENABLED; the other branch compares elements by
        // identity through IdentityHashMap.
        return FocusedPass.ENABLED ? new IdentityArraySet<>() : Collections.newSetFromMap(new IdentityHashMap<>());
    }

    private static Set<IListElement<?>> identitySet(final int expectedSize) {
        // Negative sizes are clamped to zero before presizing.
        return FocusedPass.ENABLED
            ? new IdentityArraySet<>(Math.max(0, expectedSize))
            : Collections.newSetFromMap(new IdentityHashMap<>(Math.max(0, expectedSize)));
    }

    private static void recordSerial(final long started) {
        if (started != 0L) {
            SearchDiagnostics.serial(System.nanoTime() - started);
        }
    }

    /**
     * Read-through view of a source set that copies it into an identity set on the first write.
     */
    private static final class CopyOnWriteIdentitySet<E> extends AbstractSet<E> {
        /**
         * Only read, never written, by this class.
         */
        private final Set<E> source;
        /**
         * Null until the first write; after that, every read and write uses it.
         */
        private Set<E> copy;

        private CopyOnWriteIdentitySet(final Set<E> source) {
            this.source = source;
        }

        private Set<E> current() {
            return copy == null ? source : copy;
        }

        private Set<E> writable() {
            if (copy == null) {
                // The copy compares by identity, whatever equality rules the source uses.
                copy = Collections.newSetFromMap(new IdentityHashMap<>());
                copy.addAll(source);
            }
            return copy;
        }

        @Override
        public Iterator<E> iterator() {
            final Iterator<E> iterator = current().iterator();
            // Records whether the iterator walks the source; if so, removals go to the copy while
            // iteration continues over the unchanged source.
            final boolean copyingAtCreation = copy == null;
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
                    return last;
                }

                @Override
                public void remove() {
                    if (!removable) {
                        throw new IllegalStateException();
                    }
                    if (copyingAtCreation && copy == null) {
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
        public boolean contains(final Object value) {
            return current().contains(value);
        }

        @Override
        public boolean add(final E value) {
            return writable().add(value);
        }

        @Override
        public boolean remove(final Object value) {
            // Checking the current set first avoids making a copy when the value is absent.
            return current().contains(value) && writable().remove(value);
        }

        @Override
        public boolean addAll(final Collection<? extends E> values) {
            // An empty argument returns false without making a copy; removeAll and retainAll
            // likewise skip copying when this set is empty.
            if (values.isEmpty()) {
                return false;
            }
            return writable().addAll(values);
        }

        @Override
        public boolean removeAll(final Collection<?> values) {
            if (values.isEmpty() || isEmpty()) {
                return false;
            }
            return writable().removeAll(values);
        }

        @Override
        public boolean retainAll(final Collection<?> values) {
            if (isEmpty()) {
                return false;
            }
            return writable().retainAll(values);
        }

        @Override
        public void clear() {
            if (!isEmpty()) {
                // Replaces rather than clears, so the source stays untouched; an already empty set
                // is left as it is.
                copy = Collections.newSetFromMap(new IdentityHashMap<>());
            }
        }
    }
}
