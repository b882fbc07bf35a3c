/*
 * Caches sorted snapshots keyed by filter id in a memory-only QuantifiedAPI cache that holds two
 * entries for 30 seconds. sort collects the candidates and tries to reuse a snapshot built with
 * the same search and comparator instances. If that fails, it sorts them and stores a snapshot
 * when there are between 512 and 65,536 of them. prepareInitialVisible seeds a snapshot from the
 * sorted indices that the visible elements already carry. It builds the snapshot at once when the
 * ranks allow it, or otherwise on a QapiCpuWork worker. Until initialize sets the store, sort only
 * sorts.
 */
package org.galderen.shared.jeirewired;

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

/**
 * Caches the sorted result of a filter so a later search can reuse its order.
 */
public final class SortedResultCache {
    private static final int MAX_CACHED_CANDIDATES = 65_536;
    private static final AtomicLong FILTER_IDS = new AtomicLong();
    /**
     * Read once at class load; when the property is set, sort uses reuseIfSubset instead of
     * selectByRank.
     */
    private static final boolean RANK_SELECTION = !Boolean.getBoolean("jeirewired.disableRankSelection");
    /**
     * Public and replaceable with any SnapshotStore; each reader copies it to a local first.
     */
    public static volatile SnapshotStore cache;

    private SortedResultCache() {
    }

