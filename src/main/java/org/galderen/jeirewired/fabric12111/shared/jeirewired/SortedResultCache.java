/*
 * Reuses an earlier sorted order of list elements when a filter is sorted again with the same
 * search and comparator objects. One snapshot is kept per filter id in a memory-only cache that
 * holds two entries for 30 seconds. sort collects the candidates and tries to pick them out of the
 * cached snapshot through SortedCandidateReuse; otherwise it sorts them and stores a new snapshot
 * when the count is between 512 and 65536. prepareInitialVisible seeds that cache ahead of any
 * sort by ordering the visible elements by their existing sorted index, either at once or on a
 * background CPU task. initialize must run before anything is cached.
 */
package org.galderen.jeirewired.fabric12111.shared.jeirewired;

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
    /**
     * Upper bound on the size of a stored snapshot, and on the presize capacity used in sort.
     */
    private static final int MAX_CACHED_CANDIDATES = 65_536;
    private static final AtomicLong FILTER_IDS = new AtomicLong();
    /**
     * Rank selection is used unless the system property jeirewired.disableRankSelection is true,
     * in which case reuseIfSubset is used.
     */
    private static final boolean RANK_SELECTION = !Boolean.getBoolean(
            "jeirewired.disableRankSelection"
    );

    /**
     * Readers copy this field into a local before use, and null disables caching.
     */
    public static volatile SnapshotStore cache;

    private SortedResultCache() {
    }

    /**
     * get returns Object, and callers act only on values that are Snapshot instances.
     */
    public interface SnapshotStore {
        Object get(long filterId);

        void put(long filterId, Snapshot snapshot);
    }

    public static void initialize() {
        CacheRequest request = QuantifiedAPI.cache("jeirewired", "jei-sorted-results-v1")
                .memoryOnly()
                .ttl(Duration.ofSeconds(30L))
                .maxEntries(2L);
        // Filter ids are stored under their decimal string form.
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
     * Applies the same store, enablement and 512 to 65536 size checks that prepareInitialVisible
     * makes first.
     */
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
            java.util.Comparator<? super IListElement<?>> comparator,
            java.util.Comparator<?> knownSafeComparator
    ) {
        prepareInitialVisible(
                filterId,
                search,
                visible,
                comparator,
                knownSafeComparator
        );
    }

    /**
     * The snapshot is returned only on the dense path. The background path returns null, and its
     * result is seen only through a later cache read. The comparator must be the identical object
     * passed as knownSafeComparator.
     */
    public static Snapshot prepareInitialVisible(
            long filterId,
            IElementSearch search,
            ArrayList<IListElement<?>> visible,
            java.util.Comparator<? super IListElement<?>> comparator,
            java.util.Comparator<?> knownSafeComparator
    ) {
        SnapshotStore currentCache = cache;
        if (currentCache == null
                || !SearchDiagnostics.cacheEnabled()
                || comparator != knownSafeComparator
                || visible.size() < SortedCandidateReuse.MIN_CANDIDATES
                || visible.size() > MAX_CACHED_CANDIDATES) {
            return null;
        }
        for (IListElement<?> element : visible) {
            if (element.getClass() != ListElement.class) {
                // Only plain ListElement instances are captured.
                return null;
            }
        }

        boolean profile = SearchDiagnostics.enabled();
        // Timing is only taken when profiling is enabled.
        long started = profile ? System.nanoTime() : 0L;
        // visible is copied and its ranks recorded here, so later changes to the caller's list do
        // not reach the background task.
        PrewarmInput input = capturePrewarm(visible);
        if (input == null) {
            return null;
        }

        // Setting the system property jeirewired.disableDensePrewarm to true skips this path and
        // the dense attempt inside sort.
        if (!Boolean.getBoolean("jeirewired.disableDensePrewarm")) {
            List<IListElement<?>> sorted = input.denseOrder();
            if (sorted != null) {
                Snapshot initial = new Snapshot(search, comparator, sorted, input.byCreatedIndex());
                // The dense order is published in the background and also
                // handed straight back to the caller.
                publishInitial(filterId, initial, started);
                return initial;
            }
        }

        try {
            // The worker reports its own exceptions, exceptionally reports a failed future, and
            // the outer catch covers a submit call that throws.
            QapiCpuWork.submit("jei-sorted-prewarm", () -> {
                try {
                    // Finish the complete order before publishing it.
                    List<IListElement<?>> sorted = input.sort();
                    IListElement<?>[] byCreatedIndex = input.byCreatedIndex();
                    // The store is read again when the task runs, so a store set to null in the
                    // meantime receives nothing.
                    SnapshotStore targetCache = cache;
                    if (byCreatedIndex != null && targetCache != null) {
                        targetCache.put(
                                filterId,
                                new Snapshot(search, comparator, sorted, byCreatedIndex)
                        );
                        SearchDiagnostics.sortedPrewarm(
                                sorted.size(),
                                started == 0L ? 0L : System.nanoTime() - started
                        );
                    }
                } catch (RuntimeException | LinkageError worker) {
                    SearchDiagnostics.sortedPrewarmFailure(worker);
                }
            }).exceptionally(failure -> {
                SearchDiagnostics.sortedPrewarmFailure(failure);
                return null;
            });
        } catch (RuntimeException exception) {
            // Prewarm failures are only reported.
            SearchDiagnostics.sortedPrewarmFailure(exception);
        }
        return null;
    }

    /**
     * started is 0 when profiling is off, and a zero elapsed time is then reported.
     */
    private static void publishInitial(long filterId, Snapshot snapshot, long started) {
        try {
            QapiCpuWork.submit("jei-sorted-publish", () -> {
                SnapshotStore target = cache;
                if (target != null) {
                    target.put(filterId, snapshot);
                }
                SearchDiagnostics.sortedPrewarm(
                        snapshot.sorted().size(),
                        started == 0L ? 0L : System.nanoTime() - started
                );
            }).exceptionally(failure -> {
                SearchDiagnostics.sortedPrewarmFailure(failure);
                return null;
            });
        } catch (RuntimeException | LinkageError failure) {
            SearchDiagnostics.sortedPrewarmFailure(failure);
        }
    }

    /**
     * Sorts a copy and returns an unmodifiable copy of it; List.copyOf throws on null elements.
     */
    static List<IListElement<?>> buildSortedSnapshot(
            Collection<? extends IListElement<?>> elements,
            java.util.Comparator<? super IListElement<?>> comparator
    ) {
        ArrayList<IListElement<?>> sorted = new ArrayList<>(elements);
        sorted.sort(comparator);
        return List.copyOf(sorted);
    }

    /**
     * Returns null when indexByCreatedIndex rejects the list. ranks is sized by created index;
     * slots of absent indexes stay 0 but are never read, since only visible elements are looked
     * up.
     */
    static PrewarmInput capturePrewarm(ArrayList<IListElement<?>> visible) {
        IListElement<?>[] indexed = SortedCandidateReuse.indexByCreatedIndex(visible);
        if (indexed == null) {
            return null;
        }
        int[] ranks = new int[indexed.length];
        for (IListElement<?> element : visible) {
            // Ranks are taken from each element's existing sorted index.
            ranks[element.getCreatedIndex()] = element.getSortedIndex();
        }
        return new PrewarmInput(new ArrayList<>(visible), ranks, indexed);
    }

    record PrewarmInput(
            ArrayList<IListElement<?>> elements,
            int[] ranks,
            IListElement<?>[] byCreatedIndex
    ) {
        /**
         * Orders elements by rank with no comparisons, by bucketing them into an array indexed by
         * rank.
         */
        List<IListElement<?>> denseOrder() {
            int maximum = -1;
            int previous = -1;
            boolean alreadyOrdered = true;
            for (IListElement<?> element : elements) {
                int rank = ranks[element.getCreatedIndex()];
                // Ranks are bounded like created indexes, at max(4096, 4 × size), which keeps the
                // bucket array small.
                if (rank < 0
                        || rank > Math.max(4096, elements.size() * 4)) {
                    return null;
                }
                if (rank <= previous) {
                    alreadyOrdered = false;
                }
                previous = rank;
                maximum = Math.max(maximum, rank);
            }
            // Strictly increasing ranks mean the list is already in order, so it is wrapped as it
            // is. Equal neighbouring ranks clear the flag and are then rejected as duplicates
            // below.
            if (alreadyOrdered) {
                return Collections.unmodifiableList(elements);
            }

            // Example: ranks 5, 2 and 9 fill slots 2, 5 and 9 of a 10-slot array, and skipping the
            // gaps yields the order 2, 5, 9.
            IListElement<?>[] ordered = new IListElement[maximum + 1];
            for (IListElement<?> element : elements) {
                int rank = ranks[element.getCreatedIndex()];
                // Two elements sharing a rank have no defined order here, so the dense path gives
                // up.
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
         * This is the fallback when dense ordering is disabled or rejected. It sorts the copied
         * list in place, and List.sort is stable, so equal ranks keep their visible order.
         */
        List<IListElement<?>> sort() {
            List<IListElement<?>> dense = Boolean.getBoolean("jeirewired.disableDensePrewarm")
                    ? null
                    : denseOrder();
            if (dense != null) {
                return dense;
            }
            elements.sort(Comparator.comparingInt(
                    element -> ranks[element.getCreatedIndex()]
            ));
            return Collections.unmodifiableList(elements);
        }
    }

    public static Stream<IListElement<?>> sort(
            long filterId,
            IElementSearch search,
            Stream<IListElement<?>> candidates,
            Comparator<? super IListElement<?>> comparator
    ) {
        return sort(filterId, search, candidates, comparator, null);
    }

    public static Stream<IListElement<?>> sort(
            long filterId,
            IElementSearch search,
            Stream<IListElement<?>> candidates,
            Comparator<? super IListElement<?>> comparator,
            Snapshot initial
    ) {
        SnapshotStore currentCache = cache;
        if (currentCache == null || !SearchDiagnostics.cacheEnabled()) {
            // With no store or with caching disabled, the stream is just sorted.
            return candidates.sorted(comparator);
        }

        // A snapshot passed as initial is used in place of a cache lookup.
        Object value = initial != null ? initial : currentCache.get(filterId);
        // Collect on one thread; a parallel stream is presized from the
        // previous snapshot.
        int initialCapacity = candidates.isParallel()
                && value instanceof Snapshot snapshot
                ? Math.min(snapshot.sorted().size(), MAX_CACHED_CANDIDATES)
                : 10;
        ArrayList<IListElement<?>> current = candidates.sequential().collect(
                () -> new ArrayList<>(initialCapacity),
                ArrayList::add,
                ArrayList::addAll
        );

        // Reuse requires the identical search and comparator objects, since the stored order is
        // valid only for that pair.
        if (value instanceof Snapshot snapshot
                && snapshot.search == search
                && snapshot.comparator == comparator) {
            List<IListElement<?>> reused = RANK_SELECTION
                    ? SortedCandidateReuse.selectByRank(
                    snapshot.sorted,
                    snapshot.byCreatedIndex,
                    snapshot.ranks,
                    current
            )
                    : SortedCandidateReuse.reuseIfSubset(
                    snapshot.sorted,
                    snapshot.byCreatedIndex,
                    current
            );
            if (reused != null) {
                SearchDiagnostics.sortedReuse(current.size());
                return reused.stream();
            }
        }

        // A freshly sorted list is stored only when its size is between 512 and 65536 and its
        // created indexes pass indexByCreatedIndex.
        current.sort(comparator);
        SearchDiagnostics.sortedRebuild(current.size());
        if (current.size() < SortedCandidateReuse.MIN_CANDIDATES
                || current.size() > MAX_CACHED_CANDIDATES) {
            return current.stream();
        }

        IListElement<?>[] byCreatedIndex =
                SortedCandidateReuse.indexByCreatedIndex(current);
        if (byCreatedIndex == null) {
            return current.stream();
        }

        // The stored list is an unmodifiable view over current, and the returned stream reads the
        // same list; this method does not modify it afterwards.
        Snapshot stored = new Snapshot(
                search,
                comparator,
                Collections.unmodifiableList(current),
                byCreatedIndex
        );
        currentCache.put(filterId, stored);
        SearchDiagnostics.sortedStore(current.size());
        return current.stream();
    }

    /**
     * Captures a sorted order together with its created-index lookup and the rank of each created
     * index.
     */
    public record Snapshot(
            IElementSearch search,
            Comparator<?> comparator,
            List<IListElement<?>> sorted,
            IListElement<?>[] byCreatedIndex,
            int[] ranks
    ) {
        /**
         * Derives ranks through ranksByCreatedIndex, so every element of sorted must have a
         * created index that fits byCreatedIndex.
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
