/*
 * Intersects a list of element sets, keeping the elements of the smallest set that every other set
 * contains, and collects them into identity-based sets. The main entry point chooses a path. An
 * empty list gives an empty set, and a single set is wrapped without copying. Otherwise the
 * smallest set supplies the candidates and each other distinct set is probed with contains. When
 * parallelism is enabled and the smallest set is large enough, the candidates are split into
 * index-range shards, filtered on a QuantifiedAPI parallel request and merged, and any failure
 * falls back to the serial path.
 */
package org.galderen.jeirewired.fabric1201;

import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import mezz.jei.gui.ingredients.IListElement;

import org.galderen.jeirewired.fabric1201.shared.jeirewired.IdentityArraySet;
import org.galderen.quantified.api.ParallelRequest;
import org.galderen.quantified.api.QuantifiedAPI;

public final class SearchIntersection {
    /**
     * The smallest set must be at least this large for the normal entry points to try the parallel
     * path; the benchmark entry passes 0 instead.
     */
    static final int MIN_PARALLEL_CANDIDATES = 4_000_000;
    /**
     * If the smallest set is below this size, or there are two or fewer sets, the serial path does
     * not sort its checks by size.
     */
    private static final int MIN_SORTED_INTERSECTION_CANDIDATES = 8192;
    /**
     * Result presizing by sampling applies only from this candidate count up; RESULT_SIZE_SAMPLE
     * is how many leading candidates are sampled.
     */
    private static final int MIN_SAMPLED_RESULT_CANDIDATES = 65_536;
    private static final int RESULT_SIZE_SAMPLE = 2048;
    /**
     * The target number of candidates per parallel worker; it caps the worker count at
     * ceil(candidates / 2048).
     */
    private static final int TARGET_CHUNK_SIZE = 2048;
    private static final int MAX_PARALLELISM = 8;

    private SearchIntersection() {
    }

    /**
     * Sets made here are IdentityArraySet instances, while the intersection itself builds sets
     * backed by IdentityHashMap.
     */
    public static <T> Set<T> newResultSet() {
        return new IdentityArraySet<>();
    }

    public static Set<IListElement<?>> intersect(List<Set<IListElement<?>>> searchResults) {
        return intersect(searchResults, MAX_PARALLELISM);
    }

    static Set<IListElement<?>> intersect(
            List<Set<IListElement<?>>> searchResults,
            int maxParallelism
    ) {
        return intersect(searchResults, maxParallelism, MIN_PARALLEL_CANDIDATES);
    }

    static Set<IListElement<?>> intersectForBenchmark(
            List<Set<IListElement<?>>> searchResults,
            int maxParallelism
    ) {
        // Bypasses the minimum candidate threshold for the parallel path.
        return intersect(searchResults, maxParallelism, 0);
    }

