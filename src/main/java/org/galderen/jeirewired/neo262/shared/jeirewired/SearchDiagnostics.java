/*
 * Collects search profiling counters and writes timing and fallback messages to the "JEI Rewired"
 * log. Three switches are read once from system properties when the class loads. Profiling is off
 * unless jeirewired.profileSearch is true, while caching and parallel index work stay on unless
 * their disable properties are set. Counter methods do nothing while profiling is off. The cache
 * and serial counters also call reportIfDue, which prints one summary line once 30 seconds have
 * passed since the last one and drains all thirteen counters. Most logging methods write whenever
 * they are called; only the two prewarm messages check the profiling switch.
 */
package org.galderen.jeirewired.neo262.shared.jeirewired;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.LongAdder;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class SearchDiagnostics {
    private static final Logger LOGGER = LogManager.getLogger("JEI Rewired");
    private static final boolean PROFILE_SEARCH = Boolean.getBoolean("jeirewired.profileSearch");
    private static final boolean CACHE_ENABLED = !Boolean.getBoolean("jeirewired.disableCache");
    private static final boolean INDEX_PARALLEL_ENABLED = !Boolean.getBoolean("jeirewired.disableIndexParallel");
    /**
     * Thirty seconds in nanoseconds, compared against differences of System.nanoTime values.
     */
    private static final long REPORT_INTERVAL_NANOS = 30_000_000_000L;
    /**
     * Holds the System.nanoTime value of the last summary. It starts at zero and is claimed by
     * compareAndSet, so only one thread prints each summary.
     */
    private static final AtomicLong LAST_REPORT = new AtomicLong();
    /**
     * LongAdder keeps increments from many threads cheap. Each counter holds the counts since the
     * last summary and is reset when that summary is printed.
     */
    private static final LongAdder CACHE_HITS = new LongAdder();
    private static final LongAdder CACHE_MISSES = new LongAdder();
    private static final LongAdder CACHE_STORES = new LongAdder();
    private static final LongAdder SERIAL_CALLS = new LongAdder();
    /**
     * Total nanoseconds across serial calls, divided by SERIAL_CALLS to give the reported average.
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

    /**
     * Gates every counter method. SearchIntersection also uses it to skip reading System.nanoTime
     * when profiling is off.
     */
    public static boolean enabled() {
        return PROFILE_SEARCH;
    }

    /**
     * millis treats start as a nanosecond duration, not a timestamp, so callers must pass an
     * elapsed time.
     */
    public static void coldToken(final String text, final int size, final long start) {
        LOGGER.info("Cold search token: token={} matches={} elapsed={}ms", text, size, millis(start));
    }

    public static void coldStore(final String text, final long start) {
        LOGGER.info("Cold search cache store: token={} elapsed={}ms", text, millis(start));
    }

    public static boolean cacheEnabled() {
        return CACHE_ENABLED;
    }

    public static boolean indexParallelEnabled() {
        return INDEX_PARALLEL_ENABLED;
    }

    /**
     * Zeroing the timestamp makes reportIfDue measure from the nanoTime origin rather than from
     * the previous summary, so a summary prints whenever that difference reaches 30 seconds. It
     * does nothing while profiling is off.
     */
    public static void reportNow() {
        if (!enabled()) return;
        LAST_REPORT.set(0L);
        reportIfDue();
    }

    public static void cacheHit() {
        if (!enabled()) return;
        CACHE_HITS.increment();
        reportIfDue();
    }

    public static void cacheMiss() {
        if (!enabled()) return;
        CACHE_MISSES.increment();
        reportIfDue();
    }

    public static void cacheStore() {
        if (!enabled()) return;
        CACHE_STORES.increment();
        reportIfDue();
    }

    /**
     * elapsed is in nanoseconds; SearchIntersection passes the time that one intersect call took.
     */
    public static void serial(final long elapsed) {
        if (!enabled()) return;
        SERIAL_CALLS.increment();
        SERIAL_NANOS.add(elapsed);
        reportIfDue();
    }

    /**
     * Unlike the cache and serial counters, this counter and the sorted and final-list counters
     * never trigger a summary themselves. Their counts wait for the next call that does.
     */
    public static void singleSetFastPath() {
        if (enabled()) SINGLE_SET_FAST_PATHS.increment();
    }

    /**
     * candidates is accumulated so the summary can show how many elements the reused sorted
     * subsets covered in the window.
     */
    public static void sortedReuse(final long candidates) {
        if (!enabled()) return;
        SORT_REUSE_HITS.increment();
        SORT_REUSED_CANDIDATES.add(candidates);
    }

    public static void sortedRebuild(final long candidates) {
        if (enabled()) SORT_REBUILD_CALLS.increment();
    }

    public static void sortedStore(final long candidates) {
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

    public static void sortedPrewarm(final int candidates, final long elapsed) {
        if (enabled()) LOGGER.info("Initial JEI list order prewarmed: candidates={} elapsed={}ms", candidates, millis(elapsed));
    }

    public static void sortedPrewarmFailure(final Throwable throwable) {
        if (enabled()) LOGGER.warn("JEI initial list order prewarm failed; the normal sorting path will be used", throwable);
    }

    public static void indexBuild(
            final int entries,
            final int prefixes,
            final long snapshot,
            final long foreground,
            final String mode
    ) {
        LOGGER.info(
                "Search index build: foregroundEntries={} prefixes={} foreground={}ms waited={}ms route={}",
                entries,
                prefixes,
                millis(snapshot),
                millis(foreground),
                mode
        );
    }

    public static void indexSetupDetails(
            final long sourceSnapshot,
            final long sourceRebuild,
            final long modNames,
            final long optionalFallbacks,
            final long total
    ) {
        // Other is whatever time the four named phases don't account for, clamped at zero in case
        // they add up to more than total. Example: a total of 10_000_000 and parts summing to
        // 9_000_000 give other 1_000_000, logged as 1.000ms.
        final long other = Math.max(
                0L,
                total - sourceSnapshot - sourceRebuild - modNames - optionalFallbacks
        );
        LOGGER.info(
                "Search index setup detail: source-snapshot={}ms source-sharding={}ms mod-names={}ms tag-fallback={}ms other={}ms total={}ms",
                millis(sourceSnapshot),
                millis(sourceRebuild),
                millis(modNames),
                millis(optionalFallbacks),
                millis(other),
                millis(total)
        );
    }

    public static void indexBuildReady(final int entries, final long total, final boolean temporary) {
        LOGGER.info("Search index ready: entries={} total={}ms fallback={}", entries, millis(total), temporary);
    }

    public static void indexPrefixBuild(final String prefix, final long entries, final long total) {
        LOGGER.info("Search index prefix: id={} entries={} elapsed={}ms", prefix, entries, millis(total));
    }

    public static void indexPrefixSetupDetail(
            final String prefix,
            final int size,
            final long extraction,
            final long allocation,
            final long total
    ) {
        LOGGER.info(
                "Search index prefix setup: id={} entries={} strings={}ms buffers={}ms setup={}ms",
                prefix,
                size,
                millis(extraction),
                millis(allocation),
                millis(total)
        );
    }

    public static void elementSearchBuild(
            final long setup,
            final long uidLookup,
            final long uidMapWriting
    ) {
        LOGGER.info(
                "ElementSearch foreground: index-setup={}ms uid-lookups={}ms uid-map-writes={}ms",
                millis(setup),
                millis(uidLookup),
                millis(uidMapWriting)
        );
    }

    public static void ingredientFilterInit(
            final long total,
            final long settings,
            final int visible,
            final long cachePrewarm
    ) {
        LOGGER.info(
                "IngredientFilter constructor: total={}ms hidden-state={}ms captured-visible={} sort-prewarm-submit={}ms",
                millis(total),
                millis(settings),
                visible,
                millis(cachePrewarm)
        );
    }

    public static void initialWarmSearch(final String query, final long elapsed) {
        LOGGER.info("Initial search warmup: query={} elapsed={}ms", query, millis(elapsed));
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
     * Returns early unless 30 seconds have passed since LAST_REPORT and this thread wins the
     * compareAndSet. A thread that loses the race leaves the summary to the winner, so each window
     * is printed once.
     */
    private static void reportIfDue() {
        final long now = System.nanoTime();
        final long last = LAST_REPORT.get();
        if (now - last < REPORT_INTERVAL_NANOS || !LAST_REPORT.compareAndSet(last, now)) return;

        // sumThenReset reads and clears each counter, so the next summary covers only the
        // following window.
        final long serialCalls = SERIAL_CALLS.sumThenReset();
        final long fastPaths = SINGLE_SET_FAST_PATHS.sumThenReset();
        final long sortHits = SORT_REUSE_HITS.sumThenReset();
        final long sortRebuilds = SORT_REBUILD_CALLS.sumThenReset();
        final long sortStores = SORT_SNAPSHOT_STORES.sumThenReset();
        final long sortCandidates = SORT_REUSED_CANDIDATES.sumThenReset();
        final long finalHits = FINAL_LIST_CACHE_HITS.sumThenReset();
        final long finalMisses = FINAL_LIST_CACHE_MISSES.sumThenReset();
        final long finalStores = FINAL_LIST_CACHE_STORES.sumThenReset();
        final long serialNanos = SERIAL_NANOS.sumThenReset();
        final long qapiHits = CACHE_HITS.sumThenReset();
        final long qapiMisses = CACHE_MISSES.sumThenReset();
        final long qapiStores = CACHE_STORES.sumThenReset();
        LOGGER.info(
                "Search profile (30s): QAPI token cache hits={} misses={} stores={}; final ingredient list cache hits={} misses={} stores={}; one-token copy-free calls={}; sorted subset reuses={} candidates={} rebuilds={} snapshots={}; intersection calls={} avg={}ms",
                qapiHits,
                qapiMisses,
                qapiStores,
                finalHits,
                finalMisses,
                finalStores,
                fastPaths,
                sortHits,
                sortCandidates,
                sortRebuilds,
                sortStores,
                serialCalls,
                averageMillis(serialNanos, serialCalls)
        );
    }

    /**
     * Gives the average milliseconds per call to three decimals. Zero calls print 0.000 instead of
     * dividing by zero. Example: 6_000_000 ns over 4 calls gives 1.500.
     */
    private static String averageMillis(final long nanos, final long calls) {
        return calls == 0 ? "0.000" : String.format(Locale.ROOT, "%.3f", nanos / 1_000_000.0 / calls);
    }

    /**
     * Locale.ROOT keeps the decimal point a dot whatever the default locale is. Example: 1_234_567
     * ns formats as 1.235.
     */
    private static String millis(final long nanos) {
        return String.format(Locale.ROOT, "%.3f", nanos / 1_000_000.0);
    }
}
