/*
 * Generates synthetic item infos, builds seven prefixed search indexes from them in several ways,
 * and times and cross-checks those builds and their queries. run warms both paths, then treats the
 * serial build from buildJeiSerial as the expected index that every other path must match,
 * comparing elements by identity through verifyEquivalent, verifyLateWrites and
 * measureBuildingQueryBatch. The SearchIndexBuilder path is timed twice per run: once when
 * buildForSearchBenchmark returns and once after awaitReadyForBenchmark. The optional sweeps and
 * the building-query benchmark change the JVM-wide jeirewired.indexWorkers and
 * jeirewired.indexShardsPerPrefix properties and restore them in finally blocks, so any build
 * started while they run reads the sweep values.
 */
package org.galderen.jeirewired;

import java.lang.ref.Reference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinTask;
import java.util.function.Supplier;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.api.runtime.IIngredientManager;
import mezz.jei.api.search.ISearchStorage;
import mezz.jei.api.search.ISearchStorageBuilder;
import mezz.jei.api.search.ISearchStorageBuilderFactory;
import mezz.jei.common.config.IIngredientFilterConfig;
import mezz.jei.common.search.BakedSubstringIndexBuilder;
import mezz.jei.common.search.LimitedStringStorageBuilder;
import mezz.jei.common.search.PrefixInfo;
import mezz.jei.common.search.PrefixedSearchable;
import mezz.jei.common.search.SearchMode;
import mezz.jei.gui.ingredients.IListElement;
import mezz.jei.gui.ingredients.IListElementInfo;

import net.minecraft.resources.ResourceLocation;

import org.galderen.quantified.api.QuantifiedAPI;
import org.galderen.shared.jeirewired.SearchIndexBuilder;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Benchmark for building and querying JEI search indexes.
 */
public final class SearchIndexBuildBenchmark {
    /**
     * One logger for every result line and config line this benchmark prints.
     */
    private static final Logger LOGGER = LogManager.getLogger("JEI Rewired");
    /**
     * PREFIX_COUNT is the index shared by PREFIX_NAMES, PREFIX_CHARS and the seven string groups
     * of each item in createInfos; createPrefixes reads all three with the same index, so they
     * must stay the same length.
     */
    private static final int PREFIX_COUNT = 7;
    /**
     * Nine is odd, so medianMillis takes the true middle sample: after sorting nine values it
     * reads index 9 / 2 = 4.
     */
    private static final int MEASURED_RUNS = 9;
    /**
     * Each measureQueries pass runs 25 batches with one query per prefix, so one sample is 25 * 7
     * = 175 queries. The query picked for a prefix cycles through that prefix's list by batch
     * position.
     */
    private static final int QUERY_BATCHES = 25;
    /**
     * Worker counts tried by benchmarkWorkerSweep. Each one is also capped at availableProcessors
     * - 1, with a minimum of 1, for the shard count and the logged value.
     */
    private static final int[] WORKER_SWEEP = {1, 2, 4, 8, 12, 15};
    /**
     * Shard counts per prefix tried by benchmarkShardSweep, all with the same worker count.
     */
    private static final int[] SHARD_SWEEP = {1, 2, 4, 8};

    /**
     * Used in error messages looked up by prefix position, so a failure names the prefix whose
     * storage differed.
     */
    private static final String[] PREFIX_NAMES = {
        "names",
        "mod_names",
        "tags",
        "tooltips",
        "creative_tabs",
        "colors",
        "identifiers"
    };

    /**
     * Prefix characters in the same order as the names. Index 0 uses '\0', and '$' at index 3 is
     * the prefix that buildJeiOptimizerFull builds apart from the others.
     */
    private static final char[] PREFIX_CHARS = {
        '\0',
        '@',
        '#',
        '$',
        '%',
        '^',
        '&'
    };

    /**
     * Only static entry points are used, so no instances are made.
     */
    private SearchIndexBuildBenchmark() {
    }

    /**
     * Runs only when the boolean system property is true. The item count falls back to 16000 when
     * its integer property is missing or not a number.
     */
    public static void runIfRequested() {
        if (Boolean.getBoolean("jeirewired.benchmarkIndexBuild")) {
            run(Integer.getInteger("jeirewired.benchmarkIndexBuildItems", 16000));
        }
    }

    /**
     * A non-numeric first argument makes Integer.parseInt throw before any index is built, after
     * the registerV2 call has already run.
     */
    public static void main(String[] args) {
        QuantifiedAPI.registerV2("jeirewired", "JEI Rewired", "1.0.0");
        int itemCount = args.length == 0 ? 16000 : Integer.parseInt(args[0]);
        run(itemCount);
    }

    /**
     * Workers and shards are computed here only for the config log line; the builder is left to
     * read its own properties when it builds.
     */
    private static void run(int itemCount) {
        int workers = SearchIndexBuilder.effectiveWorkerCount(itemCount);
        int shards = SearchIndexBuilder.shardCount(workers, itemCount);
        LOGGER.info(
            "JEI index benchmark config: customGram={} workers={} shardsPerPrefix={} gramMapCapacityDivisor={} pipeline={}",
            System.getProperty("jeirewired.customGramIndex", "true"),
            workers,
            shards,
            System.getProperty("jeirewired.gramMapCapacityDivisor", "8"),
            System.getProperty("jeirewired.indexPipeline", "true")
        );
        // The typed list is kept because later steps read strings() and items 0 and 37 from it.
        // The widened copy is what the index builders take.
        List<BenchmarkInfo> benchmarkInfos = createInfos(itemCount);
        List<IListElementInfo<?>> infos = new ArrayList<>(benchmarkInfos);
        List<PrefixInfo<IListElementInfo<?>, IListElement<?>>> prefixes = createPrefixes();

        // Five warm-up rounds swap which path runs first: even rounds run serial then rewired, odd
        // rounds run rewired then serial, so neither path always gets the later, warmer slot.
        for (int i = 0; i < 5; i++) {
            if ((i & 1) == 0) {
                buildJeiSerial(prefixes, infos);
                buildRewiredReady(prefixes, infos);
            } else {
                buildRewiredReady(prefixes, infos);
                buildJeiSerial(prefixes, infos);
            }
        }

        // Opt-in heap measurement, run after warm-up and before the indexes used for verification
        // are built.
        if (Boolean.getBoolean("jeirewired.benchmarkIndexMemory")) {
            benchmarkRetainedIndexMemory(itemCount, prefixes, infos);
        }

        // This serial index is the expected result for every later equivalence check, including
        // the parallel-prefix, optimizer and sweep benchmarks.
        List<PrefixedSearchable<IListElementInfo<?>, IListElement<?>>> jeiSerialIndex = buildJeiSerial(prefixes, infos);
        List<PrefixedSearchable<IListElementInfo<?>, IListElement<?>>> rewiredIndex = buildRewiredReady(prefixes, infos);
        // Verification runs before any timing, so a path that gives different results throws
        // before medians are logged as passed.
        verifyEquivalent(jeiSerialIndex, rewiredIndex);
        verifyLateWrites(prefixes, infos, benchmarkInfos);

        ArrayList<Long> jeiSerialTimes = new ArrayList<>(MEASURED_RUNS);
        ArrayList<Long> rewiredForegroundTimes = new ArrayList<>(MEASURED_RUNS);
        ArrayList<Long> rewiredReadyTimes = new ArrayList<>(MEASURED_RUNS);
        int readyAtReturnCount = 0;
        // The same alternation as the warm-up, with a GC request before each pair so garbage from
        // one pair is less likely to be collected during the next.
        for (int i = 0; i < MEASURED_RUNS; i++) {
            System.gc();
            if ((i & 1) == 0) {
                jeiSerialTimes.add(measure(() -> buildJeiSerial(prefixes, infos)));
                BuildMeasurement measurement = measureRewired(prefixes, infos);
                rewiredForegroundTimes.add(measurement.foregroundNanos());
                rewiredReadyTimes.add(measurement.readyNanos());
                // Counts runs where hasBuiltIndexesForBenchmark was already true when the build
                // call returned, reported as a count out of MEASURED_RUNS.
                if (measurement.readyAtReturn()) {
                    readyAtReturnCount++;
                }
            } else {
                BuildMeasurement measurement = measureRewired(prefixes, infos);
                rewiredForegroundTimes.add(measurement.foregroundNanos());
                rewiredReadyTimes.add(measurement.readyNanos());
                if (measurement.readyAtReturn()) {
                    readyAtReturnCount++;
                }
                jeiSerialTimes.add(measure(() -> buildJeiSerial(prefixes, infos)));
            }
        }

        // The median is taken here because medianMillis sorts the list in place and the serial
        // times are not used again.
        double jeiSerialMedianMillis = medianMillis(jeiSerialTimes);
        logBuildComparison(
            itemCount,
            jeiSerialMedianMillis,
            rewiredForegroundTimes,
            rewiredReadyTimes,
            readyAtReturnCount
        );
        // The remaining benchmarks reuse the serial index as their expected result instead of
        // building a new one.
        benchmarkParallelPrefixBuild(itemCount, prefixes, infos, jeiSerialIndex);
        benchmarkQueries(jeiSerialIndex, rewiredIndex, benchmarkInfos);
        if (Boolean.getBoolean("jeirewired.benchmarkPendingQueries")) {
            benchmarkBuildingQueries(prefixes, infos, jeiSerialIndex, benchmarkInfos);
        }
        if (Boolean.getBoolean("jeirewired.benchmarkWorkerSweep")) {
            benchmarkWorkerSweep(itemCount, prefixes, infos, jeiSerialIndex, benchmarkInfos);
        }
        if (Boolean.getBoolean("jeirewired.benchmarkShardSweep")) {
            benchmarkShardSweep(itemCount, prefixes, infos, jeiSerialIndex, benchmarkInfos);
        }
    }

