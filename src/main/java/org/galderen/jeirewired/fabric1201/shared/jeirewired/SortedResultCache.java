/*
 * Keeps the sorted order of a filter's ingredient list, keyed by filter id, so that a later sort
 * of a subset can reuse that order instead of sorting again. prepareInitialVisible seeds a
 * snapshot from the elements' existing sorted indices, either at once through denseOrder or in a
 * background CPU task. sort collects the candidates, tries to reuse an initial or stored snapshot
 * built with the same search and comparator instances, and otherwise sorts and stores a new
 * snapshot. Snapshots are cached only for 512 to 65,536 elements, in a memory-only store capped at
 * two entries with a 30-second TTL.
 */
package org.galderen.jeirewired.fabric1201.shared.jeirewired;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Stream;

import mezz.jei.gui.ingredients.IListElement;
import mezz.jei.gui.ingredients.ListElement;
import mezz.jei.gui.search.IElementSearch;

import org.galderen.quantified.api.CacheRequest;
import org.galderen.quantified.api.QuantifiedAPI;

public final class SortedResultCache {
    private static final int MAX_CACHED_CANDIDATES = 65_536;
    private static final AtomicLong FILTER_IDS = new AtomicLong();
    /**
     * True unless the system property jeirewired.disableRankSelection is set to true; it selects
     * selectByRank over reuseIfSubset in sort.
     */
    private static final boolean RANK_SELECTION =
            !Boolean.getBoolean("jeirewired.disableRankSelection");
    /**
     * Null until initialize runs; sort and prepareInitialVisible then skip all caching.
     */
    public static volatile SnapshotStore cache;

    private SortedResultCache() {
    }

    /**
     * Keys are the filter ids written as decimal strings.
     */
    public static void initialize() {
        CacheRequest request = QuantifiedAPI.cache("jeirewired", "jei-sorted-results-v1")
                .memoryOnly()
                .ttl(Duration.ofSeconds(30))
                .maxEntries(2);
        cache = new SnapshotStore() {
            @Override
            public Object get(long filterId) {
                return request.get(Long.toString(filterId), () -> null);
            }

            @Override
            public void put(long filterId, Snapshot snapshot) {
                request.put(Long.toString(filterId), snapshot);
            }
        };
    }

    public static long nextFilterId() {
        return FILTER_IDS.incrementAndGet();
    }

    /**
     * Applies the same store and size checks as prepareInitialVisible, without its comparator and
     * element-class checks.
     */
    public static boolean canCaptureInitialVisibility(int elementCount) {
        return cache != null
                && SearchDiagnostics.cacheEnabled()
                && elementCount >= SortedCandidateReuse.MIN_CANDIDATES
                && elementCount <= MAX_CACHED_CANDIDATES;
    }

    /**
     * Runs the same preparation as prepareInitialVisible and discards the returned snapshot.
     */
    public static void prewarmVisible(
            long filterId,
            IElementSearch search,
            ArrayList<IListElement<?>> visible,
            java.util.Comparator<? super IListElement<?>> comparator,
            java.util.Comparator<?> knownSafeComparator
    ) {
        prepareInitialVisible(
                filterId, search, visible, comparator, knownSafeComparator);
    }

    public static Snapshot prepareInitialVisible(
            long filterId,
            IElementSearch search,
            ArrayList<IListElement<?>> visible,
            java.util.Comparator<? super IListElement<?>> comparator,
            java.util.Comparator<?> knownSafeComparator
    ) {
        SnapshotStore currentCache = cache;
        // The snapshot's order is taken from each element's getSortedIndex, not from comparator,
        // so only the very instance passed as knownSafeComparator is accepted.
        if (currentCache == null
                || !SearchDiagnostics.cacheEnabled()
                || comparator != knownSafeComparator
                || visible.size() < SortedCandidateReuse.MIN_CANDIDATES
                || visible.size() > MAX_CACHED_CANDIDATES) {
            return null;
        }
        // Only plain ListElement instances are cached.
        for (IListElement<?> element : visible) {
            // An exact class comparison, so subclasses of ListElement are rejected too.
            if (element.getClass() != ListElement.class) {
                return null;
            }
        }
        boolean profile = SearchDiagnostics.enabled();
        // When profiling is off, started is 0 and the elapsed time is reported as 0.
        long started = profile ? System.nanoTime() : 0L;
        PrewarmInput input = capturePrewarm(visible);
        if (input == null) {
            return null;
        }
        // The dense path builds the snapshot on the calling thread and returns it, so the caller
        // can pass it to sort as the initial snapshot before the asynchronous publish has reached
        // the store.
        if (!Boolean.getBoolean("jeirewired.disableDensePrewarm")) {
            List<IListElement<?>> sorted = input.denseOrder();
            if (sorted != null) {
                Snapshot initial = new Snapshot(
                        search, comparator, sorted, input.byCreatedIndex());
                publishInitial(filterId, initial, started);
                return initial;
            }
        }
        // Fallback path: the snapshot is built in the background and appears only later in the
        // store, so this call returns null. Failures inside the task, failures of the future and a
        // rejected submission are each reported to SearchDiagnostics.
        try {
            QapiCpuWork.submit("jei-sorted-prewarm", () -> {
                try {
                    List<IListElement<?>> sorted = input.sort();
                    IListElement<?>[] byCreatedIndex = input.byCreatedIndex();
                    // cache is read again here because the task runs later, after other threads
                    // may have replaced the store.
                    SnapshotStore targetCache = cache;
                    if (byCreatedIndex == null || targetCache == null) {
                        return;
                    }
                    targetCache.put(filterId, new Snapshot(
                            search, comparator, sorted, byCreatedIndex));
                    SearchDiagnostics.sortedPrewarm(
                            sorted.size(), started == 0L ? 0L : System.nanoTime() - started);
                } catch (RuntimeException | LinkageError error) {
                    SearchDiagnostics.sortedPrewarmFailure(error);
                }
            }).exceptionally(failure -> {
                SearchDiagnostics.sortedPrewarmFailure(failure);
                return null;
            });
        } catch (RuntimeException rejected) {
            SearchDiagnostics.sortedPrewarmFailure(rejected);
        }
        return null;
    }

