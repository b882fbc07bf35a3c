/*
 * Collects search-profiling counters and writes timing and failure messages to a log4j logger
 * named "JEI Rewired". Three system properties are read once, at class initialization: profiling
 * is off unless jeirewired.profileSearch is true, while the cache and parallel indexing stay on
 * unless their disable properties are true. Counter methods do nothing unless profiling is on, and
 * four of them also call reportIfDue. That method prints at most one summary per 30-second
 * interval, summing and resetting every counter. The prewarm messages check the profiling flag,
 * but the cold-token, index, warmup and failure messages log without checking it.
 */
package org.galderen.jeirewired.fabric1201.shared.jeirewired;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.LongAdder;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class SearchDiagnostics {
    private static final Logger LOGGER = LogManager.getLogger("JEI Rewired");
    /**
     * Boolean.getBoolean is true only for the text "true", ignoring case; because the flag is read
     * once, changing the property later has no effect.
     */
    private static final boolean PROFILE_SEARCH = Boolean.getBoolean("jeirewired.profileSearch");
    /**
     * Inverted sense: the cache stays on unless jeirewired.disableCache is set to true.
     */
    private static final boolean CACHE_ENABLED = !Boolean.getBoolean("jeirewired.disableCache");
    private static final boolean INDEX_PARALLEL_ENABLED = !Boolean.getBoolean("jeirewired.disableIndexParallel");
    /**
     * Thirty seconds in nanoseconds, matching the "(30s)" label in the summary line.
     */
    private static final long REPORT_INTERVAL_NANOS = 30_000_000_000L;
    /**
     * Shared by all threads; only reportIfDue advances it, through compareAndSet, and only
     * reportNow resets it to zero.
     */
    private static final AtomicLong LAST_REPORT = new AtomicLong();
    /**
     * LongAdder lets many search threads increment with little contention; every counter is read
     * and cleared together in reportIfDue.
     */
    private static final LongAdder CACHE_HITS = new LongAdder();
    private static final LongAdder CACHE_MISSES = new LongAdder();
    private static final LongAdder CACHE_STORES = new LongAdder();
    private static final LongAdder SERIAL_CALLS = new LongAdder();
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

    public static void coldToken(String token, int matches, long nanos) {
        LOGGER.info("Cold search token: token={} matches={} elapsed={}ms",
                token,
                matches,
                millis(nanos));
    }

    public static void coldStore(String token, long nanos) {
        LOGGER.info("Cold search cache store: token={} elapsed={}ms",
                token,
                millis(nanos));
    }

    public static boolean cacheEnabled() {
        return CACHE_ENABLED;
    }

    public static boolean indexParallelEnabled() {
        return INDEX_PARALLEL_ENABLED;
    }

    /**
     * Zeroing the last-report time normally lets reportIfDue see a report as due without waiting
     * out the interval since the previous one.
     */
    public static void reportNow() {
        if (!enabled()) {
            return;
        }
        LAST_REPORT.set(0L);
        reportIfDue();
    }

    /**
     * Only the cache hit, miss and store calls and serial trigger the periodic check; counters
     * from the other methods are flushed whenever one of these reports.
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

    /**
     * Adds both a call and its duration so the summary can show the mean time per call.
     */
    public static void serial(long elapsedNanos) {
        if (enabled()) {
            SERIAL_CALLS.increment();
            SERIAL_NANOS.add(elapsedNanos);
            reportIfDue();
        }
    }

    /**
     * Counted only; it never triggers a report on its own.
     */
    public static void singleSetFastPath() {
        if (enabled()) {
            SINGLE_SET_FAST_PATHS.increment();
        }
    }

    /**
     * The candidate counts accumulate across reuses, so the summary shows the total number of
     * reused candidates in the window.
     */
    public static void sortedReuse(long candidates) {
        if (enabled()) {
            SORT_REUSE_HITS.increment();
            SORT_REUSED_CANDIDATES.add(candidates);
        }
    }

    /**
     * The candidates argument is ignored here and in sortedStore; only the call is counted.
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

    /**
     * Unlike the index-build messages below, both prewarm messages are logged only while profiling
     * is on.
     */
    public static void sortedPrewarm(int candidates, long elapsedNanos) {
        if (enabled()) {
            LOGGER.info(
                    "Initial JEI list order prewarmed: candidates={} elapsed={}ms",
                    candidates,
                    millis(elapsedNanos)
            );
        }
    }

    public static void sortedPrewarmFailure(Throwable throwable) {
        if (enabled()) {
            LOGGER.warn("JEI initial list order prewarm failed; the normal sorting path will be used", throwable);
        }
    }

    public static void indexBuild(
            int entries,
            int prefixes,
            long snapshotNanos,
            long buildNanos,
            String route
    ) {
        LOGGER.info(
                "Search index build: foregroundEntries={} prefixes={} foreground={}ms waited={}ms route={}",
                entries, prefixes, millis(snapshotNanos), millis(buildNanos), route
        );
    }

    public static void indexSetupDetails(
            long sourceSnapshotNanos,
            long sourceShardingNanos,
            long modNameSnapshotNanos,
            long tagFallbackNanos,
            long totalNanos
    ) {
        // The remainder is clamped at zero, so parts that add up to more than the total show as
        // 0.000 instead of a negative time; e.g. a 100 ms total with parts of 40, 20, 10 and 5 ms
        // gives other=25 ms.
        long otherNanos = Math.max(0L, totalNanos - sourceSnapshotNanos
                - sourceShardingNanos - modNameSnapshotNanos - tagFallbackNanos);
        LOGGER.info(
                "Search index setup detail: source-snapshot={}ms source-sharding={}ms mod-names={}ms tag-fallback={}ms other={}ms total={}ms",
                millis(sourceSnapshotNanos),
                millis(sourceShardingNanos),
                millis(modNameSnapshotNanos),
                millis(tagFallbackNanos),
                millis(otherNanos),
                millis(totalNanos)
        );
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
        LOGGER.info(
                "Search index prefix setup: id={} entries={} strings={}ms buffers={}ms setup={}ms",
                prefix, entries, millis(extractionNanos),
                millis(materializeNanos), millis(totalNanos)
        );
    }

    public static void elementSearchBuild(long setupNanos, long uidNanos, long uidMapPutNanos) {
        LOGGER.info(
                "ElementSearch foreground: index-setup={}ms uid-lookups={}ms uid-map-writes={}ms",
                millis(setupNanos), millis(uidNanos), millis(uidMapPutNanos)
        );
    }

    public static void ingredientFilterInit(
            long totalNanos,
            long hiddenStateNanos,
            int capturedVisible,
            long prewarmNanos
    ) {
        LOGGER.info(
                "IngredientFilter constructor: total={}ms hidden-state={}ms captured-visible={} "
                        + "sort-prewarm-submit={}ms",
                millis(totalNanos), millis(hiddenStateNanos), capturedVisible,
                millis(prewarmNanos)
        );
    }

    public static void initialWarmSearch(String query, long elapsedNanos) {
        LOGGER.info("Initial search warmup: query={} elapsed={}ms",
                query, millis(elapsedNanos));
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

    /**
     * Lock-free throttle: callers that see 30 s elapsed race to compareAndSet the timestamp, and
     * only the winner prints, so concurrent callers cannot print two summaries for the same
     * interval.
     */
    private static void reportIfDue() {
        long now = System.nanoTime();
        long previous = LAST_REPORT.get();
        if (now - previous < REPORT_INTERVAL_NANOS || !LAST_REPORT.compareAndSet(previous, now)) {
            return;
        }

        // Each counter is summed and reset on its own, so the values in one summary are not a
        // single consistent snapshot across all counters.
        long serialCalls = SERIAL_CALLS.sumThenReset();
        long singleSetCalls = SINGLE_SET_FAST_PATHS.sumThenReset();
        long sortedHits = SORT_REUSE_HITS.sumThenReset();
        long sortedRebuilds = SORT_REBUILD_CALLS.sumThenReset();
        long sortedSnapshots = SORT_SNAPSHOT_STORES.sumThenReset();
        long reusedCandidates = SORT_REUSED_CANDIDATES.sumThenReset();
        long finalListHits = FINAL_LIST_CACHE_HITS.sumThenReset();
        long finalListMisses = FINAL_LIST_CACHE_MISSES.sumThenReset();
        long finalListStores = FINAL_LIST_CACHE_STORES.sumThenReset();
        long serialNanos = SERIAL_NANOS.sumThenReset();
        long hits = CACHE_HITS.sumThenReset();
        long misses = CACHE_MISSES.sumThenReset();
        long stores = CACHE_STORES.sumThenReset();

        LOGGER.info(
                "Search profile (30s): QAPI token cache hits={} misses={} stores={}; final ingredient list cache hits={} misses={} stores={}; one-token copy-free calls={}; sorted subset reuses={} candidates={} rebuilds={} snapshots={}; intersection calls={} avg={}ms",
                hits, misses, stores,
                finalListHits, finalListMisses, finalListStores,
                singleSetCalls,
                sortedHits, reusedCandidates, sortedRebuilds, sortedSnapshots,
                serialCalls, averageMillis(serialNanos, serialCalls)
        );
    }

    /**
     * Returns a fixed string when there were no calls, which avoids dividing by zero; e.g.
     * 6_000_000 ns over 4 calls gives "1.500".
     */
    private static String averageMillis(long nanos, long calls) {
        return calls == 0L ? "0.000" : String.format(
                Locale.ROOT,
                "%.3f",
                nanos / 1_000_000.0D / calls
        );
    }

    /**
     * Locale.ROOT keeps the decimal separator a dot whatever the default locale; e.g. 1_234_567 ns
     * formats as "1.235".
     */
    private static String millis(long nanos) {
        return String.format(Locale.ROOT, "%.3f", nanos / 1_000_000.0D);
    }
}
