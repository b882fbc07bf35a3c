/*
 * Reads search switches from system properties once, when the class loads, and keeps process-wide
 * LongAdder counters that search code increments from any thread. Unconditional methods log
 * cold-token, index-build and failure events straight away. Counter methods do nothing unless
 * profiling is on. Only cacheHit, cacheMiss, cacheStore, serial and reportNow call reportIfDue.
 * When the interval has passed, reportIfDue lets a single thread drain every counter into one
 * summary line. Counters bumped by the other methods wait for the next such call before they
 * appear in a summary.
 */
package org.galderen.jeirewired.neo1211.shared.jeirewired;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.LongAdder;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Search timing logs and counters. The periodic counters are only collected when
 * {@code jeirewired.profileSearch} is set.
 */
public final class SearchDiagnostics {
    private static final Logger LOGGER = LogManager.getLogger("JEI Rewired");
    /**
     * Boolean.getBoolean is true only when the property holds "true", in any case. The value is
     * fixed at class initialization, so changing the property later has no effect.
     */
    private static final boolean PROFILE_SEARCH = Boolean.getBoolean("jeirewired.profileSearch");
    /**
     * Caching is on by default and is turned off only when the property is explicitly true.
     */
    private static final boolean CACHE_ENABLED = !Boolean.getBoolean("jeirewired.disableCache");
    private static final boolean INDEX_PARALLEL_ENABLED =
            !Boolean.getBoolean("jeirewired.disableIndexParallel");
    /**
     * Thirty seconds in nanoseconds, the window the "(30s)" label in the summary line refers to.
     */
    private static final long REPORT_INTERVAL_NANOS = 30_000_000_000L;
    /**
     * Holds the System.nanoTime value of the last emitted summary. It is shared by all threads and
     * advanced only by a successful compare-and-set in reportIfDue.
     */
    private static final AtomicLong LAST_REPORT = new AtomicLong();
    /**
     * LongAdder keeps increments from many search threads cheap. The totals are read and cleared
     * together in reportIfDue.
     */
    private static final LongAdder CACHE_HITS = new LongAdder();
    private static final LongAdder CACHE_MISSES = new LongAdder();
    private static final LongAdder CACHE_STORES = new LongAdder();
    private static final LongAdder SERIAL_CALLS = new LongAdder();
    /**
     * Total nanoseconds across serial calls. The summary divides it by SERIAL_CALLS to print an
     * average.
     */
    private static final LongAdder SERIAL_NANOS = new LongAdder();
    private static final LongAdder SINGLE_SET_FAST_PATHS = new LongAdder();
    private static final LongAdder SORT_REUSE_HITS = new LongAdder();
    private static final LongAdder SORT_REBUILD_CALLS = new LongAdder();
    private static final LongAdder SORT_SNAPSHOT_STORES = new LongAdder();
    private static final LongAdder SORT_REUSED_CANDIDATES = new LongAdder();
    private static final LongAdder FINAL_LIST_CACHE_HITS = new LongAdder();
    private static final LongAdder FINAL_LIST_CACHE_MISSES = new LongAdder();
    private static final LongAdder FINAL_LIST_CACHE_STORES = new LongAdder();

    private SearchDiagnostics() {
    }

    public static boolean enabled() {
        return PROFILE_SEARCH;
    }

    /**
     * Logs whether or not profiling is on, as do the other methods here that lack an enabled()
     * guard.
     */
    public static void coldToken(final String token, final int matches, final long nanos) {
        LOGGER.info("Cold search token: token={} matches={} elapsed={}ms",
                token, matches, millis(nanos));
    }

    public static void coldStore(final String token, final long nanos) {
        LOGGER.info("Cold search cache store: token={} elapsed={}ms", token, millis(nanos));
    }

    /** Whether search caching is on; turned off by {@code jeirewired.disableCache}. */
    public static boolean cacheEnabled() {
        return CACHE_ENABLED;
    }

    /** Whether the index build may run in parallel; turned off by {@code jeirewired.disableIndexParallel}. */
    public static boolean indexParallelEnabled() {
        return INDEX_PARALLEL_ENABLED;
    }

    /**
     * Clearing the timestamp first lets the interval check in reportIfDue pass without waiting for
     * the window. Does nothing when profiling is off.
     */
    public static void reportNow() {
        if (enabled()) {
            LAST_REPORT.set(0L);
            reportIfDue();
        }
    }

    /**
     * Each counter method counts the event first, so a summary triggered by this call already
     * includes it.
     */
    public static void cacheHit() {
        if (enabled()) {
            CACHE_HITS.increment();
            reportIfDue();
        }
    }

