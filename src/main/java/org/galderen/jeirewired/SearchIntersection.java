/*
 * Intersects several sets of list elements. It takes the smallest set as the candidates and keeps
 * each candidate that is contained in every other distinct set, without changing any of the input
 * sets. Empty input gives an empty set, and a single set is wrapped in a copy-on-write view
 * instead of being copied. Serial work goes through collectMatches, which can presize its result
 * from a sample. When the parallel switch is on and the smallest set is large enough, the
 * candidates are split into index-range shards, filtered through a QuantifiedAPI parallel request
 * and merged. That result can optionally be checked against the serial result, and on a
 * RuntimeException the serial path is used instead. Every route records its timing in
 * SearchDiagnostics when profiling is on.
 */
package org.galderen.jeirewired;

import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import mezz.jei.gui.ingredients.IListElement;

import org.galderen.quantified.api.ParallelRequest;
import org.galderen.quantified.api.QuantifiedAPI;
import org.galderen.shared.jeirewired.IdentityArraySet;

public final class SearchIntersection {
    /**
     * The minimum size of the smallest input set before the parallel route is tried. The benchmark
     * entry point uses zero instead.
     */
    static final int MIN_PARALLEL_CANDIDATES = 4_000_000;
    /**
     * At or above this many candidates, with more than two input sets, the serial path sorts the
     * check sets by size so the smallest is probed first.
     */
    private static final int MIN_SORTED_INTERSECTION_CANDIDATES = 8192;
    /**
     * At or above this many candidates, collectMatches sizes its result set from a leading sample
     * of RESULT_SIZE_SAMPLE candidates.
     */
    private static final int MIN_SAMPLED_RESULT_CANDIDATES = 65_536;
    private static final int RESULT_SIZE_SAMPLE = 2_048;
    /**
     * The worker count is capped at ceil(candidates / 2048). A small candidate set therefore never
     * gets more workers than it has 2048-element chunks.
     */
    private static final int TARGET_CHUNK_SIZE = 2048;
    private static final int MAX_PARALLELISM = 8;

    private SearchIntersection() {
    }

    /**
     * Identity output avoids hashCode() calls on ingredients during search intersection/merge.
     */
    public static <T> Set<T> newResultSet() {
        return new IdentityArraySet<>();
    }

    /**
     * Computes the result of repeatedly calling {@link Set#retainAll(Collection)} without mutating the
     * caller's snapshots.
     */
    public static Set<IListElement<?>> intersect(List<Set<IListElement<?>>> searchResults) {
        return intersect(searchResults, MAX_PARALLELISM);
    }

    static Set<IListElement<?>> intersect(List<Set<IListElement<?>>> searchResults, int maxParallelism) {
        return intersect(searchResults, maxParallelism, MIN_PARALLEL_CANDIDATES);
    }