    private static void publishInitial(long filterId, Snapshot snapshot, long started) {
        try {
            QapiCpuWork.submit("jei-sorted-publish", () -> {
                SnapshotStore target = cache;
                if (target != null) {
                    target.put(filterId, snapshot);
                }
                SearchDiagnostics.sortedPrewarm(
                        snapshot.sorted().size(),
                        started == 0L ? 0L : System.nanoTime() - started);
            }).exceptionally(failure -> {
                SearchDiagnostics.sortedPrewarmFailure(failure);
                return null;
            });
        } catch (RuntimeException | LinkageError rejected) {
            SearchDiagnostics.sortedPrewarmFailure(rejected);
        }
    }

    /**
     * Returns an immutable copy of the elements sorted by the comparator.
     */
    static List<IListElement<?>> buildSortedSnapshot(
            Collection<? extends IListElement<?>> elements,
            java.util.Comparator<? super IListElement<?>> comparator) {
        // Sorting a copy leaves the caller's collection untouched. List.copyOf throws if any
        // element is null.
        ArrayList<IListElement<?>> sorted = new ArrayList<>(elements);
        sorted.sort(comparator);
        return java.util.List.copyOf(sorted);
    }

    /**
     * ranks is indexed by created index and holds each element's getSortedIndex; slots not used by
     * visible stay 0. visible is copied, so later changes to the caller's list do not reach the
     * prewarm.
     */
    static PrewarmInput capturePrewarm(ArrayList<IListElement<?>> visible) {
        IListElement<?>[] indexed = SortedCandidateReuse.indexByCreatedIndex(visible);
        if (indexed == null) {
            return null;
        }
        int[] ranks = new int[indexed.length];
        for (IListElement<?> element : visible) {
            ranks[element.getCreatedIndex()] = element.getSortedIndex();
        }
        return new PrewarmInput(new ArrayList<>(visible), ranks, indexed);
    }

    public static Stream<IListElement<?>> sort(
            long filterId,
            IElementSearch search,
            Stream<IListElement<?>> candidates,
            java.util.Comparator<? super IListElement<?>> comparator
    ) {
        return sort(filterId, search, candidates, comparator, null);
    }

