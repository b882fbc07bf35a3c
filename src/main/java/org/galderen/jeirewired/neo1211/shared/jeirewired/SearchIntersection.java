/*
 * Intersects per-token search result sets. The smallest set supplies the candidates, and each
 * candidate is kept only if every other distinct set reference contains it. Candidates are visited
 * in the smallest set's iteration order, and the sets given are never modified. An empty list
 * yields an empty set, and a single set is returned behind a copy-on-write wrapper. With profiling
 * on, intersect reports its elapsed time to SearchDiagnostics.serial. Result sets are
 * IdentityArraySet or an IdentityHashMap-backed set, depending on FocusedPass.ENABLED.
 */
package org.galderen.jeirewired.neo1211.shared.jeirewired;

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

/**
 * Intersects per-token search result sets by scanning the smallest set against the others.
 */
public final class SearchIntersection {
    /**
     * With two sets or fewer, or fewer candidates than this, the checks keep their input order and
     * are not sorted.
     */
    private static final int MIN_SORTED_INTERSECTION_CANDIDATES = 8_192;
    /**
     * Result-size sampling is used only when there are at least this many candidates.
     */
    private static final int MIN_SAMPLED_RESULT_CANDIDATES = 65_536;
    private static final int RESULT_SIZE_SAMPLE = 2_048;

    private SearchIntersection() {
    }

    /**
     * Creates an empty identity-based result set.
     */
    public static <T> Set<T> newResultSet() {
        // Always an IdentityArraySet, whatever the FocusedPass.ENABLED setting that identitySet
        // follows.
        return new IdentityArraySet<>();
    }

    public static Set<IListElement<?>> intersect(final List<Set<IListElement<?>>> searchResults) {
        // A start of 0 marks profiling as off, and recordSerial then records nothing.
        final long started = SearchDiagnostics.enabled() ? System.nanoTime() : 0L;
        if (searchResults.isEmpty()) {
            final Set<IListElement<?>> empty = identitySet();
            recordSerial(started);
            return empty;
        }
        if (searchResults.size() == 1) {
            SearchDiagnostics.singleSetFastPath();
            // Wrap the only set so later writes go to a private copy instead of the shared source.
            final Set<IListElement<?>> result = new CopyOnWriteIdentitySet<>(searchResults.get(0));
            recordSerial(started);
            return result;
        }

        final Set<IListElement<?>> smallest = findSmallest(searchResults);
        final Set<IListElement<?>> result = intersectSerial(searchResults, smallest);
        recordSerial(started);
        return result;
    }

    /**
     * Records no diagnostics. A single set goes through the general path with no checks, so every
     * element is copied into a fresh result set instead of being wrapped.
     */
    public static Set<IListElement<?>> intersectSerial(final List<Set<IListElement<?>>> searchResults) {
        return searchResults.isEmpty() ? identitySet() : intersectSerial(searchResults, findSmallest(searchResults));
    }

    private static Set<IListElement<?>> intersectSerial(final List<Set<IListElement<?>>> searchResults,
                                                        final Set<IListElement<?>> smallest) {
        // Example: two sets of any size use input order, while three sets whose smallest has
        // 10_000 elements use the sorted path.
        if (searchResults.size() <= 2 || smallest.size() < MIN_SORTED_INTERSECTION_CANDIDATES) {
            return intersectInInputOrder(searchResults, smallest);
        }

        final Set<IListElement<?>>[] checks = uniqueChecks(searchResults, smallest);
        // The checks are empty when every list entry is the same reference as the smallest set.
        // Example: [A, A, A] with A holding 9_000 elements returns A wrapped copy-on-write.
        if (checks.length == 0) {
            return new CopyOnWriteIdentitySet<>(smallest);
        }

        // Sorting only reorders the membership checks; candidates keep the smallest set's
        // iteration order.
        Arrays.sort(checks, (left, right) -> Integer.compare(left.size(), right.size()));
        return intersectAgainstChecks(smallest, checks);
    }

    /**
     * Checks the smallest set's candidates against the other sets in their given order.
     */
    private static Set<IListElement<?>> intersectInInputOrder(final List<Set<IListElement<?>>> searchResults,
                                                              final Set<IListElement<?>> smallest) {
        return collectMatches(smallest, uniqueChecks(searchResults, smallest));
    }

    private static Set<IListElement<?>> intersectAgainstChecks(final Set<IListElement<?>> smallest,
                                                               final Set<IListElement<?>>[] checks) {
        return collectMatches(smallest, checks);
    }

    /**
     * One iterator serves both the sample and the remaining candidates, so no candidate is tested
     * twice.
     */
    private static Set<IListElement<?>> collectMatches(final Set<IListElement<?>> candidates,
                                                       final Set<IListElement<?>>[] checks) {
        final int candidateCount = candidates.size();
        final Iterator<IListElement<?>> iterator = candidates.iterator();
        final Set<IListElement<?>> result;
        if (candidateCount >= MIN_SAMPLED_RESULT_CANDIDATES) {
            // For large inputs, size the result from the matches in a small leading sample to
            // avoid repeated resizing.
            final int sampleCount = Math.min(RESULT_SIZE_SAMPLE, candidateCount);
            final ArrayList<IListElement<?>> sampleMatches = new ArrayList<>(sampleCount);
            int sampled = 0;
            for (; sampled < sampleCount && iterator.hasNext(); ++sampled) {
                final IListElement<?> candidate = iterator.next();
                if (matchesAll(candidate, checks)) {
                    sampleMatches.add(candidate);
                }
            }
            // The long arithmetic keeps the product from overflowing int. Example: 100_000
            // candidates, 2_048 sampled and 512 matching project 25_000. Adding max(8, 3_125) of
            // headroom expects 28_125, capped at the candidate count. A sample with no matches
            // expects 8.
            final long projected = sampled == 0 ? 0L
                    : (long) sampleMatches.size() * candidateCount / sampled;
            // Leave some headroom for uneven match density.
            final long expected = projected + Math.max(8L, projected / 8L);
            result = identitySet((int) Math.min(candidateCount, expected));
            result.addAll(sampleMatches);
        } else {
            result = identitySet();
        }
        while (iterator.hasNext()) {
            final IListElement<?> candidate = iterator.next();
            if (matchesAll(candidate, checks)) {
                result.add(candidate);
            }
        }
        return result;
    }

