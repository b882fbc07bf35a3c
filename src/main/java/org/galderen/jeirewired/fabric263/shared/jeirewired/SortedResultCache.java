/*
 * Avoids re-sorting the ingredient list on each filter change by keeping recent sorted results per
 * filter id in a memory-only store that holds two entries for 30 seconds. sort collects the
 * candidates first. When the stored Snapshot was made by the same search and comparator objects,
 * SortedCandidateReuse rebuilds the order from it; otherwise sort runs a full sort and, for 512 to
 * 65,536 elements, stores a new snapshot. prepareInitialVisible seeds the store from the elements'
 * existing sorted indexes, either at once through a dense order or on a background task. Until
 * initialize runs, sort just sorts the stream.
 */
package org.galderen.jeirewired.fabric263.shared.jeirewired;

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
     * Upper size bound for storing and prewarming snapshots; larger lists are sorted on every
     * call.
     */
    private static final int MAX_CACHED_CANDIDATES = 65_536;
    private static final AtomicLong FILTER_IDS = new AtomicLong();
    // System property switch to fall back from rank selection to subset reuse.
    private static final boolean RANK_SELECTION =
            !Boolean.getBoolean("jeirewired.disableRankSelection");
    /**
     * A null store disables the cache: sort falls back to a plain stream sort, and
     * prepareInitialVisible returns null.
     */
    public static volatile SnapshotStore cache;

    private SortedResultCache() {
    }

    public static void initialize() {
        CacheRequest request = QuantifiedAPI.cache("jeirewired", "jei-sorted-results-v1")
                .memoryOnly()
                .ttl(Duration.ofSeconds(30))
                .maxEntries(2L);
        cache = new SnapshotStore() {
            @Override
            public Object get(long filterId) {
                // Keys are the decimal filter id; an absent entry reads as null, which sort treats
                // as no snapshot.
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
     * Applies the same availability and size bounds as prepareInitialVisible, without its
     * comparator and element-class checks.
     */
    public static boolean canCaptureInitialVisibility(int elementCount) {
        return cache != null && SearchDiagnostics.cacheEnabled()
                && elementCount >= 512 && elementCount <= MAX_CACHED_CANDIDATES;
    }

    public static void prewarmVisible(
            long filterId,
            IElementSearch search,
            ArrayList<IListElement<?>> visible,
            Comparator<? super IListElement<?>> comparator,
            Comparator<?> knownSafeComparator) {
        prepareInitialVisible(filterId, search, visible, comparator, knownSafeComparator);
    }

    public static Snapshot prepareInitialVisible(
            long filterId,
            IElementSearch search,
            ArrayList<IListElement<?>> visible,
            Comparator<? super IListElement<?>> comparator,
            Comparator<?> knownSafeComparator) {
        SnapshotStore currentCache = cache;
        // Only the known comparator and plain ListElement instances are handled.
        if (currentCache == null || !SearchDiagnostics.cacheEnabled()
                || comparator != knownSafeComparator
                || visible.size() < 512 || visible.size() > MAX_CACHED_CANDIDATES) {
            return null;
        }
        for (IListElement<?> element : visible) {
            // The exact class is compared, so subclasses of ListElement are rejected as well.
            if (element.getClass() != ListElement.class) {
                return null;
            }
        }
        boolean profile = SearchDiagnostics.enabled();
        // The start time is taken only when diagnostics are on; 0 makes the later timing report
        // zero elapsed.
        long started = profile ? System.nanoTime() : 0L;
        PrewarmInput input = capturePrewarm(visible);
        if (input == null) {
            return null;
        }
        // Read on every call, unlike RANK_SELECTION, which is fixed when the class loads.
        if (!Boolean.getBoolean("jeirewired.disableDensePrewarm")) {
            List<IListElement<?>> sorted = input.denseOrder();
            if (sorted != null) {
                // Dense ranks give the order directly; publish it and hand it back at once.
                Snapshot initial = new Snapshot(search, comparator, sorted, input.byCreatedIndex());
                publishInitial(filterId, initial, started);
                return initial;
            }
        }
        try {
            // Sorting runs as background work, so this path returns null and the snapshot appears
            // in the store later under the same filter id.
            QapiCpuWork.submit("jei-sorted-prewarm", () -> {
                try {
                    List<IListElement<?>> sortedVisible = input.sort();
                    IListElement<?>[] byCreatedIndex = input.byCreatedIndex();
                    // The store is read again because the field may have changed since the task
                    // was queued.
                    SnapshotStore targetCache = cache;
                    if (byCreatedIndex == null || targetCache == null) {
                        return;
                    }
                    targetCache.put(filterId, new Snapshot(search, comparator, sortedVisible, byCreatedIndex));
                    SearchDiagnostics.sortedPrewarm(
                            sortedVisible.size(),
                            started == 0L ? 0L : System.nanoTime() - started);
                } catch (RuntimeException | LinkageError exception) {
                    SearchDiagnostics.sortedPrewarmFailure(exception);
                }
            })
            .exceptionally(failure -> {
                // Handles failures that escape the task body, such as errors other than
                // LinkageError.
                SearchDiagnostics.sortedPrewarmFailure(failure);
                return null;
            });
        } catch (RuntimeException exception) {
            // Submission failures are recorded; no snapshot is produced.
            SearchDiagnostics.sortedPrewarmFailure(exception);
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
            })
            .exceptionally(failure -> {
                SearchDiagnostics.sortedPrewarmFailure(failure);
                return null;
            });
        } catch (RuntimeException | LinkageError exception) {
            SearchDiagnostics.sortedPrewarmFailure(exception);
        }
    }

    static List<IListElement<?>> buildSortedSnapshot(
            Collection<? extends IListElement<?>> elements,
            Comparator<? super IListElement<?>> comparator) {
        // Copies before sorting so the given collection keeps its order; List.copyOf returns an
        // unmodifiable copy and rejects null elements.
        ArrayList<IListElement<?>> sorted = new ArrayList<>(elements);
        sorted.sort(comparator);
        return List.copyOf(sorted);
    }

    static PrewarmInput capturePrewarm(ArrayList<IListElement<?>> visible) {
        IListElement<?>[] indexed = SortedCandidateReuse.indexByCreatedIndex(visible);
        if (indexed == null) {
            return null;
        }
        // Sized from the lookup built by indexByCreatedIndex, which has already rejected negative
        // and duplicate created indexes, so each write lands in range.
        int[] ranks = new int[indexed.length];
        for (IListElement<?> element : visible) {
            // Each element's current sorted index, looked up by created index.
            ranks[element.getCreatedIndex()] = element.getSortedIndex();
        }
        // The elements are copied so sorting inside PrewarmInput leaves the caller's visible list
        // in its original order.
        return new PrewarmInput(new ArrayList<>(visible), ranks, indexed);
    }

    public static Stream<IListElement<?>> sort(
            long filterId,
            IElementSearch search,
            Stream<IListElement<?>> candidates,
            Comparator<? super IListElement<?>> comparator) {
        return sort(filterId, search, candidates, comparator, null);
    }

    public static Stream<IListElement<?>> sort(
            long filterId,
            IElementSearch search,
            Stream<IListElement<?>> candidates,
            Comparator<? super IListElement<?>> comparator,
            Snapshot initial) {
        SnapshotStore currentCache = cache;
        if (currentCache == null || !SearchDiagnostics.cacheEnabled()) {
            return candidates.sorted(comparator);
        }
        Object value = initial != null ? initial : currentCache.get(filterId);
        // Only a parallel stream with a stored snapshot is presized from that snapshot, capped at
        // 65,536; otherwise the list starts at capacity 10.
        int initialCapacity = candidates.isParallel() && value instanceof Snapshot snapshot
                ? Math.min(snapshot.sorted().size(), MAX_CACHED_CANDIDATES)
                : 10;
        // Collecting sequentially builds one list and adds the candidates in stream order.
        ArrayList<IListElement<?>> current = candidates
                .sequential()
                .collect(
                        () -> new ArrayList<>(initialCapacity),
                        ArrayList::add,
                        ArrayList::addAll
                );
        // Reuse requires the identical search and comparator objects that made the snapshot; any
        // other pair takes the full sort below.
        if (value instanceof Snapshot previous
                && previous.search() == search
                && previous.comparator() == comparator) {
            List<IListElement<?>> reused = RANK_SELECTION
                    ? SortedCandidateReuse.selectByRank(
                    previous.sorted(),
                    previous.byCreatedIndex(),
                    previous.ranks(),
                    current)
                    : SortedCandidateReuse.reuseIfSubset(
                    previous.sorted(),
                    previous.byCreatedIndex(),
                    current);
            if (reused != null) {
                SearchDiagnostics.sortedReuse(current.size());
                return reused.stream();
            }
        }
        current.sort(comparator);
        SearchDiagnostics.sortedRebuild(current.size());
        // Lists under 512 or over 65,536 elements are returned without storing a snapshot.
        if (current.size() < 512 || current.size() > MAX_CACHED_CANDIDATES) {
            return current.stream();
        }
        IListElement<?>[] byCreatedIndex = SortedCandidateReuse.indexByCreatedIndex(current);
        // When created indexes are negative, duplicated or too sparse, nothing is stored and the
        // next call for this filter sorts again.
        if (byCreatedIndex != null) {
            Snapshot snapshot = new Snapshot(search, comparator, Collections.unmodifiableList(current), byCreatedIndex);
            currentCache.put(filterId, snapshot);
            SearchDiagnostics.sortedStore(current.size());
        }
        return current.stream();
    }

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
         * Orders elements by their captured sorted index without a comparison sort, placing each
         * in the array slot of its rank and skipping gaps; ranks 5, 2 and 9 fill slots 2, 5 and 9
         * in that order. Returns null for a negative rank, a rank past the span limit, or two
         * elements sharing a rank.
         */
        List<IListElement<?>> denseOrder() {
            int maximum = -1;
            int previous = -1;
            boolean alreadyOrdered = true;
            for (IListElement<?> element : elements) {
                int rank = ranks[element.getCreatedIndex()];
                // Same span bound as indexByCreatedIndex: the slot array is at most four times the
                // element count, or 4,096 for small lists.
                if (rank < 0 || rank > Math.max(4_096, elements.size() * 4)) {
                    return null;
                }
                if (rank <= previous) {
                    alreadyOrdered = false;
                }
                previous = rank;
                maximum = Math.max(maximum, rank);
            }
            // Strictly increasing ranks mean the list is already in order, so it is wrapped
            // without copying.
            if (alreadyOrdered) {
                return Collections.unmodifiableList(elements);
            }
            IListElement<?>[] ordered = new IListElement<?>[maximum + 1];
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
         * When dense placement is disabled or returns null, the elements are sorted by their
         * captured ranks; List.sort is stable, so equal ranks keep their current relative order.
         */
        List<IListElement<?>> sort() {
            List<IListElement<?>> dense = Boolean.getBoolean("jeirewired.disableDensePrewarm")
                    ? null : denseOrder();
            if (dense != null) {
                return dense;
            }
            elements.sort(Comparator.comparingInt(element -> ranks[element.getCreatedIndex()]));
            return Collections.unmodifiableList(elements);
        }
    }

    /**
     * A sorted result together with its created-index lookup and per-element ranks,
     * tied to the search and comparator that produced it.
     */
    public record Snapshot(
            IElementSearch search,
            Comparator<?> comparator,
            List<IListElement<?>> sorted,
            IListElement<?>[] byCreatedIndex,
            int[] ranks
    ) {
        /**
         * Derives the per-rank array from the sorted list and lookup, so each snapshot carries
         * what selectByRank needs.
         */
        public Snapshot(
                IElementSearch search,
                Comparator<?> comparator,
                List<IListElement<?>> sorted,
                IListElement<?>[] byCreatedIndex
        ) {
            this(search, comparator, sorted, byCreatedIndex,
                    SortedCandidateReuse.ranksByCreatedIndex(sorted, byCreatedIndex));
        }
    }
}
