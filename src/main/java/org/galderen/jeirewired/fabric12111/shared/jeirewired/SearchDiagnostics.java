/*
 * Collects optional search profiling counters and writes timing lines to the "JEI Rewired" log.
 * Two feature switches and the profiling switch are read from system properties once, when the
 * class loads. Counter methods do nothing unless profiling is on. The cache and intersection
 * counters also call reportIfDue, which at most once per 30-second window drains every counter
 * into one summary line, so the other counters wait for that next trigger. The one-off timing
 * methods log on every call, and only the two prewarm ones check the profiling switch themselves.
 */
package org.galderen.jeirewired.fabric12111.shared.jeirewired;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.LongAdder;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class SearchDiagnostics {
    private static final Logger LOGGER =
            LogManager.getLogger("JEI Rewired");
    /**
     * Boolean.getBoolean is true only when the system property exists and equals "true" ignoring
     * case, so profiling stays off unless -Djeirewired.profileSearch=true is given.
     */
    private static final boolean PROFILE_SEARCH = Boolean.getBoolean("jeirewired.profileSearch");
    /**
     * Inverted: the cache stays on unless jeirewired.disableCache is set to true, and the value is
     * fixed from class load onward.
     */
    private static final boolean CACHE_ENABLED = !Boolean.getBoolean("jeirewired.disableCache");
    private static final boolean INDEX_PARALLEL_ENABLED = !Boolean.getBoolean("jeirewired.disableIndexParallel");
    /**
     * 30 seconds in nanoseconds, the minimum gap between two summary lines written by reportIfDue.
     */
    private static final long REPORT_INTERVAL_NANOS = 30_000_000_000L;

    /**
     * System.nanoTime of the last summary, shared by all threads; compareAndSet on it lets one
     * caller report per window.
     */
    private static final AtomicLong LAST_REPORT = new AtomicLong();
    /**
     * LongAdder takes concurrent increments cheaply, and each counter is drained with
     * sumThenReset, so every summary covers only the window since the previous one.
     */
    private static final LongAdder CACHE_HITS = new LongAdder();
    private static final LongAdder CACHE_MISSES = new LongAdder();
    private static final LongAdder CACHE_STORES = new LongAdder();
    private static final LongAdder SERIAL_CALLS = new LongAdder();
    /**
     * Total nanoseconds of timed intersection calls; the summary divides it by SERIAL_CALLS to get
     * the average.
     */
    private static final LongAdder SERIAL_NANOS = new LongAdder();
    private static final LongAdder SINGLE_SET_FAST_PATHS = new LongAdder();
    private static final LongAdder SORT_REUSE_HITS = new LongAdder();
    private static final LongAdder SORT_REBUILD_CALLS = new LongAdder();
    private static final LongAdder SORT_SNAPSHOT_STORES = new LongAdder();
    /**
     * Sum of the candidate counts passed to sortedReuse, not a count of calls.
     */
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
     * Logs on every call whether or not profiling is on, so the caller decides when to call it.
     */
    public static void coldToken(String token, int matches, long elapsedNanos) {
        LOGGER.info("Cold search token: token={} matches={} elapsed={}ms",
                token, matches, millis(elapsedNanos));
    }

    public static void coldStore(String token, long elapsedNanos) {
        LOGGER.info("Cold search cache store: token={} elapsed={}ms", token, millis(elapsedNanos));
    }

    public static boolean cacheEnabled() {
        return CACHE_ENABLED;
    }

    public static boolean indexParallelEnabled() {
        return INDEX_PARALLEL_ENABLED;
    }

    /**
     * Clears the last-report time so the interval check in reportIfDue measures from zero instead
     * of from the previous summary; it does nothing while profiling is off.
     */
    public static void reportNow() {
        if (enabled()) {
            LAST_REPORT.set(0L);
            reportIfDue();
        }
    }

    /**
     * Counts a token cache hit and may emit the periodic summary; the method returns at once when
     * profiling is off.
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

    /**
     * Records one timed intersection call and its duration; the summary turns these into a
     * per-window average.
     */
    public static void serial(long elapsedNanos) {
        if (!enabled()) {
            return;
        }
        SERIAL_CALLS.increment();
        SERIAL_NANOS.add(elapsedNanos);
        reportIfDue();
    }

    /**
     * Counts only, without calling reportIfDue, so this count appears when a cache or intersection
     * event next triggers a summary.
     */
    public static void singleSetFastPath() {
        if (enabled()) {
            SINGLE_SET_FAST_PATHS.increment();
        }
    }

    public static void sortedReuse(long candidates) {
        if (enabled()) {
            SORT_REUSE_HITS.increment();
            SORT_REUSED_CANDIDATES.add(candidates);
        }
    }

    /**
     * Counts rebuild calls; the candidates argument is not recorded.
     */
    public static void sortedRebuild(long candidates) {
        if (enabled()) {
            SORT_REBUILD_CALLS.increment();
        }
    }

    public static void sortedStore(long candidates) {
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

    public static void sortedPrewarm(int candidates, long elapsedNanos) {
        if (enabled()) {
            LOGGER.info("Initial JEI list order prewarmed: candidates={} elapsed={}ms",
                    candidates, millis(elapsedNanos));
        }
    }

    /**
     * Logs at warn level with the stack trace, and only when profiling is on.
     */
    public static void sortedPrewarmFailure(Throwable throwable) {
        if (enabled()) {
            LOGGER.warn("JEI initial list order prewarm failed; the normal sorting path will be used", throwable);
        }
    }

    public static void indexBuild(int entries, int prefixes, long snapshotNanos, long waitNanos, String route) {
        LOGGER.info("Search index build: foregroundEntries={} prefixes={} foreground={}ms waited={}ms route={}",
                entries, prefixes, millis(snapshotNanos), millis(waitNanos), route);
    }

    public static void indexSetupDetails(
            long sourceSnapshotNanos,
            long sourceShardingNanos,
            long modNameSnapshotNanos,
            long tagFallbackNanos,
            long totalNanos
    ) {
        // Time not covered by the four measured phases, clamped at zero: a total of 100 ms with
        // phases 30+20+10+5 gives other=35 ms, and phases adding up to more than the total give 0.
        long otherNanos = Math.max(0L,
                totalNanos - sourceSnapshotNanos - sourceShardingNanos - modNameSnapshotNanos - tagFallbackNanos);
        LOGGER.info("Search index setup detail: source-snapshot={}ms source-sharding={}ms mod-names={}ms tag-fallback={}ms other={}ms total={}ms",
                millis(sourceSnapshotNanos),
                millis(sourceShardingNanos),
                millis(modNameSnapshotNanos),
                millis(tagFallbackNanos),
                millis(otherNanos),
                millis(totalNanos));
    }

    public static void indexBuildReady(int entries, long elapsedNanos, boolean fallback) {
        LOGGER.info("Search index ready: entries={} total={}ms fallback={}",
                entries, millis(elapsedNanos), fallback);
    }

    public static void indexPrefixBuild(String prefix, long entries, long elapsedNanos) {
        LOGGER.info("Search index prefix: id={} entries={} elapsed={}ms",
                prefix, entries, millis(elapsedNanos));
    }

    public static void indexPrefixSetupDetail(
            String prefix,
            int entries,
            long extractionNanos,
            long materializeNanos,
            long totalNanos
    ) {
        LOGGER.info("Search index prefix setup: id={} entries={} strings={}ms buffers={}ms setup={}ms",
                prefix,
                entries,
                millis(extractionNanos),
                millis(materializeNanos),
                millis(totalNanos));
    }

    public static void elementSearchBuild(long setupNanos, long uidNanos, long uidMapPutNanos) {
        LOGGER.info("ElementSearch foreground: index-setup={}ms uid-lookups={}ms uid-map-writes={}ms",
                millis(setupNanos),
                millis(uidNanos),
                millis(uidMapPutNanos));
    }

    public static void ingredientFilterInit(
            long totalNanos,
            long hiddenStateNanos,
            int capturedVisible,
            long prewarmNanos
    ) {
        LOGGER.info("IngredientFilter constructor: total={}ms hidden-state={}ms captured-visible={} sort-prewarm-submit={}ms",
                millis(totalNanos),
                millis(hiddenStateNanos),
                capturedVisible,
                millis(prewarmNanos));
    }

    public static void initialWarmSearch(String query, long elapsedNanos) {
        LOGGER.info("Initial search warmup: query={} elapsed={}ms", query, millis(elapsedNanos));
    }

    public static void indexBuildFallback(Throwable throwable) {
        LOGGER.warn("QAPI search index build failed; retrying the index work on a single background worker", throwable);
    }

    public static void indexBuildFallbackFailed(Throwable throwable) {
        LOGGER.error("JEI search index retry failed; keeping the exact temporary substring search active", throwable);
    }

    public static void indexClientBuildFailure(String prefix, Throwable throwable) {
        LOGGER.warn("Client-thread JEI index extraction failed for prefix {}; keeping the exact temporary search active", prefix, throwable);
    }

    private static void reportIfDue() {
        long now = System.nanoTime();
        long last = LAST_REPORT.get();
        // Returns early if less than 30 s has passed, or if another thread won the compareAndSet
        // against the same previous timestamp, so concurrent callers write at most one line per
        // window.
        if (now - last < REPORT_INTERVAL_NANOS || !LAST_REPORT.compareAndSet(last, now)) {
            return;
        }

        // Each counter is read and zeroed separately, so an increment arriving during this
        // sequence may be counted in this summary or in the next.
        long serialCalls = SERIAL_CALLS.sumThenReset();
        long singleSetCalls = SINGLE_SET_FAST_PATHS.sumThenReset();
        long sortReuseHits = SORT_REUSE_HITS.sumThenReset();
        long sortRebuildCalls = SORT_REBUILD_CALLS.sumThenReset();
        long sortSnapshotStores = SORT_SNAPSHOT_STORES.sumThenReset();
        long reusedCandidates = SORT_REUSED_CANDIDATES.sumThenReset();
        long finalListCacheHits = FINAL_LIST_CACHE_HITS.sumThenReset();
        long finalListCacheMisses = FINAL_LIST_CACHE_MISSES.sumThenReset();
        long finalListCacheStores = FINAL_LIST_CACHE_STORES.sumThenReset();
        long serialNanos = SERIAL_NANOS.sumThenReset();
        long cacheHits = CACHE_HITS.sumThenReset();
        long cacheMisses = CACHE_MISSES.sumThenReset();
        long cacheStores = CACHE_STORES.sumThenReset();
        LOGGER.info("Search profile (30s): QAPI token cache hits={} misses={} stores={}; final ingredient list cache hits={} misses={} stores={}; one-token copy-free calls={}; sorted subset reuses={} candidates={} rebuilds={} snapshots={}; intersection calls={} avg={}ms",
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
                averageMillis(serialNanos, serialCalls));
    }

    private static String averageMillis(long totalNanos, long calls) {
        // Zero calls would compute 0/0 and print NaN, so it prints 0.000 instead; otherwise
        // 12_500_000 ns over 5 calls prints 2.500.
        return calls == 0L ? "0.000" : String.format(Locale.ROOT, "%.3f", totalNanos / 1_000_000.0D / calls);
    }

    private static String millis(long nanos) {
        // Locale.ROOT keeps a dot as the decimal separator under any default locale; 1_234_567 ns
        // formats as 1.235.
        return String.format(Locale.ROOT, "%.3f", nanos / 1_000_000.0D);
    }
}
