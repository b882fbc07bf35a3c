/*
 * Caches one sorted element list per filter id so that a later sort of a subset can reuse that
 * order. sort collects the candidates and tries a stored Snapshot made with the same search and
 * comparator instances, reusing it through SortedCandidateReuse. Otherwise it sorts and may store
 * a new snapshot. prepareInitialVisible seeds a snapshot from the elements' existing sorted
 * indices, either built at once and published in the background, or sorted on a background worker.
 * With cache null or caching disabled, everything falls back to a plain sort.
 */
package org.galderen.jeirewired.neo262.shared.jeirewired;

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
     * The largest list that is stored or used to seed a snapshot. Together with MIN_CANDIDATES it
     * sets the bounds for caching.
     */
    private static final int MAX_CACHED_CANDIDATES = 65_536;
    private static final AtomicLong FILTER_IDS = new AtomicLong();
    /**
     * Read once when the class loads. Setting jeirewired.disableRankSelection to true switches
     * reuse from the bitset path to reuseIfSubset.
     */
    private static final boolean RANK_SELECTION = !Boolean.getBoolean("jeirewired.disableRankSelection");
    /**
     * Null until initialize runs. Every reader copies it into a local once before checking it.
     */
    public static volatile SnapshotStore cache;

    private SortedResultCache() {
    }

    public interface SnapshotStore {
        Object get(long filterId);

        void put(long filterId, Snapshot snapshot);
    }

    public static void initialize() {
        // The backing cache holds two entries for 30 seconds, keyed by the decimal string of the
        // filter id.
        CacheRequest fallbackRequest = QuantifiedAPI.cache("jeirewired", "jei-sorted-results-v1")
                .memoryOnly()
                .ttl(Duration.ofSeconds(30))
                .maxEntries(2);
        cache = new SnapshotStore() {
            @Override
            public Object get(long filterId) {
                return fallbackRequest.get(Long.toString(filterId), () -> null);
            }

            @Override
            public void put(long filterId, Snapshot snapshot) {
                fallbackRequest.put(Long.toString(filterId), snapshot);
            }
        };
    }

    public static long nextFilterId() {
        return FILTER_IDS.incrementAndGet();
    }

    /**
     * Repeats the store, switch and size checks of prepareInitialVisible. It does not check the
     * comparator or the element classes.
     */
    public static boolean canCaptureInitialVisibility(int elementCount) {
        SnapshotStore snapshot = cache;
        return snapshot != null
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
        if (currentCache == null
                || !SearchDiagnostics.cacheEnabled()
                || comparator != knownSafeComparator
                || visible.size() < SortedCandidateReuse.MIN_CANDIDATES
                || visible.size() > MAX_CACHED_CANDIDATES) {
            return null;
        }
        for (IListElement<?> element : visible) {
            // Only exact ListElement instances qualify; subclasses and other implementations
            // return null.
            if (element.getClass() != ListElement.class) {
                return null;
            }
        }
        boolean profile = SearchDiagnostics.enabled();
        // A start time of 0 means profiling is off, and the elapsed time is then reported as 0.
        long started = profile ? System.nanoTime() : 0L;
        PrewarmInput input = capturePrewarm(visible);
        if (input == null) {
            return null;
        }
        if (!Boolean.getBoolean("jeirewired.disableDensePrewarm")) {
            // When ranks allow a direct placement, the snapshot is built synchronously and
            // returned to the caller at once. Only storing it is handed to the background.
            List<IListElement<?>> sorted = input.denseOrder();
            if (sorted != null) {
                Snapshot initial = new Snapshot(search, comparator, sorted, input.byCreatedIndex());
                publishInitial(filterId, initial, started);
                return initial;
            }
        }
        try {
            // The fallback returns null at once; the snapshot appears in the store only after the
            // background task finishes. Failures thrown inside the task, reported through
            // exceptionally, or thrown by submit itself all go to the diagnostics.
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
            }).exceptionally(failure -> {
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
            }).exceptionally(failure -> {
                SearchDiagnostics.sortedPrewarmFailure(failure);
                return null;
            });
        } catch (RuntimeException | LinkageError exception) {
            SearchDiagnostics.sortedPrewarmFailure(exception);
        }
    }

    static List<IListElement<?>> buildSortedSnapshot(
            Collection<? extends IListElement<?>> elements,
            Comparator<? super IListElement<?>> comparator
    ) {
        ArrayList<IListElement<?>> sorted = new ArrayList<>(elements);
        sorted.sort(comparator);
        // Sorts a copy so the caller's collection is left untouched. The result is an unmodifiable
        // copy.
        return List.copyOf(sorted);
    }

    static PrewarmInput capturePrewarm(ArrayList<IListElement<?>> visible) {
        IListElement<?>[] indexed = SortedCandidateReuse.indexByCreatedIndex(visible);
        if (indexed == null) {
            return null;
        }
        // Maps each created index to the element's stored sorted index. The list is copied so that
        // later changes to visible do not affect the background sort.
        int[] ranks = new int[indexed.length];
        for (IListElement<?> element : visible) {
            ranks[element.getCreatedIndex()] = element.getSortedIndex();
        }
        return new PrewarmInput(new ArrayList<>(visible), ranks, indexed);
    }

    record PrewarmInput(ArrayList<IListElement<?>> elements, int[] ranks, IListElement<?>[] byCreatedIndex) {
        /**
         * Places elements by rank in the style of a counting sort. Ranks must be non-negative,
         * unique and at most max(4096, 4 × size); for 1,000 elements the limit is 4,096. Gaps
         * between ranks are skipped.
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
                if (rank <= previous) {
                    alreadyOrdered = false;
                }
                previous = rank;
                maximum = Math.max(maximum, rank);
            }
            // Ranks that already rise strictly in list order need no reordering, so the list is
            // returned as an unmodifiable view without any copying.
            if (alreadyOrdered) {
                return Collections.unmodifiableList(elements);
            }
            IListElement<?>[] ordered = new IListElement[maximum + 1];
            for (IListElement<?> element : elements) {
                int rank = ranks[element.getCreatedIndex()];
                // Two elements with the same rank cannot be placed directly, and the method
                // returns null.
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
            List<IListElement<?>> dense = Boolean.getBoolean("jeirewired.disableDensePrewarm") ? null : denseOrder();
            if (dense != null) {
                return dense;
            }
            // This is the fallback when direct placement fails or is switched off. It sorts the
            // copied list in place by rank, and because List.sort is stable, equal ranks keep
            // their encounter order.
            elements.sort(Comparator.comparingInt(element -> ranks[element.getCreatedIndex()]));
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
            return candidates.sorted(comparator);
        }
        // A snapshot passed in by the caller takes precedence over a store lookup.
        Object value = initial != null ? initial : currentCache.get(filterId);
        // A parallel stream with a snapshot is presized to the snapshot's size, capped at
        // MAX_CACHED_CANDIDATES. Any other stream starts at capacity 10.
        int initialCapacity = candidates.isParallel() && value instanceof Snapshot snapshot
                ? Math.min(snapshot.sorted().size(), MAX_CACHED_CANDIDATES)
                : 10;
        // The stream is made sequential before collecting, so candidates are gathered in encounter
        // order.
        ArrayList<IListElement<?>> current = candidates.sequential()
                .collect(() -> new ArrayList<>(initialCapacity), ArrayList::add, ArrayList::addAll);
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
        // Lists smaller than MIN_CANDIDATES or larger than MAX_CACHED_CANDIDATES are sorted but
        // not stored.
        if (current.size() < SortedCandidateReuse.MIN_CANDIDATES || current.size() > MAX_CACHED_CANDIDATES) {
            return current.stream();
        }
        IListElement<?>[] byCreatedIndex = SortedCandidateReuse.indexByCreatedIndex(current);
        if (byCreatedIndex != null) {
            // The snapshot wraps current in an unmodifiable view, and current is not changed after
            // this point.
            Snapshot snapshot = new Snapshot(search, comparator, Collections.unmodifiableList(current), byCreatedIndex);
            currentCache.put(filterId, snapshot);
            SearchDiagnostics.sortedStore(current.size());
        }
        return current.stream();
    }

    public record Snapshot(
            IElementSearch search,
            Comparator<?> comparator,
            List<IListElement<?>> sorted,
            IListElement<?>[] byCreatedIndex,
            int[] ranks
    ) {
        /**
         * Derives ranks from the sorted list and its created-index array; created indices that are
         * absent get -1.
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