    public static void cacheMiss() {
        if (enabled()) {
            CACHE_MISSES.increment();
            reportIfDue();
        }
    }

    public static void cacheStore() {
        if (enabled()) {
            CACHE_STORES.increment();
            reportIfDue();
        }
    }

    public static void serial(final long elapsedNanos) {
        if (enabled()) {
            SERIAL_CALLS.increment();
            SERIAL_NANOS.add(elapsedNanos);
            reportIfDue();
        }
    }

    /**
     * Does not call reportIfDue, so this count only appears in a summary triggered by a cache or
     * serial event or by reportNow.
     */
    public static void singleSetFastPath() {
        if (enabled()) {
            SINGLE_SET_FAST_PATHS.increment();
        }
    }

    /**
     * Adds the number of candidates to a running total that the summary prints as "candidates"
     * beside the reuse count.
     */
    public static void sortedReuse(final long candidates) {
        if (enabled()) {
            SORT_REUSE_HITS.increment();
            SORT_REUSED_CANDIDATES.add(candidates);
        }
    }

    public static void sortedRebuild(final long candidates) {
        if (enabled()) {
            SORT_REBUILD_CALLS.increment();
        }
    }

    public static void sortedStore(final long candidates) {
        if (enabled()) {
            SORT_SNAPSHOT_STORES.increment();
        }
    }

    /** Counts a reuse of the cached final ingredient list. */
    public static void finalListCacheHit() {
        if (enabled()) {
            FINAL_LIST_CACHE_HITS.increment();
        }
    }

    public static void finalListCacheMiss() {
        if (enabled()) {
            FINAL_LIST_CACHE_MISSES.increment();
        }
    }

    public static void finalListCacheStore() {
        if (enabled()) {
            FINAL_LIST_CACHE_STORES.increment();
        }
    }

    public static void sortedPrewarm(final int candidates, final long elapsedNanos) {
        if (enabled()) {
            LOGGER.info("Initial JEI list order prewarmed: candidates={} elapsed={}ms",
                    candidates, millis(elapsedNanos));
        }
    }

    public static void sortedPrewarmFailure(final Throwable throwable) {
        if (enabled()) {
            LOGGER.warn("JEI initial list order prewarm failed; the normal sorting path will be used", throwable);
        }
    }

    /**
     * snapshotNanos is printed as "foreground" and buildNanos as "waited".
     */
    public static void indexBuild(final int entries, final int prefixes, final long snapshotNanos,
                                  final long buildNanos, final String route) {
        LOGGER.info("Search index build: foregroundEntries={} prefixes={} foreground={}ms waited={}ms route={}",
                entries, prefixes, millis(snapshotNanos), millis(buildNanos), route);
    }

    public static void indexSetupDetails(final long sourceSnapshotNanos, final long sourceShardingNanos,
                                         final long modNameSnapshotNanos, final long tagFallbackNanos,
                                         final long totalNanos) {
        // The share of the total not covered by the four named phases, clamped at zero. Example:
        // total 100 ms with phases 30+20+10+25 gives other=15 ms; phases summing to 110 ms give 0
        // rather than a negative value.
        final long otherNanos = Math.max(0L,
                totalNanos - sourceSnapshotNanos - sourceShardingNanos - modNameSnapshotNanos - tagFallbackNanos);
        LOGGER.info("Search index setup detail: source-snapshot={}ms source-sharding={}ms mod-names={}ms tag-fallback={}ms other={}ms total={}ms",
                millis(sourceSnapshotNanos), millis(sourceShardingNanos), millis(modNameSnapshotNanos),
                millis(tagFallbackNanos), millis(otherNanos), millis(totalNanos));
    }

    public static void indexBuildReady(final int entries, final long elapsedNanos, final boolean fallback) {
        LOGGER.info("Search index ready: entries={} total={}ms fallback={}",
                entries, millis(elapsedNanos), fallback);
    }

    public static void indexPrefixBuild(final String prefix, final long entries, final long elapsedNanos) {
        LOGGER.info("Search index prefix: id={} entries={} elapsed={}ms",
                prefix, entries, millis(elapsedNanos));
    }

    public static void indexPrefixSetupDetail(final String prefix, final int entries,
                                              final long extractionNanos, final long materializeNanos,
                                              final long totalNanos) {
        LOGGER.info("Search index prefix setup: id={} entries={} strings={}ms buffers={}ms setup={}ms",
                prefix, entries, millis(extractionNanos), millis(materializeNanos), millis(totalNanos));
    }

