/*
 * Intersects several sets of list elements, compared by identity, by walking the smallest set and
 * keeping each element that every other distinct set contains. A lone input set is returned
 * wrapped in a view that reads it directly and copies it only on the first change, so the input is
 * never altered. With profiling on, each intersect call reports its duration to
 * SearchDiagnostics.serial. FocusedPass.ENABLED chooses between IdentityArraySet and an
 * IdentityHashMap-backed set for results.
 */
package org.galderen.shared.jeirewired;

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

import org.galderen.jeirewired.forge1211.shared.jeirewired.FocusedPass;

public final class SearchIntersection {
    private static final int MIN_SORTED_INTERSECTION_CANDIDATES = 8_192;
    private static final int MIN_SAMPLED_RESULT_CANDIDATES = 65_536;
    private static final int RESULT_SIZE_SAMPLE = 2_048;

    private SearchIntersection() {
    }

    public static <T> Set<T> newResultSet() {
        return new IdentityArraySet<>();
    }

    public static Set<IListElement<?>> intersect(List<Set<IListElement<?>>> searchResults) {
        // Zero marks profiling as off, and recordSerial skips timing for it.
        long start = SearchDiagnostics.enabled() ? System.nanoTime() : 0L;
        if (searchResults.isEmpty()) {
            // No search results yield an empty set, not every element.
            Set<IListElement<?>> result = identitySet();
            recordSerial(start);
            return result;
        }
        if (searchResults.size() == 1) {
            SearchDiagnostics.singleSetFastPath();
            // The set is wrapped instead of copied; diagnostics count this as the one-token
            // copy-free path.
            Set<IListElement<?>> result = new CopyOnWriteIdentitySet<>(searchResults.get(0));
            recordSerial(start);
            return result;
        }
        Set<IListElement<?>> smallest = findSmallest(searchResults);
        Set<IListElement<?>> result = intersectSerial(searchResults, smallest);
        recordSerial(start);
        return result;
    }

