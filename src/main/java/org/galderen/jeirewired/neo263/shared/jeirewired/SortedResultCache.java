/*
 * Keeps the last sorted ingredient list for each filter id, so a later filter pass whose
 * candidates come from that list can take their order from it instead of sorting again. sort looks
 * up a Snapshot and reuses it only when its search and comparator are the very same objects;
 * otherwise it sorts and stores a new snapshot. prepareInitialVisible seeds the store from the
 * first visible list, ordering elements by their sorted index either on the calling thread or in
 * background work. initialize must run first; while cache is null, every path falls back to plain
 * sorting or does nothing.
 */
package org.galderen.jeirewired.neo263.shared.jeirewired;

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
     * get returns Object, so callers check for a Snapshot themselves.
     */
    public interface SnapshotStore {
        Object get(long filterId);

        void put(long filterId, Snapshot snapshot);
    }

    private static final int MAX_CACHED_CANDIDATES = 65_536;
    private static final AtomicLong FILTER_IDS = new AtomicLong();
    /**
     * True unless the system property jeirewired.disableRankSelection is true; it makes sort use
     * selectByRank instead of reuseIfSubset.
     */
    private static final boolean RANK_SELECTION = !Boolean.getBoolean("jeirewired.disableRankSelection");

    public static volatile SnapshotStore cache;

    private SortedResultCache() {}

    public static void initialize() {
        // Configured for two memory-only entries with a 30 second lifetime, keyed by the filter id
        // as text.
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
     * Uses the same size bounds as prepareInitialVisible: 512 to 65536 elements inclusive.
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
        prepareInitialVisible(filterId, search, visible, comparator, knownSafeComparator);
    }

    public static Snapshot prepareInitialVisible(
            long filterId, IElementSearch search, ArrayList<IListElement<?>> visible,
            Comparator<? super IListElement<?>> comparator, Comparator<?> knownSafeComparator) {
        SnapshotStore currentCache = cache;
        // The snapshot is stored under this comparator but ordered by each element's sorted index,
        // so only the known comparator object is accepted.
        if (currentCache == null
                || !SearchDiagnostics.cacheEnabled()
                || comparator != knownSafeComparator
                || visible.size() < SortedCandidateReuse.MIN_CANDIDATES
                || visible.size() > MAX_CACHED_CANDIDATES) {
            return null;
        }
        for (IListElement<?> element : visible) {
            // Only plain ListElement instances qualify; any subclass aborts the capture.
            if (element.getClass() != ListElement.class) {
                return null;
            }
        }

        boolean profile = SearchDiagnostics.enabled();
        long started = profile ? System.nanoTime() : 0L;
        PrewarmInput input = capturePrewarm(visible);
        if (input == null) return null;
        // Unless jeirewired.disableDensePrewarm is true, a successful dense ordering builds the
        // snapshot here and returns it, with only the store write deferred to background work.
        if (!Boolean.getBoolean("jeirewired.disableDensePrewarm")) {
            List<IListElement<?>> sorted = input.denseOrder();
            if (sorted != null) {
                Snapshot initial = new Snapshot(search, comparator, sorted, input.byCreatedIndex());
                publishInitial(filterId, initial, started);
                return initial;
            }
        }
        try {
            // In the fallback path, sorting and storing run as background work; this method
            // returns null and the snapshot reaches the store later.
            QapiCpuWork.submit("jei-sorted-prewarm", () -> {
                try {
                    List<IListElement<?>> sorted = input.sort();
                    IListElement<?>[] byCreatedIndex = input.byCreatedIndex();
                    SnapshotStore targetCache = cache;
                    if (byCreatedIndex != null && targetCache != null) {
                        targetCache.put(filterId, new Snapshot(search, comparator, sorted, byCreatedIndex));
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
        return null;
    }

    private static void publishInitial(long filterId, Snapshot snapshot, long started) {
        try {
            QapiCpuWork.submit("jei-sorted-publish", () -> {
                SnapshotStore target = cache;
                if (target != null) target.put(filterId, snapshot);
                // When profiling is off, started is 0 and the elapsed time is reported as 0.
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
        // List.copyOf returns an unmodifiable list and throws on null elements.
        return List.copyOf(sorted);
    }

    static PrewarmInput capturePrewarm(ArrayList<IListElement<?>> visible) {
        IListElement<?>[] indexed = SortedCandidateReuse.indexByCreatedIndex(visible);
        if (indexed == null) return null;
        int[] ranks = new int[indexed.length];
        // Ranks are keyed by created index and hold each element's sorted index; the list is
        // copied, so later changes to visible do not reach the capture.
        for (IListElement<?> element : visible) ranks[element.getCreatedIndex()] = element.getSortedIndex();
        return new PrewarmInput(new ArrayList<>(visible), ranks, indexed);
    }

    record PrewarmInput(ArrayList<IListElement<?>> elements, int[] ranks, IListElement<?>[] byCreatedIndex) {
        List<IListElement<?>> denseOrder() {
            int maximum = -1;
            int previous = -1;
            boolean alreadyOrdered = true;
            for (IListElement<?> element : elements) {
                int rank = ranks[element.getCreatedIndex()];
                // Ranks above max(4096, 4 × size) would enlarge the placement array, so the dense
                // path gives up; 600 elements allow ranks up to 4096.
                if (rank < 0 || rank > Math.max(4096, elements.size() * 4)) return null;
                if (rank <= previous) alreadyOrdered = false;
                previous = rank;
                maximum = Math.max(maximum, rank);
            }
            // Strictly increasing ranks mean the list is already in order, so it is returned as an
            // unmodifiable view.
            if (alreadyOrdered) return Collections.unmodifiableList(elements);
            IListElement<?>[] ordered = new IListElement<?>[maximum + 1];
            for (IListElement<?> element : elements) {
                int rank = ranks[element.getCreatedIndex()];
                // Two elements with the same rank cannot both be placed, so the dense path returns
                // null.
                if (ordered[rank] != null) return null;
                ordered[rank] = element;
            }
            ArrayList<IListElement<?>> result = new ArrayList<>(elements.size());
            // Gaps are skipped: ranks 5, 2 and 9 fill a 10-slot array and come out in the order 2,
            // 5, 9.
            for (IListElement<?> element : ordered) if (element != null) result.add(element);
            return Collections.unmodifiableList(result);
        }

        List<IListElement<?>> sort() {
            List<IListElement<?>> dense = Boolean.getBoolean("jeirewired.disableDensePrewarm") ? null : denseOrder();
            if (dense != null) return dense;
            // Falls back to sorting the copied list in place by rank.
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
            long filterId, IElementSearch search, Stream<IListElement<?>> candidates,
            Comparator<? super IListElement<?>> comparator, Snapshot initial) {
        SnapshotStore currentCache = cache;
        if (currentCache == null || !SearchDiagnostics.cacheEnabled()) {
            return candidates.sorted(comparator);
        }

        Object value = initial != null ? initial : currentCache.get(filterId);
        // A parallel stream with a cached snapshot presizes the list to the snapshot size, capped
        // at 65536; otherwise the capacity is 10.
        int initialCapacity = candidates.isParallel() && value instanceof Snapshot snapshot
                ? Math.min(snapshot.sorted().size(), MAX_CACHED_CANDIDATES) : 10;
        ArrayList<IListElement<?>> current = candidates
                .sequential()
                .collect(() -> new ArrayList<>(initialCapacity), ArrayList::add, ArrayList::addAll);

        // Reuse needs the very same search and comparator objects; equal but distinct instances
        // fall through to a full sort.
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

        // On a miss, the collected list is sorted in place and also becomes the new snapshot's
        // list.
        current.sort(comparator);
        SearchDiagnostics.sortedRebuild(current.size());
        // Only lists of 512 to 65536 elements that get an index array from indexByCreatedIndex are
        // stored; others are sorted but not cached.
        if (current.size() >= SortedCandidateReuse.MIN_CANDIDATES && current.size() <= MAX_CACHED_CANDIDATES) {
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

    public record Snapshot(
            IElementSearch search,
            Comparator<?> comparator,
            List<IListElement<?>> sorted,
            IListElement<?>[] byCreatedIndex,
            int[] ranks
    ) {
        /**
         * Computes ranks from sorted and byCreatedIndex; every created index in sorted must be
         * below byCreatedIndex.length.
         */
        public Snapshot(IElementSearch search, Comparator<?> comparator, List<IListElement<?>> sorted, IListElement<?>[] byCreatedIndex) {
            this(search, comparator, sorted, byCreatedIndex, SortedCandidateReuse.ranksByCreatedIndex(sorted, byCreatedIndex));
        }
    }
}
