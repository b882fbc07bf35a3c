/*
 * Caches each filter's sorted result so a later search on the same filter can reuse its order.
 * sort is the main path: it looks up the filter's snapshot, tries SortedCandidateReuse on the new
 * candidates, and otherwise sorts and stores a fresh snapshot. prewarmVisible fills the same slot
 * ahead of time on a worker, ordering elements by their recorded sorted index. Snapshots live in a
 * memory-only QuantifiedAPI cache held in the shared volatile field; until initialize runs it is
 * null and every path falls back to plain sorting.
 */
package org.galderen.jeirewired;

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

import org.galderen.quantified.api.CacheRequest;
import org.galderen.quantified.api.QuantifiedAPI;

public final class SortedResultCache {
    /**
     * Upper bound on list size for a snapshot; the lower bound is
     * SortedCandidateReuse.MIN_CANDIDATES.
     */
    private static final int MAX_CACHED_CANDIDATES = 131_072;
    private static final AtomicLong FILTER_IDS = new AtomicLong();

    static volatile SnapshotStore cache;

    private SortedResultCache() {
    }

    public static void initialize() {
        CacheRequest request = QuantifiedAPI.cache("jeirewired", "jei-sorted-results-v1")
                .memoryOnly()
                .ttl(Duration.ofSeconds(30L))
                .maxEntries(2L);
        cache = new SnapshotStore() {
            @Override
            public Object get(long filterId) {
                // Returns Object; sort treats anything that isn't a Snapshot as having no usable
                // entry.
                return request.get(Long.toString(filterId), () -> null);
            }

            @Override
            public void put(long filterId, Snapshot snapshot) {
                request.put(Long.toString(filterId), snapshot);
            }
        };
    }

    public static long nextFilterId() {
        // Counts up from 1, giving each filter its own cache key.
        return FILTER_IDS.incrementAndGet();
    }

    /**
     * Same conditions prewarmVisible checks, apart from the comparator match.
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
        // The worker orders by recorded sorted indices rather than by comparator, yet the snapshot
        // is stored under comparator, so it must be the very instance passed as known safe.
        if (currentCache == null
                || !SearchDiagnostics.cacheEnabled()
                || comparator != knownSafeComparator
                || visible.size() < SortedCandidateReuse.MIN_CANDIDATES
                || visible.size() > MAX_CACHED_CANDIDATES) {
            return;
        }
        boolean profile = SearchDiagnostics.enabled();
        // Zero marks profiling off; the reported duration is then 0.
        long started = profile ? System.nanoTime() : 0L;
        // Captured on the calling thread, so the worker sees a fixed copy and fixed ranks even if
        // visible changes later.
        PrewarmInput input = capturePrewarm(visible);
        if (input == null) {
            return;
        }
        try {
            // Failures in the task body, a failed future, and submit itself throwing all end up in
            // sortedPrewarmFailure.
            QapiCpuWork.submit("jei-sorted-prewarm", () -> {
                try {
                    List<IListElement<?>> sorted = input.sort();
                    IListElement<?>[] byCreatedIndex = input.byCreatedIndex();
                    // Read again so a worker finishing after the cache field changes writes to the
                    // current store.
                    SnapshotStore targetCache = cache;
                    if (byCreatedIndex != null && targetCache != null) {
                        targetCache.put(filterId, new Snapshot(search, comparator, sorted, byCreatedIndex));
                        SearchDiagnostics.sortedPrewarm(
                                sorted.size(),
                                started == 0L ? 0L : System.nanoTime() - started
                        );
                    }
                } catch (RuntimeException | LinkageError exception) {
                    SearchDiagnostics.sortedPrewarmFailure(exception);
                }
            }).exceptionally(failure -> {
                SearchDiagnostics.sortedPrewarmFailure(failure);
                return null;
            });
        } catch (RuntimeException exception) {
            // Prewarm is an opportunistic optimization; if submission fails,
            // the normal lazy path remains.
            SearchDiagnostics.sortedPrewarmFailure(exception);
        }
    }

    static List<IListElement<?>> buildSortedSnapshot(
            Collection<? extends IListElement<?>> elements,
            Comparator<? super IListElement<?>> comparator
    ) {
        ArrayList<IListElement<?>> sorted = new ArrayList<>(elements);
        sorted.sort(comparator);
        // List.copyOf returns an unmodifiable copy and rejects null elements.
        return List.copyOf(sorted);
    }

    static PrewarmInput capturePrewarm(ArrayList<IListElement<?>> visible) {
        IListElement<?>[] indexed = SortedCandidateReuse.indexByCreatedIndex(visible);
        if (indexed == null) {
            return null;
        }
        // Keyed by identity, so ranks stay per object even if elements compare equal.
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
        if (currentCache == null) {
            return candidates.sorted(comparator);
        }

        if (!SearchDiagnostics.cacheEnabled()) {
            return candidates.sorted(comparator);
        }

        // Looked up before the candidates are collected; the stream is consumed on every branch
        // below.
        Object value = currentCache.get(filterId);
        ArrayList<IListElement<?>> current = candidates.collect(
                ArrayList::new,
                ArrayList::add,
                ArrayList::addAll
        );

        // Reuse requires the very same search and comparator instances the snapshot was built
        // with.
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

        // Sorts in place; this list is then both returned and, wrapped read-only, cached, so it
        // must not be changed afterwards.
        current.sort(comparator);
        SearchDiagnostics.sortedRebuild(current.size());
        if (current.size() >= SortedCandidateReuse.MIN_CANDIDATES
                && current.size() <= MAX_CACHED_CANDIDATES) {
            // Null when created indices are negative, duplicated or too sparse; nothing is cached
            // then.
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

    interface SnapshotStore {
        Object get(long filterId);

        void put(long filterId, Snapshot snapshot);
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
        List<IListElement<?>> sort() {
            // Sorts in place by recorded rank; every element has one, since capturePrewarm adds
            // each.
            elements.sort(Comparator.comparingInt(ranks::get));
            return Collections.unmodifiableList(elements);
        }
    }
}
