/*
 * Collects search profiling counters and writes timing and failure messages to the "JEI Rewired"
 * log. The profiling flag and two feature switches are read once from system properties when the
 * class loads, so changing those properties later has no effect. Counter methods do nothing unless
 * profiling is on. The cache and intersection counters, and reportNow, also try to write a
 * periodic summary that drains every counter into one line at most once per 30 seconds. The other
 * counters are flushed only when one of those calls runs. The one-off log methods, apart from the
 * two prewarm ones, write whatever the flag says.
 */
package org.galderen.jeirewired.forge1211.shared.jeirewired;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.LongAdder;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class SearchDiagnostics {
    private static final Logger LOGGER = LogManager.getLogger("JEI Rewired");
    /**
     * Boolean.getBoolean is true only when the property is set to "true", ignoring case, so
     * profiling is off by default.
     */
    private static final boolean PROFILE_SEARCH = Boolean.getBoolean("jeirewired.profileSearch");
    /**
     * Inverted: caching is reported as enabled unless the disable property is set to true.
     */
    private static final boolean CACHE_ENABLED = !Boolean.getBoolean("jeirewired.disableCache");
    private static final boolean INDEX_PARALLEL_ENABLED = !Boolean.getBoolean("jeirewired.disableIndexParallel");
    /**
     * 30 seconds in nanoseconds, compared against System.nanoTime differences in reportIfDue.
     */
    private static final long REPORT_INTERVAL_NANOS = 30_000_000_000L;
    /**
     * nanoTime of the last summary written; compareAndSet on it lets only one thread write a
     * summary per interval.
     */
    private static final AtomicLong LAST_REPORT = new AtomicLong();
    /**
     * LongAdder keeps increments from many threads cheap; each adder is summed and reset when a
     * summary is written.
     */
    private static final LongAdder CACHE_HITS = new LongAdder();
    private static final LongAdder CACHE_MISSES = new LongAdder();
    private static final LongAdder CACHE_STORES = new LongAdder();
    private static final LongAdder SERIAL_CALLS = new LongAdder();
    /**
     * Total nanoseconds across SERIAL_CALLS; the summary divides it by that count to show the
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
     * Logs at info without checking the profiling flag; elapsed is shown in milliseconds with
     * three decimals.
     */
    public static void coldToken(final String token, final int matches, final long elapsedNanos) {
        LOGGER.info("Cold search token: token={} matches={} elapsed={}ms", token, matches, millis(elapsedNanos));
    }

    public static void coldStore(final String text, final long elapsedNanos) {
        LOGGER.info("Cold search cache store: token={} elapsed={}ms", text, millis(elapsedNanos));
    }

    public static boolean cacheEnabled() {
        return CACHE_ENABLED;
    }

    public static boolean indexParallelEnabled() {
        return INDEX_PARALLEL_ENABLED;
    }

    /**
     * Zeroing the last-report time makes the next interval check measure from zero instead of from
     * the previous summary, so a summary is normally written at once and the counters drained.
     */
    public static void reportNow() {
        if (enabled()) {
            LAST_REPORT.set(0L);
            reportIfDue();
        }
    }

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

    /**
     * Records one intersection pass; the summary divides the summed time by the call count.
     */
    public static void serial(final long elapsedNanos) {
        if (enabled()) {
            SERIAL_CALLS.increment();
            SERIAL_NANOS.add(elapsedNanos);
            reportIfDue();
        }
    }

    /**
     * Unlike the cache and intersection counters, this counter and the sort and final-list
     * counters below do not trigger a summary, so their totals wait for one triggered elsewhere.
     */
    public static void singleSetFastPath() {
        if (enabled()) {
            SINGLE_SET_FAST_PATHS.increment();
        }
    }

    public static void sortedReuse(final long candidateCount) {
        if (enabled()) {
            SORT_REUSE_HITS.increment();
            SORT_REUSED_CANDIDATES.add(candidateCount);
        }
    }

    public static void sortedRebuild(final long inputCount) {
        if (enabled()) {
            SORT_REBUILD_CALLS.increment();
        }
    }

    public static void sortedStore(final long outputCount) {
        if (enabled()) {
            SORT_SNAPSHOT_STORES.increment();
        }
    }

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

    /**
     * Logs only when profiling is on, unlike the index and warmup messages below.
     */
    public static void sortedPrewarm(final int candidateCount, final long elapsedNanos) {
        if (enabled()) {
            LOGGER.info("Initial JEI list order prewarmed: candidates={} elapsed={}ms", candidateCount, millis(elapsedNanos));
        }
    }

    public static void sortedPrewarmFailure(final Throwable throwable) {
        if (enabled()) {
            LOGGER.warn("JEI initial list order prewarm failed; the normal sorting path will be used", throwable);
        }
    }

    public static void indexBuild(
        final int foregroundEntries,
        final int prefixes,
        final long foregroundNanos,
        final long waitedNanos,
        final String route
    ) {
        LOGGER.info(
            "Search index build: foregroundEntries={} prefixes={} foreground={}ms waited={}ms route={}",
            foregroundEntries,
            prefixes,
            millis(foregroundNanos),
            millis(waitedNanos),
            route
        );
    }

    public static void indexSetupDetails(
        final long snapshotNanos,
        final long shardingNanos,
        final long modSnapshotNanos,
        final long tagMapNanos,
        final long totalNanos
    ) {
        // The share of the total not covered by the four measured phases. It is clamped at zero,
        // so a phase sum above the total prints 0 rather than a negative. For example, a 100 ms
        // total with phases of 40, 30, 10 and 5 ms gives other=15 ms.
        final long unattributedNanos = Math.max(0L, totalNanos - snapshotNanos - shardingNanos - modSnapshotNanos - tagMapNanos);
        LOGGER.info(
            "Search index setup detail: source-snapshot={}ms source-sharding={}ms mod-names={}ms tag-fallback={}ms other={}ms total={}ms",
            millis(snapshotNanos),
            millis(shardingNanos),
            millis(modSnapshotNanos),
            millis(tagMapNanos),
            millis(unattributedNanos),
            millis(totalNanos)
        );
    }

    public static void indexBuildReady(
        final int entries,
        final long elapsedNanos,
        final boolean fallback
    ) {
        LOGGER.info("Search index ready: entries={} total={}ms fallback={}", entries, millis(elapsedNanos), fallback);
    }

    public static void indexPrefixBuild(final String prefix, final long entries, final long elapsedNanos) {
        LOGGER.info("Search index prefix: id={} entries={} elapsed={}ms", prefix, entries, millis(elapsedNanos));
    }

    public static void indexPrefixSetupDetail(
        final String prefix,
        final int entries,
        final long extractionNanos,
        final long materializeNanos,
        final long totalNanos
    ) {
        LOGGER.info(
            "Search index prefix setup: id={} entries={} strings={}ms buffers={}ms setup={}ms",
            prefix,
            entries,
            millis(extractionNanos),
            millis(materializeNanos),
            millis(totalNanos)
        );
    }

    public static void elementSearchBuild(
        final long setupNanos,
        final long uidResolveNanos,
        final long uidMapWriteNanos
    ) {
        LOGGER.info(
            "ElementSearch foreground: index-setup={}ms uid-lookups={}ms uid-map-writes={}ms",
            millis(setupNanos),
            millis(uidResolveNanos),
            millis(uidMapWriteNanos)
        );
    }

    public static void ingredientFilterInit(
        final long totalNanos,
        final long selfSyncNanos,
        final int visibleCount,
        final long sortSubmitNanos
    ) {
        LOGGER.info(
            "IngredientFilter constructor: total={}ms hidden-state={}ms captured-visible={} sort-prewarm-submit={}ms",
            millis(totalNanos),
            millis(selfSyncNanos),
            visibleCount,
            millis(sortSubmitNanos)
        );
    }

    public static void initialWarmSearch(final String query, final long elapsedNanos) {
        LOGGER.info("Initial search warmup: query={} elapsed={}ms", query, millis(elapsedNanos));
    }

    /**
     * Warning level with the throwable attached, so the stack trace is logged.
     */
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
     * Returns early if 30 seconds have not passed or if another thread already claimed this
     * interval through compareAndSet, so one expiry produces a single summary.
     */
    private static void reportIfDue() {
        final long now = System.nanoTime();
        final long previous = LAST_REPORT.get();
        if (now - previous < REPORT_INTERVAL_NANOS || !LAST_REPORT.compareAndSet(previous, now)) {
            return;
        }

        // Each sumThenReset returns the count since the previous summary and zeroes it, so each
        // line covers only its own window.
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

        // The label says 30s, but the real window also depends on when a triggering call arrives
        // after the interval expires, and reportNow can shorten it.
        LOGGER.info(
            "Search profile (30s): QAPI token cache hits={} misses={} stores={}; final ingredient list cache hits={} misses={} stores={}; one-token copy-free calls={}; sorted subset reuses={} candidates={} rebuilds={} snapshots={}; intersection calls={} avg={}ms",
            cacheHits,
            cacheMisses,
            cacheStores,
            finalListCacheHits,
            finalListCacheMisses,
            finalListCacheStores,
            singleSetCalls,
            sortReuseHits,
            reusedCandidates,
            sortRebuildCalls,
            sortSnapshotStores,
            serialCalls,
            averageMillis(serialNanos, serialCalls)
        );
    }

    /**
     * Guards against zero calls, which would otherwise divide by zero and print infinity or NaN;
     * for example, 4,500,000 ns over 3 calls gives 1.500.
     */
    private static String averageMillis(final long totalNanos, final long calls) {
        if (calls == 0L) {
            return "0.000";
        }
        return String.format(Locale.ROOT, "%.3f", totalNanos / 1_000_000.0D / calls);
    }

    /**
     * Locale.ROOT forces a dot as the decimal separator whatever the default locale; 1,234,567 ns
     * prints as 1.235.
     */
    private static String millis(final long nanos) {
        return String.format(Locale.ROOT, "%.3f", nanos / 1_000_000.0D);
    }
}
