/*
 * Intersects the per-token match sets of a search into one result set. intersect times each call
 * for SearchDiagnostics. It returns an empty set when there are no tokens and a copy-on-write view
 * when there is one. Otherwise it takes the smallest set as candidates and keeps those contained
 * in every other distinct set. Large candidate sets get their checks sorted by size and their
 * result presized from a sample. CopyOnWriteIdentitySet copies its source on the first write, so
 * callers may change a result without changing the token set it wraps.
 */
package org.galderen.jeirewired.fabric1211.shared.jeirewired;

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

    @SuppressWarnings("unchecked")
    public static Set<IListElement<?>> intersect(List<Set<IListElement<?>>> searchResults) {
        // Zero means untimed: recordSerial skips reporting when started is 0, so the clock is read
        // only while profiling is on.
        long started = SearchDiagnostics.enabled() ? System.nanoTime() : 0L;
        if (searchResults.isEmpty()) {
            Set<IListElement<?>> empty = identitySet();
            recordSerial(started);
            return empty;
        }
        if (searchResults.size() == 1) {
            SearchDiagnostics.singleSetFastPath();
            // Wraps the token's set without copying; a caller that changes the result writes to a
            // private copy, leaving the set passed in as it was.
            Set<IListElement<?>> result = new CopyOnWriteIdentitySet<>(searchResults.get(0));
            recordSerial(started);
            return result;
        }

        Set<IListElement<?>> smallest = findSmallest(searchResults);
        Set<IListElement<?>> result = intersectSerial(searchResults, smallest);
        recordSerial(started);
        return result;
    }

    @SuppressWarnings("unchecked")
    public static Set<IListElement<?>> intersectSerial(List<Set<IListElement<?>>> searchResults) {
        // Unlike intersect, this records no timing and does not wrap a single set: one set goes
        // through collectMatches with no checks and comes back as a new set holding all its
        // elements.
        return searchResults.isEmpty()
                ? identitySet()
                : intersectSerial(searchResults, findSmallest(searchResults));
    }

    private static Set<IListElement<?>> intersectSerial(
            List<Set<IListElement<?>>> searchResults,
            Set<IListElement<?>> smallest
    ) {
        // With two sets there is at most one check, so sorting gains nothing; candidate sets under
        // 8,192 are also checked in input order.
        if (searchResults.size() <= 2 || smallest.size() < MIN_SORTED_INTERSECTION_CANDIDATES) {
            return intersectInInputOrder(searchResults, smallest);
        }

        Set<IListElement<?>>[] checks = uniqueChecks(searchResults, smallest);
        // No checks remain when every entry is the same instance as smallest, so the answer is
        // that set itself, wrapped copy-on-write.
        if (checks.length == 0) return new CopyOnWriteIdentitySet<>(smallest);
        // In ascending size order each candidate is looked up in the smallest other sets first,
        // and matchesAll stops at the first set that lacks it.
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

    private static Set<IListElement<?>> collectMatches(
            Set<IListElement<?>> candidates,
            Set<IListElement<?>>[] checks
    ) {
        int candidateCount = candidates.size();
        Set<IListElement<?>> result;
        Iterator<IListElement<?>> iterator = candidates.iterator();
        if (candidateCount >= MIN_SAMPLED_RESULT_CANDIDATES) {
            // Estimate the result size from a leading sample to presize the set.
            int sampleCount = Math.min(RESULT_SIZE_SAMPLE, candidateCount);
            ArrayList<IListElement<?>> sampleMatches = new ArrayList<>(sampleCount);
            int sampled = 0;
            while (sampled < sampleCount && iterator.hasNext()) {
                IListElement<?> candidate = iterator.next();
                if (matchesAll(candidate, checks)) sampleMatches.add(candidate);
                ++sampled;
            }

            // Scales sample hits to all candidates, multiplying in long before dividing, then adds
            // an eighth (at least 8) as headroom, capped at candidateCount; e.g. 512 hits in a
            // 2,048 sample of 100,000 projects 25,000 and presizes 28,125.
            long projected = sampled == 0
                    ? 0L
                    : (long) sampleMatches.size() * candidateCount / sampled;
            long expected = projected + Math.max(8L, projected / 8L);
            result = identitySet((int) Math.min(candidateCount, expected));
            // The iterator is not restarted, so the loop below resumes after the sampled elements
            // and none is tested twice.
            result.addAll(sampleMatches);
        } else {
            result = identitySet();
        }

        while (iterator.hasNext()) {
            IListElement<?> candidate = iterator.next();
            if (matchesAll(candidate, checks)) result.add(candidate);
        }
        return result;
    }

    /**
     * An empty checks array accepts every candidate.
     */
    private static boolean matchesAll(IListElement<?> candidate, Set<IListElement<?>>[] checks) {
        for (Set<IListElement<?>> set : checks) {
            if (!set.contains(candidate)) return false;
        }
        return true;
    }

    /**
     * Strict < keeps the earliest of equally sized sets.
     */
    private static Set<IListElement<?>> findSmallest(List<Set<IListElement<?>>> searchResults) {
        Set<IListElement<?>> smallest = searchResults.get(0);
        for (int i = 1; i < searchResults.size(); ++i) {
            Set<IListElement<?>> current = searchResults.get(i);
            if (current.size() < smallest.size()) smallest = current;
        }
        return smallest;
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static Set<IListElement<?>>[] uniqueChecks(
            List<Set<IListElement<?>>> searchResults,
            Set<IListElement<?>> smallest
    ) {
        // List entries that are the smallest set by reference are skipped, and repeats are dropped
        // by a linear identity scan; e.g. [A, B, A, C] with B smallest gives [A, C], trimmed from
        // an array of 3.
        Set<IListElement<?>>[] checks = new Set[Math.max(0, searchResults.size() - 1)];
        int count = 0;
        for (Set<IListElement<?>> set : searchResults) {
            if (set == smallest) continue;
            boolean seen = false;
            for (int i = 0; i < count; ++i) {
                if (checks[i] == set) {
                    seen = true;
                    break;
                }
            }
            if (!seen) checks[count++] = set;
        }
        return count == checks.length ? checks : Arrays.copyOf(checks, count);
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static Set<IListElement<?>> identitySet() {
        // FocusedPass.ENABLED selects IdentityArraySet; otherwise the set is backed by
        // IdentityHashMap, which compares elements by reference.
        return FocusedPass.ENABLED
                ? new IdentityArraySet<>()
                : (Set) Collections.newSetFromMap(new IdentityHashMap<IListElement<?>, Boolean>());
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static Set<IListElement<?>> identitySet(int expectedSize) {
        return FocusedPass.ENABLED
                ? new IdentityArraySet<>(Math.max(0, expectedSize))
                : (Set) Collections.newSetFromMap(
                new IdentityHashMap<IListElement<?>, Boolean>(Math.max(0, expectedSize))
        );
    }

    private static void recordSerial(long started) {
        if (started != 0L) SearchDiagnostics.serial(System.nanoTime() - started);
    }

    /**
     * Reads go to source until the first write; writable() then copies source once into an
     * identity-hash set, and all later reads and writes use that copy, so source itself is never
     * modified.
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

        @Override public Iterator<E> iterator() {
            // An iterator begun on source keeps walking source even after a copy is made, so its
            // remove deletes from the copy; one begun on the copy removes through the copy's own
            // iterator.
            Iterator<E> iterator = current().iterator();
            boolean copyingAtCreation = copy == null;
            return new Iterator<>() {
                private E last;
                private boolean removable;

                @Override public boolean hasNext() { return iterator.hasNext(); }
                @Override public E next() {
                    last = iterator.next();
                    removable = true;
                    return last;
                }
                @Override public void remove() {
                    if (!removable) throw new IllegalStateException();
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

        @Override public int size() { return current().size(); }
        @Override public boolean contains(Object value) { return current().contains(value); }
        @Override public boolean add(E value) { return writable().add(value); }

        /**
         * Checks membership first, so removing an absent value does not force a copy.
         */
        @Override public boolean remove(Object value) {
            return current().contains(value) && writable().remove(value);
        }

        /**
         * This and the bulk methods below return false before calling writable() when nothing can
         * change, so no-op calls leave the set uncopied.
         */
        @Override public boolean addAll(Collection<? extends E> values) {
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
            if (!isEmpty()) {
                // Swaps in an empty copy instead of clearing source; an already empty set is left
                // as it is.
                copy = Collections.newSetFromMap(new IdentityHashMap<>());
            }
        }
    }
}