    /**
     * Compares a build that runs one common-pool task per prefix against the rewired build, then
     * moves on to the optimizer-shaped comparison. Three warm-up pairs come before the nine
     * alternating measured pairs.
     */
    private static void benchmarkParallelPrefixBuild(
        int itemCount,
        List<PrefixInfo<IListElementInfo<?>, IListElement<?>>> prefixes,
        Collection<IListElementInfo<?>> infos,
        List<PrefixedSearchable<IListElementInfo<?>, IListElement<?>>> expected
    ) {
        for (int i = 0; i < 3; i++) {
            buildJeiParallelPrefixes(prefixes, infos);
            buildRewiredReady(prefixes, infos);
        }
        ArrayList<Long> referenceTimes = new ArrayList<>(MEASURED_RUNS);
        ArrayList<Long> rewiredTimes = new ArrayList<>(MEASURED_RUNS);
        for (int i = 0; i < MEASURED_RUNS; i++) {
            System.gc();
            if ((i & 1) == 0) {
                referenceTimes.add(measure(() -> buildJeiParallelPrefixes(prefixes, infos)));
                rewiredTimes.add(measure(() -> buildRewiredReady(prefixes, infos)));
            } else {
                rewiredTimes.add(measure(() -> buildRewiredReady(prefixes, infos)));
                referenceTimes.add(measure(() -> buildJeiParallelPrefixes(prefixes, infos)));
            }
        }
        // Indexes built outside the timed runs are checked against the serial result, so a wrong
        // parallel build throws before its timing is logged.
        List<PrefixedSearchable<IListElementInfo<?>, IListElement<?>>> referenceIndex = buildJeiParallelPrefixes(prefixes, infos);
        List<PrefixedSearchable<IListElementInfo<?>, IListElement<?>>> rewiredIndex = buildRewiredReady(prefixes, infos);
        verifyEquivalent(expected, referenceIndex);
        verifyEquivalent(expected, rewiredIndex);
        double referenceMedian = medianMillis(referenceTimes);
        double rewiredMedian = medianMillis(rewiredTimes);
        // Percent change relative to the reference. With a 20 ms reference and a 15 ms rewired
        // median: (20 - 15) * 100 / 20 = 25. A slower rewired build gives a negative value, and a
        // zero reference gives 0 instead of dividing by zero.
        double improvement = referenceMedian == 0.0 ? 0.0 : ((referenceMedian - rewiredMedian) * 100.0) / referenceMedian;
        LOGGER.info(
            "JEI parallel-prefix reference: items={} prefixes={} commonPoolParallelism={} prefixMedian={}ms rewiredMedian={}ms change={}% correctness=passed",
            itemCount,
            prefixes.size(),
            ForkJoinPool.getCommonPoolParallelism(),
            format(referenceMedian),
            format(rewiredMedian),
            format(improvement)
        );
        benchmarkJeiOptimizerFull(itemCount, prefixes, infos, expected);
    }

    /**
     * The same warm-up, alternating measurement and verification pattern as the parallel-prefix
     * comparison, but against buildJeiOptimizerFull.
     */
    private static void benchmarkJeiOptimizerFull(
        int itemCount,
        List<PrefixInfo<IListElementInfo<?>, IListElement<?>>> prefixes,
        Collection<IListElementInfo<?>> infos,
        List<PrefixedSearchable<IListElementInfo<?>, IListElement<?>>> expected
    ) {
        for (int i = 0; i < 3; i++) {
            buildJeiOptimizerFull(prefixes, infos);
            buildRewiredReady(prefixes, infos);
        }
        ArrayList<Long> jeiOptimizerTimes = new ArrayList<>(MEASURED_RUNS);
        ArrayList<Long> rewiredTimes = new ArrayList<>(MEASURED_RUNS);
        for (int i = 0; i < MEASURED_RUNS; i++) {
            System.gc();
            if ((i & 1) == 0) {
                jeiOptimizerTimes.add(measure(() -> buildJeiOptimizerFull(prefixes, infos)));
                rewiredTimes.add(measure(() -> buildRewiredReady(prefixes, infos)));
            } else {
                rewiredTimes.add(measure(() -> buildRewiredReady(prefixes, infos)));
                jeiOptimizerTimes.add(measure(() -> buildJeiOptimizerFull(prefixes, infos)));
            }
        }
        List<PrefixedSearchable<IListElementInfo<?>, IListElement<?>>> referenceIndex = buildJeiOptimizerFull(prefixes, infos);
        List<PrefixedSearchable<IListElementInfo<?>, IListElement<?>>> rewiredIndex = buildRewiredReady(prefixes, infos);
        verifyEquivalent(expected, referenceIndex);
        verifyEquivalent(expected, rewiredIndex);
        double referenceMedian = medianMillis(jeiOptimizerTimes);
        double rewiredMedian = medianMillis(rewiredTimes);
        double improvement = referenceMedian == 0.0 ? 0.0 : ((referenceMedian - rewiredMedian) * 100.0) / referenceMedian;
        // Recomputes the worker count with the same formula as buildJeiOptimizerFull so the log
        // shows what it used. Without the property, 8 processors give 6 workers, and 2 processors
        // give 0, raised to 1.
        int workers = Math.max(1, Integer.getInteger("jeirewired.optimizerWorkers", Runtime.getRuntime().availableProcessors() - 2));
        LOGGER.info(
            "JEIOptimizer-shaped PARALLEL_FULL local reference: items={} prefixes={} workers={} referenceMedian={}ms rewiredMedian={}ms change={}% correctness=passed",
            itemCount,
            prefixes.size(),
            workers,
            format(referenceMedian),
            format(rewiredMedian),
            format(improvement)
        );
    }

