/*
 * Intersects per-token search result sets by walking the smallest set and keeping the elements
 * that every other distinct set also contains; the input sets are read, not modified. A single set
 * comes back through a copy-on-write wrapper instead of being copied. With more than two sets and
 * a large smallest set, the other sets are probed smallest first. For large candidate sets, the
 * first 2048 candidates are used to project the result size, so the result set can be allocated at
 * about the right capacity. The public intersect call records its timing through
 * SearchDiagnostics, and FocusedPass.ENABLED selects the result set type.
 */
package org.galderen.jeirewired.neo12111.shared.jeirewired;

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
    // Minimum size of the smallest set before the other sets are probed in order of size.
    private static final int MIN_SORTED_INTERSECTION_CANDIDATES = 8192;
    // Large candidate sets sample a prefix to estimate the result size before allocating it.
    private static final int MIN_SAMPLED_RESULT_CANDIDATES = 65536;
    private static final int RESULT_SIZE_SAMPLE = 2048;

    private SearchIntersection() {
    }

    public static <T> Set<T> newResultSet() {
        return new IdentityArraySet<>();
    }

    public static Set<IListElement<?>> intersect(List<Set<IListElement<?>>> searchResults) {
        // Zero marks the timer as off, so recordSerial skips reporting.
        long started = SearchDiagnostics.enabled() ? System.nanoTime() : 0L;
        if (searchResults.isEmpty()) {
            // No sets means nothing to intersect; the result is a new empty set.
            Set<IListElement<?>> empty = identitySet();
            recordSerial(started);
            return empty;
        }
        if (searchResults.size() == 1) {
            SearchDiagnostics.singleSetFastPath();
            // Wrap the shared set; a private copy is made only on the first mutation.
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
     * Intersects the given sets without recording diagnostics; the input sets are not modified.
     */
    public static Set<IListElement<?>> intersectSerial(List<Set<IListElement<?>>> searchResults) {
        return searchResults.isEmpty()
                ? identitySet()
                : intersectSerial(searchResults, findSmallest(searchResults));
    }

    private static Set<IListElement<?>> intersectSerial(
            List<Set<IListElement<?>>> searchResults, Set<IListElement<?>> smallest) {
        // Sorting the checks pays off only with at least two sets besides the smallest and at
        // least 8192 candidates to probe; otherwise the checks keep list order.
        if (searchResults.size() > 2
                && smallest.size() >= MIN_SORTED_INTERSECTION_CANDIDATES) {
            Set<IListElement<?>>[] checks = uniqueChecks(searchResults, smallest);
            // No other distinct set remains when every list entry is the smallest set itself, e.g.
            // [A, A, A], so the answer is A, wrapped.
            if (checks.length == 0) {
                return new CopyOnWriteIdentitySet<>(smallest);
            }
            // Probe the smallest sets first so non-matches are rejected early; the order does not
            // change the result.
            Arrays.sort(checks, (left, right) -> Integer.compare(left.size(), right.size()));
            return intersectAgainstChecks(smallest, checks);
        }
        return intersectInInputOrder(searchResults, smallest);
    }

    private static Set<IListElement<?>> intersectInInputOrder(
            List<Set<IListElement<?>>> searchResults, Set<IListElement<?>> smallest) {
        // With exactly two sets this leaves a single check, the other set.
        return collectMatches(smallest, uniqueChecks(searchResults, smallest));
    }

    private static Set<IListElement<?>> intersectAgainstChecks(
            Set<IListElement<?>> smallest, Set<IListElement<?>>[] checks) {
        return collectMatches(smallest, checks);
    }

    private static Set<IListElement<?>> collectMatches(
            Set<IListElement<?>> candidates, Set<IListElement<?>>[] checks) {
        int candidateCount = candidates.size();
        Iterator<IListElement<?>> iterator = candidates.iterator();
        Set<IListElement<?>> result;
        // Example: 100,000 candidates with 512 matches among the first 2048 projects 512 × 100,000
        // / 2048 = 25,000, then adds max(8, 3125) for an initial capacity of 28,125, never above
        // the candidate count.
        if (candidateCount >= MIN_SAMPLED_RESULT_CANDIDATES) {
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
            long projected = sampled == 0
                    ? 0L
                    : (long) sampleMatches.size() * candidateCount / sampled;
            long expected = projected + Math.max(8L, projected / 8L);
            result = identitySet((int) Math.min(candidateCount, expected));
            result.addAll(sampleMatches);
        } else {
            result = identitySet();
        }

        // Continues from where the sample stopped, so each candidate is tested exactly once.
        while (iterator.hasNext()) {
            IListElement<?> candidate = iterator.next();
            if (matchesAll(candidate, checks)) {
                result.add(candidate);
            }
        }
        return result;
    }

    /**
     * With no checks, every candidate matches.
     */
    private static boolean matchesAll(IListElement<?> candidate, Set<IListElement<?>>[] checks) {
        for (Set<IListElement<?>> set : checks) {
            if (!set.contains(candidate)) {
                return false;
            }
        }
        return true;
    }

    private static Set<IListElement<?>> findSmallest(List<Set<IListElement<?>>> searchResults) {
        Set<IListElement<?>> smallest = searchResults.get(0);

        // Strict less-than keeps the earliest set when sizes tie.
        for (int i = 1; i < searchResults.size(); i++) {
            Set<IListElement<?>> current = searchResults.get(i);
            if (current.size() < smallest.size()) {
                smallest = current;
            }
        }

        return smallest;
    }

    private static Set<IListElement<?>>[] uniqueChecks(
            List<Set<IListElement<?>>> searchResults, Set<IListElement<?>> smallest) {
        @SuppressWarnings("unchecked")
        Set<IListElement<?>>[] checks = (Set<IListElement<?>>[])
                new Set[Math.max(0, searchResults.size() - 1)];
        int count = 0;
        for (Set<IListElement<?>> set : searchResults) {
            if (set == smallest) {
                continue;
            }
            boolean seen = false;
            for (int i = 0; i < count; i++) {
                // Compares by reference, so a set listed twice is probed once, while two equal but
                // distinct sets are both kept.
                if (checks[i] == set) {
                    seen = true;
                    break;
                }
            }
            if (!seen) {
                checks[count++] = set;
            }
        }

        // Trimmed when the smallest set or duplicates appeared more than once, so callers can
        // treat the length as the number of checks.
        return count == checks.length ? checks : java.util.Arrays.copyOf(checks, count);
    }

    private static Set<IListElement<?>> identitySet() {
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
        // Skips diagnostics when intersect found profiling off at its start.
        if (started != 0L) {
            SearchDiagnostics.serial(System.nanoTime() - started);
        }
    }

    /** Copies the source set on the first mutation. */
    private static final class CopyOnWriteIdentitySet<E> extends AbstractSet<E> {
        /**
         * Shared set that this wrapper only reads.
         */
        private final Set<E> source;
        /**
         * Private copy made on the first write; once it exists, every read and write goes to it.
         */
        private Set<E> copy;

        private CopyOnWriteIdentitySet(Set<E> source) {
            this.source = source;
        }

        private Set<E> current() {
            return copy == null ? source : copy;
        }

        private Set<E> writable() {
            if (copy == null) {
                // The copy is identity-based, so after the first write contains and remove compare
                // by reference, whatever the source used.
                copy = Collections.newSetFromMap(new IdentityHashMap<>());
                copy.addAll(source);
            }
            return copy;
        }

        @Override
        public Iterator<E> iterator() {
            Iterator<E> iterator = current().iterator();
            // Records whether this iterator walks the source; removals must then go to the copy so
            // the source stays unchanged.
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
                    if (!removable) {
                        throw new IllegalStateException();
                    }
                    if (copyingAtCreation && copy == null) {
                        // The shared source must not be mutated while its iterator is live.
                        writable().remove(last);
                    } else if (copyingAtCreation) {
                        // The copy already exists but this iterator still walks the source, so the
                        // removal goes to the copy while iteration continues over the source.
                        writable().remove(last);
                    } else {
                        // This iterator walks the copy itself, so it removes directly.
                        iterator.remove();
                    }
                    // Allows one remove per next, as the Iterator contract requires.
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
            // Checking membership first avoids making a copy when there is nothing to remove.
            return current().contains(value) && writable().remove(value);
        }

        @Override
        public boolean addAll(Collection<? extends E> values) {
            // An empty argument cannot change the set, so no copy is made.
            if (values.isEmpty()) {
                return false;
            }
            return writable().addAll(values);
        }

        @Override
        public boolean removeAll(Collection<?> values) {
            // Nothing can be removed from an empty view, so the copy is skipped.
            if (values.isEmpty() || isEmpty()) {
                return false;
            }
            return writable().removeAll(values);
        }

        @Override
        public boolean retainAll(Collection<?> values) {
            // A non-empty view always gets a copy here, even if retainAll ends up keeping every
            // element.
            if (isEmpty()) {
                return false;
            }
            return writable().retainAll(values);
        }

        @Override
        public void clear() {
            if (!isEmpty()) {
                // Replacing the copy with a fresh empty set clears the view without touching the
                // source.
                copy = Collections.newSetFromMap(new IdentityHashMap<>());
            }
        }
    }

}
