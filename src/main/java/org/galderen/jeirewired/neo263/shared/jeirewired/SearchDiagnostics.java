/*
 * Collects search profiling counters and writes search and index timing lines to the shared log.
 * Three feature switches are read once from JVM system properties when the class loads, and
 * accessors expose them. Profiling stays off unless jeirewired.profileSearch is true, while
 * caching and parallel indexing stay on unless their disable property is true. Counter methods do
 * nothing while profiling is off; the cache and intersection counters also try to write a summary,
 * which drains every counter at most once per 30-second window. Durations arrive in nanoseconds
 * and print as milliseconds with three decimals.
 */
package org.galderen.jeirewired.neo263.shared.jeirewired;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.LongAdder;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class SearchDiagnostics {
    private static final Logger LOGGER = LogManager.getLogger("JEI Rewired");
    /**
     * Boolean.getBoolean is true only when the named system property equals "true", ignoring case,
     * so an unset or misspelled property leaves profiling off and the two switches below on.
     */
    private static final boolean PROFILE_SEARCH = Boolean.getBoolean("jeirewired.profileSearch");
    private static final boolean CACHE_ENABLED = !Boolean.getBoolean("jeirewired.disableCache");
    private static final boolean INDEX_PARALLEL_ENABLED = !Boolean.getBoolean("jeirewired.disableIndexParallel");
    /**
     * 30 seconds in nanoseconds: the minimum gap between two summary lines written by reportIfDue.
     */
    private static final long REPORT_INTERVAL_NANOS = 30_000_000_000L;
    /**
     * System.nanoTime value of the last summary, shared by all threads; it starts at zero and
     * reportNow sets it back to zero.
     */
    private static final AtomicLong LAST_REPORT = new AtomicLong();
    /**
     * LongAdder counters take increments from many threads with little contention; the summary
     * reads and zeroes each one, so every line covers only the counts since the previous line.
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

    /**
     * Logs without checking enabled(); any gating on the profiling switch has to happen at the
     * call site, as with the index, warmup and failure methods further down.
     */
    public static void coldToken(String token, int matches, long elapsedNanos) {
        LOGGER.info("Cold search token: token={} matches={} elapsed={}ms", token, matches, millis(elapsedNanos));
    }

    public static void coldStore(String query, long elapsedNanos) {
        LOGGER.info("Cold search cache store: token={} elapsed={}ms", query, millis(elapsedNanos));
    }

    public static boolean cacheEnabled() {
        return CACHE_ENABLED;
    }

    public static boolean indexParallelEnabled() {
        return INDEX_PARALLEL_ENABLED;
    }

    /**
     * Clearing the timestamp makes the interval test in reportIfDue measure from zero, so a
     * summary can be written before the usual 30 seconds have passed; nothing happens while
     * profiling is off.
     */
    public static void reportNow() {
        if (enabled()) {
            LAST_REPORT.set(0L);
            reportIfDue();
        }
    }

    /**
     * The cache and intersection counters each call reportIfDue, so these calls are what trigger
     * the periodic summary.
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

    public static void serial(long elapsedNanos) {
        if (enabled()) {
            SERIAL_CALLS.increment();
            SERIAL_NANOS.add(elapsedNanos);
            reportIfDue();
        }
    }

    /**
     * Unlike the cache counters, this counter and the ones below never trigger a report; their
     * counts are flushed by the next cache, intersection or reportNow call.
     */
    public static void singleSetFastPath() {
        if (enabled()) SINGLE_SET_FAST_PATHS.increment();
    }

    /**
     * Adds one reuse plus the number of candidates carried over, which the summary prints next to
     * the reuse count.
     */
    public static void sortedReuse(long candidates) {
        if (enabled()) { SORT_REUSE_HITS.increment(); SORT_REUSED_CANDIDATES.add(candidates); }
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

    public static void sortedPrewarm(int candidates, long elapsedNanos) {
        if (enabled()) LOGGER.info("Initial JEI list order prewarmed: candidates={} elapsed={}ms", candidates, millis(elapsedNanos));
    }

    public static void sortedPrewarmFailure(Throwable throwable) {
        if (enabled()) LOGGER.warn("JEI initial list order prewarm failed; the normal sorting path will be used", throwable);
    }

    /**
     * Logs unconditionally, even with profiling off, as do the other index build, setup and warmup
     * methods below.
     */
    public static void indexBuild(int entries, int prefixes, long sourceSnapshotNanos, long materializeNanos, String path) {
        LOGGER.info(
                "Search index build: foregroundEntries={} prefixes={} foreground={}ms waited={}ms route={}",
                entries,
                prefixes,
                millis(sourceSnapshotNanos),
                millis(materializeNanos),
                path
        );
    }

    public static void indexSetupDetails(long sourceSnapshotNanos, long sourceShardingNanos, long modNameSnapshotNanos, long tagFallbackNanos, long totalNanos) {
        // Remainder not covered by the four named phases, clamped at zero: a 10 ms total with
        // parts of 4, 3, 2 and 2 ms would give -1 ms, so 0.000 is printed instead.
        long otherNanos = Math.max(0L, totalNanos - sourceSnapshotNanos - sourceShardingNanos - modNameSnapshotNanos - tagFallbackNanos);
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

    public static void indexBuildReady(int entries, long elapsedNanos, boolean coldStart) {
        LOGGER.info("Search index ready: entries={} total={}ms fallback={}", entries, millis(elapsedNanos), coldStart);
    }

    public static void indexPrefixBuild(String prefixId, long entries, long elapsedNanos) {
        LOGGER.info("Search index prefix: id={} entries={} elapsed={}ms", prefixId, entries, millis(elapsedNanos));
    }

    public static void indexPrefixSetupDetail(String prefixId, int entries, long stringsNanos, long indexedBuffersNanos, long totalNanos) {
        LOGGER.info("Search index prefix setup: id={} entries={} strings={}ms buffers={}ms setup={}ms", prefixId, entries, millis(stringsNanos), millis(indexedBuffersNanos), millis(totalNanos));
    }

    public static void elementSearchBuild(long setupNanos, long uidLookupNanos, long uidMapPutNanos) {
        LOGGER.info("ElementSearch foreground: index-setup={}ms uid-lookups={}ms uid-map-writes={}ms", millis(setupNanos), millis(uidLookupNanos), millis(uidMapPutNanos));
    }

    public static void ingredientFilterInit(long totalNanos, long searchSetupNanos, int initialElements, long sortPrewarmNanos) {
        LOGGER.info("IngredientFilter constructor: total={}ms hidden-state={}ms captured-visible={} sort-prewarm-submit={}ms", millis(totalNanos), millis(searchSetupNanos), initialElements, millis(sortPrewarmNanos));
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

    public static void indexClientBuildFailure(String prefixId, Throwable throwable) {
        LOGGER.warn("Client-thread JEI index extraction failed for prefix {}; keeping the exact temporary search active", prefixId, throwable);
    }

    /**
     * Writes one summary line when at least 30 seconds have passed since the last one.
     */
    private static void reportIfDue() {
        long now = System.nanoTime();
        long last = LAST_REPORT.get();
        // Only the thread whose compareAndSet moves the timestamp from the value it read to now
        // writes the summary; callers inside the window, or that lose the swap to a racing thread,
        // return at once.
        if (now - last < REPORT_INTERVAL_NANOS || !LAST_REPORT.compareAndSet(last, now)) {
            return;
        }
        // Each sumThenReset returns the count gathered since the previous summary and zeroes it
        // for the next window.
        long serial = SERIAL_CALLS.sumThenReset();
        long singleSet = SINGLE_SET_FAST_PATHS.sumThenReset();
        long sortReuseHits = SORT_REUSE_HITS.sumThenReset();
        long sortRebuildCalls = SORT_REBUILD_CALLS.sumThenReset();
        long sortSnapshotStores = SORT_SNAPSHOT_STORES.sumThenReset();
        long reusedCandidates = SORT_REUSED_CANDIDATES.sumThenReset();
        long finalListHits = FINAL_LIST_CACHE_HITS.sumThenReset();
        long finalListMisses = FINAL_LIST_CACHE_MISSES.sumThenReset();
        long finalListStores = FINAL_LIST_CACHE_STORES.sumThenReset();
        long serialNanos = SERIAL_NANOS.sumThenReset();
        long cacheHits = CACHE_HITS.sumThenReset();
        long cacheMisses = CACHE_MISSES.sumThenReset();
        long cacheStores = CACHE_STORES.sumThenReset();
        LOGGER.info(
                "Search profile (30s): QAPI token cache hits={} misses={} stores={}; final ingredient list cache hits={} misses={} stores={}; one-token copy-free calls={}; sorted subset reuses={} candidates={} rebuilds={} snapshots={}; intersection calls={} avg={}ms",
                cacheHits,
                cacheMisses,
                cacheStores,
                finalListHits,
                finalListMisses,
                finalListStores,
                singleSet,
                sortReuseHits,
                reusedCandidates,
                sortRebuildCalls,
                sortSnapshotStores,
                serial,
                averageMillis(serialNanos, serial)
        );
    }

    /**
     * Average per call in milliseconds: 6,000,000 ns over 3 calls gives "2.000". Zero calls print
     * "0.000", because dividing by zero would give NaN or Infinity.
     */
    private static String averageMillis(long nanos, long calls) {
        return calls == 0L ? "0.000" : String.format(Locale.ROOT, "%.3f", (nanos / 1_000_000.0D) / calls);
    }

    /**
     * Converts nanoseconds to milliseconds with three decimals, so 1,500,000 ns prints "1.500";
     * Locale.ROOT keeps the decimal separator a dot whatever the default locale is.
     */
    private static String millis(long nanos) {
        return String.format(Locale.ROOT, "%.3f", nanos / 1_000_000.0D);
    }
}