    /**
     * Builds the '$' prefix on the calling thread while the other prefixes run in a dedicated
     * ForkJoinPool. Without a '$' prefix, every prefix is built serially and no pool is created.
     */
    private static List<PrefixedSearchable<IListElementInfo<?>, IListElement<?>>> buildJeiOptimizerFull(
        List<PrefixInfo<IListElementInfo<?>, IListElement<?>>> prefixes,
        Collection<IListElementInfo<?>> infos
    ) {
        // The array lets buildSinglePrefixParallel address infos by index from parallel tasks.
        IListElementInfo<?>[] infoArray = infos.toArray(IListElementInfo[]::new);
        // Results are written by prefix position, so the returned list keeps the order of prefixes
        // whatever order the tasks finish in. Each task writes only its own slot.
        @SuppressWarnings({"unchecked", "rawtypes"})
        PrefixedSearchable<IListElementInfo<?>, IListElement<?>>[] result = new PrefixedSearchable[prefixes.size()];
        // Positions of every prefix except '$'. These are the only ones handed to the pool.
        ArrayList<Integer> workerPrefixes = new ArrayList<>(prefixes.size());
        boolean tooltipPresent = false;
        for (int i = 0; i < prefixes.size(); i++) {
            if (prefixes.get(i).getPrefix() == '$') {
                tooltipPresent = true;
            } else {
                workerPrefixes.add(i);
            }
        }
        if (!tooltipPresent) {
            ArrayList<PrefixedSearchable<IListElementInfo<?>, IListElement<?>>> list = new ArrayList<>(prefixes.size());
            for (PrefixInfo<IListElementInfo<?>, IListElement<?>> prefix : prefixes) {
                list.add(buildSinglePrefix(prefix, infos));
            }
            return list;
        }
        int optimizerWorkers = Math.max(1, Integer.getInteger("jeirewired.optimizerWorkers", Runtime.getRuntime().availableProcessors() - 2));
        // A new pool for each call, sized from the property or processors - 2 (at least 1), and
        // shut down in the finally block even if a build throws.
        ForkJoinPool pool = new ForkJoinPool(optimizerWorkers);
        try {
            // Running the parallel stream from a task submitted to this pool makes its subtasks
            // run in this pool rather than the common pool, so optimizerWorkers bounds the build's
            // parallelism.
            ForkJoinTask<?> task = pool.submit(() -> workerPrefixes.parallelStream().forEach(index -> {
                PrefixInfo<IListElementInfo<?>, IListElement<?>> prefix = prefixes.get(index);
                // Prefixes also split their string extraction only when there are more workers
                // than pool prefixes. With six non-'$' prefixes, 14 workers gives true; 6 workers
                // gives false, because 6 > 6 fails.
                boolean parallelExtraction = optimizerWorkers > workerPrefixes.size();
                result[index] = parallelExtraction
                    ? buildSinglePrefixParallel(prefix, infoArray)
                    : buildSinglePrefix(prefix, infos);
            }));
            // Looks up the '$' position again. The flag above guarantees a match, so the index is
            // never -1 here.
            int tooltipIndex = -1;
            for (int i = 0; i < prefixes.size(); i++) {
                if (prefixes.get(i).getPrefix() == '$') {
                    tooltipIndex = i;
                    break;
                }
            }
            // The '$' build runs on the caller at the same time as the pool task, so the slowest
            // prefix overlaps with the others.
            result[tooltipIndex] = buildSinglePrefix(prefixes.get(tooltipIndex), infos);
            // join waits for every pool prefix before the array is read, and task completion makes
            // the pool threads' writes to result visible to this thread.
            task.join();
            ArrayList<PrefixedSearchable<IListElementInfo<?>, IListElement<?>>> list = new ArrayList<>(result.length);
            Collections.addAll(list, result);
            return list;
        } finally {
            pool.shutdown();
        }
    }

    /**
     * Parallel counterpart of buildSinglePrefix. Only the getStrings calls run in parallel. The
     * puts still happen on one thread in info order, so the builder receives the same sequence of
     * puts as in the serial version.
     */
    @SuppressWarnings("unchecked")
    private static PrefixedSearchable<IListElementInfo<?>, IListElement<?>> buildSinglePrefixParallel(
        PrefixInfo<IListElementInfo<?>, IListElement<?>> prefixInfo,
        IListElementInfo<?>[] infos
    ) {
        ISearchStorageBuilder<IListElement<?>> builder = prefixInfo.createStorageBuilder();
        if (prefixInfo.getMode() != SearchMode.DISABLED) {
            // Generic array creation needs the unchecked suppression above; each slot holds one
            // info's strings.
            Collection<String>[] strings = new Collection[infos.length];
            // Each index writes a distinct slot, so the parallel writes never touch the same
            // element. The terminal forEach returns only after all of them finish.
            IntStream.range(0, infos.length).parallel().forEach(index -> strings[index] = prefixInfo.getStrings(infos[index]));
            for (int i = 0; i < infos.length; i++) {
                IListElement<?> element = infos[i].getElement();
                for (String string : strings[i]) {
                    // The same trim-and-skip rule as every build path: " sample " is stored as
                    // "sample", and a blank string is not stored.
                    String trimmed = string.trim();
                    if (!trimmed.isEmpty()) {
                        builder.put(trimmed, element);
                    }
                }
            }
        }
        return new PrefixedSearchable<>(builder.build(), prefixInfo);
    }

    /**
     * Starts one common-pool task per prefix, then joins them in submission order, so the list
     * matches prefixes. A failing build surfaces from join as a CompletionException.
     */
    private static List<PrefixedSearchable<IListElementInfo<?>, IListElement<?>>> buildJeiParallelPrefixes(
        List<PrefixInfo<IListElementInfo<?>, IListElement<?>>> prefixes,
        Collection<IListElementInfo<?>> infos
    ) {
        ArrayList<CompletableFuture<PrefixedSearchable<IListElementInfo<?>, IListElement<?>>>> futures = new ArrayList<>(prefixes.size());
        for (PrefixInfo<IListElementInfo<?>, IListElement<?>> prefix : prefixes) {
            futures.add(CompletableFuture.supplyAsync(() -> buildSinglePrefix(prefix, infos)));
        }
        ArrayList<PrefixedSearchable<IListElementInfo<?>, IListElement<?>>> result = new ArrayList<>(prefixes.size());
        for (CompletableFuture<PrefixedSearchable<IListElementInfo<?>, IListElement<?>>> future : futures) {
            result.add(future.join());
        }
        return result;
    }

    /**
     * Builds one prefix's storage from every info. A DISABLED prefix still produces an empty
     * storage, so the result keeps one entry per prefix and positions stay aligned with prefixes.
     */
    private static PrefixedSearchable<IListElementInfo<?>, IListElement<?>> buildSinglePrefix(
        PrefixInfo<IListElementInfo<?>, IListElement<?>> prefixInfo,
        Collection<IListElementInfo<?>> infos
    ) {
        ISearchStorageBuilder<IListElement<?>> builder = prefixInfo.createStorageBuilder();
        if (prefixInfo.getMode() != SearchMode.DISABLED) {
            for (IListElementInfo<?> info : infos) {
                Collection<String> strings = prefixInfo.getStrings(info);
                IListElement<?> element = info.getElement();
                for (String string : strings) {
                    String trimmed = string.trim();
                    if (!trimmed.isEmpty()) {
                        builder.put(trimmed, element);
                    }
                }
            }
        }
        return new PrefixedSearchable<>(builder.build(), prefixInfo);
    }