    public static Stream<IListElement<?>> sort(
            long filterId,
            IElementSearch search,
            Stream<IListElement<?>> candidates,
            java.util.Comparator<? super IListElement<?>> comparator,
            Snapshot initial
    ) {
        SnapshotStore currentCache = cache;
        // Without a store, or with caching disabled, this is a plain sort and nothing is stored.
        if (currentCache == null || !SearchDiagnostics.cacheEnabled()) {
            return candidates.sorted(comparator);
        }

        // A supplied initial snapshot takes precedence over the store lookup.
        Object value = initial != null ? initial : currentCache.get(filterId);
        // Parallel streams are presized from the previous snapshot's size.
        int initialCapacity = candidates.isParallel() && value instanceof Snapshot snapshot
                ? Math.min(snapshot.sorted().size(), MAX_CACHED_CANDIDATES)
                : 10;
        // The candidate stream is consumed here; sequential() switches the whole pipeline to
        // sequential before collecting.
        ArrayList<IListElement<?>> current = candidates.sequential()
                .collect(() -> new ArrayList<>(initialCapacity), ArrayList::add, ArrayList::addAll);
        // Reuse requires the very same search and comparator instances, since the cached order is
        // valid only for them.
        if (value instanceof Snapshot previous
                && previous.search() == search
                && previous.comparator() == comparator) {
            // Reuse the previous sorted order when the candidates are a subset of it.
            List<IListElement<?>> reused = RANK_SELECTION
                    ? SortedCandidateReuse.selectByRank(
                            previous.sorted(),
                            previous.byCreatedIndex(),
                            previous.ranks(),
                            current)
                    : SortedCandidateReuse.reuseIfSubset(
                            previous.sorted(), previous.byCreatedIndex(), current);
            if (reused != null) {
                SearchDiagnostics.sortedReuse(current.size());
                return reused.stream();
            }
        }

        // current is sorted in place. The stored snapshot is an unmodifiable view of this same
        // list and the returned stream reads it too, so it must not change afterwards.
        current.sort(comparator);
        SearchDiagnostics.sortedRebuild(current.size());
        // Example: 300 sorted candidates are returned without being stored, so the earlier
        // snapshot for this filter id stays in place.
        if (current.size() >= SortedCandidateReuse.MIN_CANDIDATES
                && current.size() <= MAX_CACHED_CANDIDATES) {
            IListElement<?>[] byCreatedIndex = SortedCandidateReuse.indexByCreatedIndex(current);
            if (byCreatedIndex != null) {
                Snapshot stored = new Snapshot(
                        search,
                        comparator,
                        Collections.<IListElement<?>>unmodifiableList(current),
                        byCreatedIndex);
                currentCache.put(filterId, stored);
                SearchDiagnostics.sortedStore(current.size());
            }
        }
        return current.stream();
    }

    /**
     * get returns Object, so callers check the value with instanceof Snapshot.
     */
    public interface SnapshotStore {
        Object get(long filterId);
        void put(long filterId, Snapshot snapshot);
    }

    record PrewarmInput(
            ArrayList<IListElement<?>> elements,
            int[] ranks,
            IListElement<?>[] byCreatedIndex
    ) {
        /**
         * Places each element at the slot given by its rank and then drops the empty slots.
         * Example: ranks 7, 2, 5 fill an array of length 8 and yield the elements in rank order 2,
         * 5, 7. Returns null if any rank is negative, exceeds max(4,096, 4n), or is shared by two
         * elements.
         */
        List<IListElement<?>> denseOrder() {
            int maximum = -1;
            int previous = -1;
            boolean alreadyOrdered = true;
            for (IListElement<?> element : elements) {
                int rank = ranks[element.getCreatedIndex()];
                if (rank < 0 || rank > Math.max(4_096, elements.size() * 4)) {
                    return null;
                }
                // Only strictly increasing ranks count as ordered; an equal rank forces the array
                // pass.
                alreadyOrdered &= rank > previous;
                previous = rank;
                maximum = Math.max(maximum, rank);
            }
            if (alreadyOrdered) {
                return Collections.unmodifiableList(elements);
            }

            IListElement<?>[] ordered = new IListElement[maximum + 1];
            for (IListElement<?> element : elements) {
                int rank = ranks[element.getCreatedIndex()];
                if (ordered[rank] != null) {
                    return null;
                }
                ordered[rank] = element;
            }
            ArrayList<IListElement<?>> result = new ArrayList<>(elements.size());
            for (IListElement<?> element : ordered) {
                if (element != null) {
                    result.add(element);
                }
            }
            return Collections.unmodifiableList(result);
        }

        /**
         * Falls back to sorting by rank when the dense pass fails or is disabled. ArrayList.sort
         * is stable, so equal ranks keep their list order. The sort mutates this record's elements
         * list, which is the copy made in capturePrewarm.
         */
        List<IListElement<?>> sort() {
            List<IListElement<?>> dense = Boolean.getBoolean("jeirewired.disableDensePrewarm")
                    ? null
                    : denseOrder();
            if (dense != null) {
                return dense;
            }
            elements.sort(java.util.Comparator.comparingInt(
                    element -> ranks[element.getCreatedIndex()]));
            return Collections.unmodifiableList(elements);
        }
    }

    /**
     * The four-argument constructor derives the ranking array from the sorted order.
     */
    public record Snapshot(
            IElementSearch search,
            java.util.Comparator<?> comparator,
            List<IListElement<?>> sorted,
            IListElement<?>[] byCreatedIndex,
            int[] ranks
    ) {
        /**
         * Every created index in sorted must be below byCreatedIndex.length. Slots not covered by
         * sorted get rank -1, which selectByRank rejects.
         */
        public Snapshot(
                IElementSearch search,
                java.util.Comparator<?> comparator,
                List<IListElement<?>> sorted,
                IListElement<?>[] byCreatedIndex
        ) {
            this(
                    search,
                    comparator,
                    sorted,
                    byCreatedIndex,
                    SortedCandidateReuse.ranksByCreatedIndex(sorted, byCreatedIndex));
        }
    }
}
