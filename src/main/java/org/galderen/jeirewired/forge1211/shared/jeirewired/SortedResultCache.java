/*
 * Sorts candidate list elements and keeps the last sorted order for each filter id in a
 * memory-only cache (30-second lifetime, two entries). A later sort that uses the same search and
 * comparator instances can then pick its candidates out of that order instead of sorting again.
 * prepareInitialVisible can seed the cache from the elements' own sorted indices, either at once
 * through a dense rank order or in a background task, when the comparator is the known one. sort
 * uses an explicit initial snapshot or the cached one, tries reuse, and otherwise sorts and stores
 * the new order when its size is between 512 and 65536 and it can be indexed. Two system
 * properties turn off rank selection and the dense prewarm.
 */
package org.galderen.jeirewired.forge1211.shared.jeirewired;

import java.time.Duration;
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
     * Read once when the class loads; setting the property later has no effect.
     */
    private static final boolean RANK_SELECTION = !Boolean.getBoolean("jeirewired.disableRankSelection");
    /**
     * Public and assignable: whichever store is placed here is used by every later call, and null
     * turns caching off.
     */
    public static volatile SnapshotStore cache;

    private SortedResultCache() {
    }

    public static void initialize() {
        CacheRequest request = QuantifiedAPI.cache("jeirewired", "jei-sorted-results-v1").memoryOnly().ttl(Duration.ofSeconds(30)).maxEntries(2);
        cache = new SnapshotStore() {
            @Override
            public Object get(long filterId) {
                // The filter id is keyed as a decimal string; the null loader means an absent
                // entry reads as null.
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
     * Uses the same size bounds as prepareInitialVisible, without the comparator and element class
     * checks.
     */
    public static boolean canCaptureInitialVisibility(int elementCount) {
        return cache != null && SearchDiagnostics.cacheEnabled()
                && elementCount >= SortedCandidateReuse.MIN_CANDIDATES
                && elementCount <= MAX_CACHED_CANDIDATES;
    }

    public static void prewarmVisible(long filterId, IElementSearch search,
                                      java.util.ArrayList<IListElement<?>> visible,
                                      Comparator<? super IListElement<?>> comparator,
                                      Comparator<?> knownSafeComparator) {
        // Seeds the cache and discards the returned snapshot.
        prepareInitialVisible(filterId, search, visible, comparator, knownSafeComparator);
    }

    public static Snapshot prepareInitialVisible(long filterId, IElementSearch search,
                                      java.util.ArrayList<IListElement<?>> visible,
                                      Comparator<? super IListElement<?>> comparator,
                                      Comparator<?> knownSafeComparator) {
        SnapshotStore currentCache = cache;
        // Prewarming orders elements by their getSortedIndex rather than the comparator, so only
        // the reference-equal known comparator is accepted.
        if (currentCache == null || !SearchDiagnostics.cacheEnabled()
                || comparator != knownSafeComparator
                || visible.size() < SortedCandidateReuse.MIN_CANDIDATES
                || visible.size() > MAX_CACHED_CANDIDATES) return null;
        for (IListElement<?> element : visible) {
            // Only plain ListElement instances are prewarmed.
            if (element.getClass() != ListElement.class) return null;
        }
        boolean profile = SearchDiagnostics.enabled();
        // started stays 0 when profiling is off, and the reported elapsed time is then 0.
        long started = profile ? System.nanoTime() : 0L;
        PrewarmInput input = capturePrewarm(visible);
        if (input == null) return null;
        // The dense path builds the snapshot on the caller's thread and returns it, while storing
        // it in the cache happens in a worker task.
        if (!Boolean.getBoolean("jeirewired.disableDensePrewarm")) {
            List<IListElement<?>> sorted = input.denseOrder();
            if (sorted != null) {
                Snapshot initial = new Snapshot(search, comparator, sorted, input.byCreatedIndex());
                publishInitial(filterId, initial, started);
                return initial;
            }
        }
        try {
            // Fallback: sorting runs on a worker and the caller receives null. Failures inside the
            // task, of the future and of the submit call are each sent to diagnostics.
            QapiCpuWork.submit("jei-sorted-prewarm", () -> {
                try {
                    List<IListElement<?>> sorted = input.sort();
                    IListElement<?>[] byCreatedIndex = input.byCreatedIndex();
                    // The cache is read again when the task runs, so a cache cleared in the
                    // meantime means nothing is stored.
                    SnapshotStore targetCache = cache;
                    if (byCreatedIndex == null || targetCache == null) return;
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
                if (target != null) target.put(filterId, snapshot);
                // Diagnostics are recorded even when no cache was present to receive the snapshot.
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

    static List<IListElement<?>> buildSortedSnapshot(Collection<? extends IListElement<?>> elements,
                                                             Comparator<? super IListElement<?>> comparator) {
        // The input is copied and sorted, and List.copyOf returns an unmodifiable list, rejecting
        // null elements.
        java.util.ArrayList<IListElement<?>> sorted = new java.util.ArrayList<>(elements);
        sorted.sort(comparator);
        return List.copyOf(sorted);
    }

    static PrewarmInput capturePrewarm(java.util.ArrayList<IListElement<?>> visible) {
        // Null when created indices are negative, shared by distinct elements or too sparse.
        IListElement<?>[] indexed = SortedCandidateReuse.indexByCreatedIndex(visible);
        if (indexed == null) return null;
        int[] ranks = new int[indexed.length];
        for (IListElement<?> element : visible) {
            // ranks holds each element's getSortedIndex at its created index; slots without an
            // element stay 0 and are never read.
            ranks[element.getCreatedIndex()] = element.getSortedIndex();
        }
        // The visible list is copied, so a later in-place sort does not reorder the caller's list.
        return new PrewarmInput(new java.util.ArrayList<>(visible), ranks, indexed);
    }

    record PrewarmInput(java.util.ArrayList<IListElement<?>> elements,
                        int[] ranks,
                        IListElement<?>[] byCreatedIndex) {
        List<IListElement<?>> denseOrder() {
            int maximum = -1;
            int previous = -1;
            boolean alreadyOrdered = true;
            for (IListElement<?> element : elements) {
                int rank = ranks[element.getCreatedIndex()];
                // Ranks must be non-negative and at most max(4096, 4 × element count); for 1000
                // elements, ranks up to 4096 are accepted.
                if (rank < 0 || rank > Math.max(4096, elements.size() * 4)) return null;
                // Only strictly increasing ranks count as already ordered; equal ranks later
                // collide in the bucket array and return null.
                if (rank <= previous) alreadyOrdered = false;
                previous = rank;
                maximum = Math.max(maximum, rank);
            }
            if (alreadyOrdered) return Collections.unmodifiableList(elements);
            // Buckets elements by rank; empty buckets are gaps in the rank sequence and are
            // skipped.
            IListElement<?>[] ordered = new IListElement<?>[maximum + 1];
            for (IListElement<?> element : elements) {
                int rank = ranks[element.getCreatedIndex()];
                if (ordered[rank] != null) return null;
                ordered[rank] = element;
            }
            java.util.ArrayList<IListElement<?>> result = new java.util.ArrayList<>(elements.size());
            for (IListElement<?> element : ordered) {
                if (element != null) result.add(element);
            }
            return Collections.unmodifiableList(result);
        }

        List<IListElement<?>> sort() {
            List<IListElement<?>> dense = Boolean.getBoolean("jeirewired.disableDensePrewarm")
                    ? null : denseOrder();
            if (dense != null) return dense;
            // Fallback sorts the copied list in place by rank; List.sort is stable, so elements
            // with equal ranks keep their order.
            elements.sort(Comparator.comparingInt(element -> ranks[element.getCreatedIndex()]));
            return Collections.unmodifiableList(elements);
        }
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
        // With caching off, this is a plain stream sort with no reuse and no storing.
        if (currentCache == null || !SearchDiagnostics.cacheEnabled()) return candidates.sorted(comparator);
        Object value = initial != null ? initial : currentCache.get(filterId);
        // The list is presized from the snapshot only for parallel streams with a snapshot;
        // otherwise it starts at 10.
        int initialCapacity = candidates.isParallel() && value instanceof Snapshot snapshot
                ? Math.min(snapshot.sorted().size(), MAX_CACHED_CANDIDATES)
                : 10;
        // The stream is collected sequentially, so the list follows the stream's encounter order.
        java.util.ArrayList<IListElement<?>> current = candidates.sequential()
                .collect(() -> new java.util.ArrayList<>(initialCapacity), java.util.ArrayList::add, java.util.ArrayList::addAll);
        // Reuse requires the same search and comparator instances; equal but distinct objects do
        // not match.
        if (value instanceof Snapshot previous && previous.search() == search && previous.comparator() == comparator) {
            // Reuse the previous sorted order when the candidates are a subset of it.
            List<IListElement<?>> reused = RANK_SELECTION
                    ? SortedCandidateReuse.selectByRank(previous.sorted(), previous.byCreatedIndex(),
                    previous.ranks(), current) : null;
            if (reused != null) {
                SearchDiagnostics.sortedReuse(current.size());
                return reused.stream();
            }
            // reuseIfSubset runs only when rank selection is disabled; with it enabled, a failed
            // selectByRank falls straight through to a full sort.
            if (!RANK_SELECTION) {
                reused = SortedCandidateReuse.reuseIfSubset(previous.sorted(),
                        previous.byCreatedIndex(), current);
                if (reused != null) {
                    SearchDiagnostics.sortedReuse(current.size());
                    return reused.stream();
                }
            }
        }
        // The collected list is sorted in place; if stored, the snapshot wraps this same list as
        // an unmodifiable view.
        current.sort(comparator);
        SearchDiagnostics.sortedRebuild(current.size());
        // Stores only lists of 512 to 65536 elements, the same bounds checked for prewarming.
        if (current.size() >= SortedCandidateReuse.MIN_CANDIDATES && current.size() <= MAX_CACHED_CANDIDATES) {
            IListElement<?>[] byCreatedIndex = SortedCandidateReuse.indexByCreatedIndex(current);
            if (byCreatedIndex != null) {
                Snapshot snapshot = new Snapshot(search, comparator, Collections.unmodifiableList(current), byCreatedIndex);
                // Replaces any earlier snapshot for this filter id.
                currentCache.put(filterId, snapshot);
                SearchDiagnostics.sortedStore(current.size());
            }
        }
        return current.stream();
    }

    /**
     * A sorted order together with the search and comparator it came from; byCreatedIndex finds
     * elements by created index, and ranks gives each created index its position in sorted, or -1.
     */
    public record Snapshot(IElementSearch search, Comparator<?> comparator,
                           List<IListElement<?>> sorted, IListElement<?>[] byCreatedIndex, int[] ranks) {
        public Snapshot(IElementSearch search, Comparator<?> comparator,
                        List<IListElement<?>> sorted, IListElement<?>[] byCreatedIndex) {
            // ranks is derived from the sorted list, so every sorted element's created index must
            // lie within byCreatedIndex.
            this(search, comparator, sorted, byCreatedIndex,
                    SortedCandidateReuse.ranksByCreatedIndex(sorted, byCreatedIndex));
        }
    }

    /**
     * get returns Object, and callers check for Snapshot with instanceof, so a null or any other
     * value counts as no snapshot.
     */
    public interface SnapshotStore {
        Object get(long filterId);

        void put(long filterId, Snapshot snapshot);
    }
}