    /**
     * Keeps the worker count fixed and varies only the shards per prefix. For each setting it
     * times builds, checks correctness, and times queries on the resulting index.
     */
    private static void benchmarkShardSweep(
        int itemCount,
        List<PrefixInfo<IListElementInfo<?>, IListElement<?>>> prefixes,
        Collection<IListElementInfo<?>> infos,
        List<PrefixedSearchable<IListElementInfo<?>, IListElement<?>>> expected,
        List<BenchmarkInfo> benchmarkInfos
    ) {
        // Saves the current values, which may be null, so the finally block can put back exactly
        // what was there before.
        String previousWorkers = System.getProperty("jeirewired.indexWorkers");
        String previousShards = System.getProperty("jeirewired.indexShardsPerPrefix");
        int workers = SearchIndexBuilder.effectiveWorkerCount(infos.size());
        // Used only for logging. If effectiveWorkerCount returned 15 on 8 processors, this gives
        // min(15, 7) = 7, and a setting of 8 shards is then logged as min(7, 8) = 7.
        int effectiveWorkers = Math.min(workers, Math.max(1, Runtime.getRuntime().availableProcessors() - 1));
        try {
            // The property is set once, outside the loop, so every shard setting shares the same
            // worker count.
            System.setProperty("jeirewired.indexWorkers", Integer.toString(workers));
            for (int shards : SHARD_SWEEP) {
                System.setProperty("jeirewired.indexShardsPerPrefix", Integer.toString(shards));
                // Two unmeasured builds after each property change let the new shard layout warm
                // up before it is timed.
                for (int i = 0; i < 2; i++) {
                    System.gc();
                    measureRewired(prefixes, infos);
                }
                ArrayList<Long> foregroundTimes = new ArrayList<>(MEASURED_RUNS);
                ArrayList<Long> readyTimes = new ArrayList<>(MEASURED_RUNS);
                int readyAtReturnCount = 0;
                for (int i = 0; i < MEASURED_RUNS; i++) {
                    System.gc();
                    BuildMeasurement measurement = measureRewired(prefixes, infos);
                    foregroundTimes.add(measurement.foregroundNanos());
                    readyTimes.add(measurement.readyNanos());
                    if (measurement.readyAtReturn()) {
                        readyAtReturnCount++;
                    }
                }
                // Each shard setting is checked against the serial index before its timings are
                // logged as passed.
                List<PrefixedSearchable<IListElementInfo<?>, IListElement<?>>> rewiredIndex = buildRewiredReady(prefixes, infos);
                verifyEquivalent(expected, rewiredIndex);
                // The queries have the same content for every setting; the three unmeasured passes
                // warm up query code on this particular index.
                List<List<String>> queries = createQueries(benchmarkInfos);
                for (int i = 0; i < 3; i++) {
                    measureQueries(rewiredIndex, queries);
                }
                ArrayList<Long> queryTimes = new ArrayList<>(MEASURED_RUNS);
                for (int i = 0; i < MEASURED_RUNS; i++) {
                    queryTimes.add(measure(() -> measureQueries(rewiredIndex, queries)));
                }
                LOGGER.info(
                    "JEI index shard sweep: items={} workers={} shardsPerPrefix={} foregroundMedian={}ms readyMedian={}ms queryMedian={}ms readyAtReturn={}/{} correctness=passed",
                    itemCount,
                    effectiveWorkers,
                    Math.min(effectiveWorkers, shards),
                    format(medianMillis(foregroundTimes)),
                    format(medianMillis(readyTimes)),
                    format(medianMillis(queryTimes)),
                    readyAtReturnCount,
                    MEASURED_RUNS
                );
            }
        } finally {
            // Restores the properties even when verification throws partway through the sweep.
            restoreProperty("jeirewired.indexWorkers", previousWorkers);
            restoreProperty("jeirewired.indexShardsPerPrefix", previousShards);
        }
    }

    /**
     * A null previous value means the property was unset, so it is cleared instead of being set to
     * a string.
     */
    private static void restoreProperty(String key, String previousValue) {
        if (previousValue == null) {
            System.clearProperty(key);
        } else {
            System.setProperty(key, previousValue);
        }
    }

    /**
     * For each worker count, sets the matching shard count, times the serial and rewired builds in
     * alternating order, checks correctness and times queries, then logs one line per setting.
     */
    private static void benchmarkWorkerSweep(
        int itemCount,
        List<PrefixInfo<IListElementInfo<?>, IListElement<?>>> prefixes,
        Collection<IListElementInfo<?>> infos,
        List<PrefixedSearchable<IListElementInfo<?>, IListElement<?>>> expected,
        List<BenchmarkInfo> benchmarkInfos
    ) {
        String previousWorkers = System.getProperty("jeirewired.indexWorkers");
        String previousShards = System.getProperty("jeirewired.indexShardsPerPrefix");
        // The default worker and shard counts are computed once, before any property is changed,
        // so requestedShards is an upper bound that stays the same across the sweep.
        int requestedWorkers = SearchIndexBuilder.effectiveWorkerCount(infos.size());
        int requestedShards = SearchIndexBuilder.shardCount(requestedWorkers, itemCount);
        try {
            for (int workers : WORKER_SWEEP) {
                System.setProperty("jeirewired.indexWorkers", Integer.toString(workers));
                int capped = Math.min(workers, Math.max(1, Runtime.getRuntime().availableProcessors() - 1));
                // Shards never exceed the capped worker count. With requestedShards 8 on 8
                // processors (cap 7), 12 workers give 7 shards and 2 workers give 2 shards.
                int shards = Math.min(capped, requestedShards);
                System.setProperty("jeirewired.indexShardsPerPrefix", Integer.toString(shards));
                // Four warm-up pairs for each worker setting, alternating which build runs first.
                for (int i = 0; i < 4; i++) {
                    if ((i & 1) == 0) {
                        buildJeiSerial(prefixes, infos);
                        buildRewiredReady(prefixes, infos);
                    } else {
                        buildRewiredReady(prefixes, infos);
                        buildJeiSerial(prefixes, infos);
                    }
                }
                ArrayList<Long> jeiTimes = new ArrayList<>(MEASURED_RUNS);
                ArrayList<Long> foregroundTimes = new ArrayList<>(MEASURED_RUNS);
                ArrayList<Long> readyTimes = new ArrayList<>(MEASURED_RUNS);
                int readyAtReturnCount = 0;
                for (int i = 0; i < MEASURED_RUNS; i++) {
                    System.gc();
                    BuildMeasurement rewired;
                    if ((i & 1) == 0) {
                        jeiTimes.add(measure(() -> buildJeiSerial(prefixes, infos)));
                        rewired = measureRewired(prefixes, infos);
                    } else {
                        rewired = measureRewired(prefixes, infos);
                        jeiTimes.add(measure(() -> buildJeiSerial(prefixes, infos)));
                    }
                    foregroundTimes.add(rewired.foregroundNanos());
                    readyTimes.add(rewired.readyNanos());
                    if (rewired.readyAtReturn()) {
                        readyAtReturnCount++;
                    }
                }
                List<PrefixedSearchable<IListElementInfo<?>, IListElement<?>>> rewiredIndex = buildRewiredReady(prefixes, infos);
                verifyEquivalent(expected, rewiredIndex);
                List<List<String>> queries = createQueries(benchmarkInfos);
                for (int i = 0; i < 3; i++) {
                    measureQueries(rewiredIndex, queries);
                }
                ArrayList<Long> queryTimes = new ArrayList<>(MEASURED_RUNS);
                for (int i = 0; i < MEASURED_RUNS; i++) {
                    queryTimes.add(measure(() -> measureQueries(rewiredIndex, queries)));
                }
                double jeiMedian = medianMillis(jeiTimes);
                double readyMedian = medianMillis(readyTimes);
                // The percent change compares the serial median with the ready median, i.e. the
                // time until the build was awaited, not the foreground time.
                double improvement = jeiMedian == 0.0 ? 0.0 : ((jeiMedian - readyMedian) * 100.0) / jeiMedian;
                LOGGER.info(
                    "JEI index worker sweep: items={} workers={} shardsPerPrefix={} jeiMedian={}ms rewiredMedian={}ms change={}% foregroundMedian={}ms queryMedian={}ms readyAtReturn={}/{} correctness=passed",
                    itemCount,
                    capped,
                    shards,
                    format(jeiMedian),
                    format(readyMedian),
                    format(improvement),
                    format(medianMillis(foregroundTimes)),
                    format(medianMillis(queryTimes)),
                    readyAtReturnCount,
                    MEASURED_RUNS
                );
            }
        } finally {
            restoreProperty("jeirewired.indexWorkers", previousWorkers);
            restoreProperty("jeirewired.indexShardsPerPrefix", previousShards);
        }
    }

