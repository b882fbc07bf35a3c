/*
 * Keeps the last sorted result per filter id, at most two entries for 30 seconds, so a later sort
 * of a subset can reuse that order instead of calling the comparator. sort collects the candidates
 * and tries reuse when the stored snapshot has the same search and comparator instances. Otherwise
 * it sorts and stores a new snapshot of 512 to 65,536 elements whose created indices can be
 * indexed. prepareInitialVisible seeds a snapshot for the visible list from the elements' recorded
 * sorted indices, storing it through QapiCpuWork tasks. Until initialize runs, sort only sorts the
 * stream.
 */
package org.galderen.jeirewired.neo1211.shared.jeirewired;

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

import org.galderen.quantified.api.QuantifiedAPI;

public final class SortedResultCache {
    /**
     * Upper size bound for both capturing and storing snapshots.
     */
    private static final int MAX_CACHED_CANDIDATES = 65_536;
    private static final AtomicLong FILTER_IDS = new AtomicLong();
    /**
     * Setting the jeirewired.disableRankSelection system property switches reuse from selectByRank
     * to reuseIfSubset.
     */
    private static final boolean RANK_SELECTION =
        !Boolean.getBoolean("jeirewired.disableRankSelection");
    /**
     * Public and volatile so it can be replaced; each method reads it once into a local.
     */
    public static volatile SnapshotStore cache;

    private SortedResultCache() {
    }

