/*
 * Keeps the sorted order of the JEI ingredient list for each filter id, so a later sort of a
 * subset can be answered from it. sort collects the candidates and, when a Snapshot (passed in or
 * cached) has the identical search and comparator, asks SortedCandidateReuse for the reused order.
 * Otherwise it sorts and stores a fresh snapshot for sizes 512 to 65536. prepareInitialVisible
 * builds a first snapshot from each element's existing getSortedIndex: the dense path returns it
 * at once and publishes it through QapiCpuWork, and the fallback sorts on a QapiCpuWork task.
 * initialize must run before any caching happens, and the store keeps at most 2 entries for 30
 * seconds.
 */
package org.galderen.jeirewired.fabric262.shared.jeirewired;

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
    private static final int MAX_CACHED_CANDIDATES = 65536;
    private static final AtomicLong FILTER_IDS = new AtomicLong();
    /**
     * Read once at class load; true selects selectByRank in sort, false selects reuseIfSubset.
     */
    private static final boolean RANK_SELECTION = !Boolean.getBoolean("jeirewired.disableRankSelection");
    /**
     * Null until initialize; each method null-checks it, and background tasks re-read it when they
     * run.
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
                // Filter ids are stored as decimal string keys.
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

    public static void prewarmVisible(long filterId, IElementSearch search,
                                      ArrayList<IListElement<?>> visible,
                                      Comparator<? super IListElement<?>> comparator,
                                      Comparator<?> knownSafeComparator) {
        // The returned snapshot is discarded; when built, it is still published to the cache by
        // prepareInitialVisible.
        prepareInitialVisible(filterId, search, visible, comparator, knownSafeComparator);
    }

    public static Snapshot prepareInitialVisible(long filterId, IElementSearch search,
                                                 ArrayList<IListElement<?>> visible,
                                                 Comparator<? super IListElement<?>> comparator,
                                                 Comparator<?> knownSafeComparator) {
        SnapshotStore currentCache = cache;
        if (currentCache == null
                || !SearchDiagnostics.cacheEnabled()
                || comparator != knownSafeComparator
                || visible.size() < SortedCandidateReuse.MIN_CANDIDATES
                || visible.size() > MAX_CACHED_CANDIDATES) {
            return null;
        }
        for (IListElement<?> element : visible) {
            // Elements must be exactly ListElement; any subclass aborts the capture.
            if (element.getClass() != ListElement.class) {
                return null;
            }
        }
        boolean profile = SearchDiagnostics.enabled();
        // Zero marks "not profiling", and the reporting code then records a duration of 0.
        long started = profile ? System.nanoTime() : 0L;
        PrewarmInput input = capturePrewarm(visible);
        if (input == null) {
            return null;
        }
        // The dense path hands the snapshot straight back to the caller and stores it
        // asynchronously; the fallback below returns null and stores later.
        if (!Boolean.getBoolean("jeirewired.disableDensePrewarm")) {
            List<IListElement<?>> sorted = input.denseOrder();
            if (sorted != null) {
                Snapshot initial = new Snapshot(search, comparator, sorted, input.byCreatedIndex());
                publishInitial(filterId, initial, started);
                return initial;
            }
        }
        try {
            // The cache is re-read when the task runs, so if it is null by then, nothing is
            // stored.
            QapiCpuWork.submit("jei-sorted-prewarm", () -> {
                        try {
                            List<IListElement<?>> sorted = input.sort();
                            IListElement<?>[] byCreatedIndex = input.byCreatedIndex();
                            SnapshotStore targetCache = cache;
                            if (byCreatedIndex == null || targetCache == null) {
                                return;
                            }
                            targetCache.put(filterId, new Snapshot(search, comparator, sorted, byCreatedIndex));
                            SearchDiagnostics.sortedPrewarm(sorted.size(), started == 0L ? 0L : System.nanoTime() - started);
                        } catch (RuntimeException | LinkageError exception) {
                            SearchDiagnostics.sortedPrewarmFailure(exception);
                        }
                    })
                    .exceptionally(failure -> {
                        SearchDiagnostics.sortedPrewarmFailure(failure);
                        return null;
                    });
        } catch (RuntimeException exception) {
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
                        SearchDiagnostics.sortedPrewarm(snapshot.sorted().size(), started == 0L ? 0L : System.nanoTime() - started);
                    })
                    .exceptionally(failure -> {
                        SearchDiagnostics.sortedPrewarmFailure(failure);
                        return null;
                    });
        } catch (RuntimeException | LinkageError exception) {
            SearchDiagnostics.sortedPrewarmFailure(exception);
        }
    }

    static List<IListElement<?>> buildSortedSnapshot(Collection<? extends IListElement<?>> elements,
                                                     Comparator<? super IListElement<?>> comparator) {
        ArrayList<IListElement<?>> sorted = new ArrayList<>(elements);
        sorted.sort(comparator);
        // Sorting happens on a mutable copy, so the input collection is left as it was;
        // List.copyOf then makes the result unmodifiable and rejects null elements.
        return List.copyOf(sorted);
    }

    static PrewarmInput capturePrewarm(ArrayList<IListElement<?>> visible) {
        // Null when created indices are negative, too sparse or claimed by two elements.
        IListElement<?>[] indexed = SortedCandidateReuse.indexByCreatedIndex(visible);
        if (indexed == null) {
            return null;
        }
        int[] ranks = new int[indexed.length];
        for (IListElement<?> element : visible) {
            // Ranks are indexed by created index and hold each element's existing sorted index.
            ranks[element.getCreatedIndex()] = element.getSortedIndex();
        }
        // The copy lets a background sort reorder elements without touching the caller's visible
        // list.
        return new PrewarmInput(new ArrayList<>(visible), ranks, indexed);
    }

    public static Stream<IListElement<?>> sort(long filterId, IElementSearch search,
                                               Stream<IListElement<?>> candidates,
                                               Comparator<? super IListElement<?>> comparator) {
        return sort(filterId, search, candidates, comparator, null);
    }

    public static Stream<IListElement<?>> sort(long filterId, IElementSearch search,
                                               Stream<IListElement<?>> candidates,
                                               Comparator<? super IListElement<?>> comparator,
                                               Snapshot initial) {
        SnapshotStore currentCache = cache;
        if (currentCache == null || !SearchDiagnostics.cacheEnabled()) {
            return candidates.sorted(comparator);
        }

        // A supplied initial snapshot takes priority over the cache lookup.
        Object value = initial != null ? initial : currentCache.get(filterId);
        // Only a parallel stream is presized, to the snapshot size capped at 65536; otherwise 10
        // is used, and sequential() keeps encounter order in the collected list.
        int initialCapacity = candidates.isParallel() && value instanceof Snapshot snapshot
                ? Math.min(snapshot.sorted().size(), MAX_CACHED_CANDIDATES)
                : 10;
        ArrayList<IListElement<?>> current = candidates.sequential()
                .collect(() -> new ArrayList<>(initialCapacity), ArrayList::add, ArrayList::addAll);
        // Search and comparator are matched by reference, so a new instance of either forces a
        // full sort.
        if (value instanceof Snapshot previous
                && previous.search() == search
                && previous.comparator() == comparator) {
            List<IListElement<?>> reused = RANK_SELECTION
                    ? SortedCandidateReuse.selectByRank(previous.sorted(), previous.byCreatedIndex(), previous.ranks(), current)
                    : SortedCandidateReuse.reuseIfSubset(previous.sorted(), previous.byCreatedIndex(), current);
            if (reused != null) {
                SearchDiagnostics.sortedReuse(current.size());
                return reused.stream();
            }
        }

        current.sort(comparator);
        SearchDiagnostics.sortedRebuild(current.size());
        // Lists outside 512 to 65536 elements are returned sorted but not stored.
        if (current.size() < SortedCandidateReuse.MIN_CANDIDATES || current.size() > MAX_CACHED_CANDIDATES) {
            return current.stream();
        }
        IListElement<?>[] byCreatedIndex = SortedCandidateReuse.indexByCreatedIndex(current);
        if (byCreatedIndex != null) {
            // The stored snapshot wraps the same list that is streamed back, so neither side may
            // change it afterwards.
            Snapshot snapshot = new Snapshot(
                    search,
                    comparator,
                    Collections.unmodifiableList(current),
                    byCreatedIndex
            );
            currentCache.put(filterId, snapshot);
            SearchDiagnostics.sortedStore(current.size());
        }
        return current.stream();
    }

    public interface SnapshotStore {
        Object get(long filterId);

        void put(long filterId, Snapshot snapshot);
    }

    record PrewarmInput(ArrayList<IListElement<?>> elements, int[] ranks, IListElement<?>[] byCreatedIndex) {
        /**
         * Orders elements by their captured rank without comparisons, returning null when that is
         * not possible.
         */
        List<IListElement<?>> denseOrder() {
            int maximum = -1;
            int previous = -1;
            boolean alreadyOrdered = true;
            for (IListElement<?> element : elements) {
                int rank = ranks[element.getCreatedIndex()];
                // Ranks must lie within 0 to max(4096, 4 × size); for example, 600 elements allow
                // ranks up to 4096.
                if (rank < 0 || rank > Math.max(4096, elements.size() * 4)) {
                    return null;
                }
                // Strictly increasing ranks mean the list is already ordered and is wrapped in
                // place.
                if (rank <= previous) {
                    alreadyOrdered = false;
                }
                previous = rank;
                maximum = Math.max(maximum, rank);
            }
            if (alreadyOrdered) {
                return Collections.unmodifiableList(elements);
            }
            // This is a bucket placement by rank: a rank shared by two elements gives null, and
            // unused ranks are skipped.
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

        List<IListElement<?>> sort() {
            List<IListElement<?>> dense = Boolean.getBoolean("jeirewired.disableDensePrewarm")
                    ? null
                    : denseOrder();
            if (dense != null) {
                return dense;
            }
            // The fallback is a stable sort by rank, and it reorders this record's own copy of the
            // elements.
            elements.sort(Comparator.comparingInt(element -> ranks[element.getCreatedIndex()]));
            return Collections.unmodifiableList(elements);
        }
    }

    /**
     * The five-argument form takes ranks as given, while the four-argument form derives them from
     * sorted through ranksByCreatedIndex.
     */
    public record Snapshot(IElementSearch search, Comparator<?> comparator, List<IListElement<?>> sorted,
                           IListElement<?>[] byCreatedIndex, int[] ranks) {
        public Snapshot(IElementSearch search, Comparator<?> comparator, List<IListElement<?>> sorted,
                        IListElement<?>[] byCreatedIndex) {
            this(search, comparator, sorted, byCreatedIndex,
                    SortedCandidateReuse.ranksByCreatedIndex(sorted, byCreatedIndex));
        }
    }
}