    /**
     * Takes three readings around one build: foreground is the time until buildForSearchBenchmark
     * returns, readiness is sampled right after that return, and ready is the time after
     * awaitReadyForBenchmark. Both times start from the same instant, so readyNanos is never less
     * than foregroundNanos.
     */
    private static BuildMeasurement measureRewired(
        List<PrefixInfo<IListElementInfo<?>, IListElement<?>>> prefixes,
        Collection<IListElementInfo<?>> infos
    ) {
        long started = System.nanoTime();
        List<PrefixedSearchable<IListElementInfo<?>, IListElement<?>>> result = SearchIndexBuilder.buildForSearchBenchmark(prefixes, infos);
        long foregroundNanos = System.nanoTime();
        boolean readyAtReturn = SearchIndexBuilder.hasBuiltIndexesForBenchmark(result);
        SearchIndexBuilder.awaitReadyForBenchmark(result);
        long readyNanos = System.nanoTime();
        return new BuildMeasurement(foregroundNanos - started, readyNanos - started, readyAtReturn);
    }

    /**
     * Awaits before returning, so measure() around this call covers the whole build, and callers
     * compare storages only after awaitReadyForBenchmark has returned.
     */
    private static List<PrefixedSearchable<IListElementInfo<?>, IListElement<?>>> buildRewiredReady(
        List<PrefixInfo<IListElementInfo<?>, IListElement<?>>> prefixes,
        Collection<IListElementInfo<?>> infos
    ) {
        List<PrefixedSearchable<IListElementInfo<?>, IListElement<?>>> result = SearchIndexBuilder.buildForSearchBenchmark(prefixes, infos);
        SearchIndexBuilder.awaitReadyForBenchmark(result);
        return result;
    }

    /**
     * Logs both rewired medians against the serial median, using the same percent formula as the
     * other comparisons.
     */
    private static void logBuildComparison(
        int itemCount,
        double jeiSerialMedianMillis,
        List<Long> rewiredForegroundTimes,
        List<Long> rewiredReadyTimes,
        int readyAtReturnCount
    ) {
        double rewiredForegroundMillis = medianMillis(rewiredForegroundTimes);
        double rewiredReadyMillis = medianMillis(rewiredReadyTimes);
        double foregroundImprovement = jeiSerialMedianMillis == 0.0
            ? 0.0
            : ((jeiSerialMedianMillis - rewiredForegroundMillis) * 100.0) / jeiSerialMedianMillis;
        double readyImprovement = jeiSerialMedianMillis == 0.0
            ? 0.0
            : ((jeiSerialMedianMillis - rewiredReadyMillis) * 100.0) / jeiSerialMedianMillis;

        // Entries are 11 per item because createInfos gives each item 2 + 1 + 2 + 2 + 2 + 1 + 1
        // strings across its seven groups. For 16000 items that is 176000.
        LOGGER.info(
            "JEI index build comparison: route=QAPI items={} prefixes={} entries={} jeiSerialMedian={}ms foregroundMedian={}ms readyMedian={}ms readyAtReturn={}/{} foregroundVsJei={}%; totalVsJei={}%; correctness=passed",
            itemCount,
            PREFIX_COUNT,
            itemCount * 11L,
            format(jeiSerialMedianMillis),
            format(rewiredForegroundMillis),
            format(rewiredReadyMillis),
            readyAtReturnCount,
            MEASURED_RUNS,
            format(foregroundImprovement),
            format(readyImprovement)
        );
    }

    /**
     * Every prefix is always ENABLED and reads its strings by position from the item's groups. The
     * info is cast to BenchmarkInfo, so only infos from createInfos can be indexed.
     */
    private static List<PrefixInfo<IListElementInfo<?>, IListElement<?>>> createPrefixes() {
        ArrayList<PrefixInfo<IListElementInfo<?>, IListElement<?>>> prefixes = new ArrayList<>(PREFIX_COUNT);
        for (int index = 0; index < PREFIX_COUNT; index++) {
            // A final copy of the loop index so the lambda reads the group for this prefix, not
            // the counter's later value.
            final int prefixIndex = index;
            prefixes.add(new PrefixInfo<>(
                PREFIX_NAMES[index],
                PREFIX_CHARS[index],
                () -> SearchMode.ENABLED,
                info -> ((BenchmarkInfo) info).strings().get(prefixIndex),
                storageFactory(index == 1 || index == 2 || index == 4 || index == 5 || index == 6)
            ));
        }
        return prefixes;
    }

    /**
     * Each create() call returns a new builder. Builders for prefixes 1, 2, 4, 5 and 6 wrap a
     * factory of BakedSubstringIndexBuilder instances in LimitedStringStorageBuilder; names and
     * tooltips use BakedSubstringIndexBuilder directly. The raw casts adapt these builders to the
     * requested element type.
     */
    private static ISearchStorageBuilderFactory storageFactory(boolean limitDuplicateStrings) {
        return new ISearchStorageBuilderFactory() {
            @Override
            @SuppressWarnings({"unchecked", "rawtypes"})
            public <T> ISearchStorageBuilder<T> create() {
                ISearchStorageBuilderFactory backingFactory = new ISearchStorageBuilderFactory() {
                    @Override
                    public <V> ISearchStorageBuilder<V> create() {
                        return (ISearchStorageBuilder) new BakedSubstringIndexBuilder();
                    }
                };
                return limitDuplicateStrings
                    ? (ISearchStorageBuilder) new LimitedStringStorageBuilder(backingFactory)
                    : (ISearchStorageBuilder) new BakedSubstringIndexBuilder();
            }
        };
    }

    /**
     * Produces deterministic items whose strings repeat on fixed cycles, so substring queries
     * match predictable groups. Item 37, for example, gets "sample_item_00037", "sample material
     * 5", "example mod 37", "sample tag 37", "sample tooltip 37", "sample tab 5", "color 5" and
     * "test:sample_item_37", because 37 % 16, 37 % 8 and 37 % 32 are all 5.
     */
    private static List<BenchmarkInfo> createInfos(int itemCount) {
        ArrayList<BenchmarkInfo> infos = new ArrayList<>(itemCount);
        for (int i = 0; i < itemCount; i++) {
            int namespace = i % 128;
            int tag = i % 64;
            int tab = i % 8;
            int color = i % 32;
            // Zero-padding to five digits makes "item_00037" a substring of item 37's name;
            // indexes of 100000 and above get more digits.
            String name = String.format(Locale.ROOT, "sample_item_%05d", i);
            infos.add(new BenchmarkInfo(i, List.of(
                List.of(name, "sample material " + (i % 16)),
                List.of("example mod " + namespace),
                List.of("sample tag " + tag, "material " + (i % 16)),
                List.of("sample tooltip " + (i % 256), "crafted from material " + (i % 16)),
                List.of("building blocks", "sample tab " + tab),
                List.of("color " + color),
                List.of("test:sample_item_" + i)
            )));
        }
        return infos;
    }

    /**
     * The reference build: one prefix at a time, each info in collection order, trimming and
     * skipping blank strings. It returns one storage per prefix in prefix order.
     */
    private static List<PrefixedSearchable<IListElementInfo<?>, IListElement<?>>> buildJeiSerial(
        List<PrefixInfo<IListElementInfo<?>, IListElement<?>>> prefixes,
        Collection<IListElementInfo<?>> infos
    ) {
        ArrayList<PrefixedSearchable<IListElementInfo<?>, IListElement<?>>> result = new ArrayList<>(prefixes.size());
        for (PrefixInfo<IListElementInfo<?>, IListElement<?>> prefixInfo : prefixes) {
            ISearchStorageBuilder<IListElement<?>> builder = prefixInfo.createStorageBuilder();
            if (prefixInfo.getMode() != SearchMode.DISABLED) {
                for (IListElementInfo<?> info : infos) {
                    Collection<String> strings = prefixInfo.getStrings(info);
                    IListElement<?> element = info.getElement();
                    for (String string : strings) {
                        String trimmed = string.trim();
                        if (!trimmed.isEmpty()) {
                            builder.put(trimmed, element);
                        }
                    }
                }
            }
            result.add(new PrefixedSearchable<>(builder.build(), prefixInfo));
        }
        return result;
    }