    /**
     * Gives the same elements as intersect, without diagnostics or the wrapping view, so a single
     * set is copied into a new set. An empty list yields an empty set.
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
        // Sorting is used only with three or more sets and a smallest set of at least 8,192
        // elements; otherwise the sets are checked in list order.
        if (searchResults.size() <= 2 || smallest.size() < MIN_SORTED_INTERSECTION_CANDIDATES) {
            return intersectInInputOrder(searchResults, smallest);
        }
        Set<IListElement<?>>[] checks = uniqueChecks(searchResults, smallest);
        // Empty when every set is the very object chosen as smallest, for example one set listed
        // three times; the result is then that set behind the copy-on-write view.
        if (checks.length == 0) return new CopyOnWriteIdentitySet<>(smallest);
        // Smaller sets come first, so an element missing from one is rejected before the larger
        // sets are probed. Sets of 50,000 and 20,000 are checked as 20,000, then 50,000.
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
            Set<IListElement<?>> smallest,
            Set<IListElement<?>>[] checks
    ) {
        int remaining = smallest.size();
        Iterator<IListElement<?>> iterator = smallest.iterator();
        Set<IListElement<?>> result;
        if (remaining >= MIN_SAMPLED_RESULT_CANDIDATES) {
            // Match a leading sample first to presize the result set.
            int sampleSize = Math.min(RESULT_SIZE_SAMPLE, remaining);
            ArrayList<IListElement<?>> sample = new ArrayList<>(sampleSize);
            int checked = 0;
            for (; checked < sampleSize && iterator.hasNext(); checked++) {
                IListElement<?> element = iterator.next();
                if (matchesAll(element, checks)) sample.add(element);
            }
            // Scales the sample's matches to the full set and adds an eighth, at least 8. For
            // example, 512 matches in a 2,048-element sample of 100,000 project 25,000 and presize
            // 28,125, never more than the set's size.
            long projected = checked == 0 ? 0L : (long) sample.size() * remaining / checked;
            long expected = projected + Math.max(8L, projected / 8L);
            result = identitySet((int) Math.min(remaining, expected));
            result.addAll(sample);
        } else {
            result = identitySet();
        }
        // Continues from where the sample stopped, so each element is tested once.
        for (; iterator.hasNext(); ) {
            IListElement<?> element = iterator.next();
            if (matchesAll(element, checks)) result.add(element);
        }
        return result;
    }

    private static boolean matchesAll(
            IListElement<?> element,
            Set<IListElement<?>>[] checks
    ) {
        // Stops at the first set that lacks the element.
        for (Set<IListElement<?>> set : checks) {
            if (!set.contains(element)) return false;
        }
        return true;
    }

    private static Set<IListElement<?>> findSmallest(List<Set<IListElement<?>>> searchResults) {
        // On a tie, the earliest set in the list is kept.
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
        // Raw array, because generic arrays cannot be created directly. It is sized for every set
        // except one smallest.
        Set<IListElement<?>>[] checks = new Set[Math.max(0, searchResults.size() - 1)];
        int count = 0;
        // Skips the smallest set and any repeat of an already kept set, both by identity, so equal
        // but separate set objects are each still checked.
        for (Set<IListElement<?>> set : searchResults) {
            if (set == smallest) continue;
            boolean duplicate = false;
            for (int check = 0; check < count; check++) {
                if (checks[check] == set) {
                    duplicate = true;
                    break;
                }
            }
            if (!duplicate) checks[count++] = set;
        }
        // Trimmed when the smallest set appears more than once or another set repeats.
        return count == checks.length ? checks : Arrays.copyOf(checks, count);
    }

    private static Set<IListElement<?>> identitySet() {
        return FocusedPass.ENABLED
                ? new IdentityArraySet<>()
                : Collections.newSetFromMap(new IdentityHashMap<>());
    }

    /**
     * Negative size hints are clamped to zero before presizing.
     */
    private static Set<IListElement<?>> identitySet(int expectedSize) {
        return FocusedPass.ENABLED
                ? new IdentityArraySet<>(Math.max(0, expectedSize))
                : Collections.newSetFromMap(new IdentityHashMap<>(Math.max(0, expectedSize)));
    }

    private static void recordSerial(long start) {
        if (start != 0L) SearchDiagnostics.serial(System.nanoTime() - start);
    }

    /**
     * Serves reads from the source set until the first change, then copies the source into an
     * IdentityHashMap-backed set and works on that copy. The source is never written through this
     * view.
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
            // Remembers whether this iterator walks the source. If it does, remove takes the
            // element out of the copy, made on demand, while iteration continues over the
            // unchanged source.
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
                    // Remove is allowed only once after each next, as the Iterator contract
                    // requires.
                    if (!removable) throw new IllegalStateException();
                    if (copyingAtCreation && copy == null) writable().remove(last);
                    else if (copyingAtCreation) writable().remove(last);
                    else iterator.remove();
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
            // Copies only when the value is present, so removing a missing element leaves the view
            // reading the source.
            return current().contains(value) && writable().remove(value);
        }

        @Override
        public boolean addAll(Collection<? extends E> values) {
            if (values.isEmpty()) return false;
            return writable().addAll(values);
        }

        @Override
        public boolean removeAll(Collection<?> values) {
            // An empty argument or an empty view returns false without making a copy.
            return !values.isEmpty() && !isEmpty() && writable().removeAll(values);
        }

        @Override
        public boolean retainAll(Collection<?> values) {
            return !isEmpty() && writable().retainAll(values);
        }

        @Override
        public void clear() {
            // Replaces the contents with a fresh empty set instead of copying and then clearing;
            // an empty view is left as it is.
            if (!isEmpty()) copy = Collections.newSetFromMap(new IdentityHashMap<>());
        }
    }
}