    public static void initialize() {
        var request = QuantifiedAPI.cache("jeirewired", "jei-sorted-results-v1")
            .memoryOnly()
            .ttl(Duration.ofSeconds(30))
            .maxEntries(2);
        cache = new SnapshotStore() {
            @Override
            public Object get(long filterId) {
                // The filter id becomes a decimal string key, so filter 42 is stored under "42".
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
     * Uses the same checks that prepareInitialVisible applies before capturing.
     */
    public static boolean canCaptureInitialVisibility(int elementCount) {
        return cache != null && SearchDiagnostics.cacheEnabled()
            && elementCount >= SortedCandidateReuse.MIN_CANDIDATES
            && elementCount <= MAX_CACHED_CANDIDATES;
    }

    /** Prepares the initial sorted snapshot for the visible list, discarding the result. */
    public static void prewarmVisible(
        long filterId,
        IElementSearch search,
        ArrayList<IListElement<?>> visible,
        Comparator<? super IListElement<?>> comparator,
        Comparator<?> knownSafeComparator
    ) {
        prepareInitialVisible(filterId, search, visible, comparator, knownSafeComparator);
    }

    /**
     * Returns a dense snapshot built from the elements' sorted indices when possible,
     * publishing it off-thread; otherwise sorts off-thread and returns null.
     */
    public static Snapshot prepareInitialVisible(
        long filterId,
        IElementSearch search,
        ArrayList<IListElement<?>> visible,
        Comparator<? super IListElement<?>> comparator,
        Comparator<?> knownSafeComparator
    ) {
        var currentCache = cache;
        // The order here comes from each element's getSortedIndex, not the comparator, so the
        // attempt is made only when the comparator is exactly that instance.
        if (currentCache == null || !SearchDiagnostics.cacheEnabled()
            || comparator != knownSafeComparator
            || visible.size() < SortedCandidateReuse.MIN_CANDIDATES
            || visible.size() > MAX_CACHED_CANDIDATES) {
            return null;
        }
        for (var element : visible) {
            // Only the exact ListElement class is accepted; subclasses make the method return
            // null.
            if (element.getClass() != ListElement.class) {
                return null;
            }
        }
        boolean profile = SearchDiagnostics.enabled();
        // With profiling off, started stays 0 and the diagnostics record a zero duration.
        long started = profile ? System.nanoTime() : 0L;
        var input = capturePrewarm(visible);
        if (input == null) {
            return null;
        }
        // The jeirewired.disableDensePrewarm system property skips this path and always uses the
        // background sort.
        if (!Boolean.getBoolean("jeirewired.disableDensePrewarm")) {
            var sorted = input.denseOrder();
            if (sorted != null) {
                // The recorded sorted indices already give the order; no comparator sort needed.
                var initial = new Snapshot(search, comparator, sorted, input.byCreatedIndex());
                // The dense snapshot is returned at once, and storing it in the cache happens in a
                // separate task.
                publishInitial(filterId, initial, started);
                return initial;
            }
        }
        try {
            // On this path the caller gets null, and the snapshot appears in the cache only once
            // the task finishes.
            QapiCpuWork.submit("jei-sorted-prewarm", () -> {
                try {
                    var sorted = input.sort();
                    var indexedSnapshot = input.byCreatedIndex();
                    // The cache is re-read inside the task because it may have been replaced while
                    // the task waited.
                    var targetCache = cache;
                    if (indexedSnapshot == null || targetCache == null) {
                        return;
                    }
                    targetCache.put(
                        filterId,
                        new Snapshot(search, comparator, sorted, indexedSnapshot)
                    );
                    SearchDiagnostics.sortedPrewarm(
                        sorted.size(),
                        started == 0L ? 0L : System.nanoTime() - started
                    );
                } catch (RuntimeException | LinkageError exception) {
                    SearchDiagnostics.sortedPrewarmFailure(exception);
                }
            }).exceptionally(exception -> {
                SearchDiagnostics.sortedPrewarmFailure(exception);
                return null;
            });
        } catch (RuntimeException exception) {
            // A rejected submission is only recorded, so the caller still receives null rather
            // than an exception.
            SearchDiagnostics.sortedPrewarmFailure(exception);
        }
        return null;
    }

    private static void publishInitial(long filterId, Snapshot snapshot, long started) {
        try {
            QapiCpuWork.submit("jei-sorted-publish", () -> {
                var target = cache;
                if (target != null) target.put(filterId, snapshot);
                SearchDiagnostics.sortedPrewarm(
                    snapshot.sorted().size(),
                    started == 0L ? 0L : System.nanoTime() - started
                );
            }).exceptionally(exception -> {
                SearchDiagnostics.sortedPrewarmFailure(exception);
                return null;
            });
        } catch (RuntimeException | LinkageError exception) {
            SearchDiagnostics.sortedPrewarmFailure(exception);
        }
    }

    /** Returns an immutable sorted copy of the elements. */
    static List<IListElement<?>> buildSortedSnapshot(
        Collection<? extends IListElement<?>> elements,
        Comparator<? super IListElement<?>> comparator
    ) {
        var sorted = new ArrayList<IListElement<?>>(elements);
        sorted.sort(comparator);
        // List.copyOf makes the result immutable and throws on null elements.
        return List.copyOf(sorted);
    }

    /** Copies the visible list and records each element's sorted index by created index. */
    static PrewarmInput capturePrewarm(ArrayList<IListElement<?>> visible) {
        var indexed = SortedCandidateReuse.indexByCreatedIndex(visible);
        if (indexed == null) return null;
        var ranks = new int[indexed.length];
        for (var element : visible) {
            // Indexed by created index and holding the element's recorded sorted index, which
            // denseOrder and sort read later.
            ranks[element.getCreatedIndex()] = element.getSortedIndex();
        }
        // The copy keeps later changes to the visible list from reaching the background sort.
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

    public static Stream<IListElement<?>> sort(
        long filterId,
        IElementSearch search,
        Stream<IListElement<?>> candidates,
        Comparator<? super IListElement<?>> comparator,
        Snapshot initial
    ) {
        var currentCache = cache;
        if (currentCache == null || !SearchDiagnostics.cacheEnabled()) {
            return candidates.sorted(comparator);
        }
        // A supplied initial snapshot takes precedence over the cached one.
        var value = initial != null ? initial : currentCache.get(filterId);
        // Presize the list from the previous snapshot when the stream is parallel.
        int initialCapacity = candidates.isParallel() && value instanceof Snapshot snapshot
            ? Math.min(snapshot.sorted().size(), MAX_CACHED_CANDIDATES)
            : 10;
        var current = candidates.sequential().collect(
            () -> new ArrayList<IListElement<?>>(initialCapacity),
            ArrayList::add,
            ArrayList::addAll
        );
        // Reuse requires the same search and comparator instances; an equal but separate
        // comparator does not qualify.
        if (value instanceof Snapshot
            && ((Snapshot) value).search() == search
            && ((Snapshot) value).comparator() == comparator) {
            var previous = (Snapshot) value;
            List<IListElement<?>> reused = RANK_SELECTION
                ? SortedCandidateReuse.selectByRank(
                    previous.sorted(), previous.byCreatedIndex(),
                    previous.ranks(), current
                )
                : SortedCandidateReuse.reuseIfSubset(
                    previous.sorted(), previous.byCreatedIndex(), current
                );
            if (reused != null) {
                SearchDiagnostics.sortedReuse(current.size());
                // reused may be the snapshot's own list when every earlier element is present.
                return reused.stream();
            }
        }

        // Sorted in place; the same list is then wrapped unmodifiable for the snapshot and
        // streamed.
        current.sort(comparator);
        SearchDiagnostics.sortedRebuild(current.size());
        if (current.size() >= SortedCandidateReuse.MIN_CANDIDATES
            && current.size() <= MAX_CACHED_CANDIDATES) {
            var indexed = SortedCandidateReuse.indexByCreatedIndex(current);
            // When created indices are negative, sparse or shared by different elements, the
            // result is returned but not cached.
            if (indexed != null) {
                var snapshot = new Snapshot(
                    search, comparator, Collections.unmodifiableList(current), indexed
                );
                currentCache.put(filterId, snapshot);
                SearchDiagnostics.sortedStore(current.size());
            }
        }
        return current.stream();
    }

    /** Storage for sorted snapshots keyed by filter id. */
    public interface SnapshotStore {
        /**
         * Returns Object; callers check instanceof Snapshot before using a value.
         */
        Object get(long filterId);

        void put(long filterId, Snapshot snapshot);
    }

    record PrewarmInput(
        ArrayList<IListElement<?>> elements,
        int[] ranks,
        IListElement<?>[] byCreatedIndex
    ) {
        /** Orders elements by their recorded rank; returns null when a rank is out of range or repeated. */
        List<IListElement<?>> denseOrder() {
            // Example: ranks 5, 2 and 9 are not increasing, so a 10-slot array is filled and the
            // order 2, 5, 9 is read back.
            int maximum = -1;
            int previous = -1;
            boolean alreadyOrdered = true;
            for (var element : elements) {
                int rank = ranks[element.getCreatedIndex()];
                // Uses the same sparsity bound as indexByCreatedIndex.
                if (rank < 0 || rank > Math.max(4096, elements.size() * 4)) return null;
                if (rank <= previous) alreadyOrdered = false;
                previous = rank;
                maximum = Math.max(maximum, rank);
            }
            // Strictly increasing ranks need no reordering, so the copied list is wrapped
            // directly.
            if (alreadyOrdered) return Collections.unmodifiableList(elements);
            var ordered = new IListElement<?>[maximum + 1];
            for (var element : elements) {
                int rank = ranks[element.getCreatedIndex()];
                // Two elements with the same rank cannot both be placed, so null is returned.
                if (ordered[rank] != null) return null;
                ordered[rank] = element;
            }
            var result = new ArrayList<IListElement<?>>(elements.size());
            for (var element : ordered) if (element != null) result.add(element);
            return Collections.unmodifiableList(result);
        }

        List<IListElement<?>> sort() {
            var dense = Boolean.getBoolean("jeirewired.disableDensePrewarm")
                ? null : denseOrder();
            if (dense != null) return dense;
            // Fallback when ranks are sparse or repeated: the list sort is stable, so equal ranks
            // keep their copied order.
            elements.sort(Comparator.comparingInt(element -> ranks[element.getCreatedIndex()]));
            return Collections.unmodifiableList(elements);
        }
    }

    public record Snapshot(
        IElementSearch search,
        Comparator<?> comparator,
        List<IListElement<?>> sorted,
        IListElement<?>[] byCreatedIndex,
        int[] ranks
    ) {
        public Snapshot(
            IElementSearch search,
            Comparator<?> comparator,
            List<IListElement<?>> sorted,
            IListElement<?>[] byCreatedIndex
        ) {
            // Ranks are derived once per snapshot from the sorted list and the created-index
            // array.
            this(search, comparator, sorted, byCreatedIndex,
                SortedCandidateReuse.ranksByCreatedIndex(sorted, byCreatedIndex));
        }
    }
}
