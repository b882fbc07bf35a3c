/*
 * Sorts candidate streams for a filter and keeps the last sorted result per filter id in a memory
 * cache. A later call with the same search object and comparator can then reuse that order through
 * SortedCandidateReuse when the new candidates are a subset of it. A snapshot is stored either
 * after a full sort in sort or ahead of time by prewarmVisible, which orders a copy of the visible
 * list by each element's recorded sorted index on a CPU worker. Caching stays off until initialize
 * sets the shared store, and also whenever diagnostics turn it off.
 */
package org.galderen.jeirewired.fabric1201;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Stream;

import mezz.jei.gui.ingredients.IListElement;
import mezz.jei.gui.search.IElementSearch;

import org.galderen.jeirewired.fabric1201.shared.jeirewired.QapiCpuWork;
import org.galderen.quantified.api.CacheRequest;
import org.galderen.quantified.api.QuantifiedAPI;

public final class SortedResultCache {
    /**
     * Upper bound on list size for storing or prewarming a snapshot; larger lists are still sorted
     * but never stored.
     */
    private static final int MAX_CACHED_CANDIDATES = 131_072;
    /**
     * Source of the filter ids used as cache keys; the first id handed out is 1.
     */
    private static final AtomicLong FILTER_IDS = new AtomicLong();
    /**
     * Volatile so every thread sees the store set by initialize; while it is null, sort falls back
     * to a plain stream sort.
     */
    static volatile SnapshotStore cache;

    private SortedResultCache() {
    }

    public static void initialize() {
        // Snapshots are keyed by the filter id as a string, under a memory-only request with a
        // 30-second TTL and two entries.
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
     * Applies the same gates as prewarmVisible except the comparator check, so a caller can decide
     * before gathering the visible list.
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
            Comparator<? super IListElement<?>> comparator,
            Comparator<?> knownSafeComparator
    ) {
        SnapshotStore currentCache = cache;
        // The prewarmed snapshot is tagged with comparator but ordered by sorted indices, so it is
        // built only when comparator is the very instance passed as knownSafeComparator.
        if (currentCache == null
                || !SearchDiagnostics.cacheEnabled()
                || comparator != knownSafeComparator
                || visible.size() < SortedCandidateReuse.MIN_CANDIDATES
                || visible.size() > MAX_CACHED_CANDIDATES) {
            return;
        }

        boolean profile = SearchDiagnostics.enabled();
        long started = profile ? System.nanoTime() : 0L;
        // The copy, ranks and index table are taken on the calling thread, so the worker never
        // reads the caller's list.
        PrewarmInput input = capturePrewarm(visible);
        if (input == null) {
            return;
        }

        // Failures inside the task, from the returned future, or from submitting the task all go
        // to diagnostics and never reach the caller.
        try {
            QapiCpuWork.submit("jei-sorted-prewarm", () -> {
                try {
                    List<IListElement<?>> sorted = input.sort();

                    IListElement<?>[] byCreatedIndex = input.byCreatedIndex();
                    // The store is read again when the task finishes, so the store current at that
                    // point is used.
                    SnapshotStore targetCache = cache;
                    if (byCreatedIndex != null && targetCache != null) {
                        targetCache.put(filterId, new Snapshot(
                                search,
                                comparator,
                                sorted,
                                byCreatedIndex
                        ));
                        // Elapsed time runs from before the capture to the store, and is reported
                        // as 0 when profiling was off.
                        SearchDiagnostics.sortedPrewarm(sorted.size(), started == 0L ? 0L : System.nanoTime() - started);
                    }
                } catch (RuntimeException | LinkageError exception) {
                    SearchDiagnostics.sortedPrewarmFailure(exception);
                }
            }).exceptionally(failure -> {
                SearchDiagnostics.sortedPrewarmFailure(failure);
                return null;
            });
        } catch (RuntimeException exception) {
            SearchDiagnostics.sortedPrewarmFailure(exception);
        }
    }

    static List<IListElement<?>> buildSortedSnapshot(
            Collection<? extends IListElement<?>> elements,
            Comparator<? super IListElement<?>> comparator
    ) {
        // Sorts a copy, leaves the input untouched, and returns an unmodifiable copy of the
        // result.
        ArrayList<IListElement<?>> sorted = new ArrayList<>(elements);
        sorted.sort(comparator);
        return List.copyOf(sorted);
    }

    static PrewarmInput capturePrewarm(ArrayList<IListElement<?>> visible) {
        IListElement<?>[] indexed = SortedCandidateReuse.indexByCreatedIndex(visible);
        if (indexed == null) {
            return null;
        }

        // An identity map keeps each element's own rank, even for distinct elements that compare
        // equal.
        IdentityHashMap<IListElement<?>, Integer> ranks = new IdentityHashMap<>(visible.size());
        for (IListElement<?> element : visible) {
            ranks.put(element, element.getSortedIndex());
        }
        return new PrewarmInput(new ArrayList<>(visible), ranks, indexed);
    }

    public static Stream<IListElement<?>> sort(
            long filterId,
            IElementSearch search,
            Stream<IListElement<?>> candidates,
            Comparator<? super IListElement<?>> comparator
    ) {
        SnapshotStore currentCache = cache;
        if (currentCache == null || !SearchDiagnostics.cacheEnabled()) {
            return candidates.sorted(comparator);
        }

        Object value = currentCache.get(filterId);
        // The candidates are gathered into a mutable list so they can be checked for reuse or else
        // sorted in place.
        ArrayList<IListElement<?>> current = candidates.collect(
                ArrayList::new,
                ArrayList::add,
                ArrayList::addAll
        );

        // A value that is not a Snapshot, or was built for another search object or comparator
        // instance, forces a full sort.
        if (value instanceof Snapshot previous
                && previous.search() == search
                && previous.comparator() == comparator) {
            List<IListElement<?>> reused = SortedCandidateReuse.reuseIfSubset(
                    previous.sorted(),
                    previous.byCreatedIndex(),
                    current
            );
            if (reused != null) {
                SearchDiagnostics.sortedReuse(current.size());
                return reused.stream();
            }
        }

        current.sort(comparator);
        SearchDiagnostics.sortedRebuild(current.size());
        // Only lists in the cacheable size range whose created indices form a usable table are
        // stored. The list is wrapped read-only, so a later reuse may hand back this same list.
        if (current.size() >= SortedCandidateReuse.MIN_CANDIDATES
                && current.size() <= MAX_CACHED_CANDIDATES) {
            IListElement<?>[] byCreatedIndex = SortedCandidateReuse.indexByCreatedIndex(current);
            if (byCreatedIndex != null) {
                Snapshot snapshot = new Snapshot(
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

    record Snapshot(
            IElementSearch search,
            Comparator<?> comparator,
            List<IListElement<?>> sorted,
            IListElement<?>[] byCreatedIndex
    ) {
    }

    record PrewarmInput(
            ArrayList<IListElement<?>> elements,
            IdentityHashMap<IListElement<?>, Integer> ranks,
            IListElement<?>[] byCreatedIndex
    ) {
        /**
         * Sorts the captured copy in place by the sorted index recorded at capture time; later
         * changes to those indices are ignored.
         */
        List<IListElement<?>> sort() {
            elements.sort(Comparator.comparingInt(ranks::get));
            return Collections.unmodifiableList(elements);
        }
    }

    /**
     * A layer over the cache backend; get returns Object, so callers check that the value is a
     * Snapshot before using it.
     */
    interface SnapshotStore {
        Object get(long filterId);

        void put(long filterId, Snapshot snapshot);
    }
}
