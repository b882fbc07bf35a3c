/*
 * Intersects a list of search-result sets by walking the smallest set and keeping each element
 * that every other distinct set also contains. intersect adds timing through
 * SearchDiagnostics.serial and returns a single input wrapped in a copy-on-write view, so callers
 * may mutate the result without touching the input. New result sets are IdentityArraySet when
 * FocusedPass.ENABLED is set and an IdentityHashMap-backed set otherwise. Large inputs get their
 * checks sorted by size and their result presized from a sample.
 */
package org.galderen.jeirewired.neo262.shared.jeirewired;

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
     * Always an IdentityArraySet, whatever FocusedPass.ENABLED says.
     */
    public static <T> Set<T> newResultSet() {
        return new IdentityArraySet<>();
    }

    public static Set<IListElement<?>> intersect(
            final List<Set<IListElement<?>>> searchResults
    ) {
        // Zero marks profiling as off; recordSerial skips reporting when start is zero, so
        // nanoTime is read only when the value will be used.
        final long start = SearchDiagnostics.enabled() ? System.nanoTime() : 0L;
        // No inputs yields an empty set, not every element.
        if (searchResults.isEmpty()) {
            final Set<IListElement<?>> result = identitySet();
            recordSerial(start);
            return result;
        }
        if (searchResults.size() == 1) {
            SearchDiagnostics.singleSetFastPath();
            // The returned set may be mutated; copy the single input only on the first write.
            final Set<IListElement<?>> result = new CopyOnWriteIdentitySet<>(searchResults.get(0));
            recordSerial(start);
            return result;
        }
        final Set<IListElement<?>> smallest = findSmallest(searchResults);
        final Set<IListElement<?>> result = intersectSerial(searchResults, smallest);
        recordSerial(start);
        return result;
    }

    public static Set<IListElement<?>> intersectSerial(
            final List<Set<IListElement<?>>> searchResults
    ) {
        // Does the same filtering as intersect, without timing or the copy-on-write shortcut. A
        // single input yields a fresh set holding all its elements, since no checks remain.
        if (searchResults.isEmpty()) return identitySet();
        return intersectSerial(searchResults, findSmallest(searchResults));
    }

    private static Set<IListElement<?>> intersectSerial(
            final List<Set<IListElement<?>>> searchResults,
            final Set<IListElement<?>> smallest
    ) {
        // Sorting is used only with at least two checks and a driver set of 8192 or more elements;
        // smaller cases keep input order.
        if (searchResults.size() > 2 && smallest.size() >= MIN_SORTED_INTERSECTION_CANDIDATES) {
            final Set<IListElement<?>>[] checks = uniqueChecks(searchResults, smallest);
            // Every other input was the smallest set itself, so nothing is left to filter it.
            if (checks.length == 0) return new CopyOnWriteIdentitySet<>(smallest);
            // Smaller sets go first, because matchesAll stops at the first set that lacks the
            // element.
            Arrays.sort(checks, (l, r) -> Integer.compare(l.size(), r.size()));
            return intersectAgainstChecks(smallest, checks);
        }
        return intersectInInputOrder(searchResults, smallest);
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
            final Set<IListElement<?>> smallest,
            final Set<IListElement<?>>[] checks
    ) {
        final int size = smallest.size();
        final var iterator = smallest.iterator();
        final Set<IListElement<?>> result;
        // For 65536 or more candidates, the first 2048 are tested up front to estimate how many
        // will match.
        if (size >= MIN_SAMPLED_RESULT_CANDIDATES) {
            final int sampleLimit = Math.min(RESULT_SIZE_SAMPLE, size);
            final ArrayList<IListElement<?>> sample = new ArrayList<>(sampleLimit);
            int inspected = 0;
            while (inspected < sampleLimit && iterator.hasNext()) {
                final IListElement<?> value = iterator.next();
                if (matchesAll(value, checks)) sample.add(value);
                inspected++;
            }
            // Presize the result from the sampled match ratio plus some headroom.
            final long projected = inspected == 0 ? 0 : (long) sample.size() * size / inspected;
            // Example: 512 matches among 2048 sampled out of 100000 project 25000. Adding max(8,
            // 3125) predicts 28125, which is then capped at size. The product is computed in long
            // so it can't overflow.
            final long predicted = projected + Math.max(8, projected / 8);
            result = identitySet((int) Math.min(size, predicted));
            result.addAll(sample);
        } else {
            result = identitySet();
        }
        // Continues from where the sample stopped, so each candidate is tested exactly once.
        while (iterator.hasNext()) {
            final IListElement<?> value = iterator.next();
            if (matchesAll(value, checks)) result.add(value);
        }
        return result;
    }

    private static boolean matchesAll(
            final IListElement<?> value,
            final Set<IListElement<?>>[] checks
    ) {
        for (final Set<IListElement<?>> collection : checks) {
            if (!collection.contains(value)) return false;
        }
        return true;
    }

    /**
     * The strict < keeps the earliest set when sizes tie.
     */
    private static Set<IListElement<?>> findSmallest(
            final List<Set<IListElement<?>>> searchResults
    ) {
        Set<IListElement<?>> smallest = searchResults.get(0);
        for (int i = 1; i < searchResults.size(); i++) {
            final Set<IListElement<?>> current = searchResults.get(i);
            if (current.size() < smallest.size()) smallest = current;
        }
        return smallest;
    }

    @SuppressWarnings("unchecked")
    private static Set<IListElement<?>>[] uniqueChecks(
            final List<Set<IListElement<?>>> searchResults,
            final Set<IListElement<?>> smallest
    ) {
        // Sized for every set but one, then trimmed once duplicates and extra references to
        // smallest are skipped. Example: [A, B, A, C] with C smallest gives [A, B].
        final Set<IListElement<?>>[] checks = new Set[Math.max(0, searchResults.size() - 1)];
        int count = 0;
        for (final Set<IListElement<?>> collection : searchResults) {
            // Compares by reference: every occurrence of the smallest set is skipped, and equal
            // but distinct set objects are both kept.
            if (collection == smallest) continue;
            boolean duplicate = false;
            for (int i = 0; i < count; i++) {
                if (checks[i] == collection) {
                    duplicate = true;
                    break;
                }
            }
            if (!duplicate) checks[count++] = collection;
        }
        return count == checks.length ? checks : Arrays.copyOf(checks, count);
    }

    private static Set<IListElement<?>> identitySet() {
        // FocusedPass.ENABLED picks the implementation for every result set built here.
        return FocusedPass.ENABLED
                ? new IdentityArraySet<>()
                : Collections.newSetFromMap(new IdentityHashMap<>());
    }

    /**
     * Negative sizes are clamped to zero before being used as a capacity.
     */
    private static Set<IListElement<?>> identitySet(final int expectedSize) {
        return FocusedPass.ENABLED
                ? new IdentityArraySet<>(Math.max(0, expectedSize))
                : Collections.newSetFromMap(new IdentityHashMap<>(Math.max(0, expectedSize)));
    }

    private static void recordSerial(final long start) {
        if (start != 0L) SearchDiagnostics.serial(System.nanoTime() - start);
    }

    /**
     * Acts as a read-only view of source until the first write, after which every operation uses a
     * private IdentityHashMap-backed copy. Source itself is never changed through this class.
     * After copying, contains compares by reference whatever equality rules source used.
     */
    private static final class CopyOnWriteIdentitySet<E> extends AbstractSet<E> {
        private final Set<E> source;
        private Set<E> copy;

        private CopyOnWriteIdentitySet(final Set<E> source) {
            this.source = source;
        }

        private Set<E> current() {
            return copy != null ? copy : source;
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
            final var iterator = current().iterator();
            // Records whether this iterator walks source. If so, removals go to the copy while
            // iteration keeps walking the unchanged source.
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
                    last = iterator.next();
                    removable = true;
                    return last;
                }

                @Override
                public void remove() {
                    if (!removable) throw new IllegalStateException();
                    if (copyingAtCreation && copy == null) {
                        writable().remove(last);
                    } else if (copyingAtCreation) {
                        writable().remove(last);
                    } else {
                        // This iterator already walks the copy, so removing through it keeps the
                        // iterator consistent.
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
            // Creates the copy even if value is already present.
            return writable().add(value);
        }

        @Override
        public boolean remove(final Object value) {
            // Checking first avoids making a copy for a value that isn't there.
            return current().contains(value) && writable().remove(value);
        }

        @Override
        public boolean addAll(final Collection<? extends E> elements) {
            if (elements.isEmpty()) return false;
            return writable().addAll(elements);
        }

        @Override
        public boolean removeAll(final Collection<?> elements) {
            // An empty argument or an empty set can't change anything, so no copy is made.
            if (elements.isEmpty() || isEmpty()) return false;
            return writable().removeAll(elements);
        }

        @Override
        public boolean retainAll(final Collection<?> elements) {
            if (isEmpty()) return false;
            return writable().retainAll(elements);
        }

        @Override
        public void clear() {
            // A new empty copy replaces the contents without touching source; a set that is
            // already empty stays uncopied.
            if (!isEmpty()) {
                copy = Collections.newSetFromMap(new IdentityHashMap<>());
            }
        }
    }
}
