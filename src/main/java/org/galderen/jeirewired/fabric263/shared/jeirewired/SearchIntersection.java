/*
 * Intersects several sets of list elements by walking the smallest set and keeping each candidate
 * that every other distinct set contains. intersect handles the trivial cases itself: an empty
 * list gives an empty set, and a single set comes back as a copy-on-write wrapper. intersect also
 * records the elapsed time with SearchDiagnostics when profiling is on, while intersectSerial
 * skips both the timing and the wrapper. Results are built with identitySet, which picks
 * IdentityArraySet or an IdentityHashMap-backed set depending on FocusedPass.ENABLED.
 */
package org.galderen.jeirewired.fabric263.shared.jeirewired;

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
    // Thresholds for ordering checks by size and for presizing large results from a sample.
    private static final int MIN_SORTED_INTERSECTION_CANDIDATES = 8_192;
    private static final int MIN_SAMPLED_RESULT_CANDIDATES = 65_536;
    private static final int RESULT_SIZE_SAMPLE = 2_048;

    private SearchIntersection() {
    }

    public static <T> Set<T> newResultSet() {
        return new IdentityArraySet<>();
    }

    public static Set<IListElement<?>> intersect(List<Set<IListElement<?>>> searchResults) {
        // Zero marks profiling as off, and recordSerial then skips the report; each return path
        // below passes this value to it.
        long started = SearchDiagnostics.enabled() ? System.nanoTime() : 0L;
        if (searchResults.isEmpty()) {
            Set<IListElement<?>> result = identitySet();
            recordSerial(started);
            return result;
        }

        // A single set is wrapped rather than returned, so that changes to the
        // result copy the set first and leave the source untouched.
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

    public static Set<IListElement<?>> intersectSerial(List<Set<IListElement<?>>> searchResults) {
        // With a single set, uniqueChecks finds no other set, so every element is copied into a
        // new set rather than wrapped.
        return searchResults.isEmpty() ? identitySet() : intersectSerial(searchResults, findSmallest(searchResults));
    }

    private static Set<IListElement<?>> intersectSerial(
        List<Set<IListElement<?>>> searchResults,
        Set<IListElement<?>> smallest
    ) {
        // With three or more inputs and many candidates, the smaller sets are
        // checked first; otherwise the checks run in input order.
        if (searchResults.size() > 2 && smallest.size() >= MIN_SORTED_INTERSECTION_CANDIDATES) {
            Set<IListElement<?>>[] checks = uniqueChecks(searchResults, smallest);
            // Happens when every other entry is the same instance as the smallest, so the smallest
            // alone is the answer.
            if (checks.length == 0) {
                return new CopyOnWriteIdentitySet<>(smallest);
            }
            Arrays.sort(checks, (left, right) -> Integer.compare(left.size(), right.size()));
            return intersectAgainstChecks(smallest, checks);
        }
        return intersectInInputOrder(searchResults, smallest);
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
        // For large candidate sets, a leading sample of up to 2048 candidates is
        // checked first and its match rate is used to presize the result set.
        int candidateCount = candidates.size();
        Iterator<IListElement<?>> iterator = candidates.iterator();
        Set<IListElement<?>> result;

        if (candidateCount >= MIN_SAMPLED_RESULT_CANDIDATES) {
            int sampleCount = Math.min(RESULT_SIZE_SAMPLE, candidateCount);
            ArrayList<IListElement<?>> sampleMatches = new ArrayList<>(sampleCount);
            int sampled = 0;
            while (sampled < sampleCount && iterator.hasNext()) {
                IListElement<?> candidate = iterator.next();
                if (matchesAll(candidate, checks)) sampleMatches.add(candidate);
                sampled++;
            }

            // The product is taken in long so that a sample count times a large candidateCount
            // can't overflow int. Example: 512 matches in a 2048 sample out of 100_000 candidates
            // projects 25_000, and an eighth (3_125) added as headroom presizes the result for
            // 28_125.
            long projected = sampled == 0 ? 0L : (long) sampleMatches.size() * candidateCount / sampled;
            long expected = projected + Math.max(8L, projected / 8L);
            result = identitySet((int) Math.min(candidateCount, expected));
            result.addAll(sampleMatches);
        } else {
            result = identitySet();
        }

        // The iterator resumes after the sample, so each candidate is tested once.
        while (iterator.hasNext()) {
            IListElement<?> candidate = iterator.next();
            if (matchesAll(candidate, checks)) result.add(candidate);
        }
        return result;
    }

    private static boolean matchesAll(IListElement<?> candidate, Set<IListElement<?>>[] checks) {
        for (Set<IListElement<?>> set : checks) {
            // Stops at the first set missing the candidate; with no checks, every candidate
            // passes.
            if (!set.contains(candidate)) return false;
        }
        return true;
    }

    private static Set<IListElement<?>> findSmallest(List<Set<IListElement<?>>> searchResults) {
        // Ties keep the earliest set, since only a strictly smaller size replaces it: sizes [5, 3,
        // 3] choose the one at index 1.
        Set<IListElement<?>> smallest = searchResults.get(0);
        for (int i = 1; i < searchResults.size(); i++) {
            Set<IListElement<?>> current = searchResults.get(i);
            if (current.size() < smallest.size()) smallest = current;
        }
        return smallest;
    }

    @SuppressWarnings("unchecked")
    private static Set<IListElement<?>>[] uniqueChecks(
        List<Set<IListElement<?>>> searchResults,
        Set<IListElement<?>> smallest
    ) {
        // Every set except the smallest, with repeated instances (by identity) listed once.
        Set<IListElement<?>>[] checks = new Set[Math.max(0, searchResults.size() - 1)];
        int count = 0;
        for (Set<IListElement<?>> set : searchResults) {
            // Compared by identity, so every occurrence of the smallest is skipped, while an equal
            // but separate set is still checked.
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
        // Trimmed when duplicates or the smallest took fewer slots: [A, B, A, C] with B smallest
        // gives [A, C] from a length-3 array.
        return count == checks.length ? checks : Arrays.copyOf(checks, count);
    }

    private static Set<IListElement<?>> identitySet() {
        return FocusedPass.ENABLED ? new IdentityArraySet<>() : Collections.newSetFromMap(new IdentityHashMap<>());
    }

    private static Set<IListElement<?>> identitySet(int expectedSize) {
        return FocusedPass.ENABLED
            ? new IdentityArraySet<>(Math.max(0, expectedSize))
            : Collections.newSetFromMap(new IdentityHashMap<>(Math.max(0, expectedSize)));
    }

    /**
     * Only intersect calls this; intersectSerial reports no time.
     */
    private static void recordSerial(long started) {
        if (started != 0L) SearchDiagnostics.serial(System.nanoTime() - started);
    }

    // Wraps a set without copying it. Reads go to the source until the first
    // mutation, which copies the source into an identity set; later operations
    // use that copy.
    private static final class CopyOnWriteIdentitySet<E> extends AbstractSet<E> {
        /**
         * Held by reference, so until the first write the wrapper shows the source as it is at
         * each call, including later changes to it.
         */
        private final Set<E> source;
        private Set<E> copy;

        private CopyOnWriteIdentitySet(Set<E> source) {
            this.source = source;
        }

        private Set<E> current() {
            return copy == null ? source : copy;
        }

        /**
         * The copy is made at most once and is backed by IdentityHashMap whatever
         * FocusedPass.ENABLED says.
         */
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
            // Records whether this iterator walks the source; if it does, removal goes to the copy
            // and never to the source iterator, so the walk continues over the unchanged source.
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
                    // remove is allowed once per next, as the Iterator contract requires.
                    if (!removable) throw new IllegalStateException();
                    if (copyingAtCreation && copy == null) {
                        writable().remove(last);
                    } else if (copyingAtCreation) {
                        writable().remove(last);
                    } else {
                        // This iterator was made after the copy existed, so it walks the copy and
                        // can remove through it directly.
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
            // Checking containment first keeps removals of missing values from
            // materializing the copy.
            return current().contains(value) && writable().remove(value);
        }

        @Override
        public boolean addAll(Collection<? extends E> values) {
            // Adding nothing leaves the source shared.
            if (values.isEmpty()) return false;
            return writable().addAll(values);
        }

        @Override
        public boolean removeAll(Collection<?> values) {
            // Skipping the empty cases avoids making a copy that would change nothing.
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
            // Replaces the view with a fresh empty identity set; the source keeps its elements,
            // and a set that is already empty is left as it is.
            if (!isEmpty()) copy = Collections.newSetFromMap(new IdentityHashMap<>());
        }
    }
}