    public static void elementSearchBuild(final long setupNanos, final long uidNanos,
                                          final long uidMapPutNanos) {
        LOGGER.info("ElementSearch foreground: index-setup={}ms uid-lookups={}ms uid-map-writes={}ms",
                millis(setupNanos), millis(uidNanos), millis(uidMapPutNanos));
    }

    public static void ingredientFilterInit(final long totalNanos, final long hiddenStateNanos,
                                            final int capturedVisible, final long prewarmNanos) {
        LOGGER.info("IngredientFilter constructor: total={}ms hidden-state={}ms captured-visible={} sort-prewarm-submit={}ms",
                millis(totalNanos), millis(hiddenStateNanos), capturedVisible, millis(prewarmNanos));
    }

    public static void initialWarmSearch(final String query, final long elapsedNanos) {
        LOGGER.info("Initial search warmup: query={} elapsed={}ms", query, millis(elapsedNanos));
    }

    public static void indexBuildFallback(final Throwable throwable) {
        LOGGER.warn("QAPI search index build failed; retrying the index work on a single background worker", throwable);
    }

    public static void indexBuildFallbackFailed(final Throwable throwable) {
        LOGGER.error("JEI search index retry failed; keeping the exact temporary substring search active", throwable);
    }

    public static void indexClientBuildFailure(final String prefix, final Throwable throwable) {
        LOGGER.warn("Client-thread JEI index extraction failed for prefix {}; keeping the exact temporary search active", prefix, throwable);
    }

    /**
     * Throttles summaries to one per interval. Threads that call too early, or that lose the race,
     * return without logging.
     */
    private static void reportIfDue() {
        final long now = System.nanoTime();
        final long previous = LAST_REPORT.get();
        // Example: 12 s after the last report the method returns at once. At 31 s several threads
        // may pass the time check, but only the one whose compareAndSet succeeds goes on, so the
        // counters are drained only once.
        if (now - previous < REPORT_INTERVAL_NANOS || !LAST_REPORT.compareAndSet(previous, now)) {
            return;
        }

        // sumThenReset reads and clears each adder separately. An increment that races with this
        // block may fall into this window or the next, and the counters are not a single atomic
        // snapshot.
        final long serialCalls = SERIAL_CALLS.sumThenReset();
        final long singleSetCalls = SINGLE_SET_FAST_PATHS.sumThenReset();
        final long sortReuseHits = SORT_REUSE_HITS.sumThenReset();
        final long sortRebuildCalls = SORT_REBUILD_CALLS.sumThenReset();
        final long sortSnapshotStores = SORT_SNAPSHOT_STORES.sumThenReset();
        final long reusedCandidates = SORT_REUSED_CANDIDATES.sumThenReset();
        final long finalListCacheHits = FINAL_LIST_CACHE_HITS.sumThenReset();
        final long finalListCacheMisses = FINAL_LIST_CACHE_MISSES.sumThenReset();
        final long finalListCacheStores = FINAL_LIST_CACHE_STORES.sumThenReset();
        final long serialNanos = SERIAL_NANOS.sumThenReset();
        final long cacheHits = CACHE_HITS.sumThenReset();
        final long cacheMisses = CACHE_MISSES.sumThenReset();
        final long cacheStores = CACHE_STORES.sumThenReset();

        LOGGER.info("Search profile (30s): QAPI token cache hits={} misses={} stores={}; final ingredient list cache hits={} misses={} stores={}; one-token copy-free calls={}; sorted subset reuses={} candidates={} rebuilds={} snapshots={}; intersection calls={} avg={}ms",
                cacheHits, cacheMisses, cacheStores,
                finalListCacheHits, finalListCacheMisses, finalListCacheStores,
                singleSetCalls, sortReuseHits, reusedCandidates, sortRebuildCalls, sortSnapshotStores, serialCalls, averageMillis(serialNanos, serialCalls));
    }

    /**
     * Zero calls print "0.000" instead of dividing by zero. Example: 4_500_000 ns over 3 calls
     * gives "1.500".
     */
    private static String averageMillis(final long nanos, final long calls) {
        return calls == 0L ? "0.000" : String.format(Locale.ROOT, "%.3f", nanos / 1_000_000D / calls);
    }

    /**
     * Locale.ROOT keeps a '.' decimal separator whatever the JVM locale. Example: 2_345_678 ns
     * becomes "2.346".
     */
    private static String millis(final long nanos) {
        return String.format(Locale.ROOT, "%.3f", nanos / 1_000_000D);
    }
}
