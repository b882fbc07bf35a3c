/*
 * Intersects the per-token result sets of a search, keeping the elements found in every set. The
 * smallest input supplies the candidates, and each candidate is tested against the other distinct
 * sets, which are sorted by size first only when there are at least three sets and at least 8192
 * candidates; very large candidate sets are sampled to presize the result. A single input set is
 * returned inside CopyOnWriteIdentitySet, which reads the original until the first write and then
 * works on a private identity-based copy. When profiling is on, intersect reports its elapsed time
 * to SearchDiagnostics.
 */
package org.galderen.jeirewired.fabric262.shared.jeirewired;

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

    /**
     * Always an IdentityArraySet, regardless of the FocusedPass switch that identitySet consults.
     */
    public static <T> Set<T> newResultSet() {
        return new IdentityArraySet<>();
    }

    public static Set<IListElement<?>> intersect(List<Set<IListElement<?>>> searchResults) {
        // Zero marks profiling as off, so recordSerial skips the report.
        long started = SearchDiagnostics.enabled() ? System.nanoTime() : 0L;
        if (searchResults.isEmpty()) {
            Set<IListElement<?>> empty = identitySet();
            recordSerial(started);
            return empty;
        }
        // With one set there is nothing to intersect; the wrapper avoids copying it unless the
        // result is later modified.
        if (searchResults.size() == 1) {
            SearchDiagnostics.singleSetFastPath();
            Set<IListElement<?>> result =
                new CopyOnWriteIdentitySet<>(searchResults.get(0));
            recordSerial(started);
            return result;
        }

        Set<IListElement<?>> smallest = findSmallest(searchResults);
        Set<IListElement<?>> result = intersectSerial(searchResults, smallest);
        recordSerial(started);
        return result;
    }

    /**
     * Same intersection as intersect but without timing or the single-set wrapper; a lone set goes
     * through collectMatches and is copied element by element.
     */
    public static Set<IListElement<?>> intersectSerial(List<Set<IListElement<?>>> searchResults) {
        return searchResults.isEmpty()
            ? identitySet()
            : intersectSerial(searchResults, findSmallest(searchResults));
    }

    private static Set<IListElement<?>> intersectSerial(
        List<Set<IListElement<?>>> searchResults,
        Set<IListElement<?>> smallest
    ) {
        // With two sets or fewer than 8192 candidates, sorting the checks is skipped and they are
        // probed in input order.
        if (searchResults.size() <= 2 || smallest.size() < MIN_SORTED_INTERSECTION_CANDIDATES) {
            return intersectInInputOrder(searchResults, smallest);
        }

        Set<IListElement<?>>[] checks = uniqueChecks(searchResults, smallest);
        // Every input was the smallest set itself, so that set is the answer.
        if (checks.length == 0) {
            return new CopyOnWriteIdentitySet<>(smallest);
        }

        // Ascending size puts the smallest sets first in each membership test.
        Arrays.sort(checks, (a, b) -> Integer.compare(a.size(), b.size()));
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

    /**
     * Walks every candidate once and keeps those contained in all checks, presizing the result
     * from a sample when there are 65536 or more candidates.
     */
    private static Set<IListElement<?>> collectMatches(
        Set<IListElement<?>> candidates,
        Set<IListElement<?>>[] checks
    ) {
        int candidateCount = candidates.size();
        Iterator<IListElement<?>> iterator = candidates.iterator();
        Set<IListElement<?>> result;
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
            // Scales the sample hit rate to the whole set: 512 matches among 2048 sampled from
            // 100,000 candidates project 25,000.
            long projected = sampled == 0L
                ? 0L
                : (long) sampleMatches.size() * candidateCount / sampled;
            // Adds an eighth, at least 8, as headroom and never exceeds the candidate count:
            // 25,000 becomes 28,125.
            long expected = projected + Math.max(8L, projected / 8L);
            result = identitySet((int) Math.min(candidateCount, expected));
            result.addAll(sampleMatches);
        } else {
            result = identitySet();
        }

        // Continues with the same iterator, so sampled candidates are not checked twice.
        while (iterator.hasNext()) {
            IListElement<?> candidate = iterator.next();
            if (matchesAll(candidate, checks)) {
                result.add(candidate);
            }
        }
        return result;
    }

    private static boolean matchesAll(
        IListElement<?> candidate,
        Set<IListElement<?>>[] checks
    ) {
        for (Set<IListElement<?>> set : checks) {
            // Stops at the first set that lacks the candidate.
            if (!set.contains(candidate)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Ties keep the earliest set; the list must not be empty because of get(0).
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
     * Drops the smallest set and repeated references, compared by identity, so no set is probed
     * twice; for inputs A, B, A, C with B smallest the result is A, C, trimmed from length 3 to 2.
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

    /**
     * Picks IdentityArraySet or a set backed by IdentityHashMap according to FocusedPass.ENABLED.
     */
    private static Set<IListElement<?>> identitySet() {
        return FocusedPass.ENABLED
            ? new IdentityArraySet<>()
            : Collections.newSetFromMap(new IdentityHashMap<>());
    }

    private static Set<IListElement<?>> identitySet(int expectedSize) {
        // Negative sizes are clamped to zero before reaching either constructor.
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
     * Wraps a set without copying: reads go to the source until the first mutation, which copies
     * it into a set comparing by reference, and all later reads and writes use that copy; the
     * wrapper's own methods never modify the source.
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
            // True when this iterator walks the source, which must never see iterator.remove
            // because the source belongs to the caller.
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
                        // This iterator walks the shared source, so the removal goes to a private copy.
                        writable().remove(last);
                    } else if (copyingAtCreation) {
                        // A copy was made after this iterator started, perhaps by an earlier
                        // removal; the walk continues over the source while removals keep going to
                        // the copy.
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
            // Testing membership first avoids making a copy just to remove an absent value.
            return current().contains(value) && writable().remove(value);
        }

        @Override
        public boolean addAll(Collection<? extends E> values) {
            // An empty argument changes nothing, so no copy is made.
            if (values.isEmpty()) {
                return false;
            }
            return writable().addAll(values);
        }

        @Override
        public boolean removeAll(Collection<?> values) {
            // Nothing can be removed when either side is empty, so no copy is made.
            if (values.isEmpty() || isEmpty()) {
                return false;
            }
            return writable().removeAll(values);
        }

        @Override
        public boolean retainAll(Collection<?> values) {
            // An empty set stays empty whatever is retained.
            if (isEmpty()) {
                return false;
            }
            return writable().retainAll(values);
        }

        @Override
        public void clear() {
            if (!isEmpty()) {
                // Replaces the contents with a fresh empty set instead of copying the source only
                // to clear it.
                copy = Collections.newSetFromMap(new IdentityHashMap<>());
            }
        }
    }
}