    private static Set<IListElement<?>> intersect(
            List<Set<IListElement<?>>> searchResults,
            int maxParallelism,
            int minimumParallelCandidates
    ) {
        // started stays 0 when profiling is off, and both recordSerial and the parallel branch use
        // that to skip timing.
        long started = SearchDiagnostics.enabled() ? System.nanoTime() : 0L;
        if (searchResults.isEmpty()) {
            Set<IListElement<?>> empty = identitySet();
            recordSerial(started);
            return empty;
        }
        if (searchResults.size() == 1) {
            SearchDiagnostics.singleSetFastPath();
            // The single input set is wrapped, not copied; the wrapper copies only if the caller
            // later modifies it, so the input set is left unchanged.
            Set<IListElement<?>> result = new CopyOnWriteIdentitySet<>(searchResults.get(0));
            recordSerial(started);
            return result;
        }

        Set<IListElement<?>> smallest = findSmallest(searchResults);
        if (SearchDiagnostics.parallelEnabled()
                && searchResults.size() >= 2
                && !smallest.isEmpty()
                && smallest.size() >= minimumParallelCandidates) {
            // Leaves one processor free, so 12 processors give 11 workers, then caps the count at
            // maxParallelism (at least 1). With 10,000 candidates and a threshold of 0,
            // ceil(10,000 / 2048) = 5 limits it to 5 workers.
            int availableWorkers = Math.max(1, Runtime.getRuntime().availableProcessors() - 1);
            int workerCount = Math.min(Math.max(1, maxParallelism), availableWorkers);
            workerCount = Math.min(workerCount,
                    (smallest.size() + TARGET_CHUNK_SIZE - 1) / TARGET_CHUNK_SIZE);
            // With fewer than two workers, the work is done serially instead.
            if (workerCount < 2) {
                Set<IListElement<?>> result = intersectSerial(searchResults, smallest);
                recordSerial(started);
                return result;
            }

            // Copied into a list so that shards can address candidates by index.
            ArrayList<IListElement<?>> candidates = new ArrayList<>(smallest);
            ArrayList<Set<IListElement<?>>> checks = uniqueChecks(searchResults, smallest);
            // Every other entry is the same set instance as smallest, so every candidate matches.
            if (checks.isEmpty()) {
                recordSerial(started);
                return new CopyOnWriteIdentitySet<>(smallest);
            }
            // Sorted by ascending size, so each candidate is probed against smaller sets first and
            // stops at the first set that lacks it.
            checks.sort((left, right) -> Integer.compare(left.size(), right.size()));
            // Ceiling division: 10,000 candidates over 5 workers gives chunks of 2,000 and exactly
            // 5 shards; the last shard may be shorter.
            int chunkSize = (candidates.size() + workerCount - 1) / workerCount;
            List<Shard> shards = new ArrayList<>(workerCount);
            for (int start = 0; start < candidates.size(); start += chunkSize) {
                shards.add(new Shard(candidates, checks, start,
                        Math.min(candidates.size(), start + chunkSize)));
            }

            try {
                // Parallelism is capped at the shard count; each shard is filtered into a list of
                // matches, and merge combines the lists into one identity set.
                ParallelRequest request = QuantifiedAPI.parallel("jeirewired",
                                "jei-search-intersection")
                        .maxParallelism(shards.size());
                @SuppressWarnings("unchecked")
                Set<IListElement<?>> parallelResult = (Set<IListElement<?>>) request.items(shards)
                        .map(SearchIntersection::filter)
                        .collect(SearchIntersection::merge)
                        .join();
                // Parallel timing is recorded before the optional validation, so the time of the
                // validation run is not included.
                if (started != 0L) {
                    SearchDiagnostics.parallel(System.nanoTime() - started, candidates.size());
                }
                // With jeirewired.verifyParallel set, the serial result is also computed and
                // compared; on a mismatch the difference is logged and the serial result is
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

        Set<IListElement<?>> result = intersectSerial(searchResults, smallest);
        recordSerial(started);
        return result;
    }

    static Set<IListElement<?>> intersectSerial(List<Set<IListElement<?>>> searchResults) {
        return searchResults.isEmpty() ? identitySet() : intersectSerial(searchResults,
                findSmallest(searchResults));
    }

    private static Set<IListElement<?>> intersectSerial(
            List<Set<IListElement<?>>> searchResults,
            Set<IListElement<?>> smallest
    ) {
        // With two or fewer sets there is at most one check, so sorting has nothing to reorder;
        // small candidate sets also skip the sort.
        if (searchResults.size() <= 2 || smallest.size() < MIN_SORTED_INTERSECTION_CANDIDATES) {
            return intersectInInputOrder(searchResults, smallest);
        }

        ArrayList<Set<IListElement<?>>> checks = uniqueChecks(searchResults, smallest);
        if (checks.isEmpty()) {
            return new CopyOnWriteIdentitySet<>(smallest);
        }
        checks.sort((left, right) -> Integer.compare(left.size(), right.size()));
        return intersectAgainstChecks(smallest, checks);
    }

    private static Set<IListElement<?>> intersectInInputOrder(
            List<Set<IListElement<?>>> searchResults,
            Set<IListElement<?>> smallest
    ) {
        ArrayList<Set<IListElement<?>>> checks = uniqueChecks(searchResults, smallest);
        return collectMatches(smallest, checks);
    }

    private static Set<IListElement<?>> intersectAgainstChecks(
            Set<IListElement<?>> smallest,
            List<Set<IListElement<?>>> checks
    ) {
        return collectMatches(smallest, checks);
    }

    /**
     * Tests each candidate against all checks and returns the matches in a new identity set; an
     * empty check list matches every candidate.
     */
    private static Set<IListElement<?>> collectMatches(
            Set<IListElement<?>> candidates,
            List<Set<IListElement<?>>> checks
    ) {
        int candidateCount = candidates.size();
        Iterator<IListElement<?>> iterator = candidates.iterator();
        Set<IListElement<?>> result;
        if (candidateCount >= MIN_SAMPLED_RESULT_CANDIDATES) {
            // Sample the first candidates to estimate the result size before presizing.
            int sampleCount = Math.min(RESULT_SIZE_SAMPLE, candidateCount);
            ArrayList<IListElement<?>> sampleMatches = new ArrayList<>(sampleCount);
            int sampled = 0;
            for (; sampled < sampleCount && iterator.hasNext(); sampled++) {
                IListElement<?> candidate = iterator.next();
                if (matchesAll(candidate, checks)) {
                    sampleMatches.add(candidate);
                }
            }

            // Projects the sample's hit rate onto all candidates, using long arithmetic to avoid
            // int overflow, then adds an eighth (at least 8) as headroom and caps the result at
            // candidateCount. For example, 512 matches out of 2,048 sampled with 100,000
            // candidates projects 25,000; adding 3,125 gives a capacity of 28,125.
            long projected = sampled == 0 ? 0L :
                    ((long) sampleMatches.size() * candidateCount) / sampled;
            long expected = projected + Math.max(8L, projected / 8L);
            result = identitySet((int) Math.min(candidateCount, expected));
            result.addAll(sampleMatches);
        } else {
            result = identitySet();
        }

        // Continues from where sampling stopped, so sampled candidates are not tested twice.
        while (iterator.hasNext()) {
            IListElement<?> candidate = iterator.next();
            if (matchesAll(candidate, checks)) {
                result.add(candidate);
            }
        }
        return result;
    }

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
     * Requires a non-empty list; on ties the earliest set is kept.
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
     * Drops the smallest set and any repeated set by reference identity, so a set that appears
     * twice is probed only once.
     */
    private static ArrayList<Set<IListElement<?>>> uniqueChecks(
            List<Set<IListElement<?>>> searchResults,
            Set<IListElement<?>> smallest
    ) {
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
     * Scans the half-open range [start, end) of the shared candidate list; the shards only read
     * the list and the check sets.
     */
    private static List<IListElement<?>> filter(Shard shard) {
        ArrayList<IListElement<?>> matches = new ArrayList<>();
        for (int i = shard.start(); i < shard.end(); i++) {
            IListElement<?> candidate = shard.candidates().get(i);
            boolean matchesEverySet = true;
            for (Set<IListElement<?>> set : shard.checks()) {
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
     * Equal sizes plus every left element being found by right's contains means both sets hold the
     * same members.
     */
    private static boolean sameIdentityMembers(Set<IListElement<?>> left,
            Set<IListElement<?>> right) {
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

    /**
     * A start of zero means profiling was off when the call began, so nothing is recorded.
     */
    private static void recordSerial(long started) {
        if (started != 0L) {
            SearchDiagnostics.serial(System.nanoTime() - started);
        }
    }

    /**
     * One worker's slice: indices from start (inclusive) to end (exclusive) into the shared
     * candidate list, plus the shared, size-ordered check sets.
     */
    private record Shard(List<IListElement<?>> candidates,
            List<Set<IListElement<?>>> checks, int start, int end) {
    }

    /**
     * Wraps a source set without copying it; the first modification copies the
     * source into an identity-based set and all later operations use that copy.
     */
    private static final class CopyOnWriteIdentitySet<E> extends AbstractSet<E> {
        /**
         * Never modified by this class; all reads go to it until copy exists.
         */
        private final Set<E> source;
        /**
         * Null until the first modifying operation; once set, it replaces source for all later
         * operations.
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

        @Override
        public Iterator<E> iterator() {
            Iterator<E> iterator = current().iterator();
            // Records whether this iterator walks the source, which decides how remove behaves.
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
                    // When the iterator walks the source, removal goes to the copy, which is
                    // created on demand, so the source stays unchanged; otherwise the removal goes
                    // through the copy's own iterator.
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
        public boolean contains(Object value) {
            return current().contains(value);
        }

        @Override
        public boolean add(E value) {
            return writable().add(value);
        }

        @Override
        public boolean remove(Object value) {
            // Checks membership first, so removing an absent element does not create a copy.
            return current().contains(value) && writable().remove(value);
        }

        @Override
        public boolean addAll(Collection<? extends E> values) {
            // An empty input returns false without copying; removeAll and retainAll make similar
            // early exits.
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
            if (!isEmpty()) {
                // Clearing installs a fresh empty copy instead of touching the source; an already
                // empty set is left as it is.
                copy = Collections.newSetFromMap(new IdentityHashMap<>());
            }
        }
    }
}
