/*
 * Keeps one sorted list of JEI list elements per filter id, so that later sorts of a subset can
 * reuse its order. prepareInitialVisible reads each candidate's sorted index. When those indexes
 * give a dense order, it builds a snapshot at once, returns it and publishes it on a worker.
 * Otherwise it sorts by those indexes on a worker and stores the result. sort uses a prewarmed or
 * cached snapshot only if it has the same search and comparator instances, and tries
 * SortedCandidateReuse before sorting normally. After a normal sort it stores a fresh snapshot
 * when the size is within bounds.
 */
package org.galderen.jeirewired.neo12111.shared.jeirewired;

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
     * The system property is read once, at class initialization. Unless it is set, sort uses
     * selectByRank rather than reuseIfSubset.
     */
    private static final boolean RANK_SELECTION = !Boolean.getBoolean("jeirewired.disableRankSelection");
    /**
     * Until initialize runs, this is null and every method falls back to sorting without caching.
     * Readers copy it into a local because it can be replaced at any time.
     */
    public static volatile SnapshotStore cache;

    private SortedResultCache() {
    }

    public static void initialize() {
        // The store keeps at most two snapshots, each for 30 seconds, keyed by the decimal string
        // of the filter id.
        CacheRequest request = QuantifiedAPI
                .cache("jeirewired", "jei-sorted-results-v1")
                .memoryOnly()
                .ttl(Duration.ofSeconds(30))
                .maxEntries(2);
        cache = new SnapshotStore() {
            @Override
            public Object get(long filterId) {
                // A miss is returned as null. Callers check instanceof Snapshot, so null and any
                // other value are treated as absent.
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
     * Applies the same cache and size bounds (512 to 65536) as prepareInitialVisible, but without
     * its comparator and element-class checks.
     */
    public static boolean canCaptureInitialVisibility(int candidateCount) {
        return cache != null && SearchDiagnostics.cacheEnabled() &&
                candidateCount >= SortedCandidateReuse.MIN_CANDIDATES &&
                candidateCount <= MAX_CACHED_CANDIDATES;
    }

    /**
     * The snapshot that prepareInitialVisible returns is discarded here. Only its effect on the
     * cache remains.
     */
    public static void prewarmVisible(long filterId,
                                      IElementSearch search,
                                      ArrayList<IListElement<?>> candidates,
                                      Comparator<? super IListElement<?>> comparator,
                                      Comparator<?> expectedComparator) {
        prepareInitialVisible(filterId, search, candidates, comparator, expectedComparator);
    }

    public static Snapshot prepareInitialVisible(long filterId,
                                                  IElementSearch search,
                                                  ArrayList<IListElement<?>> candidates,
                                                  Comparator<? super IListElement<?>> comparator,
                                                  Comparator<?> expectedComparator) {
        SnapshotStore activeCache = cache;
        // Only the exact expected comparator instance qualifies. Any other comparator, even one
        // that is equal, skips prewarming.
        if (activeCache == null || !SearchDiagnostics.cacheEnabled() || comparator != expectedComparator ||
                candidates.size() < SortedCandidateReuse.MIN_CANDIDATES ||
                candidates.size() > MAX_CACHED_CANDIDATES) {
            return null;
        }
        for (IListElement<?> candidate : candidates) {
            // Only elements whose class is exactly ListElement qualify. One subclass or other
            // implementation aborts the whole prewarm.
            if (candidate.getClass() != ListElement.class) {
                return null;
            }
        }
        boolean measure = SearchDiagnostics.enabled();
        // When diagnostics are off, started is 0 and the reported durations are 0.
        long started = measure ? System.nanoTime() : 0L;
        PrewarmInput input = capturePrewarm(candidates);
        if (input == null) {
            return null;
        }
        // This property is read again on every call, unlike RANK_SELECTION.
        if (!Boolean.getBoolean("jeirewired.disableDensePrewarm")) {
            List<IListElement<?>> sorted = input.denseOrder();
            if (sorted != null) {
                // The snapshot is returned right away, so the caller can pass it to sort as
                // prewarmed before the asynchronous put lands in the cache.
                Snapshot initialSnapshot = new Snapshot(search, comparator, sorted, input.byCreatedIndex());
                publishInitial(filterId, initialSnapshot, started);
                return initialSnapshot;
            }
        }
        try {
            // On this path the method returns null at once. The snapshot becomes visible only
            // after the worker stores it.
            QapiCpuWork.submit("jei-sorted-prewarm", () -> {
                try {
                    List<IListElement<?>> sorted = input.sort();
                    IListElement<?>[] snapshotArray = input.byCreatedIndex();
                    // The cache field is read again inside the task because it may have changed
                    // since the task was submitted.
                    SnapshotStore activeSnapshotCache = cache;
                    if (snapshotArray == null || activeSnapshotCache == null) {
                        return;
                    }
                    activeSnapshotCache.put(filterId, new Snapshot(search, comparator, sorted, snapshotArray));
                    SearchDiagnostics.sortedPrewarm(sorted.size(), started == 0L ? 0L : System.nanoTime() - started);
                } catch (RuntimeException | LinkageError error) {
                    SearchDiagnostics.sortedPrewarmFailure(error);
                }
            }).exceptionally(error -> {
                SearchDiagnostics.sortedPrewarmFailure(error);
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
                SnapshotStore activeSnapshotCache = cache;
                if (activeSnapshotCache != null) {
                    activeSnapshotCache.put(filterId, snapshot);
                }
                SearchDiagnostics.sortedPrewarm(snapshot.sorted().size(),
                        started == 0L ? 0L : System.nanoTime() - started);
            }).exceptionally(error -> {
                SearchDiagnostics.sortedPrewarmFailure(error);
                return null;
            });
        } catch (RuntimeException | LinkageError error) {
            SearchDiagnostics.sortedPrewarmFailure(error);
        }
    }

    static List<IListElement<?>> buildSortedSnapshot(Collection<? extends IListElement<?>> candidates,
                                                     Comparator<? super IListElement<?>> comparator) {
        ArrayList<IListElement<?>> sorted = new ArrayList<>(candidates);
        sorted.sort(comparator);
        // The result is an unmodifiable copy. List.copyOf throws if any element is null.
        return List.copyOf(sorted);
    }

    static PrewarmInput capturePrewarm(ArrayList<IListElement<?>> candidates) {
        IListElement<?>[] snapshotArray = SortedCandidateReuse.indexByCreatedIndex(candidates);
        if (snapshotArray == null) {
            return null;
        }
        int[] preWarmRanks = new int[snapshotArray.length];
        for (IListElement<?> candidate : candidates) {
            // This maps each created index to the element's getSortedIndex. Created indexes with
            // no candidate keep 0.
            preWarmRanks[candidate.getCreatedIndex()] = candidate.getSortedIndex();
        }
        // The candidates are copied, so sort() reorders the copy on the worker thread and never
        // the caller's list.
        return new PrewarmInput(new ArrayList<>(candidates), preWarmRanks, snapshotArray);
    }

    record PrewarmInput(ArrayList<IListElement<?>> candidates, int[] ranks,
                        IListElement<?>[] byCreatedIndex) {
        List<IListElement<?>> denseOrder() {
            int max = -1;
            int previousRank = -1;
            boolean ordered = true;
            for (IListElement<?> candidate : candidates) {
                int rank = ranks[candidate.getCreatedIndex()];
                // Ranks are bounded by max(4096, 4 × count) to limit the arranged array. For
                // example, 1000 candidates with a rank of 5000 return null.
                if (rank < 0 || rank > Math.max(4096, candidates.size() * 4)) {
                    return null;
                }
                // If ranks strictly increase, the candidates are already in order and are returned
                // without copying.
                ordered &= rank > previousRank;
                previousRank = rank;
                max = Math.max(max, rank);
            }
            if (ordered) {
                return Collections.unmodifiableList(candidates);
            }
            IListElement<?>[] arranged = new IListElement<?>[max + 1];
            for (IListElement<?> candidate : candidates) {
                int rank = ranks[candidate.getCreatedIndex()];
                // Two candidates with the same rank cannot be placed in buckets, so this returns
                // null. sort() then falls back to a comparator sort on ranks.
                if (arranged[rank] != null) {
                    return null;
                }
                arranged[rank] = candidate;
            }
            ArrayList<IListElement<?>> sorted = new ArrayList<>(candidates.size());
            for (IListElement<?> candidate : arranged) {
                if (candidate != null) {
                    sorted.add(candidate);
                }
            }
            return Collections.unmodifiableList(sorted);
        }

        List<IListElement<?>> sort() {
            List<IListElement<?>> sorted = Boolean.getBoolean("jeirewired.disableDensePrewarm")
                    ? null : denseOrder();
            if (sorted != null) {
                return sorted;
            }
            // List.sort is stable, so candidates with equal ranks keep their original order.
            candidates.sort(Comparator.comparingInt(candidate -> ranks[candidate.getCreatedIndex()]));
            return Collections.unmodifiableList(candidates);
        }
    }

    public static Stream<IListElement<?>> sort(long filterId,
                                               IElementSearch search,
                                               Stream<IListElement<?>> baseStream,
                                               Comparator<? super IListElement<?>> comparator) {
        return sort(filterId, search, baseStream, comparator, null);
    }

    public static Stream<IListElement<?>> sort(long filterId,
                                               IElementSearch search,
                                               Stream<IListElement<?>> baseStream,
                                               Comparator<? super IListElement<?>> comparator,
                                               Snapshot prewarmed) {
        SnapshotStore activeCache = cache;
        if (activeCache == null || !SearchDiagnostics.cacheEnabled()) {
            return baseStream.sorted(comparator);
        }

        Object value = prewarmed != null ? prewarmed : activeCache.get(filterId);
        // The value is only a capacity hint. A parallel stream with a snapshot present gets the
        // snapshot's size, capped at 65536; otherwise the hint is 10.
        int expected = baseStream.isParallel() && value instanceof Snapshot snapshot
                ? Math.min(snapshot.sorted().size(), MAX_CACHED_CANDIDATES)
                : 10;
        // Switching the stream to sequential collects in encounter order, which the reuse methods
        // and the snapshot rely on.
        ArrayList<IListElement<?>> candidates = baseStream.sequential()
                .collect(() -> new ArrayList<>(expected), ArrayList::add, ArrayList::addAll);
        // The search and comparator are compared by reference. A snapshot made with a different
        // comparator instance is never reused, even if that comparator sorts the same way.
        if (value instanceof Snapshot snapshot && snapshot.search() == search &&
                snapshot.comparator() == comparator) {
            List<IListElement<?>> ordered = RANK_SELECTION
                    ? SortedCandidateReuse.selectByRank(snapshot.sorted(), snapshot.byCreatedIndex(),
                    snapshot.ranks(), candidates)
                    : SortedCandidateReuse.reuseIfSubset(snapshot.sorted(), snapshot.byCreatedIndex(),
                    candidates);
            // If reuse returns null (too few candidates, an unknown element or a duplicate), the
            // code falls through to a full sort.
            if (ordered != null) {
                SearchDiagnostics.sortedReuse(candidates.size());
                return ordered.stream();
            }
        }

        // The list is sorted in place and becomes the stored snapshot's list through an
        // unmodifiable view. The stream below reads that same list.
        candidates.sort(comparator);
        SearchDiagnostics.sortedRebuild(candidates.size());
        if (candidates.size() >= SortedCandidateReuse.MIN_CANDIDATES
                && candidates.size() <= MAX_CACHED_CANDIDATES) {
            // A snapshot is stored only when a created-index table can be built. Sparse or
            // negative indexes skip caching.
            IListElement<?>[] snapshotArray = SortedCandidateReuse.indexByCreatedIndex(candidates);
            if (snapshotArray != null) {
                Snapshot replacement = new Snapshot(search, comparator,
                        Collections.unmodifiableList(candidates), snapshotArray);
                activeCache.put(filterId, replacement);
                SearchDiagnostics.sortedStore(candidates.size());
            }
        }
        return candidates.stream();
    }

    public interface SnapshotStore {
        Object get(long filterId);

        void put(long filterId, Snapshot snapshot);
    }

    /**
     * ranks is indexed by created index and has the same length as byCreatedIndex. The
     * four-argument constructor derives it from sorted.
     */
    public record Snapshot(IElementSearch search, Comparator<?> comparator,
                           List<IListElement<?>> sorted,
                           IListElement<?>[] byCreatedIndex,
                           int[] ranks) {
        public Snapshot(IElementSearch search, Comparator<?> comparator,
                        List<IListElement<?>> sorted, IListElement<?>[] byCreatedIndex) {
            this(search, comparator, sorted, byCreatedIndex,
                    SortedCandidateReuse.ranksByCreatedIndex(sorted, byCreatedIndex));
        }
    }

}
