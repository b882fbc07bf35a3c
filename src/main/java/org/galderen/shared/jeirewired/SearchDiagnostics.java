/*
 * Collects search profiling counters and writes timing and failure lines to the "JEI Rewired" log.
 * Three feature switches are read once from system properties when the class loads, so setting a
 * property later has no effect. Counter methods return at once unless profiling is on. The
 * cache-hit, cache-miss, cache-store and intersection-timing counters also try to emit a summary;
 * it fires at most once per 30 seconds, reads and zeroes every counter, and so covers the counts
 * since the previous summary. The two prewarm loggers also require profiling, while the other
 * build, setup and failure loggers write whenever they are called.
 */
package org.galderen.shared.jeirewired;

import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.LongAdder;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class SearchDiagnostics {
    private static final Logger LOGGER = LogManager.getLogger("JEI Rewired");
    /**
     * Boolean.getBoolean is true only when the system property exists and equals "true", ignoring
     * case; an absent property or any other value leaves profiling off.
     */
    private static final boolean PROFILE_SEARCH = Boolean.getBoolean("jeirewired.profileSearch");
    /**
     * Inverted: the cache stays on unless -Djeirewired.disableCache=true is set, and the parallel
     * index flag below follows the same rule.
     */
    private static final boolean CACHE_ENABLED = !Boolean.getBoolean("jeirewired.disableCache");
    private static final boolean INDEX_PARALLEL_ENABLED =
            !Boolean.getBoolean("jeirewired.disableIndexParallel");
    /**
     * Minimum gap between summaries, and also the window that the "(30s)" label in the summary
     * text names, so the two must change together.
     */
    private static final long REPORT_INTERVAL_NANOS = TimeUnit.SECONDS.toNanos(30);
    /**
     * System.nanoTime of the last summary. Concurrent callers compare and swap it so that only one
     * of them prints. It starts at zero.
     */
    private static final AtomicLong LAST_REPORT = new AtomicLong();
    /**
     * LongAdder keeps increments from many threads cheap; reportIfDue reads and zeroes each
     * counter.
     */
    private static final LongAdder CACHE_HITS = new LongAdder();
    private static final LongAdder CACHE_MISSES = new LongAdder();
    private static final LongAdder CACHE_STORES = new LongAdder();
    private static final LongAdder SERIAL_CALLS = new LongAdder();
    /**
     * Total nanoseconds across the SERIAL_CALLS intersections; the summary divides it by that
     * count to get the average.
     */
    private static final LongAdder SERIAL_NANOS = new LongAdder();
    private static final LongAdder SINGLE_SET_FAST_PATHS = new LongAdder();
    private static final LongAdder SORT_REUSE_HITS = new LongAdder();
    private static final LongAdder SORT_REBUILD_CALLS = new LongAdder();
    private static final LongAdder SORT_SNAPSHOT_STORES = new LongAdder();
    /**
     * Sum of the candidate counts passed to sortedReuse, printed beside the reuse count.
     */
    private static final LongAdder SORT_REUSED_CANDIDATES = new LongAdder();
    private static final LongAdder FINAL_LIST_CACHE_HITS = new LongAdder();
    private static final LongAdder FINAL_LIST_CACHE_MISSES = new LongAdder();
    private static final LongAdder FINAL_LIST_CACHE_STORES = new LongAdder();

    private SearchDiagnostics() {
    }

    /**
     * Every counter method below does nothing when this is false.
     */
    public static boolean enabled() {
        return PROFILE_SEARCH;
    }

    /**
     * Writes at info level whether or not profiling is on, as does coldStore.
     */
    public static void coldToken(String token, int matches, long elapsedNanos) {
        LOGGER.info(
                "Cold search token: token={} matches={} elapsed={}ms",
                token,
                matches,
                millis(elapsedNanos)
        );
    }

    public static void coldStore(String token, long elapsedNanos) {
        LOGGER.info(
                "Cold search cache store: token={} elapsed={}ms",
                token,
                millis(elapsedNanos)
        );
    }

    public static boolean cacheEnabled() {
        return CACHE_ENABLED;
    }

    public static boolean indexParallelEnabled() {
        return INDEX_PARALLEL_ENABLED;
    }

    /**
     * Sets the last-report time to zero and then runs the usual check, which prints when
     * System.nanoTime() is at least 30 seconds past that zero.
     */
    public static void reportNow() {
        if (!enabled()) {
            return;
        }
        LAST_REPORT.set(0L);
        reportIfDue();
    }

    /**
     * Counts one token cache hit. Like the miss, store and serial methods, it may also trigger the
     * periodic summary.
     */
    public static void cacheHit() {
        if (!enabled()) {
            return;
        }
        CACHE_HITS.increment();
        reportIfDue();
    }

    public static void cacheMiss() {
        if (!enabled()) {
            return;
        }
        CACHE_MISSES.increment();
        reportIfDue();
    }

    public static void cacheStore() {
        if (!enabled()) {
            return;
        }
        CACHE_STORES.increment();
        reportIfDue();
    }

    public static void serial(long elapsedNanos) {
        if (!enabled()) {
            return;
        }
        SERIAL_CALLS.increment();
        SERIAL_NANOS.add(elapsedNanos);
        reportIfDue();
    }

    /**
     * Only increments. This method and the sorted and final-list methods never call reportIfDue,
     * so their counts appear in the next summary that another method triggers.
     */
    public static void singleSetFastPath() {
        if (enabled()) SINGLE_SET_FAST_PATHS.increment();
    }

    /**
     * Adds one reuse and its candidate count. For example, three reuses of 400, 500 and 600
     * candidates print as reuses=3 candidates=1500.
     */
    public static void sortedReuse(long candidates) {
        if (!enabled()) return;
        SORT_REUSE_HITS.increment();
        SORT_REUSED_CANDIDATES.add(candidates);
    }

    public static void sortedRebuild(long candidates) {
        if (enabled()) SORT_REBUILD_CALLS.increment();
    }

    public static void sortedStore(long candidates) {
        if (enabled()) SORT_SNAPSHOT_STORES.increment();
    }

    public static void finalListCacheHit() {
        if (enabled()) FINAL_LIST_CACHE_HITS.increment();
    }

    public static void finalListCacheMiss() {
        if (enabled()) FINAL_LIST_CACHE_MISSES.increment();
    }

    public static void finalListCacheStore() {
        if (enabled()) FINAL_LIST_CACHE_STORES.increment();
    }

    /**
     * Unlike the build loggers, both prewarm messages are gated on profiling.
     */
    public static void sortedPrewarm(int candidates, long elapsedNanos) {
        if (!enabled()) return;
        LOGGER.info("Initial JEI list order prewarmed: candidates={} elapsed={}ms", candidates, millis(elapsedNanos));
    }

    public static void sortedPrewarmFailure(Throwable throwable) {
        if (!enabled()) return;
        LOGGER.warn("JEI initial list order prewarm failed; the normal sorting path will be used", throwable);
    }

    /**
     * Both durations become milliseconds with three decimals, and route is logged as passed.
     */
    public static void indexBuild(int entries, int prefixes, long foregroundNanos, long waitedNanos, String route) {
        LOGGER.info(
                "Search index build: foregroundEntries={} prefixes={} foreground={}ms waited={}ms route={}",
                entries,
                prefixes,
                millis(foregroundNanos),
                millis(waitedNanos),
                route
        );
    }

    public static void indexSetupDetails(long sourceSnapshotNanos, long sourceShardingNanos,
                                         long modNameSnapshotNanos, long tagFallbackNanos, long totalNanos) {
        // Time not covered by the four named phases, clamped at zero. A total of 100 ms with
        // phases summing to 90 ms logs other=10.000ms, and phases summing past the total log
        // 0.000ms.
        long other = Math.max(0L, totalNanos - sourceSnapshotNanos - sourceShardingNanos
                - modNameSnapshotNanos - tagFallbackNanos);
        LOGGER.info(
                "Search index setup detail: source-snapshot={}ms source-sharding={}ms mod-names={}ms tag-fallback={}ms other={}ms total={}ms",
                millis(sourceSnapshotNanos), millis(sourceShardingNanos), millis(modNameSnapshotNanos),
                millis(tagFallbackNanos), millis(other), millis(totalNanos)
        );
    }

    public static void indexBuildReady(int entries, long elapsedNanos, boolean fallback) {
        LOGGER.info("Search index ready: entries={} total={}ms fallback={}", entries, millis(elapsedNanos), fallback);
    }

    public static void indexPrefixBuild(String prefix, long entries, long elapsedNanos) {
        LOGGER.info("Search index prefix: id={} entries={} elapsed={}ms", prefix, entries, millis(elapsedNanos));
    }

    public static void indexPrefixSetupDetail(String prefix, int stackCount, long stringsNanos,
                                              long buffersNanos, long totalNanos) {
        LOGGER.info(
                "Search index prefix setup: id={} entries={} strings={}ms buffers={}ms setup={}ms",
                prefix, stackCount, millis(stringsNanos), millis(buffersNanos), millis(totalNanos)
        );
    }

    public static void elementSearchBuild(long setupNanos, long uidNanos, long uidMapPutNanos) {
        LOGGER.info(
                "ElementSearch foreground: index-setup={}ms uid-lookups={}ms uid-map-writes={}ms",
                millis(setupNanos), millis(uidNanos), millis(uidMapPutNanos)
        );
    }

    public static void ingredientFilterInit(long totalNanos, long hiddenStateNanos, int capturedVisible,
                                            long prewarmNanos) {
        LOGGER.info(
                "IngredientFilter constructor: total={}ms hidden-state={}ms captured-visible={} sort-prewarm-submit={}ms",
                millis(totalNanos), millis(hiddenStateNanos), capturedVisible, millis(prewarmNanos)
        );
    }

    public static void initialWarmSearch(String query, long elapsedNanos) {
        LOGGER.info("Initial search warmup: query={} elapsed={}ms", query, millis(elapsedNanos));
    }

    /**
     * The throwable is attached so that its stack trace is logged; the two methods below do the
     * same at error and warn level.
     */
    public static void indexBuildFallback(Throwable throwable) {
        LOGGER.warn("QAPI search index build failed; retrying the index work on a single background worker", throwable);
    }

    public static void indexBuildFallbackFailed(Throwable throwable) {
        LOGGER.error("JEI search index retry failed; keeping the exact temporary substring search active", throwable);
    }

    /**
     * The prefix fills the single placeholder, and log4j takes the trailing throwable as the
     * exception rather than as a format argument.
     */
    public static void indexClientBuildFailure(String prefixId, Throwable throwable) {
        LOGGER.warn("Client-thread JEI index extraction failed for prefix {}; keeping the exact temporary search active",
                prefixId, throwable);
    }

    /**
     * Prints the summary once at least REPORT_INTERVAL_NANOS has passed since the stored time. The
     * compareAndSet lets only the thread that moves the stored time forward print; any other
     * thread arriving at the same moment returns, so each window yields one line.
     */
    private static void reportIfDue() {
        long now = System.nanoTime();
        long last = LAST_REPORT.get();
        if (now - last < REPORT_INTERVAL_NANOS || !LAST_REPORT.compareAndSet(last, now)) {
            return;
        }
        // Each sumThenReset reads and zeroes one counter. The counters are not read together
        // atomically, so an increment racing with this block may land in either window.
        long calls = SERIAL_CALLS.sumThenReset();
        long singleCalls = SINGLE_SET_FAST_PATHS.sumThenReset();
        long reuse = SORT_REUSE_HITS.sumThenReset();
        long rebuild = SORT_REBUILD_CALLS.sumThenReset();
        long sortStores = SORT_SNAPSHOT_STORES.sumThenReset();
        long reused = SORT_REUSED_CANDIDATES.sumThenReset();
        long finalHits = FINAL_LIST_CACHE_HITS.sumThenReset();
        long finalMisses = FINAL_LIST_CACHE_MISSES.sumThenReset();
        long finalStores = FINAL_LIST_CACHE_STORES.sumThenReset();
        long nanos = SERIAL_NANOS.sumThenReset();
        long hits = CACHE_HITS.sumThenReset();
        long misses = CACHE_MISSES.sumThenReset();
        long stores = CACHE_STORES.sumThenReset();
        LOGGER.info(
                "Search profile (30s): QAPI token cache hits={} misses={} stores={}; final ingredient list cache hits={} misses={} stores={}; one-token copy-free calls={}; sorted subset reuses={} candidates={} rebuilds={} snapshots={}; intersection calls={} avg={}ms",
                hits,
                misses,
                stores,
                finalHits,
                finalMisses,
                finalStores,
                singleCalls,
                reuse,
                reused,
                rebuild,
                sortStores,
                calls,
                averageMillis(nanos, calls)
        );
    }

    /**
     * Average per call in milliseconds with three decimals. Zero calls give "0.000" instead of NaN
     * or Infinity, and 3,000,000 ns over 2 calls gives "1.500".
     */
    private static String averageMillis(long nanos, long count) {
        return count == 0L
                ? "0.000"
                : String.format(Locale.ROOT, "%.3f", nanos / 1_000_000D / count);
    }

    /**
     * Locale.ROOT keeps a dot as the decimal separator whatever the default locale is; 1,234,567
     * ns prints as "1.235".
     */
    private static String millis(long nanos) {
        return String.format(Locale.ROOT, "%.3f", nanos / 1_000_000D);
    }
}