    /**
     * Compares two index lists position by position: first every element each storage holds, then
     * seven fixed queries, including an empty-result query and the one-letter "a". Element sets
     * are compared by identity, and a mismatch throws with counts and up to eight created indexes
     * on each side.
     */
    private static void verifyEquivalent(
        List<PrefixedSearchable<IListElementInfo<?>, IListElement<?>>> jei,
        List<PrefixedSearchable<IListElementInfo<?>, IListElement<?>>> rewired
    ) {
        if (jei.size() != rewired.size()) {
            throw new IllegalStateException("Search prefix count changed");
        }
        for (int i = 0; i < jei.size(); i++) {
            ISearchStorage<IListElement<?>> jeiStorage = jei.get(i).getSearchStorage();
            ISearchStorage<IListElement<?>> rewiredStorage = rewired.get(i).getSearchStorage();
            Set<IListElement<?>> jeiAll = collectAll(jeiStorage);
            Set<IListElement<?>> rewiredAll = collectAll(rewiredStorage);
            if (!sameIdentityMembers(jeiAll, rewiredAll)) {
                // PREFIX_NAMES is looked up by position, so the lists are expected to follow the
                // seven prefixes from createPrefixes.
                throw new IllegalStateException("Search index differs for prefix " + PREFIX_NAMES[i]);
            }
            for (String query : List.of("sample", "sam", "sample item", "material 0", "item_00037", "a", "nothing-matches-this")) {
                Set<IListElement<?>> jeiResult = collectMatches(jeiStorage, query);
                Set<IListElement<?>> rewiredResult = collectMatches(rewiredStorage, query);
                if (!sameIdentityMembers(jeiResult, rewiredResult)) {
                    throw new IllegalStateException(
                        "Search results differ for prefix " + PREFIX_NAMES[i] + " and query " + query
                        + ": expected=" + jeiResult.size()
                        + " actual=" + rewiredResult.size()
                        + " missing=" + sampleCreatedIndexes(jeiResult, rewiredResult)
                        + " extra=" + sampleCreatedIndexes(rewiredResult, jeiResult)
                    );
                }
            }
        }
    }

    /**
     * Builds new indexes so the shared expected index is not changed, then adds the string
     * "late-bound-rewired" for item 0's element to each storage after building. Both paths must
     * then return identical sets for the substring "late-bound" and for all elements.
     */
    private static void verifyLateWrites(
        List<PrefixInfo<IListElementInfo<?>, IListElement<?>>> prefixes,
        Collection<IListElementInfo<?>> infos,
        List<BenchmarkInfo> benchmarkInfos
    ) {
        List<PrefixedSearchable<IListElementInfo<?>, IListElement<?>>> jei = buildJeiSerial(prefixes, infos);
        List<PrefixedSearchable<IListElementInfo<?>, IListElement<?>>> rewired = buildRewiredReady(prefixes, infos);
        IListElement<?> lateElement = benchmarkInfos.get(0).getElement();
        for (int i = 0; i < jei.size(); i++) {
            ISearchStorage<IListElement<?>> jeiStorage = jei.get(i).getSearchStorage();
            ISearchStorage<IListElement<?>> rewiredStorage = rewired.get(i).getSearchStorage();
            jeiStorage.put("late-bound-rewired", lateElement);
            rewiredStorage.put("late-bound-rewired", lateElement);
            if (!sameIdentityMembers(collectMatches(jeiStorage, "late-bound"), collectMatches(rewiredStorage, "late-bound"))) {
                throw new IllegalStateException("Late additions differ for prefix " + PREFIX_NAMES[i]);
            }
            if (!sameIdentityMembers(collectAll(jeiStorage), collectAll(rewiredStorage))) {
                throw new IllegalStateException("Late additions changed all-elements results for prefix " + PREFIX_NAMES[i]);
            }
        }
    }

    /**
     * Warms both indexes with three query passes each, then takes nine alternating samples of a
     * full measureQueries pass and logs the two medians.
     */
    private static void benchmarkQueries(
        List<PrefixedSearchable<IListElementInfo<?>, IListElement<?>>> jei,
        List<PrefixedSearchable<IListElementInfo<?>, IListElement<?>>> rewired,
        List<BenchmarkInfo> infos
    ) {
        List<List<String>> queries = createQueries(infos);
        for (int i = 0; i < 3; i++) {
            measureQueries(jei, queries);
            measureQueries(rewired, queries);
        }
        ArrayList<Long> jeiSamples = new ArrayList<>(MEASURED_RUNS);
        ArrayList<Long> rewiredSamples = new ArrayList<>(MEASURED_RUNS);
        for (int i = 0; i < MEASURED_RUNS; i++) {
            if ((i & 1) == 0) {
                jeiSamples.add(measure(() -> measureQueries(jei, queries)));
                rewiredSamples.add(measure(() -> measureQueries(rewired, queries)));
            } else {
                rewiredSamples.add(measure(() -> measureQueries(rewired, queries)));
                jeiSamples.add(measure(() -> measureQueries(jei, queries)));
            }
        }
        double jeiMillis = medianMillis(jeiSamples);
        double rewiredMillis = medianMillis(rewiredSamples);
        logQueryComparison(jeiMillis, rewiredMillis);
    }

    private static void benchmarkRetainedIndexMemory(
        int itemCount,
        List<PrefixInfo<IListElementInfo<?>, IListElement<?>>> prefixes,
        Collection<IListElementInfo<?>> infos
    ) {
        // The serial index is measured first; each measurement clears its own index before the
        // next one starts.
        long jeiBytes = measureRetainedHeap(() -> buildJeiSerial(prefixes, infos));
        long rewiredBytes = measureRetainedHeap(() -> buildRewiredReady(prefixes, infos));
        // Percent reduction relative to serial; a zero serial reading gives 0. The per-item figure
        // divides by at least 1, so a zero item count does not divide by zero.
        double reduction = jeiBytes == 0 ? 0.0 : ((double) (jeiBytes - rewiredBytes) * 100.0) / (double) jeiBytes;
        LOGGER.info(
            "JEI retained index heap estimate: items={} prefixes={} jeiBytes={} rewiredBytes={} rewiredBytesPerItem={} change={}%",
            itemCount,
            prefixes.size(),
            jeiBytes,
            rewiredBytes,
            format((double) rewiredBytes / Math.max(1, itemCount)),
            format(reduction)
        );
    }

    /**
     * Estimates retained heap as used heap after the build minus used heap before it, each read
     * after a GC request. Other allocations or collections in between can skew the figure, and it
     * can even be negative.
     */
    private static long measureRetainedHeap(
        Supplier<List<PrefixedSearchable<IListElementInfo<?>, IListElement<?>>>> builder
    ) {
        forceGc();
        long before = usedHeapBytes();
        List<PrefixedSearchable<IListElementInfo<?>, IListElement<?>>> retained = builder.get();
        forceGc();
        long after = usedHeapBytes();
        // Keeps the built index reachable until after the second heap reading, so the collector
        // cannot reclaim it before it is counted.
        Reference.reachabilityFence(retained);
        // Dropping the reference and collecting again frees this index before the next measurement
        // starts.
        retained = null;
        forceGc();
        return after - before;
    }

    /**
     * Heap currently in use, found by subtracting free memory from the heap the JVM has reserved.
     */
    private static long usedHeapBytes() {
        Runtime runtime = Runtime.getRuntime();
        return runtime.totalMemory() - runtime.freeMemory();
    }

    /**
     * System.gc is only a request; the 100 ms sleep gives the collector time before the heap is
     * read. An interrupt sets the thread's flag again and ends the measurement with an exception.
     */
    private static void forceGc() {
        System.gc();
        try {
            Thread.sleep(100L);
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted during index memory measurement", exception);
        }
    }