    /**
     * Passes a threshold of zero, so any non-empty smallest set may go parallel. This still
     * requires the parallel switch to be on and at least two workers to be available.
     */
    static Set<IListElement<?>> intersectForBenchmark(
            List<Set<IListElement<?>>> searchResults, int maxParallelism) {
        return intersect(searchResults, maxParallelism, 0);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Set<IListElement<?>> intersect(
            List<Set<IListElement<?>>> searchResults,
            int maxParallelism,
            int minimumParallelCandidates) {
        // Zero means profiling is off. recordSerial and the parallel timing below skip recording
        // when started is 0.
        long started = SearchDiagnostics.enabled() ? System.nanoTime() : 0L;
        if (searchResults.isEmpty()) {
            Set<IListElement<?>> empty = identitySet();
            recordSerial(started);
            return empty;
        }
        if (searchResults.size() == 1) {
            SearchDiagnostics.singleSetFastPath();
            // The copy-on-write view reads the caller's set until the first mutation and then
            // works on its own copy, so the snapshot is never changed.
            Set<IListElement<?>> result =
                    new CopyOnWriteIdentitySet<>(searchResults.get(0));
            recordSerial(started);
            return result;
        }
        // The smallest set is the candidate source, because the intersection cannot be larger than
        // it.
        Set<IListElement<?>> smallest = findSmallest(searchResults);
        if (!SearchDiagnostics.parallelEnabled() || searchResults.size() < 2 || smallest.isEmpty()
                || smallest.size() < minimumParallelCandidates) {
            Set<IListElement<?>> result = intersectSerial(searchResults, smallest);
            recordSerial(started);
            return result;
        }

        // Leaves one processor free, but never goes below 1 worker. For example, with 16
        // processors, maxParallelism 8 and 4,000,000 candidates the count is min(8, 15) = 8, then
        // min(8, 1954) = 8. With 2 processors it is 1, and the work falls back to serial.
        int availableWorkers = Math.max(1, Runtime.getRuntime().availableProcessors() - 1);
        int workerCount = Math.min(Math.max(1, maxParallelism), availableWorkers);
        workerCount = Math.min(workerCount, (smallest.size() + TARGET_CHUNK_SIZE - 1) / TARGET_CHUNK_SIZE);
        if (workerCount < 2) {
            Set<IListElement<?>> result = intersectSerial(searchResults, smallest);
            recordSerial(started);
            return result;
        }

        // The candidates are copied into a list so that each shard can address its own index range
        // of one shared sequence.
        ArrayList<IListElement<?>> candidates = new ArrayList<>(smallest);
        ArrayList<Set<IListElement<?>>> checks = uniqueChecks(searchResults, smallest);
        // No checks remain when every other entry is the very same object as the smallest set. The
        // answer is then that set itself, wrapped so it stays unchanged.
        if (checks.isEmpty()) {
            recordSerial(started);
            return new CopyOnWriteIdentitySet<>(smallest);
        }
        // Probing the smallest check set first mirrors the sorted serial path.
        checks.sort((left, right) -> Integer.compare(left.size(), right.size()));
        // Ceiling division keeps the shard count at or below workerCount. For example, 4,000,001
        // candidates over 8 workers give chunks of 500,001: seven full shards and a last shard of
        // 499,994.
        int chunkSize = (candidates.size() + workerCount - 1) / workerCount;
        ArrayList<Shard> shards = new ArrayList<>(workerCount);
        for (int start = 0; start < candidates.size(); start += chunkSize) {
            shards.add(new Shard(
                    candidates,
                    checks,
                    start,
                    Math.min(candidates.size(), start + chunkSize)));
        }

        try {
            // Each shard is mapped through filter, and the per-shard match lists are combined by
            // merge. join waits for the whole result.
            ParallelRequest request = QuantifiedAPI.parallel("jeirewired", "jei-search-intersection")
                    .maxParallelism(shards.size());
            Set<IListElement<?>> parallelResult =
                    (Set) request.items(shards)
                            .map(SearchIntersection::filter)
                            .collect(SearchIntersection::merge)
                            .join();
            // Only the successful parallel route is timed here, and the timing is taken before any
            // validation. Validation time is therefore never counted.
            if (started != 0L) {
                SearchDiagnostics.parallel(System.nanoTime() - started, candidates.size());
            }
            // With the verify property set, the intersection is recomputed serially and compared
            // by identity. On a mismatch the difference is logged and the serial answer is
            // returned.
            if (!SearchDiagnostics.validateParallel()) {
                return parallelResult;
            }
            Set<IListElement<?>> serialResult = intersectSerial(searchResults, smallest);
            if (sameIdentityMembers(parallelResult, serialResult)) {
                return parallelResult;
            }
            SearchDiagnostics.validationFailure(parallelResult.size(), serialResult.size());
            return serialResult;
        } catch (RuntimeException exception) {
            SearchDiagnostics.parallelFailure(exception);
            Set<IListElement<?>> result = intersectSerial(searchResults, smallest);
            recordSerial(started);
            return result;
        }
    }

    /**
     * Package-private serial entry that does not require a precomputed smallest set. Empty input
     * gives an empty identity set.
     */
    static Set<IListElement<?>> intersectSerial(List<Set<IListElement<?>>> searchResults) {
        return searchResults.isEmpty()
                ? identitySet()
                : intersectSerial(searchResults, findSmallest(searchResults));
    }

    private static Set<IListElement<?>> intersectSerial(
            List<Set<IListElement<?>>> searchResults,
            Set<IListElement<?>> smallest) {
        // With two or fewer sets, or fewer than 8192 candidates, the checks are probed in input
        // order. Larger cases sort them by size first.
        if (searchResults.size() <= 2 || smallest.size() < MIN_SORTED_INTERSECTION_CANDIDATES) {
            return intersectInInputOrder(searchResults, smallest);
        }

        ArrayList<Set<IListElement<?>>> checks =
                uniqueChecks(searchResults, smallest);
        if (checks.isEmpty()) {
            return new CopyOnWriteIdentitySet<>(smallest);
        }
        checks.sort((left, right) -> Integer.compare(left.size(), right.size()));
        return intersectAgainstChecks(smallest, checks);
    }

    private static Set<IListElement<?>> intersectInInputOrder(
            List<Set<IListElement<?>>> searchResults,
            Set<IListElement<?>> smallest) {
        ArrayList<Set<IListElement<?>>> checks = uniqueChecks(searchResults, smallest);
        return collectMatches(smallest, checks);
    }

    private static Set<IListElement<?>> intersectAgainstChecks(
            Set<IListElement<?>> smallest, List<Set<IListElement<?>>> checks) {
        return collectMatches(smallest, checks);
    }

    /**
     * Tests each candidate against every check and collects the matches into an identity set.
     */
    private static Set<IListElement<?>> collectMatches(
            Set<IListElement<?>> candidates, List<Set<IListElement<?>>> checks) {
        int candidateCount = candidates.size();
        var iterator = candidates.iterator();
        Set<IListElement<?>> result;
        if (candidateCount >= MIN_SAMPLED_RESULT_CANDIDATES) {
            // Size the result set from the match rate of a leading sample.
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
            // The multiplication is done in long so that it cannot overflow. For example, 100,000
            // candidates with 512 of 2,048 sampled matching project 25,000. Adding max(8, 3,125)
            // gives room for 28,125 entries.
            long projected = sampled == 0 ? 0L
                    : ((long) sampleMatches.size() * candidateCount) / sampled;
            long expected = projected + Math.max(8L, projected / 8L);
            // The cap at candidateCount keeps the value within int range before the cast.
            result = identitySet((int) Math.min(candidateCount, expected));
            result.addAll(sampleMatches);
        } else {
            result = identitySet();
        }
        while (iterator.hasNext()) {
            IListElement<?> candidate = iterator.next();
            if (matchesAll(candidate, checks)) {
                result.add(candidate);
            }
        }
        return result;
    }

    /**
     * Stops at the first check that lacks the candidate. With no checks, every candidate matches.
     */
    private static boolean matchesAll(IListElement<?> candidate,
            List<Set<IListElement<?>>> checks) {
        for (Set<IListElement<?>> set : checks) {
            if (!set.contains(candidate)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Requires a non-empty list. The strict comparison keeps the earliest set when two sets tie on
     * size.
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
     * Drops every reference to the smallest set and any repeat of the same set object, compared by
     * identity. The capacity of size - 1 requires a non-empty list, which every caller ensures.
     */
    private static ArrayList<Set<IListElement<?>>> uniqueChecks(
            List<Set<IListElement<?>>> searchResults, Set<IListElement<?>> smallest) {
        ArrayList<Set<IListElement<?>>> checks = new ArrayList<>(searchResults.size() - 1);
        Set<Set<IListElement<?>>> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Set<IListElement<?>> set : searchResults) {
            if (set != smallest && seen.add(set)) {
                checks.add(set);
            }
        }
        return checks;
    }

    /**
     * Scans only the half-open range [start, end) of the shared candidate list. The check lists
     * are shared by all shards and only read here.
     */
    private static List<IListElement<?>> filter(Shard shard) {
        ArrayList<IListElement<?>> matches = new ArrayList<>();
        for (int i = shard.start; i < shard.end; i++) {
            IListElement<?> candidate = shard.candidates.get(i);
            boolean matchesEverySet = true;
            for (Set<IListElement<?>> set : shard.checks) {
                if (!set.contains(candidate)) {
                    matchesEverySet = false;
                    break;
                }
            }
            if (matchesEverySet) {
                matches.add(candidate);
            }
        }
        return matches;
    }

    /**
     * The shards cover disjoint index ranges of one set's elements, so adding them all yields each
     * match exactly once.
     */
    private static Set<IListElement<?>> merge(List<List<IListElement<?>>> shards) {
        Set<IListElement<?>> result = identitySet();
        for (List<IListElement<?>> shard : shards) {
            result.addAll(shard);
        }
        return result;
    }

    private static Set<IListElement<?>> identitySet() {
        return Collections.newSetFromMap(new IdentityHashMap<>());
    }

    private static Set<IListElement<?>> identitySet(int expectedSize) {
        return Collections.newSetFromMap(new IdentityHashMap<>(Math.max(0, expectedSize)));
    }

    /**
     * Equal sizes plus every left element being found in right means both sets hold the same
     * members. For identity sets, that comparison is by reference.
     */
    private static boolean sameIdentityMembers(
            Set<IListElement<?>> left, Set<IListElement<?>> right) {
        if (left.size() != right.size()) {
            return false;
        }
        for (IListElement<?> element : left) {
            if (!right.contains(element)) {
                return false;
            }
        }
        return true;
    }

    private static void recordSerial(long started) {
        if (started != 0L) {
            SearchDiagnostics.serial(System.nanoTime() - started);
        }
    }

    /**
     * One parallel work unit: a half-open index range over the shared candidate list and the
     * size-sorted checks.
     */
    private record Shard(List<IListElement<?>> candidates, List<Set<IListElement<?>>> checks, int start, int end) {
    }

    /**
     * Reads go to the source set until the first mutation. writable() then makes a single identity
     * copy, and from then on all reads and writes use the copy. None of the overrides write to
     * source.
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
            // Records whether this iterator walks the source. Removals through such an iterator go
            // to the copy while iteration continues over the source.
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
                    if (copyingAtCreation && CopyOnWriteIdentitySet.this.copy == null) {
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
        public boolean contains(Object value) {
            return current().contains(value);
        }

        @Override
        public boolean add(E value) {
            return writable().add(value);
        }

        @Override
        public boolean remove(Object value) {
            // Checking membership first means removing an absent element does not force a copy.
            return current().contains(value) && writable().remove(value);
        }

        @Override
        public boolean addAll(Collection<? extends E> values) {
            // An empty argument returns false without making a copy. removeAll and retainAll below
            // likewise avoid copying when nothing could change.
            if (values.isEmpty()) {
                return false;
            }
            return writable().addAll(values);
        }

        @Override
        public boolean removeAll(Collection<?> values) {
            if (values.isEmpty() || isEmpty()) {
                return false;
            }
            return writable().removeAll(values);
        }

        @Override
        public boolean retainAll(Collection<?> values) {
            if (isEmpty()) {
                return false;
            }
            return writable().retainAll(values);
        }

        @Override
        public void clear() {
            // Clearing installs a fresh empty copy rather than copying the source first. Clearing
            // an already empty set does nothing.
            if (!isEmpty()) {
                copy = Collections.newSetFromMap(new IdentityHashMap<>());
            }
        }
    }
}
