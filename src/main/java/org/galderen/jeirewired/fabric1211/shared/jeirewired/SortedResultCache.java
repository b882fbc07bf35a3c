/*
 * Caches the sorted ingredient list for each filter id so a later filter pass can reuse an earlier
 * sort. initialize wraps a memory-only cache (30 seconds, 2 entries) in a SnapshotStore. sort
 * gathers the candidates and reuses a snapshot with the same search and comparator references;
 * otherwise it sorts and stores a new snapshot when the size is within 512 to 65,536.
 * prepareInitialVisible builds the first snapshot from the visible elements' existing sorted
 * indexes and publishes it through QapiCpuWork background tasks, sorting there when needed. When
 * the store is null or caching is disabled, sort simply sorts the stream.
 */
package org.galderen.jeirewired.fabric1211.shared.jeirewired;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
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
     * Upper size limit for storing a snapshot, and the cap on presized capacity in sort.
     */
    private static final int MAX_CACHED_CANDIDATES = 65_536;
    private static final AtomicLong FILTER_IDS = new AtomicLong();
    /**
     * Setting the jeirewired.disableRankSelection system property makes sort use reuseIfSubset
     * instead of selectByRank.
     */
    private static final boolean RANK_SELECTION =
        !Boolean.getBoolean("jeirewired.disableRankSelection");

    /**
     * This is null until initialize runs; each method reads it once into a local.
     */
    public static volatile SnapshotStore cache;

    /**
     * Holds a copy of the visible list, ranks indexed by created index and holding each element's
     * sorted index, and the created-index lookup array.
     */
    record PrewarmInput(ArrayList<IListElement<?>> elements, int[] ranks, IListElement<?>[] byCreatedIndex) {
        /**
         * Places each element at its rank, then compacts out the gaps: ranks 5, 2 and 9 fill an
         * array of length 10 and yield the order 2, 5, 9. It returns null for a negative or
         * oversized rank, or for a shared rank.
         */
        List<IListElement<?>> denseOrder() {
            int maximum = -1;
            int previous = -1;
            boolean alreadyOrdered = true;
            for (IListElement<?> element : elements) {
                int rank = ranks[element.getCreatedIndex()];
                // This bound keeps the array below at most max(4096, 4 × size) + 1 slots.
                if (rank < 0 || rank > Math.max(4096, elements.size() * 4)) {
                    return null;
                }
                // Ranks must rise strictly to count as ordered; equal ranks fall through to the
                // array pass, which rejects them.
                if (rank <= previous) {
                    alreadyOrdered = false;
                }
                previous = rank;
                maximum = Math.max(maximum, rank);
            }
            // An already ordered list is returned as a read-only view without copying.
            if (alreadyOrdered) {
                return java.util.Collections.unmodifiableList(elements);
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
            return java.util.Collections.unmodifiableList(result);
        }

        /**
         * Uses the dense order unless jeirewired.disableDensePrewarm is set or the dense order
         * fails. The fallback sorts the element copy in place by rank, and List.sort is stable, so
         * equal ranks keep their order.
         */
        List<IListElement<?>> sort() {
            List<IListElement<?>> dense = Boolean.getBoolean("jeirewired.disableDensePrewarm") ? null : denseOrder();
            if (dense != null) {
                return dense;
            }
            elements.sort(Comparator.comparingInt(element -> ranks[element.getCreatedIndex()]));
            return java.util.Collections.unmodifiableList(elements);
        }
    }

    /**
     * The four-argument constructor derives ranks from sorted, so each sorted element's created
     * index must fit byCreatedIndex.
     */
    public record Snapshot(IElementSearch search, Comparator<?> comparator, List<IListElement<?>> sorted,
                           IListElement<?>[] byCreatedIndex, int[] ranks) {
        public Snapshot(IElementSearch search, Comparator<?> comparator, List<IListElement<?>> sorted,
                        IListElement<?>[] byCreatedIndex) {
            this(search, comparator, sorted, byCreatedIndex,
                SortedCandidateReuse.ranksByCreatedIndex(sorted, byCreatedIndex));
        }
    }

    /**
     * get returns Object, and sort accepts the value only when it is a Snapshot.
     */
    public interface SnapshotStore {
        Object get(long filterId);

        void put(long filterId, Snapshot snapshot);
    }

    private SortedResultCache() {
    }

    public static void initialize() {
        CacheRequest request = QuantifiedAPI.cache("jeirewired", "jei-sorted-results-v1")
            .memoryOnly()
            .ttl(Duration.ofSeconds(30))
            .maxEntries(2);
        // Entries are keyed by the decimal string of the filter id.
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

    /**
     * Filter ids start at 1.
     */
    public static long nextFilterId() {
        return FILTER_IDS.incrementAndGet();
    }

    /**
     * Applies the same store, diagnostics and size gates as prepareInitialVisible, without its
     * comparator and element-class checks.
     */
    public static boolean canCaptureInitialVisibility(int elementCount) {
        return cache != null
            && SearchDiagnostics.cacheEnabled()
            && elementCount >= SortedCandidateReuse.MIN_CANDIDATES
            && elementCount <= MAX_CACHED_CANDIDATES;
    }

    /**
     * Same as prepareInitialVisible, with the returned snapshot discarded.
     */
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
        // The comparator must be the same reference as knownSafeComparator, and the list must hold
        // 512 to 65,536 elements.
        if (currentCache == null
            || !SearchDiagnostics.cacheEnabled()
            || comparator != knownSafeComparator
            || visible.size() < SortedCandidateReuse.MIN_CANDIDATES
            || visible.size() > MAX_CACHED_CANDIDATES) {
            return null;
        }
        for (IListElement<?> element : visible) {
            // Only elements of exactly ListElement qualify; subclasses are rejected.
            if (element.getClass() != ListElement.class) {
                return null;
            }
        }
        boolean profile = SearchDiagnostics.enabled();
        // When profiling is off, started is 0 and the reported duration is 0.
        long started = profile ? System.nanoTime() : 0L;
        PrewarmInput input = capturePrewarm(visible);
        if (input == null) {
            return null;
        }
        // On the dense path the snapshot is returned at once and only the store write is deferred.
        if (!Boolean.getBoolean("jeirewired.disableDensePrewarm")) {
            List<IListElement<?>> sorted = input.denseOrder();
            if (sorted != null) {
                Snapshot initial = new Snapshot(search, comparator, sorted, input.byCreatedIndex());
                publishInitial(filterId, initial, started);
                return initial;
            }
        }
        try {
            // Fallback: sorting runs as a background task and the caller gets null; the snapshot
            // reaches the cache later.
            QapiCpuWork.submit("jei-sorted-prewarm", () -> {
                try {
                    List<IListElement<?>> sortedElements = input.sort();
                    IListElement<?>[] byCreatedIndex = input.byCreatedIndex();
                    SnapshotStore target = cache;
                    if (byCreatedIndex != null && target != null) {
                        target.put(filterId, new Snapshot(
                            search, comparator, sortedElements, byCreatedIndex));
                        SearchDiagnostics.sortedPrewarm(sortedElements.size(),
                            started == 0L ? 0L : System.nanoTime() - started);
                    }
                } catch (RuntimeException | LinkageError prewarmException) {
                    SearchDiagnostics.sortedPrewarmFailure(prewarmException);
                }
            }).exceptionally(failure -> {
                SearchDiagnostics.sortedPrewarmFailure(failure);
                return null;
            });
        } catch (RuntimeException exception) {
            SearchDiagnostics.sortedPrewarmFailure(exception);
        }
        return null;
    }

    /**
     * Stores the snapshot from a background task and reports its size and time; failures only
     * reach diagnostics.
     */
    private static void publishInitial(long filterId, Snapshot snapshot, long started) {
        try {
            QapiCpuWork.submit("jei-sorted-publish", () -> {
                SnapshotStore target = cache;
                if (target != null) {
                    target.put(filterId, snapshot);
                }
                SearchDiagnostics.sortedPrewarm(snapshot.sorted().size(),
                    started == 0L ? 0L : System.nanoTime() - started);
            }).exceptionally(failure -> {
                SearchDiagnostics.sortedPrewarmFailure(failure);
                return null;
            });
        } catch (RuntimeException | LinkageError exception) {
            SearchDiagnostics.sortedPrewarmFailure(exception);
        }
    }

    /**
     * Returns an unmodifiable copy; List.copyOf throws on null elements.
     */
    static List<IListElement<?>> buildSortedSnapshot(
        Collection<? extends IListElement<?>> elements,
        Comparator<? super IListElement<?>> comparator) {
        ArrayList<IListElement<?>> sorted = new ArrayList<>(elements);
        sorted.sort(comparator);
        return List.copyOf(sorted);
    }

    /**
     * Returns null when indexByCreatedIndex rejects the list. Each rank is the element's
     * getSortedIndex, stored at its created index.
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
        // Only a parallel stream gets presized, to the earlier snapshot size capped at 65,536;
        // otherwise the initial capacity is 10.
        int initialCapacity = candidates.isParallel()
            ? value instanceof Snapshot snapshot
            ? Math.min(snapshot.sorted().size(), MAX_CACHED_CANDIDATES)
            : 10
            : 10;
        ArrayList<IListElement<?>> current = candidates.sequential()
            .collect(() -> new ArrayList<>(initialCapacity), ArrayList::add, ArrayList::addAll);

        // Reuse requires the same search and comparator objects by reference, so an equal but
        // distinct comparator forces a new sort.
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
                        previous.sorted(), previous.byCreatedIndex(), current);
                if (reused != null) {
                    SearchDiagnostics.sortedReuse(current.size());
                    return reused.stream();
                }
        }

        // No reuse was possible, so the list is sorted fresh; it is stored only when its size is
        // within 512 to 65,536.
        current.sort(comparator);
        SearchDiagnostics.sortedRebuild(current.size());
        if (current.size() < SortedCandidateReuse.MIN_CANDIDATES
            || current.size() > MAX_CACHED_CANDIDATES) {
            return current.stream();
        }
        // If indexing fails (negative or sparse created indexes, or clashes), nothing is stored,
        // but the sorted stream is still returned.
        IListElement<?>[] byCreatedIndex = SortedCandidateReuse.indexByCreatedIndex(current);
        if (byCreatedIndex != null) {
            Snapshot snapshot = new Snapshot(search, comparator,
                java.util.Collections.unmodifiableList(current), byCreatedIndex);
            currentCache.put(filterId, snapshot);
            SearchDiagnostics.sortedStore(current.size());
        }
        return current.stream();
    }
}
