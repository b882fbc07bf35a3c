/*
 * Reads search feature switches from JVM system properties once, when the class loads, and exposes
 * them through getters. It also collects timing and count statistics for token caching, set
 * intersection and sorted-list reuse, and writes log lines for index builds, fallbacks and
 * failures. The counting methods do nothing unless profiling is on, and several of them call
 * reportIfDue, which drains every counter and logs one summary line at most once per 30 seconds.
 * The index-build and failure log methods log whether or not profiling is on. All state is static
 * and held in atomic types, so any thread may record events.
 */
package org.galderen.jeirewired.fabric1201;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.LongAdder;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class SearchDiagnostics {
    private static final Logger LOGGER = LogManager.getLogger("JEI Rewired");
    /**
     * Off unless -Djeirewired.profileSearch=true is set; Boolean.getBoolean treats a missing
     * property, or any value other than "true", as false.
     */
    private static final boolean PROFILE_SEARCH = Boolean.getBoolean("jeirewired.profileSearch");
    /**
     * Caching is on by default, and only setting jeirewired.disableCache to true turns it off.
     */
    private static final boolean CACHE_ENABLED = !Boolean.getBoolean("jeirewired.disableCache");
    /**
     * Parallel intersection is opt-in: it needs enableParallel set to true and disableParallel not
     * true, so the disable switch wins when both are set.
     */
    private static final boolean PARALLEL_ENABLED = Boolean.getBoolean("jeirewired.enableParallel")
            && !Boolean.getBoolean("jeirewired.disableParallel");
    /**
     * Index parallelism is on by default and is turned off by either its own disable switch or the
     * general disableParallel switch.
     */
    private static final boolean INDEX_PARALLEL_ENABLED = !Boolean.getBoolean("jeirewired.disableIndexParallel")
            && !Boolean.getBoolean("jeirewired.disableParallel");
    private static final boolean VALIDATE_PARALLEL = Boolean.getBoolean("jeirewired.verifyParallel");
    /**
     * 30 seconds in nanoseconds, the minimum gap between two summary lines.
     */
    private static final long REPORT_INTERVAL_NANOS = 30_000_000_000L;

    /**
     * The System.nanoTime value of the last summary; it starts at zero and is advanced only by
     * compareAndSet, so one thread wins each interval.
     */
    private static final AtomicLong LAST_REPORT = new AtomicLong();
    /**
     * These adders grow between summaries and are reset when a summary is logged; the NANOS adders
     * hold summed elapsed time that is later divided into averages.
     */
    private static final LongAdder CACHE_HITS = new LongAdder();
    private static final LongAdder CACHE_MISSES = new LongAdder();
    private static final LongAdder CACHE_STORES = new LongAdder();
    private static final LongAdder PARALLEL_CALLS = new LongAdder();
    private static final LongAdder PARALLEL_CANDIDATES = new LongAdder();
    private static final LongAdder PARALLEL_NANOS = new LongAdder();
    private static final LongAdder SERIAL_CALLS = new LongAdder();
    private static final LongAdder SERIAL_NANOS = new LongAdder();
    private static final LongAdder SINGLE_SET_FAST_PATHS = new LongAdder();
    private static final LongAdder SORT_REUSE_HITS = new LongAdder();
    private static final LongAdder SORT_REBUILD_CALLS = new LongAdder();
    private static final LongAdder SORT_SNAPSHOT_STORES = new LongAdder();
    private static final LongAdder SORT_REUSED_CANDIDATES = new LongAdder();

    private SearchDiagnostics() {
    }

    public static boolean enabled() {
        return PROFILE_SEARCH;
    }

    public static boolean cacheEnabled() {
        return CACHE_ENABLED;
    }

    public static boolean parallelEnabled() {
        return PARALLEL_ENABLED;
    }

    public static boolean indexParallelEnabled() {
        return INDEX_PARALLEL_ENABLED;
    }

    public static boolean validateParallel() {
        return VALIDATE_PARALLEL;
    }

    /**
     * Each event counter below is gated on profiling, so with profiling off a call costs one
     * boolean check.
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
     * Records one parallel intersection: its wall time and the number of candidates it scanned,
     * both summed until the next summary.
     */
    public static void parallel(long elapsedNanos, long candidates) {
        if (enabled()) {
            PARALLEL_CALLS.increment();
            PARALLEL_CANDIDATES.add(candidates);
            PARALLEL_NANOS.add(elapsedNanos);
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
     * Unlike the cache and intersection counters, this counter and the sorted-* counters do not
     * call reportIfDue; their totals appear in the next summary that another event triggers.
     */
    public static void singleSetFastPath() {
        if (enabled()) {
            SINGLE_SET_FAST_PATHS.increment();
        }
    }

    /**
     * Counts one reuse and adds its candidates; the summary reports these as "sorted subset
     * reuses" and "candidates".
     */
    public static void sortedReuse(long candidates) {
        if (enabled()) {
            SORT_REUSE_HITS.increment();
            SORT_REUSED_CANDIDATES.add(candidates);
        }
    }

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

    /**
     * A single log line gated on profiling, unlike the index-build messages below, which always
     * log.
     */
    public static void sortedPrewarm(int candidates, long elapsedNanos) {
        if (enabled()) {
            LOGGER.info("Initial JEI list order prewarmed: candidates={} elapsed={}ms",
                    candidates, millis(elapsedNanos));
        }
    }

    public static void sortedPrewarmFailure(Throwable throwable) {
        if (enabled()) {
            LOGGER.warn("JEI initial list order prewarm failed; the normal sorting path will be used",
                    throwable);
        }
    }

    /**
     * Logs whether or not profiling is on; snapshotNanos prints as "foreground" and buildNanos
     * prints as "waited".
     */
    public static void indexBuild(int entries, int prefixes, long snapshotNanos, long buildNanos, String route) {
        LOGGER.info("Search index build: foregroundEntries={} prefixes={} foreground={}ms waited={}ms route={}",
                entries, prefixes, millis(snapshotNanos), millis(buildNanos), route);
    }

    public static void indexBuildReady(int entries, long elapsedNanos, boolean fallback) {
        LOGGER.info("Search index ready: entries={} total={}ms fallback={}", entries, millis(elapsedNanos), fallback);
    }

    public static void indexPrefixBuild(String prefix, long entries, long elapsedNanos) {
        LOGGER.info("Search index prefix: id={} entries={} elapsed={}ms", prefix, entries, millis(elapsedNanos));
    }

    /**
     * The before-index figure is total minus index time, clamped at zero: a total of 120 ms with
     * 90 ms of index time prints 30.000, and index time larger than the total prints 0.000.
     */
    public static void elementSearchBuild(long totalNanos, long indexNanos) {
        LOGGER.info("ElementSearch constructor: total={}ms before-index={}ms",
                millis(totalNanos), millis(Math.max(0L, totalNanos - indexNanos)));
    }

    public static void indexBuildFallback(Throwable throwable) {
        LOGGER.warn("QAPI search index build failed; retrying the index work on a single background worker",
                throwable);
    }

    public static void indexBuildFallbackFailed(Throwable throwable) {
        LOGGER.error("JEI search index retry failed; keeping the exact temporary substring search active",
                throwable);
    }

    public static void indexClientBuildFailure(String prefix, Throwable throwable) {
        LOGGER.warn("Client-thread JEI index extraction failed for prefix {}; keeping the exact temporary search active",
                prefix, throwable);
    }

    public static void validationFailure(int parallelSize, int serialSize) {
        LOGGER.error("QAPI intersection returned a different JEI result set (parallel={}, serial={}); using JEI's serial result",
                parallelSize, serialSize);
    }

    public static void parallelFailure(Throwable throwable) {
        LOGGER.warn("QAPI parallel JEI intersection failed; using JEI's serial result", throwable);
    }

    /**
     * Returns early if less than 30 s has passed since the last report, or if another thread
     * already claimed this interval through compareAndSet; only the winning thread drains the
     * counters and logs.
     */
    private static void reportIfDue() {
        long now = System.nanoTime();
        long previous = LAST_REPORT.get();
        if (now - previous < REPORT_INTERVAL_NANOS || !LAST_REPORT.compareAndSet(previous, now)) {
            return;
        }

        // sumThenReset is not atomic with concurrent increments, so an event recorded while
        // draining may land in this window or the next; per-window counts are approximate.
        long parallelCalls = PARALLEL_CALLS.sumThenReset();
        long serialCalls = SERIAL_CALLS.sumThenReset();
        long singleSetCalls = SINGLE_SET_FAST_PATHS.sumThenReset();
        long sortReuseHits = SORT_REUSE_HITS.sumThenReset();
        long sortRebuildCalls = SORT_REBUILD_CALLS.sumThenReset();
        long sortSnapshotStores = SORT_SNAPSHOT_STORES.sumThenReset();
        long reusedCandidates = SORT_REUSED_CANDIDATES.sumThenReset();
        long parallelNanos = PARALLEL_NANOS.sumThenReset();
        long serialNanos = SERIAL_NANOS.sumThenReset();
        long candidates = PARALLEL_CANDIDATES.sumThenReset();
        long cacheHits = CACHE_HITS.sumThenReset();
        long cacheMisses = CACHE_MISSES.sumThenReset();
        long cacheStores = CACHE_STORES.sumThenReset();
        LOGGER.info("Search profile (30s): QAPI token cache hits={} misses={} stores={}; one-token copy-free calls={}; sorted subset reuses={} candidates={} rebuilds={} snapshots={}; intersection QAPI calls={} candidates={} avg={}ms, serial calls={} avg={}ms",
                cacheHits, cacheMisses, cacheStores, singleSetCalls,
                sortReuseHits, reusedCandidates, sortRebuildCalls, sortSnapshotStores,
                parallelCalls, candidates, averageMillis(parallelNanos, parallelCalls),
                serialCalls, averageMillis(serialNanos, serialCalls));
    }

    /**
     * Mean milliseconds per call to three decimals; zero calls yields 0.000 instead of a division
     * by zero. For example, 3,000,000 ns over 2 calls gives 1.500.
     */
    private static String averageMillis(long nanos, long calls) {
        if (calls == 0L) {
            return "0.000";
        }
        double millis = nanos / 1_000_000.0D / calls;
        return String.format(Locale.ROOT, "%.3f", millis);
    }

    /**
     * Locale.ROOT keeps a period as the decimal point whatever the user's locale; 2,500,000 ns
     * prints as 2.500.
     */
    private static String millis(long nanos) {
        return String.format(Locale.ROOT, "%.3f", nanos / 1_000_000.0D);
    }
}
