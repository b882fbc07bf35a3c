/*
 * Caches the sorted list of visible elements under a filter id, so later sorts of a subset can
 * reuse its order. prepareInitialVisible builds a Snapshot from each element's sorted index,
 * either at once through denseOrder or in background work submitted through QapiCpuWork. sort
 * collects the candidates and reuses a snapshot through SortedCandidateReuse when the search and
 * comparator are the same instances. Otherwise it sorts the candidates and stores a new snapshot
 * when their count is in range. Until initialize sets cache, sort just sorts the stream.
 */
package org.galderen.jeirewired.neo2612.shared.jeirewired;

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
     * Setting the jeirewired.disableRankSelection system property switches sort from selectByRank
     * to reuseIfSubset.
     */
    private static final boolean RANK_SELECTION = !Boolean.getBoolean("jeirewired.disableRankSelection");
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
                // The filter id as a decimal string is the cache key; the supplier returns null,
                // so a missing entry reads as null.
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

    /** Whether the initial visibility list is in the size range that gets cached. */
    public static boolean canCaptureInitialVisibility(int elementCount) {
        // The range is inclusive: 512 through 65,536 elements.
        return cache != null && SearchDiagnostics.cacheEnabled()
                && elementCount >= SortedCandidateReuse.MIN_CANDIDATES
                && elementCount <= MAX_CACHED_CANDIDATES;
    }

    public static void prewarmVisible(
            long filterId, IElementSearch search, ArrayList<IListElement<?>> visible,
            Comparator<? super IListElement<?>> comparator, Comparator<?> knownSafeComparator
    ) {
        prepareInitialVisible(filterId, search, visible, comparator, knownSafeComparator);
    }

    /**
     * Returns a snapshot right away when the elements' sorted indexes give the order directly;
     * otherwise sorts in the background, stores the result in the cache and returns null.
     */
    public static Snapshot prepareInitialVisible(
            long filterId, IElementSearch search, ArrayList<IListElement<?>> visible,
            Comparator<? super IListElement<?>> comparator, Comparator<?> knownSafeComparator
    ) {
        SnapshotStore currentCache = cache;
        if (currentCache == null || !SearchDiagnostics.cacheEnabled()
                || comparator != knownSafeComparator
                || visible.size() < SortedCandidateReuse.MIN_CANDIDATES
                || visible.size() > MAX_CACHED_CANDIDATES) return null;

        // An exact class check, so subclasses of ListElement also cancel the prewarm.
        for (IListElement<?> element : visible) if (element.getClass() != ListElement.class) return null;

        boolean profile = SearchDiagnostics.enabled();
        // started stays 0 when profiling is off, and later timing reports then pass 0 as the
        // duration.
        long started = profile ? System.nanoTime() : 0L;
        PrewarmInput input = capturePrewarm(visible);
        if (input == null) return null;
        // The property turns off this immediate path; the background sort checks it again before
        // it tries denseOrder.
        if (!Boolean.getBoolean("jeirewired.disableDensePrewarm")) {
            List<IListElement<?>> sorted = input.denseOrder();
            if (sorted != null) {
                Snapshot initial = new Snapshot(
                        search, comparator, sorted, input.byCreatedIndex());
                // The caller gets the snapshot right away, while the store into the cache happens
                // in submitted work.
                publishInitial(filterId, initial, started);
                return initial;
            }
        }
        try {
            // Errors inside the task are caught there, exceptionally reports a failed future, and
            // the outer catch handles submit itself throwing.
            QapiCpuWork.submit("jei-sorted-prewarm", () -> {
                try {
                    List<IListElement<?>> sortedList = input.sort();
                    IListElement<?>[] byCreatedIndex = input.byCreatedIndex();
                    // The cache is read again when the task runs, so a snapshot is dropped if no
                    // cache is set by then.
                    SnapshotStore targetCache = cache;
                    if (byCreatedIndex != null && targetCache != null) {
                        targetCache.put(filterId, new Snapshot(
                                search, comparator, sortedList, byCreatedIndex));
                        SearchDiagnostics.sortedPrewarm(
                                sortedList.size(), started == 0 ? 0 : System.nanoTime() - started);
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
                if (target != null) target.put(filterId, snapshot);
                SearchDiagnostics.sortedPrewarm(snapshot.sorted().size(),
                        started == 0 ? 0 : System.nanoTime() - started);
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
        // The list is copied before sorting so the input is untouched; List.copyOf then returns an
        // unmodifiable list and throws on null elements.
        ArrayList<IListElement<?>> sorted = new ArrayList<>(elements);
        sorted.sort(comparator);
        return List.copyOf(sorted);
    }

    static PrewarmInput capturePrewarm(ArrayList<IListElement<?>> visible) {
        IListElement<?>[] indexed = SortedCandidateReuse.indexByCreatedIndex(visible);
        if (indexed == null) return null;
        int[] ranks = new int[indexed.length];
        for (IListElement<?> element : visible) {
            // ranks is indexed by created index and holds the element's sorted index, which the
            // dense and fallback orderings use as its rank.
            ranks[element.getCreatedIndex()] = element.getSortedIndex();
        }
        // visible is copied, so PrewarmInput.sort can reorder its own list in place on another
        // thread.
        return new PrewarmInput(new ArrayList<>(visible), ranks, indexed);
    }

    /**
     * Reuses the cached order only when the snapshot has the same search and comparator instances;
     * without a cache the stream is sorted directly.
     */
    public static Stream<IListElement<?>> sort(
            long filterId, IElementSearch search, Stream<IListElement<?>> candidates,
            Comparator<? super IListElement<?>> comparator
    ) {
        return sort(filterId, search, candidates, comparator, null);
    }

    public static Stream<IListElement<?>> sort(
            long filterId, IElementSearch search, Stream<IListElement<?>> candidates,
            Comparator<? super IListElement<?>> comparator, Snapshot initial
    ) {
        SnapshotStore currentCache = cache;
        if (currentCache == null || !SearchDiagnostics.cacheEnabled()) {
            return candidates.sorted(comparator);
        }

        Object value = initial != null ? initial : currentCache.get(filterId);
        // Only a parallel stream with a given or stored snapshot presizes the list, to the
        // snapshot's size capped at MAX_CACHED_CANDIDATES; otherwise the capacity starts at 10.
        int initialCapacity = candidates.isParallel() && value instanceof Snapshot snapshot
                ? Math.min(snapshot.sorted().size(), MAX_CACHED_CANDIDATES)
                : 10;
        // Collecting sequentially keeps encounter order in a single list, so the combiner is not
        // needed.
        ArrayList<IListElement<?>> current = candidates.sequential().collect(
                () -> new ArrayList<>(initialCapacity),
                ArrayList::add,
                ArrayList::addAll);
        // Reuse needs the very same search and comparator instances; an equal but distinct
        // comparator forces a full sort.
        if (value instanceof Snapshot previous
                && previous.search() == search && previous.comparator() == comparator) {
            List<IListElement<?>> reused = RANK_SELECTION
                    ? SortedCandidateReuse.selectByRank(previous.sorted(),
                    previous.byCreatedIndex(), previous.ranks(), current)
                    : SortedCandidateReuse.reuseIfSubset(
                    previous.sorted(), previous.byCreatedIndex(), current);
            if (reused != null) {
                SearchDiagnostics.sortedReuse(current.size());
                return reused.stream();
            }
        }

        current.sort(comparator);
        SearchDiagnostics.sortedRebuild(current.size());

        // The stored snapshot wraps current in an unmodifiable view, and current is also streamed
        // to the caller, so it must not be changed afterwards.
        if (current.size() >= SortedCandidateReuse.MIN_CANDIDATES
                && current.size() <= MAX_CACHED_CANDIDATES) {
            IListElement<?>[] byCreatedIndex = SortedCandidateReuse.indexByCreatedIndex(current);
            if (byCreatedIndex != null) {
                Snapshot stored = new Snapshot(
                        search, comparator, Collections.unmodifiableList(current), byCreatedIndex);
                currentCache.put(filterId, stored);
                SearchDiagnostics.sortedStore(current.size());
            }
        }
        return current.stream();
    }

    public interface SnapshotStore {
        /**
         * get returns Object; sort keeps only values that are a Snapshot.
         */
        Object get(long filterId);
        void put(long filterId, Snapshot snapshot);
    }

    record PrewarmInput(
            ArrayList<IListElement<?>> elements, int[] ranks, IListElement<?>[] byCreatedIndex
    ) {
        /**
         * Puts each element at its rank in a sparse array and then drops the gaps. For example,
         * ranks 5, 2 and 9 fill slots 2, 5 and 9 of a 10-slot array and come out in that order. A
         * negative rank, a rank above max(4096, 4 × size) or two elements sharing a rank give
         * null.
         */
        List<IListElement<?>> denseOrder() {
            int maximum = -1;
            int previous = -1;
            boolean alreadyOrdered = true;
            for (IListElement<?> element : elements) {
                int rank = ranks[element.getCreatedIndex()];
                if (rank < 0 || rank > Math.max(4096, elements.size() * 4)) return null;
                if (rank <= previous) alreadyOrdered = false;
                previous = rank;
                maximum = Math.max(maximum, rank);
            }
            // Strictly increasing ranks mean the copied list is already in order, so it is wrapped
            // without another copy.
            if (alreadyOrdered) return Collections.unmodifiableList(elements);
            IListElement<?>[] ordered = new IListElement<?>[maximum + 1];
            for (IListElement<?> element : elements) {
                int rank = ranks[element.getCreatedIndex()];
                if (ordered[rank] != null) return null;
                ordered[rank] = element;
            }
            ArrayList<IListElement<?>> result = new ArrayList<>(elements.size());
            for (IListElement<?> element : ordered) if (element != null) result.add(element);
            return Collections.unmodifiableList(result);
        }

        List<IListElement<?>> sort() {
            List<IListElement<?>> dense = Boolean.getBoolean("jeirewired.disableDensePrewarm")
                    ? null : denseOrder();
            if (dense != null) return dense;
            // The fallback orders by sorted index; List.sort is stable, so equal ranks keep their
            // visible order.
            elements.sort(Comparator.comparingInt(element -> ranks[element.getCreatedIndex()]));
            return Collections.unmodifiableList(elements);
        }
    }

    public record Snapshot(
            IElementSearch search, Comparator<?> comparator,
            List<IListElement<?>> sorted, IListElement<?>[] byCreatedIndex, int[] ranks
    ) {
        public Snapshot(
                IElementSearch search, Comparator<?> comparator,
                List<IListElement<?>> sorted, IListElement<?>[] byCreatedIndex
        ) {
            // ranks is derived from sorted and byCreatedIndex, mapping each created index to its
            // position, and selectByRank reads it.
            this(search, comparator, sorted, byCreatedIndex,
                    SortedCandidateReuse.ranksByCreatedIndex(sorted, byCreatedIndex));
        }
    }
}