    /**
     * An empty check array accepts every candidate.
     */
    private static boolean matchesAll(final IListElement<?> candidate, final Set<IListElement<?>>[] checks) {
        for (final Set<IListElement<?>> set : checks) {
            if (!set.contains(candidate)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Assumes a non-empty list, which callers check before calling. On ties the earliest set wins.
     */
    private static Set<IListElement<?>> findSmallest(final List<Set<IListElement<?>>> searchResults) {
        Set<IListElement<?>> smallest = searchResults.get(0);
        for (int i = 1; i < searchResults.size(); i++) {
            final Set<IListElement<?>> current = searchResults.get(i);
            if (current.size() < smallest.size()) {
                smallest = current;
            }
        }
        return smallest;
    }

    /**
     * Removes every occurrence of the smallest set, and repeats of any other set, by reference
     * (==), not equals. Example: [A, B, A, C] with smallest A gives [B, C], trimmed from a 3-slot
     * array.
     */
    private static Set<IListElement<?>>[] uniqueChecks(final List<Set<IListElement<?>>> searchResults,
                                                       final Set<IListElement<?>> smallest) {
        @SuppressWarnings("unchecked")
        final Set<IListElement<?>>[] checks = new Set[Math.max(0, searchResults.size() - 1)];
        int count = 0;
        for (final Set<IListElement<?>> set : searchResults) {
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

    private static Set<IListElement<?>> identitySet() {
        return FocusedPass.ENABLED ? new IdentityArraySet<>()
                : Collections.newSetFromMap(new IdentityHashMap<>());
    }

    private static Set<IListElement<?>> identitySet(final int expectedSize) {
        // A negative expected size is clamped to 0.
        return FocusedPass.ENABLED ? new IdentityArraySet<>(Math.max(0, expectedSize))
                : Collections.newSetFromMap(new IdentityHashMap<>(Math.max(0, expectedSize)));
    }

    private static void recordSerial(final long started) {
        if (started != 0L) {
            SearchDiagnostics.serial(System.nanoTime() - started);
        }
    }

    /**
     * Serves reads from the source until the first change. It then copies the source into a
     * private IdentityHashMap-backed set, and that copy takes all later reads and writes, so this
     * class never changes the source.
     */
    private static final class CopyOnWriteIdentitySet<E> extends AbstractSet<E> {
        private final Set<E> source;
        private Set<E> copy;

        private CopyOnWriteIdentitySet(final Set<E> source) {
            this.source = source;
        }

        private Set<E> current() {
            return this.copy == null ? this.source : this.copy;
        }

        private Set<E> writable() {
            if (this.copy == null) {
                // Copy the source into an identity-based set on the first write.
                this.copy = Collections.newSetFromMap(new IdentityHashMap<>());
                this.copy.addAll(this.source);
            }
            return this.copy;
        }

        @Override
        public Iterator<E> iterator() {
            final Iterator<E> iterator = this.current().iterator();
            // Records whether this iterator walks the source, which must not be changed through
            // it.
            final boolean copyingAtCreation = this.copy == null;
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
                    return this.last;
                }

                @Override
                public void remove() {
                    if (!this.removable) {
                        throw new IllegalStateException();
                    }
                    // An iterator over the shared source must not mutate it; remove by value
                    // from the private copy instead.
                    if (copyingAtCreation && CopyOnWriteIdentitySet.this.copy == null) {
                        CopyOnWriteIdentitySet.this.writable().remove(this.last);
                    } else if (copyingAtCreation) {
                        CopyOnWriteIdentitySet.this.writable().remove(this.last);
                    } else {
                        iterator.remove();
                    }
                    this.removable = false;
                }
            };
        }

        @Override
        public int size() {
            return this.current().size();
        }

        @Override
        public boolean contains(final Object value) {
            return this.current().contains(value);
        }

        @Override
        public boolean add(final E value) {
            return this.writable().add(value);
        }

        @Override
        public boolean remove(final Object value) {
            // Checking membership first avoids copying the source when the value is absent.
            return this.current().contains(value) && this.writable().remove(value);
        }

        @Override
        public boolean addAll(final Collection<? extends E> values) {
            // An empty argument returns false without forcing a copy.
            if (values.isEmpty()) {
                return false;
            }
            return this.writable().addAll(values);
        }

        @Override
        public boolean removeAll(final Collection<?> values) {
            // Skips copying when nothing could be removed.
            if (values.isEmpty() || this.isEmpty()) {
                return false;
            }
            return this.writable().removeAll(values);
        }

        @Override
        public boolean retainAll(final Collection<?> values) {
            // A non-empty set is copied even if every element is kept.
            if (this.isEmpty()) {
                return false;
            }
            return this.writable().retainAll(values);
        }

        @Override
        public void clear() {
            // Installs a fresh empty copy instead of copying the source and then clearing it.
            if (!this.isEmpty()) {
                this.copy = Collections.newSetFromMap(new IdentityHashMap<>());
            }
        }
    }
}
