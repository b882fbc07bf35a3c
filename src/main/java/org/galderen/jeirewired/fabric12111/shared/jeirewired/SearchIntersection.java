/*
 * Intersects sets of list elements by walking the smallest input and keeping each element that
 * every other distinct input contains, using those sets' own contains. A single input is wrapped
 * in a view that copies it only on the first write, and an empty input list yields an empty set.
 * With more than two inputs and at least 8,192 candidates, the checks are sorted by size. At
 * 65,536 candidates or more, the result set is presized from a sample. When profiling is on,
 * intersect reports its elapsed time to SearchDiagnostics.serial.
 */
package org.galderen.jeirewired.fabric12111.shared.jeirewired;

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
    private static final int MIN_SAMPLED_RESULT_CANDIDATES = 65_536;
    private static final int RESULT_SIZE_SAMPLE = 2_048;

    private SearchIntersection() {
    }

    /**
     * This is always an IdentityArraySet, whatever the FocusedPass switch that identitySet
     * follows.
     */
    public static <T> Set<T> newResultSet() {
        return new IdentityArraySet<>();
    }

    /**
     * Intersects query results while preserving the iteration order of the
     * smallest set.
     */
    public static Set<IListElement<?>> intersect(List<Set<IListElement<?>>> setInputs) {
        // Zero marks an untimed call, and recordSerial skips reporting for it.
        long start = SearchDiagnostics.enabled() ? System.nanoTime() : 0L;
        // An empty input list yields an empty set, not an unrestricted one.
        if (setInputs.isEmpty()) {
            Set<IListElement<?>> result = identitySet();
            recordSerial(start);
            return result;
        }
        if (setInputs.size() == 1) {
            SearchDiagnostics.singleSetFastPath();
            // Avoids copying the only input; the view copies it on the first write, so callers can
            // change the result without changing the input.
            Set<IListElement<?>> result = new CopyOnWriteIdentitySet<>(setInputs.get(0));
            recordSerial(start);
            return result;
        }
        Set<IListElement<?>> smallest = findSmallest(setInputs);
        Set<IListElement<?>> result = intersectSerial(setInputs, smallest);
        recordSerial(start);
        return result;
    }

    /**
     * Same intersection without timing or the single-input view; a single input has no checks, so
     * it is copied whole into a fresh set.
     */
    public static Set<IListElement<?>> intersectSerial(List<Set<IListElement<?>>> setInputs) {
        return setInputs.isEmpty()
                ? identitySet()
                : intersectSerial(setInputs, findSmallest(setInputs));
    }

    private static Set<IListElement<?>> intersectSerial(List<Set<IListElement<?>>> setInputs,
                                                        Set<IListElement<?>> smallest) {
        // For large inputs, check the unique targets from smallest to largest;
        // the candidate iteration below still follows the smallest set's order.
        if (setInputs.size() > 2 && smallest.size() >= MIN_SORTED_INTERSECTION_CANDIDATES) {
            Set<IListElement<?>>[] checks = uniqueChecks(setInputs, smallest);
            // Every input is the smallest set itself, so nothing could remove a candidate.
            if (checks.length == 0) return new CopyOnWriteIdentitySet<>(smallest);
            // Smallest checks go first, so a candidate missing from a small set fails before the
            // larger sets are consulted.
            Arrays.sort(checks, (a, b) -> Integer.compare(a.size(), b.size()));
            return intersectAgainstChecks(smallest, checks);
        }
        return intersectInInputOrder(setInputs, smallest);
    }

    private static Set<IListElement<?>> intersectInInputOrder(List<Set<IListElement<?>>> setInputs,
                                                              Set<IListElement<?>> smallest) {
        Set<IListElement<?>>[] checks = uniqueChecks(setInputs, smallest);
        return collectMatches(smallest, checks);
    }

    private static Set<IListElement<?>> intersectAgainstChecks(Set<IListElement<?>> smallest,
                                                               Set<IListElement<?>>[] checks) {
        return collectMatches(smallest, checks);
    }

    private static Set<IListElement<?>> collectMatches(Set<IListElement<?>> smallest,
                                                        Set<IListElement<?>>[] checks) {
        int candidateCount = smallest.size();
        Iterator<IListElement<?>> candidates = smallest.iterator();
        Set<IListElement<?>> result;
        if (candidateCount >= MIN_SAMPLED_RESULT_CANDIDATES) {
            // Estimate the result size from a sample to presize the result set.
            int sampleSize = Math.min(RESULT_SIZE_SAMPLE, candidateCount);
            ArrayList<IListElement<?>> sample = new ArrayList<>(sampleSize);
            int scanned = 0;
            while (scanned < sampleSize && candidates.hasNext()) {
                IListElement<?> candidate = candidates.next();
                scanned++;
                if (matchesAll(candidate, checks)) sample.add(candidate);
            }
            // The long product avoids int overflow. For example, 512 matches among 2,048 scanned
            // out of 100,000 predicts 25,000, giving a capacity of min(100000, 25000 + 3125) =
            // 28,125.
            long predicted = scanned == 0 ? 0L : (long) sample.size() * candidateCount / scanned;
            int capacity = (int) Math.min(candidateCount, predicted + Math.max(8L, predicted / 8L));
            result = identitySet(capacity);
            // The sampled matches are the first ones in iteration order, and the loop below
            // resumes the same iterator, so no candidate is tested twice.
            result.addAll(sample);
        } else {
            result = identitySet();
        }
        while (candidates.hasNext()) {
            IListElement<?> candidate = candidates.next();
            if (matchesAll(candidate, checks)) result.add(candidate);
        }
        return result;
    }

    private static boolean matchesAll(IListElement<?> candidate, Set<IListElement<?>>[] checks) {
        for (Set<IListElement<?>> check : checks)
            if (!check.contains(candidate)) return false;
        return true;
    }

    private static Set<IListElement<?>> findSmallest(List<Set<IListElement<?>>> setInputs) {
        // Ties keep the earliest input, so sizes 5, 3, 3 pick the second.
        Set<IListElement<?>> smallest = setInputs.get(0);
        for (int i = 1; i < setInputs.size(); i++) {
            Set<IListElement<?>> candidate = setInputs.get(i);
            if (candidate.size() < smallest.size()) smallest = candidate;
        }
        return smallest;
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static Set<IListElement<?>>[] uniqueChecks(List<Set<IListElement<?>>> setInputs,
                                                       Set<IListElement<?>> smallest) {
        // Sized for the case where every other input is distinct, then trimmed when inputs repeat
        // or are the smallest set again.
        Set<IListElement<?>>[] checks = new Set[Math.max(0, setInputs.size() - 1)];
        int count = 0;
        for (Set<IListElement<?>> input : setInputs) {
            // Compared by reference, so every occurrence of the smallest set is skipped: inputs A,
            // B, A, C with smallest B give checks A, C.
            if (input == smallest) continue;
            boolean alreadyPresent = false;
            for (int i = 0; i < count; i++) {
                if (checks[i] == input) {
                    alreadyPresent = true;
                    break;
                }
            }
            if (!alreadyPresent) checks[count++] = input;
        }
        return count == checks.length ? checks : Arrays.copyOf(checks, count);
    }

    @SuppressWarnings("unchecked")
    private static Set<IListElement<?>> identitySet() {
        // With FocusedPass.ENABLED the result is an IdentityArraySet; otherwise it is an
        // IdentityHashMap-backed set that compares elements by reference.
        return FocusedPass.ENABLED ? new IdentityArraySet<>() : Collections.newSetFromMap(new IdentityHashMap<>());
    }

    @SuppressWarnings("unchecked")
    private static Set<IListElement<?>> identitySet(int expectedSize) {
        return FocusedPass.ENABLED
                ? new IdentityArraySet<>(Math.max(0, expectedSize))
                : Collections.newSetFromMap(new IdentityHashMap<>(Math.max(0, expectedSize)));
    }

    private static void recordSerial(long start) {
        if (start != 0L) SearchDiagnostics.serial(System.nanoTime() - start);
    }

    /** Identity set view over a source set that copies the source on the first write. */
    private static final class CopyOnWriteIdentitySet<E> extends AbstractSet<E> {
        /**
         * This class never writes to it, and all reads go to it until a copy exists.
         */
        private final Set<E> source;
        /**
         * Created on the first write and used for every later read. The copy compares by
         * reference, while reads before it exists follow the source set's own contains.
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
                copy = Collections.newSetFromMap(new IdentityHashMap<>());
                copy.addAll(source);
            }
            return copy;
        }

        @Override public Iterator<E> iterator() {
            // The base iterator, and whether it walks the source, are fixed here, so a copy made
            // mid-iteration does not change what this iterator visits.
            Iterator<E> base = current().iterator();
            boolean sourceView = copy == null;
            return new Iterator<>() {
                private E last;
                private boolean removable;

                @Override public boolean hasNext() {
                    return base.hasNext();
                }

                @Override public E next() {
                    last = base.next();
                    removable = true;
                    return last;
                }

                @Override public void remove() {
                    // Allows one remove per next, as the Iterator contract requires.
                    if (!removable) throw new IllegalStateException();
                    if (sourceView && copy == null) {
                        // The base iterator was created against the source.
                        // Materialize the writable copy first, then remove from it.
                        writable().remove(last);
                    } else if (sourceView) {
                        writable().remove(last);
                    } else {
                        // The base walks the copy itself, so it can remove directly.
                        base.remove();
                    }
                    removable = false;
                }
            };
        }

        @Override public int size() {
            return current().size();
        }

        @Override public boolean contains(Object value) {
            return current().contains(value);
        }

        @Override public boolean add(E e) {
            return writable().add(e);
        }

        @Override public boolean remove(Object value) {
            // Only copy the source when the value is actually present.
            return current().contains(value) && writable().remove(value);
        }

        @Override public boolean addAll(Collection<? extends E> collection) {
            // An empty collection changes nothing, so no copy is made.
            return collection.isEmpty() ? false : writable().addAll(collection);
        }

        @Override public boolean removeAll(Collection<?> collection) {
            // Skips the copy when nothing could be removed.
            return collection.isEmpty() || isEmpty() ? false : writable().removeAll(collection);
        }

        @Override public boolean retainAll(Collection<?> collection) {
            return isEmpty() ? false : writable().retainAll(collection);
        }

        @Override public void clear() {
            // Swaps in a fresh empty set instead of clearing, which leaves the source untouched;
            // an already empty view is left as it is.
            if (!isEmpty()) copy = Collections.newSetFromMap(new IdentityHashMap<>());
        }
    }
}
