/*
 * Caches the sorted element list per filter id so that later sorts of a filtered subset can reuse
 * that order. sort collects the candidates and tries to derive their order from a stored Snapshot
 * with the same search and comparator objects through SortedCandidateReuse. Otherwise it sorts and
 * stores a new snapshot when the count is between 512 and 65,536. prepareInitialVisible seeds the
 * store from the visible list's stored sorted indexes, either at once from a dense order or in a
 * background task through QapiCpuWork. The store keeps two entries for 30 seconds and stays null
 * until initialize runs.
 */
package org.galderen.jeirewired.fabric2612.shared.jeirewired;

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
    private static final int MAX_CACHED_CANDIDATES = 65_536;
    private static final AtomicLong FILTER_IDS = new AtomicLong();
    /**
     * Read once at class load; setting the property switches reuse from the rank bitset to subset
     * filtering.
     */
    private static final boolean RANK_SELECTION = !Boolean.getBoolean("jeirewired.disableRankSelection");
    /**
     * Readers copy this into a local once per call, so a replacement mid-call does not mix two
     * stores.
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
                // Keyed by the decimal string of the filter id.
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
        return cache != null && SearchDiagnostics.cacheEnabled()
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
            // Only the exact ListElement class qualifies; subclasses are rejected.
            if (element.getClass() != ListElement.class) {
                return null;
            }
        }
        boolean profile = SearchDiagnostics.enabled();
        // When profiling is off, started stays 0 and the reported duration is 0.
        long started = profile ? System.nanoTime() : 0L;
        PrewarmInput input = capturePrewarm(visible);
        if (input == null) {
            return null;
        }

        // The dense path orders by stored rank without comparing, returns the snapshot at once,
        // and only publishes it asynchronously.
        if (!Boolean.getBoolean("jeirewired.disableDensePrewarm")) {
            List<IListElement<?>> sorted = input.denseOrder();
            if (sorted != null) {
                Snapshot initial = new Snapshot(
                        search,
                        comparator,
                        sorted,
                        input.byCreatedIndex()
                );
                publishInitial(filterId, initial, started);
                return initial;
            }
        }

        try {
            // Fallback: the rank sort runs in the background, the result is only stored, and the
            // caller gets null.
            QapiCpuWork.submit("jei-sorted-prewarm", () -> {
                try {
                    List<IListElement<?>> sorted = input.sort();
                    IListElement<?>[] byCreatedIndex = input.byCreatedIndex();
                    // The store is read again when the task runs, so a store replaced meanwhile
                    // receives the snapshot.
                    SnapshotStore targetCache = cache;
                    if (byCreatedIndex != null && targetCache != null) {
                        targetCache.put(filterId, new Snapshot(search, comparator, sorted, byCreatedIndex));
                        SearchDiagnostics.sortedPrewarm(sorted.size(), started == 0L ? 0L : System.nanoTime() - started);
                    }
                } catch (RuntimeException | LinkageError error) {
                    SearchDiagnostics.sortedPrewarmFailure(error);
                }
            }).exceptionally(failure -> {
                SearchDiagnostics.sortedPrewarmFailure(failure);
                return null;
            });
        } catch (RuntimeException error) {
            SearchDiagnostics.sortedPrewarmFailure(error);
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
        } catch (RuntimeException | LinkageError error) {
            SearchDiagnostics.sortedPrewarmFailure(error);
        }
    }

    static List<IListElement<?>> buildSortedSnapshot(
            Collection<? extends IListElement<?>> elements,
            Comparator<? super IListElement<?>> comparator
    ) {
        ArrayList<IListElement<?>> sorted = new ArrayList<>(elements);
        sorted.sort(comparator);
        // Returns an unmodifiable copy, so later changes to the working list do not show.
        return List.copyOf(sorted);
    }

    static PrewarmInput capturePrewarm(ArrayList<IListElement<?>> visible) {
        IListElement<?>[] indexed = SortedCandidateReuse.indexByCreatedIndex(visible);
        if (indexed == null) {
            return null;
        }
        int[] ranks = new int[indexed.length];
        for (IListElement<?> element : visible) {
            // Ranks are indexed by created index and hold each element's sorted index;
            // indexByCreatedIndex succeeded, so every index fits.
            ranks[element.getCreatedIndex()] = element.getSortedIndex();
        }
        // The element list is copied because PrewarmInput.sort may reorder it in place.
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
        SnapshotStore currentCache = cache;
        if (currentCache == null || !SearchDiagnostics.cacheEnabled()) {
            return candidates.sorted(comparator);
        }
        // A snapshot passed in takes precedence over a store lookup.
        Object value = initial == null ? currentCache.get(filterId) : initial;
        // Presized from the snapshot only for a parallel stream with a snapshot available;
        // otherwise the default capacity of 10 is used.
        int initialCapacity = candidates.isParallel() && value instanceof Snapshot snapshot
                ? Math.min(snapshot.sorted().size(), MAX_CACHED_CANDIDATES)
                : 10;
        ArrayList<IListElement<?>> current = candidates.sequential().collect(
                () -> new ArrayList<>(initialCapacity),
                ArrayList::add,
                ArrayList::addAll
        );
        // Search and comparator are compared by identity; a different object with the same
        // behaviour forces a full sort.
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
        // Only lists of 512 to 65,536 elements are stored; the stored snapshot wraps the same list
        // that is streamed back.
        if (current.size() >= SortedCandidateReuse.MIN_CANDIDATES
                && current.size() <= MAX_CACHED_CANDIDATES) {
            IListElement<?>[] byCreatedIndex = SortedCandidateReuse.indexByCreatedIndex(current);
            if (byCreatedIndex != null) {
                Snapshot newSnapshot = new Snapshot(
                        search,
                        comparator,
                        Collections.unmodifiableList(current),
                        byCreatedIndex
                );
                currentCache.put(filterId, newSnapshot);
                SearchDiagnostics.sortedStore(current.size());
            }
        }
        return current.stream();
    }

    public interface SnapshotStore {
        Object get(long filterId);

        void put(long filterId, Snapshot snapshot);
    }

    record PrewarmInput(ArrayList<IListElement<?>> elements, int[] ranks,
            IListElement<?>[] byCreatedIndex) {
        /**
         * Orders elements by stored rank, for ranks up to max(4,096, 4n). A strictly rising
         * sequence is returned unchanged. Otherwise each element goes into an array slot named by
         * its rank and the gaps are dropped; ranks 5, 2 and 9 give slots 2, 5 and 9, so the order
         * is second, first, third. A repeated rank returns null.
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

        List<IListElement<?>> sort() {
            // The dense order is tried first; otherwise the list is sorted in place by rank, and
            // List.sort is stable, so ties keep their input order.
            List<IListElement<?>> dense = Boolean.getBoolean("jeirewired.disableDensePrewarm") ? null : denseOrder();
            if (dense != null) {
                return dense;
            }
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
        /**
         * Derives the rank table from sorted and byCreatedIndex, so every element of sorted must
         * fit inside byCreatedIndex.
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