    public static void initialize() {
        CacheRequest request = QuantifiedAPI.cache("jeirewired", "jei-sorted-results-v1")
                .memoryOnly()
                .ttl(Duration.ofSeconds(30))
                .maxEntries(2);
        cache = new SnapshotStore() {
            @Override
            public Object get(long filterId) {
                // Keys are the decimal filter id; a miss returns null without loading anything.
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

    public static boolean canCaptureInitialVisibility(int elementCount) {
        return cache != null
                && SearchDiagnostics.cacheEnabled()
                && elementCount >= SortedCandidateReuse.MIN_CANDIDATES
                && elementCount <= MAX_CACHED_CANDIDATES;
    }

    public static void prewarmVisible(
            long filterId,
            IElementSearch search,
            ArrayList<IListElement<?>> visible,
            Comparator<? super IListElement<?>> comparator,
            Comparator<?> knownSafeComparator
    ) {
        prepareInitialVisible(filterId, search, visible, comparator, knownSafeComparator);
    }

    public static Snapshot prepareInitialVisible(
            long filterId,
            IElementSearch search,
            ArrayList<IListElement<?>> visible,
            Comparator<? super IListElement<?>> comparator,
            Comparator<?> knownSafeComparator
    ) {
        SnapshotStore currentCache = cache;
        // The comparator must be the very instance passed as knownSafeComparator; any failed
        // condition returns null and caches nothing.
        if (currentCache == null || !SearchDiagnostics.cacheEnabled() || comparator != knownSafeComparator
                || visible.size() < SortedCandidateReuse.MIN_CANDIDATES || visible.size() > MAX_CACHED_CANDIDATES) return null;
        // Only exact ListElement instances are read here, since the work may continue on a worker thread.
        for (IListElement<?> element : visible) {
            if (element.getClass() != ListElement.class) return null;
        }
        boolean profile = SearchDiagnostics.enabled();
        // With profiling off, started stays 0 and the later elapsed times are reported as 0.
        long started = profile ? System.nanoTime() : 0L;
        PrewarmInput input = capturePrewarm(visible);
        if (input == null) return null;
        // The dense path returns its snapshot at once, so the caller can pass it to sort as
        // initial; it is published to the cache on a worker.
        if (!Boolean.getBoolean("jeirewired.disableDensePrewarm")) {
            var sorted = input.denseOrder();
            if (sorted != null) {
                var initial = new Snapshot(search, comparator, sorted, input.byCreatedIndex());
                publishInitial(filterId, initial, started);
                return initial;
            }
        }
        try {
            // This path always returns null; the snapshot reaches the cache only when the worker
            // finishes, and it works on the copy made by capturePrewarm.
            QapiCpuWork.submit("jei-sorted-prewarm", () -> {
                try {
                    List<IListElement<?>> sorted = input.sort();
                    IListElement<?>[] byCreatedIndex = input.byCreatedIndex();
                    // The cache is read again here, so the result goes to whatever store is
                    // current when the task completes.
                    SnapshotStore targetCache = cache;
                    if (byCreatedIndex != null && targetCache != null) {
                        targetCache.put(filterId, new Snapshot(search, comparator, sorted, byCreatedIndex));
                        SearchDiagnostics.sortedPrewarm(sorted.size(), started != 0L ? System.nanoTime() - started : 0L);
                    }
                } catch (RuntimeException | LinkageError failure) {
                    SearchDiagnostics.sortedPrewarmFailure(failure);
                }
            }).exceptionally(failure -> {
                SearchDiagnostics.sortedPrewarmFailure(failure);
                return null;
            });
        } catch (RuntimeException failure) {
            SearchDiagnostics.sortedPrewarmFailure(failure);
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
                // Recorded even when no store was present to receive the snapshot.
                SearchDiagnostics.sortedPrewarm(snapshot.sorted().size(), started != 0L ? System.nanoTime() - started : 0L);
            }).exceptionally(failure -> {
                SearchDiagnostics.sortedPrewarmFailure(failure);
                return null;
            });
        } catch (RuntimeException | LinkageError failure) {
            SearchDiagnostics.sortedPrewarmFailure(failure);
        }
    }

    static List<IListElement<?>> buildSortedSnapshot(
            Collection<? extends IListElement<?>> elements,
            Comparator<? super IListElement<?>> comparator
    ) {
        // Sorts a copy so elements is left untouched; List.copyOf returns an unmodifiable list.
        ArrayList<IListElement<?>> sorted = new ArrayList<>(elements);
        sorted.sort(comparator);
        return List.copyOf(sorted);
    }

    static PrewarmInput capturePrewarm(ArrayList<IListElement<?>> visible) {
        IListElement<?>[] indexed = SortedCandidateReuse.indexByCreatedIndex(visible);
        if (indexed == null) return null;
        // Indexed by created index and holding each element's getSortedIndex; slots with no
        // element stay 0.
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
            Comparator<? super IListElement<?>> comparator
    ) {
        return sort(filterId, search, candidates, comparator, null);
    }

    /** Uses {@code initial}, when given, in place of the cached snapshot. */
    public static Stream<IListElement<?>> sort(
            long filterId,
            IElementSearch search,
            Stream<IListElement<?>> candidates,
            Comparator<? super IListElement<?>> comparator,
            Snapshot initial
    ) {
        SnapshotStore currentCache = cache;
        if (currentCache == null || !SearchDiagnostics.cacheEnabled()) return candidates.sorted(comparator);
        // A given initial snapshot takes precedence over whatever the store holds.
        Object value = initial != null ? initial : currentCache.get(filterId);
        // isParallel is read before sequential() is applied; only a stream that came in parallel
        // is presized to the snapshot size, capped at 65,536.
        int initialCapacity = candidates.isParallel() && value instanceof Snapshot snapshot
                ? Math.min(snapshot.sorted().size(), MAX_CACHED_CANDIDATES)
                : 10;
        ArrayList<IListElement<?>> current = candidates.sequential().collect(
                () -> new ArrayList<>(initialCapacity),
                ArrayList::add,
                ArrayList::addAll
        );
        // A snapshot is reused only for the same search and comparator instances; equal but
        // distinct objects lead to a full sort.
        if (value instanceof Snapshot previous && previous.search() == search && previous.comparator() == comparator) {
            List<IListElement<?>> reused = RANK_SELECTION
                    ? SortedCandidateReuse.selectByRank(
                            previous.sorted(),
                            previous.byCreatedIndex(),
                            previous.ranks(),
                            current
                    )
                    : SortedCandidateReuse.reuseIfSubset(previous.sorted(), previous.byCreatedIndex(), current);
            if (reused != null) {
                SearchDiagnostics.sortedReuse(current.size());
                return reused.stream();
            }
        }

        // The sorted list is also wrapped unmodifiable inside the snapshot, so it must not change
        // after this point.
        current.sort(comparator);
        SearchDiagnostics.sortedRebuild(current.size());
        // Only lists in [512, 65,536] are stored, and only when indexByCreatedIndex accepts them.
        if (current.size() >= SortedCandidateReuse.MIN_CANDIDATES && current.size() <= MAX_CACHED_CANDIDATES) {
            IListElement<?>[] byCreatedIndex = SortedCandidateReuse.indexByCreatedIndex(current);
            if (byCreatedIndex != null) {
                var snapshot = new Snapshot(
                        search,
                        comparator,
                        Collections.unmodifiableList(current),
                        byCreatedIndex
                );
                currentCache.put(filterId, snapshot);
                SearchDiagnostics.sortedStore(current.size());
            }
        }
        return current.stream();
    }

    public interface SnapshotStore {
        /**
         * Returns Object; callers test instanceof Snapshot.
         */
        Object get(long filterId);

        void put(long filterId, Snapshot snapshot);
    }

    record PrewarmInput(
            ArrayList<IListElement<?>> elements,
            int[] ranks,
            IListElement<?>[] byCreatedIndex
    ) {
        /**
         * Orders elements by their captured sorted index, placing each into an array slot instead
         * of comparing. Example: ranks 5, 2, 9 fill a 10-slot array at 2, 5 and 9 and come out in
         * that order. Ranks already strictly rising return the list unchanged. A negative rank, a
         * rank above max(4096, 4 × size), or two elements on one rank give null.
         */
        List<IListElement<?>> denseOrder() {
            int maximum = -1;
            int previous = -1;
            boolean alreadyOrdered = true;
            for (IListElement<?> element : elements) {
                int rank = ranks[element.getCreatedIndex()];
                if (rank < 0 || rank > Math.max(4096, elements.size() * 4)) return null;
                if (rank <= previous) alreadyOrdered = false;
                previous = rank;
                maximum = Math.max(maximum, rank);
            }
            if (alreadyOrdered) return Collections.unmodifiableList(elements);
            var ordered = new IListElement<?>[maximum + 1];
            for (IListElement<?> element : elements) {
                int rank = ranks[element.getCreatedIndex()];
                if (ordered[rank] != null) return null;
                ordered[rank] = element;
            }
            var result = new ArrayList<IListElement<?>>(elements.size());
            // Gaps in the ranks leave null slots, which are skipped.
            for (IListElement<?> element : ordered) {
                if (element != null) {
                    result.add(element);
                }
            }
            return Collections.unmodifiableList(result);
        }

        List<IListElement<?>> sort() {
            List<IListElement<?>> dense = Boolean.getBoolean("jeirewired.disableDensePrewarm") ? null : denseOrder();
            if (dense != null) return dense;
            // Fallback comparison sort by captured rank; ArrayList.sort is stable, so equal ranks
            // keep their list order.
            elements.sort(Comparator.comparingInt(element -> ranks[element.getCreatedIndex()]));
            return Collections.unmodifiableList(elements);
        }
    }

    /** Keeps the invalidation keys adjacent to the sorted result they describe. */
    public record Snapshot(
            IElementSearch search,
            Comparator<?> comparator,
            List<IListElement<?>> sorted,
            IListElement<?>[] byCreatedIndex,
            int[] ranks
    ) {
        /**
         * Derives ranks from sorted; every sorted element's created index must be below
         * byCreatedIndex.length.
         */
        public Snapshot(
                IElementSearch search,
                Comparator<?> comparator,
                List<IListElement<?>> sorted,
                IListElement<?>[] byCreatedIndex
        ) {
            this(
                    search,
                    comparator,
                    sorted,
                    byCreatedIndex,
                    SortedCandidateReuse.ranksByCreatedIndex(sorted, byCreatedIndex)
            );
        }
    }
}