    /**
     * Queries indexes while they may still be building, after delays of 0, 50 and 100 ms. It
     * compares normal queries on DeferredSearchStorage with getSearchResultsWithoutPartialIndexes,
     * and every answer must match the serial index.
     */
    private static void benchmarkBuildingQueries(
        List<PrefixInfo<IListElementInfo<?>, IListElement<?>>> prefixes,
        Collection<IListElementInfo<?>> infos,
        List<PrefixedSearchable<IListElementInfo<?>, IListElement<?>>> expected,
        List<BenchmarkInfo> benchmarkInfos
    ) {
        String previousWorkers = System.getProperty("jeirewired.indexWorkers");
        String previousShards = System.getProperty("jeirewired.indexShardsPerPrefix");
        int workers = SearchIndexBuilder.effectiveWorkerCount(infos.size());
        // Shards come from the property, defaulting to the worker count, and are clamped to
        // between 1 and workers: with 7 workers, a setting of 16 gives 7 and 0 gives 1.
        int configuredShards = Integer.getInteger("jeirewired.indexShardsPerPrefix", workers);
        int shards = Math.min(workers, Math.max(1, configuredShards));
        try {
            System.setProperty("jeirewired.indexWorkers", Integer.toString(workers));
            System.setProperty("jeirewired.indexShardsPerPrefix", Integer.toString(shards));
            // Two full builds warm up with the worker and shard properties that were just set.
            for (int i = 0; i < 2; i++) {
                buildRewiredReady(prefixes, infos);
            }
            for (int delayMs : new int[] {0, 50, 100}) {
                ArrayList<Long> shardedTimes = new ArrayList<>(MEASURED_RUNS);
                ArrayList<Long> linearTimes = new ArrayList<>(MEASURED_RUNS);
                int shardedStillBuilding = 0;
                int linearStillBuilding = 0;
                int shardedStillBuildingAfterQuery = 0;
                int linearStillBuildingAfterQuery = 0;
                int publishedShardTotal = 0;
                for (int run = 0; run < MEASURED_RUNS; run++) {
                    for (int order = 0; order < 2; order++) {
                        // Even runs measure the sharded query first and odd runs measure the
                        // linear query first, so each delay gets nine samples of each kind.
                        boolean measureSharded = (run & 1) == 0 ? order == 0 : order != 0;
                        System.gc();
                        List<PrefixedSearchable<IListElementInfo<?>, IListElement<?>>> building =
                            SearchIndexBuilder.buildForSearchBenchmark(prefixes, infos);
                        if (delayMs > 0) {
                            pauseForBenchmark(delayMs);
                        }
                        // Readiness is sampled on both sides of the query batch, so the log can
                        // show whether indexes were still pending after the delay and after the
                        // query.
                        boolean stillBuildingBeforeMeasure = !SearchIndexBuilder.hasBuiltIndexesForBenchmark(building);
                        long nanos = measureBuildingQueryBatch(building, expected, benchmarkInfos, measureSharded);
                        boolean stillBuildingAfterMeasure = !SearchIndexBuilder.hasBuiltIndexesForBenchmark(building);
                        if (measureSharded) {
                            shardedTimes.add(nanos);
                            // Published shards are summed only for sharded samples. The log shows
                            // this as an integer average over the nine runs against the 7 * shards
                            // maximum.
                            publishedShardTotal += publishedShardCount(building);
                            if (stillBuildingBeforeMeasure) {
                                shardedStillBuilding++;
                            }
                            if (stillBuildingAfterMeasure) {
                                shardedStillBuildingAfterQuery++;
                            }
                        } else {
                            linearTimes.add(nanos);
                            if (stillBuildingBeforeMeasure) {
                                linearStillBuilding++;
                            }
                            if (stillBuildingAfterMeasure) {
                                linearStillBuildingAfterQuery++;
                            }
                        }
                        // Waits for this build to finish before the next one starts, so two builds
                        // never overlap or compete for workers.
                        SearchIndexBuilder.awaitReadyForBenchmark(building);
                    }
                }
                LOGGER.info(
                    "JEI building-index query: items={} delayMs={} workers={} shardsPerPrefix={} queriesPerSample={} partialMedian={}ms linearMedian={}ms pendingAfterDelay={}/{} pendingAfterBoth={}/{} partialShardsAtQuery={}/{} correctness=passed",
                    benchmarkInfos.size(),
                    delayMs,
                    workers,
                    shards,
                    PREFIX_COUNT,
                    format(medianMillis(shardedTimes)),
                    format(medianMillis(linearTimes)),
                    shardedStillBuilding,
                    MEASURED_RUNS,
                    shardedStillBuildingAfterQuery,
                    MEASURED_RUNS,
                    publishedShardTotal / MEASURED_RUNS,
                    PREFIX_COUNT * shards
                );
            }
        } finally {
            restoreProperty("jeirewired.indexWorkers", previousWorkers);
            restoreProperty("jeirewired.indexShardsPerPrefix", previousShards);
        }
    }

    /**
     * Sleeps for the given delay. An interrupt sets the flag again and aborts the benchmark with
     * an exception.
     */
    private static void pauseForBenchmark(long delayMs) {
        try {
            Thread.sleep(delayMs);
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted while waiting for the JEI index benchmark", exception);
        }
    }

    /**
     * Times one query per prefix on possibly unfinished storages. The query is the first string of
     * item 37's group for that prefix, such as "sample_item_00037" for names. Needs at least 38
     * infos.
     */
    private static long measureBuildingQueryBatch(
        List<PrefixedSearchable<IListElementInfo<?>, IListElement<?>>> builtStorages,
        List<PrefixedSearchable<IListElementInfo<?>, IListElement<?>>> expected,
        List<BenchmarkInfo> benchmarkInfos,
        boolean sharded
    ) {
        ArrayList<Set<IListElement<?>>> actual = new ArrayList<>(builtStorages.size());
        long started = System.nanoTime();
        for (int prefixIndex = 0; prefixIndex < builtStorages.size(); prefixIndex++) {
            String query = benchmarkInfos.get(37).strings().get(prefixIndex).get(0);
            ISearchStorage<IListElement<?>> storage = builtStorages.get(prefixIndex).getSearchStorage();
            Set<IListElement<?>> prefixResult = identitySet();
            // In the linear case, a DeferredSearchStorage is queried through
            // getSearchResultsWithoutPartialIndexes; any other storage, and every sharded query,
            // goes through getSearchResults.
            if (!sharded && storage instanceof DeferredSearchStorage<?> deferred) {
                @SuppressWarnings("unchecked")
                DeferredSearchStorage<IListElement<?>> typed = (DeferredSearchStorage<IListElement<?>>) deferred;
                typed.getSearchResultsWithoutPartialIndexes(query, prefixResult::addAll);
            } else {
                storage.getSearchResults(query, prefixResult::addAll);
            }
            actual.add(prefixResult);
        }
        // Elapsed time is taken before verification, so comparing against the expected index is
        // not part of the timed sample.
        long elapsed = System.nanoTime() - started;
        for (int prefixIndex = 0; prefixIndex < actual.size(); prefixIndex++) {
            String query = benchmarkInfos.get(37).strings().get(prefixIndex).get(0);
            Set<IListElement<?>> expectedResult = collectMatches(expected.get(prefixIndex).getSearchStorage(), query);
            if (!sameIdentityMembers(expectedResult, actual.get(prefixIndex))) {
                throw new IllegalStateException("Building-index query differs for prefix " + PREFIX_NAMES[prefixIndex]);
            }
        }
        return elapsed;
    }

    /**
     * Only DeferredSearchStorage instances add to the count; any other storage counts as zero.
     */
    private static int publishedShardCount(List<PrefixedSearchable<IListElementInfo<?>, IListElement<?>>> searchables) {
        int count = 0;
        for (PrefixedSearchable<IListElementInfo<?>, IListElement<?>> searchable : searchables) {
            if (searchable.getSearchStorage() instanceof DeferredSearchStorage<?> deferred) {
                count += deferred.publishedShardCount();
            }
        }
        return count;
    }

    /**
     * Gives each prefix eight queries, one of them specific to that prefix. It reads item 37, so
     * at least 38 infos must exist.
     */
    private static List<List<String>> createQueries(List<BenchmarkInfo> infos) {
        List<List<String>> queries = new ArrayList<>(PREFIX_COUNT);
        for (int prefixIndex = 0; prefixIndex < PREFIX_COUNT; prefixIndex++) {
            // Queries are drawn from the strings of the item with created index 37.
            List<String> groups = infos.get(37).strings().get(prefixIndex);
            // The specific query is the last string of item 37's group, such as "sample material
            // 5" for names or "test:sample_item_37" for identifiers; the other seven are shared by
            // every prefix.
            queries.add(List.of(
                groups.get(groups.size() - 1),
                "sample",
                "sam",
                "sample item",
                "material 0",
                "item_00037",
                "a",
                "nothing-matches-this"
            ));
        }
        return queries;
    }

    /**
     * Queries per sample is 25 batches times 7 prefixes, which is 175. The percent change uses the
     * same zero-guarded formula as the build comparisons.
     */
    private static void logQueryComparison(double jeiMillis, double rewiredMillis) {
        double improvement = jeiMillis == 0.0 ? 0.0 : ((jeiMillis - rewiredMillis) * 100.0) / jeiMillis;
        LOGGER.info(
            "JEI index query comparison: route=QAPI prefixes={} queriesPerSample={} serialMedian={}ms rewiredMedian={}ms change={}%; correctness=passed",
            PREFIX_COUNT,
            QUERY_BATCHES * PREFIX_COUNT,
            format(jeiMillis),
            format(rewiredMillis),
            format(improvement)
        );
    }

    /**
     * Runs 25 batches of one query per prefix, picking the query at batch % 8. Batches 0 to 23
     * therefore go through all eight queries three times, and batch 24 repeats the first. It
     * returns the sum of result sizes.
     */
    private static long measureQueries(
        List<PrefixedSearchable<IListElementInfo<?>, IListElement<?>>> builtStorages,
        List<List<String>> queries
    ) {
        long resultChecksum = 0L;
        for (int batch = 0; batch < QUERY_BATCHES; batch++) {
            for (int prefixIndex = 0; prefixIndex < builtStorages.size(); prefixIndex++) {
                List<String> prefixQueries = queries.get(prefixIndex);
                String query = prefixQueries.get(batch % prefixQueries.size());
                Set<IListElement<?>> result = collectMatches(builtStorages.get(prefixIndex).getSearchStorage(), query);
                resultChecksum += result.size();
            }
        }
        return resultChecksum;
    }

    /**
     * Gathers every element a storage holds into an identity set; repeats from several callbacks
     * count once.
     */
    private static Set<IListElement<?>> collectAll(ISearchStorage<IListElement<?>> storage) {
        Set<IListElement<?>> result = identitySet();
        storage.getAllElements(result::addAll);
        return result;
    }

    /**
     * Gathers the results of one query through the callback, which may be called more than once.
     */
    private static Set<IListElement<?>> collectMatches(ISearchStorage<IListElement<?>> storage, String query) {
        Set<IListElement<?>> result = identitySet();
        storage.getSearchResults(query, result::addAll);
        return result;
    }

    /**
     * Equal sizes plus every left member being in right means both sets have the same members.
     * Identity sets make contains a reference check.
     */
    private static boolean sameIdentityMembers(Set<IListElement<?>> left, Set<IListElement<?>> right) {
        if (left.size() != right.size()) {
            return false;
        }
        for (IListElement<?> element : left) {
            if (!right.contains(element)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Lists up to eight created indexes found in source but not in other, for error messages.
     * Identity-set iteration order is unspecified, so the sample is not sorted.
     */
    private static List<Integer> sampleCreatedIndexes(Set<IListElement<?>> source, Set<IListElement<?>> other) {
        ArrayList<Integer> result = new ArrayList<>(8);
        for (IListElement<?> element : source) {
            if (!other.contains(element)) {
                result.add(element.getCreatedIndex());
                if (result.size() == 8) {
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Membership uses ==, so two BenchmarkElement records with the same createdIndex, which would
     * be equal by record equality, are still different members.
     */
    private static Set<IListElement<?>> identitySet() {
        return Collections.newSetFromMap(new IdentityHashMap<>());
    }

    /**
     * Wall-clock nanoseconds for one run on the calling thread; any value the runnable computes is
     * discarded.
     */
    private static long measure(Runnable runnable) {
        long started = System.nanoTime();
        runnable.run();
        return System.nanoTime() - started;
    }

    /**
     * Sorts the list in place and takes the element at size / 2: the middle of nine samples, the
     * upper middle of an even count. An empty list throws. For example, 12_345_678 ns becomes
     * 12.345678 ms.
     */
    private static double medianMillis(List<Long> values) {
        values.sort(Long::compareTo);
        return values.get(values.size() / 2) / 1_000_000.0;
    }

    /**
     * Locale.ROOT keeps '.' as the decimal separator, and three decimals keep microsecond
     * resolution for millisecond values.
     */
    private static String format(double millis) {
        return String.format(Locale.ROOT, "%.3f", millis);
    }

    /**
     * One rewired build: nanoseconds until the build call returned, nanoseconds until it was
     * ready, and whether it was already ready when the call returned.
     */
    private record BuildMeasurement(long foregroundNanos, long readyNanos, boolean readyAtReturn) {
    }

    /**
     * An item whose seven string groups feed the prefixes by position. The named getters expose
     * groups 0 to 4, while colors and identifiers reach the index only through strings(); tag ids,
     * colors, resource location and typed ingredient are empty or null.
     */
    private static final class BenchmarkInfo implements IListElementInfo<Object> {
        private final int createdIndex;
        private final List<List<String>> strings;
        private final BenchmarkElement element;

        private BenchmarkInfo(int createdIndex, List<List<String>> strings) {
            this.createdIndex = createdIndex;
            this.strings = strings;
            // One element per info, created here, so getElement always returns the same instance
            // that the identity-based comparisons depend on.
            element = new BenchmarkElement(createdIndex);
        }

        private int createdIndex() {
            return this.createdIndex;
        }

        private List<List<String>> strings() {
            return this.strings;
        }

        public List<String> getNames() {
            return strings.get(0);
        }

        public String getModNameForSorting() {
            return "sample";
        }

        public List<String> getModNames() {
            return strings.get(1);
        }

        public List<String> getModIds() {
            return List.of("test");
        }

        /**
         * Set.copyOf drops duplicate tooltip strings and gives no fixed order.
         */
        public Set<String> getTooltipStrings(IIngredientFilterConfig config, IIngredientManager manager) {
            return Set.copyOf(strings.get(3));
        }

        public Collection<String> getTagStrings(IIngredientManager manager) {
            return strings.get(2);
        }

        public Stream<ResourceLocation> getTagIds(IIngredientManager manager) {
            return Stream.empty();
        }

        public Iterable<Integer> getColors(IIngredientManager manager) {
            return List.of();
        }

        public Collection<String> getCreativeTabsStrings(IIngredientManager manager) {
            return strings.get(4);
        }

        public ResourceLocation getResourceLocation() {
            return null;
        }

        @Override
        public IListElement<Object> getElement() {
            return element;
        }

        @Override
        public ITypedIngredient<Object> getTypedIngredient() {
            return null;
        }

        public int getCreatedIndex() {
            return this.createdIndex;
        }
    }

    /**
     * An element whose sorted index is its created index. Both setters do nothing, so sort
     * position and visibility never change.
     */
    private record BenchmarkElement(int createdIndex) implements IListElement<Object> {
        public ITypedIngredient<Object> getTypedIngredient() {
            return null;
        }

        @Override
        public int getSortedIndex() {
            // The sorted index is always the created index, so elements keep the order in which
            // createInfos made them.
            return createdIndex;
        }

        public void setSortedIndex(int sortedIndex) {
        }

        @Override
        public int getCreatedIndex() {
            return this.createdIndex;
        }

        @Override
        public boolean isVisible() {
            return true;
        }

        public void setVisible(boolean visible) {
        }
    }
}
