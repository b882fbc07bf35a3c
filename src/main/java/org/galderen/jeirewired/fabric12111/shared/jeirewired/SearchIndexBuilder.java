/*
 * Builds one search storage per JEI prefix for an ingredient list, returning a PrefixedSearchable
 * for each PrefixInfo in input order. Small or unsupported inputs are indexed serially on the
 * calling thread. Otherwise buildAsync plans each prefix, extracts search strings on worker
 * threads, on the calling thread or in tick-budgeted client slices, and submits shard baking to a
 * QuantifiedAPI parallel request, returning DeferredSearchStorage placeholders that fill in later.
 * completeWorks joins each prefix's baked shards with an empty mutable overlay into a
 * ShardedSearchStorage. A failed parallel build is retried once on another executor, and
 * SearchWarmup and SearchDiagnostics are told when each generation's index is ready.
 */
package org.galderen.jeirewired.fabric12111.shared.jeirewired;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.Consumer;

import mezz.jei.api.constants.VanillaTypes;
import mezz.jei.api.ingredients.IIngredientHelper;
import mezz.jei.api.runtime.IIngredientManager;
import mezz.jei.api.search.ISearchStorage;
import mezz.jei.api.search.ISearchStorageBuilder;
import mezz.jei.common.search.LimitedStringStorageBuilder;
import mezz.jei.common.search.PrefixInfo;
import mezz.jei.common.search.PrefixedSearchable;
import mezz.jei.gui.ingredients.IListElement;
import mezz.jei.gui.ingredients.IListElementInfo;
import mezz.jei.gui.ingredients.ListElementInfo;
import mezz.jei.library.plugins.vanilla.ingredients.ItemStackHelper;

import net.minecraft.class_1799;
import net.minecraft.class_2960;

import org.galderen.quantified.api.ParallelRequest;
import org.galderen.quantified.api.QuantifiedAPI;
import org.galderen.shared.jeirewired.BakedGramSearchStorage;

/**
 * Holds only static methods and constants. All build state lives in the records and objects
 * created during each call.
 */
public final class SearchIndexBuilder {

    /**
     * Element-info count below which build never enters the parallel path.
     */
    private static final int MIN_PARALLEL_ELEMENTS = 2_048;
    /**
     * Default worker and shard cap for indexes of at least LARGE_INDEX_CUTOFF infos; smaller
     * indexes use SMALL_INDEX_PARALLELISM. Both caps are further limited to available processors
     * minus one in workerCount.
     */
    private static final int MAX_PARALLELISM = 8;
    private static final int SMALL_INDEX_PARALLELISM = 4;
    /**
     * Info count at which the default parallelism switches from 4 to 8: 31,999 infos use 4 and
     * 32,000 use 8.
     */
    private static final int LARGE_INDEX_CUTOFF = 32_000;
    /**
     * Resolved once at class load. It is null when the private field can't be found or made
     * accessible, and then no LimitedStringStorageBuilder counts as async-capable.
     */
    private static final Field LIMITED_STORAGE_BUILDER_FIELD = findLimitedStorageBuilderField();
    /**
     * Resolved once. When null, every prefixModeName call throws, and build reaches that call
     * through isDisabled for each prefix, so any build with at least one prefix fails with
     * IllegalStateException.
     */
    private static final Method PREFIX_MODE_METHOD = findPrefixModeMethod();

    private SearchIndexBuilder() {
    }

    /**
     * Builds without an ingredient manager, so no item-stack tag helper exists and '#' strings are
     * never extracted on worker threads.
     */
    public static List<PrefixedSearchable<IListElementInfo<?>, IListElement<?>>> build(
            List<PrefixInfo<IListElementInfo<?>, IListElement<?>>> prefixInfos,
            Collection<IListElementInfo<?>> infos
    ) {
        return build(prefixInfos, infos, null, false);
    }

    /**
     * Passing an ingredient manager lets worker threads read '#' item tags, provided its
     * item-stack helper is exactly ItemStackHelper.
     */
    public static List<PrefixedSearchable<IListElementInfo<?>, IListElement<?>>> build(
            List<PrefixInfo<IListElementInfo<?>, IListElement<?>>> prefixInfos,
            Collection<IListElementInfo<?>> infos,
            IIngredientManager ingredientManager
    ) {
        return build(prefixInfos, infos, ingredientManager, false);
    }

    /**
     * Picks the strategy. It builds serially when parallel indexing is switched off, when there
     * are fewer than 2,048 infos, when there is a single prefix or when there is a single worker.
     * It also builds serially when no enabled prefix has an async-capable builder. Otherwise
     * buildAsync runs and may return storages that are still filling. trustImmutableBenchmarkInfos
     * treats every info as worker-safe and lets '#' run on workers even with no helper.
     */
    private static List<PrefixedSearchable<IListElementInfo<?>, IListElement<?>>> build(
            List<PrefixInfo<IListElementInfo<?>, IListElement<?>>> prefixInfos,
            Collection<IListElementInfo<?>> infos,
            IIngredientManager ingredientManager,
            boolean trustImmutableBenchmarkInfos
    ) {
        boolean profile = SearchDiagnostics.enabled();
        // started is read only while profiling, so the clock is skipped otherwise.
        long started = profile ? System.nanoTime() : 0L;
        // Opened before any branch, so each return path, serial or async, closes this same
        // generation through SearchWarmup.indexReady.
        long warmupGeneration = SearchWarmup.beginGeneration();
        // Example: 50,000 infos on a 6-processor machine with no jeirewired.indexWorkers property
        // give min(8, 5) = 5 workers. On 2 processors the count is 1, which forces the serial
        // path.
        int workers = effectiveWorkerCount(infos.size());
        if (!SearchDiagnostics.indexParallelEnabled()
                || infos.size() < MIN_PARALLEL_ELEMENTS
                || prefixInfos.size() < 2
                || workers < 2) {
            // Metrics exist only while profiling; buildSerialDirect treats null as "record
            // nothing".
            BuildMetrics metrics = profile ? new BuildMetrics(prefixInfos.size()) : null;
            List<PrefixedSearchable<IListElementInfo<?>, IListElement<?>>> result = buildSerialDirect(prefixInfos, infos, metrics);
            if (profile) {
                SearchDiagnostics.indexBuild(
                        metrics.foregroundEntries(), prefixInfos.size(), 0L, System.nanoTime() - started, "serial");
                logPrefixStages(prefixInfos, metrics);
            }
            // The serial result is already complete, so the generation is marked ready at once.
            SearchWarmup.indexReady(warmupGeneration);
            return result;
        }

        // One plan per prefix. Each keeps its original index, so storages can be slotted back into
        // prefix order after being built out of order.
        ArrayList<PrefixPlan> plans = new ArrayList<>(prefixInfos.size());
        boolean hasSafePrefix = false;
        for (int i = 0; i < prefixInfos.size(); i++) {
            PrefixInfo<IListElementInfo<?>, IListElement<?>> prefixInfo = prefixInfos.get(i);
            // The builder is created even for disabled prefixes, because a disabled plan still
            // returns an empty storage built from it.
            ISearchStorageBuilder<IListElement<?>> builder = prefixInfo.createStorageBuilder();
            boolean enabled = !isDisabled(prefixInfo);
            // A prefix is async-safe only if it is enabled and its builder is a native index
            // builder, either directly or wrapped in LimitedStringStorageBuilder.
            boolean asyncSafe = enabled && supportsAsyncBuilder(builder);
            hasSafePrefix |= asyncSafe;
            plans.add(new PrefixPlan(i, prefixInfo, builder, enabled, asyncSafe));
        }
        // With no prefix able to build off-thread there is nothing to parallelise. The builders
        // made above are dropped, and the serial path creates its own.
        if (!hasSafePrefix) {
            BuildMetrics metrics = profile ? new BuildMetrics(prefixInfos.size()) : null;
            List<PrefixedSearchable<IListElementInfo<?>, IListElement<?>>> result = buildSerialDirect(prefixInfos, infos, metrics);
            if (profile) {
                SearchDiagnostics.indexBuild(
                        metrics.foregroundEntries(), prefixInfos.size(), 0L, System.nanoTime() - started, "serial-unsupported-builder");
                logPrefixStages(prefixInfos, metrics);
            }
            SearchWarmup.indexReady(warmupGeneration);
            return result;
        }
        BuildMetrics metrics = profile ? new BuildMetrics(prefixInfos.size()) : null;
        List<PrefixedSearchable<IListElementInfo<?>, IListElement<?>>> result =
                buildAsync(plans, infos, workers, metrics, started, trustImmutableBenchmarkInfos, ingredientManager, warmupGeneration);
        // On the async path, the time reported here covers setup only. The time until every
        // storage is ready is reported later through reportIndexReady.
        if (profile) {
            SearchDiagnostics.indexBuild(metrics.foregroundEntries(), prefixInfos.size(), metrics.setupNanos, 0L, "QAPI-async");
        }
        return result;
    }

    /**
     * Same as the two-argument build: no ingredient manager and no trusted infos.
     */
    static List<PrefixedSearchable<IListElementInfo<?>, IListElement<?>>> buildForBenchmark(
            List<PrefixInfo<IListElementInfo<?>, IListElement<?>>> prefixInfos,
            Collection<IListElementInfo<?>> infos
    ) {
        return build(prefixInfos, infos, null, false);
    }

    /**
     * Trusts every info as worker-safe, so worker-side extraction, including '#', runs whatever
     * the runtime class of the infos.
     */
    static List<PrefixedSearchable<IListElementInfo<?>, IListElement<?>>> buildForSearchBenchmark(
            List<PrefixInfo<IListElementInfo<?>, IListElement<?>>> prefixInfos,
            Collection<IListElementInfo<?>> infos
    ) {
        return build(prefixInfos, infos, null, true);
    }

    /**
     * Blocks until each DeferredSearchStorage finishes; storages of any other type are already
     * complete. A storage that ended through finishWithoutIndex throws, so the caller proceeds
     * only when every deferred storage holds a real index.
     */
    static void awaitReadyForBenchmark(List<PrefixedSearchable<IListElementInfo<?>, IListElement<?>>> searchables) {
        for (PrefixedSearchable<IListElementInfo<?>, IListElement<?>> searchable : searchables) {
            if (searchable.getSearchStorage() instanceof DeferredSearchStorage<?> deferred) {
                try {
                    deferred.awaitReady();
                } catch (InterruptedException exception) {
                    // Restores the interrupt flag so callers further up the stack still see it.
                    Thread.currentThread().interrupt();
                    throw new IllegalStateException("Interrupted while waiting for the JEI index benchmark", exception);
                }
                if (!deferred.hasBuiltIndex()) {
                    throw new IllegalStateException("The JEI index benchmark completed without a built index");
                }
            }
        }
    }

    /**
     * Non-blocking check. It is true when every deferred storage has an index; non-deferred
     * storages count as built, so an empty list also yields true.
     */
    static boolean hasBuiltIndexesForBenchmark(List<PrefixedSearchable<IListElementInfo<?>, IListElement<?>>> searchables) {
        for (PrefixedSearchable<IListElementInfo<?>, IListElement<?>> searchable : searchables) {
            if (searchable.getSearchStorage() instanceof DeferredSearchStorage<?> deferred
                    && !deferred.hasBuiltIndex()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Indexes every prefix on the calling thread in input order. Disabled prefixes get an empty
     * storage; the others receive each trimmed, non-blank string of each info. Entries and
     * per-prefix time are recorded only when metrics is non-null.
     */
    private static List<PrefixedSearchable<IListElementInfo<?>, IListElement<?>>> buildSerialDirect(
            List<PrefixInfo<IListElementInfo<?>, IListElement<?>>> prefixInfos,
            Collection<IListElementInfo<?>> infos,
            BuildMetrics metrics
    ) {
        long started = metrics == null ? 0L : System.nanoTime();
        ArrayList<PrefixedSearchable<IListElementInfo<?>, IListElement<?>>> searchables = new ArrayList<>(prefixInfos.size());
        for (int prefixIndex = 0; prefixIndex < prefixInfos.size(); prefixIndex++) {
            PrefixInfo<IListElementInfo<?>, IListElement<?>> prefixInfo = prefixInfos.get(prefixIndex);
            long prefixStarted = metrics == null ? 0L : System.nanoTime();
            ISearchStorageBuilder<IListElement<?>> builder = prefixInfo.createStorageBuilder();
            if (!isDisabled(prefixInfo)) {
                for (IListElementInfo<?> info : infos) {
                    Collection<String> strings = prefixInfo.getStrings(info);
                    IListElement<?> element = info.getElement();
                    for (String string : strings) {
                        if (putIfNotBlank(builder, string, element) && metrics != null) {
                            metrics.addEntry(prefixIndex);
                        }
                    }
                }
            }
            // The list keeps prefixInfos order, matching what assemble produces on the async path.
            searchables.add(new PrefixedSearchable<>(builder.build(), prefixInfo));
            if (metrics != null) {
                metrics.addStage(prefixIndex, System.nanoTime() - prefixStarted);
            }
        }
        if (metrics != null) {
            metrics.buildNanos = System.nanoTime() - started;
        }
        return searchables;
    }

    /**
     * Sets up every plan, starts the async work and returns at once with a storage for each prefix
     * index; async prefixes get a DeferredSearchStorage that completes later. Plans are visited in
     * buildOrder but stored by plan.index(), and assemble reads them back in plans order, so the
     * output always follows the input prefix order.
     */
    private static List<PrefixedSearchable<IListElementInfo<?>, IListElement<?>>> buildAsync(
            List<PrefixPlan> plans,
            Collection<IListElementInfo<?>> infos,
            int maxParallelism,
            BuildMetrics metrics,
            long overallStarted,
            boolean trustImmutableBenchmarkInfos,
            IIngredientManager ingredientManager,
            long warmupGeneration
    ) {
        // maxParallelism was already capped by effectiveWorkerCount, so workerCount returns it
        // unchanged here. shardCount clamps shards to this value, so shard indexes stay below
        // workers.
        int workers = workerCount(maxParallelism);
        // Example: 10,000 infos with 5 workers give min(4, 5) = 4 shards per prefix, unless
        // jeirewired.indexShardsPerPrefix overrides it.
        int shardsPerPrefix = shardCount(workers, infos.size());
        // With pipelining, the default, each prefix gets its own parallel request as soon as its
        // setup ends. Without it, all shard tasks collect in shardBuilds and go out as one request
        // after the loop.
        boolean pipelineBuilds = Boolean.parseBoolean(System.getProperty("jeirewired.indexPipeline", "true"));
        // Client-tick builds queued below carry this generation and cancel themselves once the
        // queue no longer reports it as current.
        long tickBuildGeneration = ClientTickSearchBuildQueue.beginGeneration();
        // Deferring to client ticks needs pipelining, because a tick build's completion is added
        // to buildFutures, which exists only in that mode.
        boolean deferUnsafeExtraction = pipelineBuilds && ClientTickSearchBuildQueue.isClientThread();
        // Filled by plan.index(), not by build order.
        ISearchStorage<?>[] storageByIndex = new ISearchStorage[plans.size()];
        ArrayList<PrefixBuildWork> works = new ArrayList<>(plans.size());
        ArrayList<ShardBuild> shardBuilds = new ArrayList<>(plans.size() * workers);
        ArrayList<CompletableFuture<Boolean>> buildFutures = pipelineBuilds ? new ArrayList<>(plans.size()) : null;
        long setupStarted = metrics == null ? 0L : System.nanoTime();
        long sourceSnapshotNanos = 0L;
        long sourceShardingNanos = 0L;
        long modNameSnapshotNanos = 0L;
        long tagFallbackNanos = 0L;
        // Null when there is no ingredient manager or when its item-stack helper isn't exactly
        // ItemStackHelper.
        IIngredientHelper<class_1799> itemStackTagHelper = safeItemStackTagHelper(ingredientManager);
        boolean canBuildTagsAsync = trustImmutableBenchmarkInfos || itemStackTagHelper != null;
        boolean needsSourceSnapshot = plans.stream().anyMatch(plan -> plan.enabled() && plan.asyncSafe());
        long stageStarted = metrics == null ? 0L : System.nanoTime();
        // Copies the infos once, so every worker and the calling thread see the same fixed list.
        // It is null when no info is worker-safe and infos aren't trusted, which routes every
        // prefix to the calling-thread paths.
        SourceInfoSnapshot sourceInfoSnapshot = needsSourceSnapshot
                ? snapshotBuiltInInfos(infos, trustImmutableBenchmarkInfos)
                : null;
        if (metrics != null) {
            sourceSnapshotNanos = System.nanoTime() - stageStarted;
        }
        List<IListElementInfo<?>> allSourceInfos = sourceInfoSnapshot == null
                ? null
                : sourceInfoSnapshot.allInfos();
        List<IListElementInfo<?>> safeSourceInfos = sourceInfoSnapshot == null
                ? null
                : sourceInfoSnapshot.workerSafeInfos();
        stageStarted = metrics == null ? 0L : System.nanoTime();
        // Assigns infos to shards by position, so each shard gets a contiguous range. It separates
        // worker-safe infos from those the calling thread must read, and, for tags, item-stack
        // infos from the rest.
        ShardedSourceInfoSnapshot shardedSourceInfos = sourceInfoSnapshot == null
                ? null
                : shardSourceInfos(
                        sourceInfoSnapshot,
                        shardsPerPrefix,
                        itemStackTagHelper,
                        trustImmutableBenchmarkInfos
                );
        if (metrics != null) {
            sourceShardingNanos = System.nanoTime() - stageStarted;
        }
        // Reordering changes only the order in which prefixes are set up and submitted. Unprefixed
        // names come first, then prefixes workers can extract, then the remaining ones with '$'
        // ahead of the rest. Each plan lands in exactly one group.
        List<PrefixPlan> buildOrder = plans;
        if (safeSourceInfos != null) {
            ArrayList<PrefixPlan> reordered = new ArrayList<>(plans.size());
            for (PrefixPlan plan : plans) {
                if (plan.prefixInfo().getPrefix() == '\0') {
                    reordered.add(plan);
                }
            }
            for (PrefixPlan plan : plans) {
                if (plan.prefixInfo().getPrefix() != '\0'
                        && (supportsImmutableSourcePrefix(plan.prefixInfo().getPrefix())
                            || (plan.prefixInfo().getPrefix() == '#' && canBuildTagsAsync))) {
                    reordered.add(plan);
                }
            }
            // Two passes: the first takes only the remaining '$' plans, the second every other
            // remaining plan.
            for (boolean tooltips : new boolean[] {true, false}) {
                for (PrefixPlan plan : plans) {
                    char prefix = plan.prefixInfo().getPrefix();
                    if (!supportsImmutableSourcePrefix(prefix)
                            && !(prefix == '#' && canBuildTagsAsync)
                            && (prefix == '$') == tooltips) {
                        reordered.add(plan);
                    }
                }
            }
            buildOrder = reordered;
        }
        for (PrefixPlan plan : buildOrder) {
            // A disabled prefix gets an empty storage from its untouched builder.
            if (!plan.enabled()) {
                storageByIndex[plan.index()] = plan.primaryBuilder().build();
                continue;
            }
            // No async-capable builder, so the whole prefix is indexed now on this thread.
            if (!plan.asyncSafe()) {
                storageByIndex[plan.index()] = buildPlanSerial(plan, infos, metrics);
                continue;
            }

            // '#' counts as worker-extractable only when tags can be read off-thread, that is when
            // a helper exists or the infos are trusted.
            boolean isSafeTagPrefix = plan.prefixInfo().getPrefix() == '#' && canBuildTagsAsync;
            // Client-thread extraction is needed when pipelining on the client thread and workers
            // can't read this prefix for every info. That is the case when there is no snapshot,
            // when some infos aren't worker-safe, or when the prefix is none of unprefixed, '&',
            // '@' or a safe '#'.
            boolean requiresClientExtraction = deferUnsafeExtraction
                    && (sourceInfoSnapshot == null
                    || !sourceInfoSnapshot.allWorkerSafe()
                    || (!supportsImmutableSourcePrefix(plan.prefixInfo().getPrefix()) && !isSafeTagPrefix));
            // Only '$' prefixes and prefixes whose mode isn't ENABLED are spread over client
            // ticks. Other prefixes needing extraction fall through to the branches below, which
            // read them on this thread, fully or for the unsafe part.
            if (requiresClientExtraction && deferClientExtraction(plan.prefixInfo())) {
                // A tick build indexes every info, safe or not, so it takes the whole snapshot, or
                // a copy of the input when there is none.
                List<IListElementInfo<?>> sourceInfos = allSourceInfos == null ? List.copyOf(infos) : allSourceInfos;
                ClientTickPrefixBuild tickBuild = createClientTickPrefixBuild(
                        plan,
                        tickBuildGeneration,
                        sourceInfos,
                        shardsPerPrefix,
                        plans.size(),
                        workers,
                        metrics
                );
                // Null means one of this prefix's builders isn't async-capable, and control falls
                // through to the remaining branches.
                if (tickBuild != null) {
                    // For an ENABLED tooltip prefix, warmup gets a future that completes normally
                    // when extraction ends, fails or is cancelled, and exceptionally only when an
                    // Error escapes runSlice.
                    if (plan.prefixInfo().getPrefix() == '$'
                            && "ENABLED".equals(prefixModeName(plan.prefixInfo()))) {
                        SearchWarmup.registerTooltipCollection(tickBuild.collectionDone);
                    }
                    storageByIndex[plan.index()] = tickBuild.deferred();
                    // The completion joins buildFutures so readiness waits for it; the queue then
                    // runs the build in budgeted slices.
                    buildFutures.add(tickBuild.completion());
                    ClientTickSearchBuildQueue.enqueue(tickBuildGeneration, tickBuild);
                    continue;
                }
            }
            // Worker-extraction branch. Each shard references its source infos and a worker pulls
            // their strings itself; only infos workers can't handle are read here into per-shard
            // fallback buffers.
            if (safeSourceInfos != null && (supportsImmutableSourcePrefix(plan.prefixInfo().getPrefix()) || isSafeTagPrefix)) {
                ArrayList<ShardInput> inputs = new ArrayList<>(shardsPerPrefix);
                // Fallback entries per shard, kept both in the ShardInput and in these arrays,
                // which go to the DeferredSearchStorage.
                String[][] fallbackKeys = new String[shardsPerPrefix][];
                Object[][] fallbackValues = new Object[shardsPerPrefix][];
                int[] fallbackSizes = new int[shardsPerPrefix];
                stageStarted = metrics == null ? 0L : System.nanoTime();
                Map<ModSearchKey, List<String>> modNameStrings = plan.prefixInfo().getPrefix() == '@'
                        ? snapshotModNameStrings(plan.prefixInfo(), safeSourceInfos)
                        : null;
                if (metrics != null && plan.prefixInfo().getPrefix() == '@') {
                    modNameSnapshotNanos += System.nanoTime() - stageStarted;
                }
                // A LimitedStringStorageBuilder makes buildShard use LimitedGramSearchStorage
                // instead of BakedGramSearchStorage.
                boolean limitDuplicateStrings = limitsDuplicateStrings(plan.primaryBuilder());
                stageStarted = metrics == null ? 0L : System.nanoTime();
                for (int shard = 0; shard < shardsPerPrefix; shard++) {
                    // For tags with a real helper and untrusted infos, workers get only item-stack
                    // infos and read their tags through the helper. Every other worker-safe info
                    // goes through the fallback below.
                    List<IListElementInfo<?>> shardInfos = isSafeTagPrefix && itemStackTagHelper != null && !trustImmutableBenchmarkInfos
                            ? shardedSourceInfos.itemStackTagInfos().get(shard)
                            : shardedSourceInfos.workerSafeInfos().get(shard);
                    ShardBuffer fallbackBuffer = new ShardBuffer();
                    // Infos whose class isn't exactly ListElementInfo are read here, on the
                    // calling thread, through PrefixInfo.getStrings.
                    for (IListElementInfo<?> info : shardedSourceInfos.nonWorkerSafeInfos().get(shard)) {
                        addStrings(fallbackBuffer, plan.prefixInfo().getStrings(info), info.getElement());
                    }
                    if (isSafeTagPrefix && itemStackTagHelper != null && !trustImmutableBenchmarkInfos) {
                        for (IListElementInfo<?> info : shardedSourceInfos.nonItemStackTagInfos().get(shard)) {
                            addStrings(fallbackBuffer, plan.prefixInfo().getStrings(info), info.getElement());
                        }
                    }
                    // An empty buffer becomes null, so the ShardInput carries no fallback, the
                    // arrays keep null for that shard and its size stays 0.
                    ShardData fallbackData = fallbackBuffer.size == 0
                            ? null
                            : new ShardData(shard, fallbackBuffer.keys, fallbackBuffer.values, fallbackBuffer.size);
                    if (fallbackData != null) {
                        fallbackKeys[shard] = fallbackData.keys();
                        fallbackValues[shard] = fallbackData.values();
                        fallbackSizes[shard] = fallbackData.size();
                        if (metrics != null) {
                            // Counted as foreground now. buildShard adds them to the overall total
                            // later, because extractSourceShard folds them into the shard's data.
                            metrics.addForegroundEntries(fallbackData.size());
                        }
                    }
                    // A non-null sourcePrefix marks the input for worker-side extraction in
                    // buildShard.
                    inputs.add(new ShardInput(shard, fallbackData,
                            plan.prefixInfo(), shardInfos, modNameStrings,
                            isSafeTagPrefix ? itemStackTagHelper : null));
                }
                if (metrics != null && isSafeTagPrefix && itemStackTagHelper != null && !trustImmutableBenchmarkInfos) {
                    tagFallbackNanos += System.nanoTime() - stageStarted;
                }
                // The overlay starts empty and becomes the mutable part of the final
                // ShardedSearchStorage, taking any later put calls.
                ISearchStorageBuilder<IListElement<?>> overlayBuilder = plan.prefixInfo().createStorageBuilder();
                if (!supportsAsyncBuilder(overlayBuilder)) {
                    storageByIndex[plan.index()] = buildPlanSerial(plan, infos, metrics);
                    continue;
                }
                // Placed in the result immediately. It receives the same per-shard source lists,
                // mod-name map, helper and fallback entries that the workers use.
                DeferredSearchStorage<IListElement<?>> deferred = new DeferredSearchStorage<>(
                        plan.prefixInfo(),
                        isSafeTagPrefix && itemStackTagHelper != null && !trustImmutableBenchmarkInfos
                                ? shardedSourceInfos.itemStackTagInfos()
                                : shardedSourceInfos.workerSafeInfos(),
                        modNameStrings,
                        isSafeTagPrefix ? itemStackTagHelper : null,
                        fallbackKeys,
                        fallbackValues,
                        fallbackSizes
                );
                storageByIndex[plan.index()] = deferred;
                // Work holds what completeWorks needs once all shards are baked: the deferred
                // target, the overlay and the shard order.
                PrefixBuildWork work = new PrefixBuildWork(plan, deferred, overlayBuilder.build(), List.copyOf(inputs), metrics);
                works.add(work);
                ArrayList<ShardBuild> prefixTasks = new ArrayList<>(inputs.size());
                boolean primaryUsed = false;
                // The first shard reuses the plan's primary builder and the rest get fresh ones.
                // buildShard fills builders only when jeirewired.customGramIndex is false.
                for (ShardInput input : inputs) {
                    ISearchStorageBuilder<IListElement<?>> builder;
                    if (!primaryUsed) {
                        builder = plan.primaryBuilder();
                        primaryUsed = true;
                    } else {
                        builder = plan.prefixInfo().createStorageBuilder();
                    }
                    if (!supportsAsyncBuilder(builder)) {
                        prefixTasks.clear();
                        break;
                    }
                    prefixTasks.add(new ShardBuild(plan.index(), input, builder, limitDuplicateStrings, metrics));
                }
                // Any shard builder that isn't async-capable drops this prefix's async setup and
                // replaces its deferred storage with a serial build.
                if (prefixTasks.size() != inputs.size()) {
                    works.remove(work);
                    storageByIndex[plan.index()] = buildPlanSerial(plan, infos, metrics);
                    continue;
                }
                if (pipelineBuilds) {
                    buildFutures.add(submitAsyncBuild(
                            prefixTasks,
                            List.of(work),
                            plans.size(),
                            workers,
                            "jei-search-index-" + plan.index()
                    ));
                } else {
                    shardBuilds.addAll(prefixTasks);
                }
                continue;
            }
            // A snapshot exists but workers can't extract this prefix, so its strings are read
            // here from the snapshot and the shards are baked asynchronously.
            if (safeSourceInfos != null) {
                storageByIndex[plan.index()] = buildSnapshotPrefix(plan,
                        allSourceInfos,
                        shardsPerPrefix,
                        plans.size(),
                        workers,
                        metrics,
                        pipelineBuilds,
                        works,
                        shardBuilds,
                        buildFutures);
                continue;
            }

            // No snapshot: the same hash-sharded extraction as buildSnapshotPrefix, run over the
            // original collection and without a tooltip batch.
            long prefixStarted = metrics == null ? 0L : System.nanoTime();
            ShardBuffer[] buffers = new ShardBuffer[shardsPerPrefix];
            int initialShardCapacity = shardInitialCapacity(infos.size(), shardsPerPrefix);
            for (int i = 0; i < shardsPerPrefix; i++) {
                buffers[i] = new ShardBuffer(initialShardCapacity);
            }

            int totalEntries = 0;
            for (IListElementInfo<?> info : infos) {
                Collection<String> strings = plan.prefixInfo().getStrings(info);
                IListElement<?> element = info.getElement();
                for (String string : strings) {
                    String trimmed = string.trim();
                    if (trimmed.isEmpty()) {
                        continue;
                    }
                    // Shards are chosen by string hash, so within a prefix equal strings land in
                    // the same shard whichever info produced them.
                    buffers[shardFor(trimmed, shardsPerPrefix)].add(trimmed, element);
                    totalEntries++;
                    if (metrics != null) {
                        metrics.addEntry(plan.index());
                    }
                }
            }

            // The full per-shard arrays, empty shards included, go to the DeferredSearchStorage;
            // only non-empty shards become tasks.
            String[][] keys = new String[shardsPerPrefix][];
            Object[][] values = new Object[shardsPerPrefix][];
            int[] sizes = new int[shardsPerPrefix];
            ArrayList<ShardData> data = new ArrayList<>(shardsPerPrefix);
            for (int shard = 0; shard < shardsPerPrefix; shard++) {
                ShardBuffer buffer = buffers[shard];
                keys[shard] = buffer.keys;
                values[shard] = buffer.values;
                sizes[shard] = buffer.size;
                if (buffer.size > 0) {
                    data.add(new ShardData(shard, buffer.keys, buffer.values, buffer.size));
                }
            }
            // Nothing to index: an empty storage from the primary builder and no async work.
            if (totalEntries == 0) {
                storageByIndex[plan.index()] = plan.primaryBuilder().build();
            } else {
                ArrayList<ShardBuild> prefixTasks = new ArrayList<>(data.size());
                ArrayList<ShardInput> inputs = new ArrayList<>(data.size());
                boolean safe = true;
                boolean primaryUsed = false;
                for (ShardData shard : data) {
                    // Pre-extracted input: sourcePrefix is null, so buildShard uses the data as it
                    // is.
                    ShardInput input = new ShardInput(shard.shardIndex(), shard, null, null, null, null);
                    inputs.add(input);
                    ISearchStorageBuilder<IListElement<?>> builder;
                    if (!primaryUsed) {
                        builder = plan.primaryBuilder();
                        primaryUsed = true;
                    } else {
                        builder = plan.prefixInfo().createStorageBuilder();
                    }
                    if (!supportsAsyncBuilder(builder)) {
                        safe = false;
                        break;
                    }
                    prefixTasks.add(new ShardBuild(
                            plan.index(), input, builder, limitsDuplicateStrings(plan.primaryBuilder()), metrics));
                }
                // If a shard builder isn't async-capable, all collected entries go into the
                // primary builder one shard after another. Insertion order then follows shard
                // order rather than source order.
                if (!safe) {
                    for (ShardData shard : data) {
                        for (int i = 0; i < shard.size(); i++) {
                            plan.primaryBuilder().put(shard.keys()[i], elementAt(shard.values(), i));
                        }
                    }
                    storageByIndex[plan.index()] = plan.primaryBuilder().build();
                } else {
                    // Same fallback when the overlay builder can't be used asynchronously.
                    ISearchStorageBuilder<IListElement<?>> overlayBuilder = plan.prefixInfo().createStorageBuilder();
                    if (!supportsAsyncBuilder(overlayBuilder)) {
                        for (ShardData shard : data) {
                            for (int i = 0; i < shard.size(); i++) {
                                plan.primaryBuilder().put(shard.keys()[i], elementAt(shard.values(), i));
                            }
                        }
                        storageByIndex[plan.index()] = plan.primaryBuilder().build();
                    } else {
                        ISearchStorage<IListElement<?>> overlay = overlayBuilder.build();
                        DeferredSearchStorage<IListElement<?>> deferred = new DeferredSearchStorage<>(keys, values, sizes);
                        storageByIndex[plan.index()] = deferred;
                        PrefixBuildWork work = new PrefixBuildWork(
                                plan, deferred, overlay, List.copyOf(inputs), metrics);
                        works.add(work);
                        if (pipelineBuilds) {
                            buildFutures.add(submitAsyncBuild(
                                    prefixTasks,
                                    List.of(work),
                                    plans.size(),
                                    workers,
                                    "jei-search-index-" + plan.index()
                            ));
                        } else {
                            shardBuilds.addAll(prefixTasks);
                        }
                    }
                }
            }

            // Stage time here covers setup only. buildShard adds baking time only for
            // worker-extracted shards.
            if (metrics != null) {
                metrics.addStage(plan.index(), System.nanoTime() - prefixStarted);
            }
        }

        // setupNanos spans all planning and submission and is what build reports as the async
        // build time.
        if (metrics != null) {
            metrics.setupNanos = System.nanoTime() - setupStarted;
            SearchDiagnostics.indexSetupDetails(
                    sourceSnapshotNanos,
                    sourceShardingNanos,
                    modNameSnapshotNanos,
                    tagFallbackNanos,
                    metrics.setupNanos
            );
        }
        if (pipelineBuilds) {
            if (!buildFutures.isEmpty()) {
                // Readiness and stage logs are reported only when every per-prefix future
                // succeeds. A future yields true when its prefix needed the retry or a tick build
                // failed.
                CompletableFuture.allOf(buildFutures.toArray(CompletableFuture[]::new))
                        .whenComplete((ignored, failure) -> {
                            if (failure == null) {
                                boolean usedFallback = buildFutures.stream()
                                        .anyMatch(CompletableFuture::join);
                                reportIndexReady(metrics, overallStarted, usedFallback, warmupGeneration);
                                logPlanPrefixStages(plans, metrics);
                            }
                        });
            } else {
                // No async work was submitted, so every storage is already final.
                reportIndexReady(metrics, overallStarted, false, warmupGeneration);
                logPlanPrefixStages(plans, metrics);
            }
        } else if (!shardBuilds.isEmpty()) {
            // Without pipelining, the shard tasks of all prefixes go out as one request, and
            // completeWorks finishes all works together.
            submitAsyncBuild(shardBuilds, works, plans.size(), workers, "jei-search-index")
                    .whenComplete((fallback, failure) -> {
                        if (failure == null) {
                            reportIndexReady(metrics, overallStarted, fallback, warmupGeneration);
                            logPlanPrefixStages(plans, metrics);
                        }
                    });
        } else {
            reportIndexReady(metrics, overallStarted, false, warmupGeneration);
            logPlanPrefixStages(plans, metrics);
        }

        // Returns before async work ends; callers receive deferred storages that complete later.
        return assemble(plans, storageByIndex);
    }

    /**
     * Prepares one builder per shard, with the primary builder as shard 0, plus an overlay. It
     * returns null as soon as any builder isn't async-capable, so the caller can take another
     * path. The deferred storage receives the infos split into the same contiguous ranges that
     * runSlice uses to pick buffers.
     */
    private static ClientTickPrefixBuild createClientTickPrefixBuild(
            PrefixPlan plan,
            long generation,
            List<IListElementInfo<?>> infos,
            int shardCount,
            int prefixCount,
            int workers,
            BuildMetrics metrics
    ) {
        ArrayList<ISearchStorageBuilder<IListElement<?>>> builders = new ArrayList<>(shardCount);
        builders.add(plan.primaryBuilder());
        if (!supportsAsyncBuilder(plan.primaryBuilder())) {
            return null;
        }
        for (int shard = 1; shard < shardCount; shard++) {
            ISearchStorageBuilder<IListElement<?>> builder = plan.prefixInfo().createStorageBuilder();
            if (!supportsAsyncBuilder(builder)) {
                return null;
            }
            builders.add(builder);
        }
        ISearchStorageBuilder<IListElement<?>> overlayBuilder = plan.prefixInfo().createStorageBuilder();
        if (!supportsAsyncBuilder(overlayBuilder)) {
            return null;
        }
        DeferredSearchStorage<IListElement<?>> deferred = new DeferredSearchStorage<>(
                plan.prefixInfo(), splitInfos(infos, shardCount));
        CompletableFuture<Boolean> completion = new CompletableFuture<>();
        // Timing starts now, so the recorded stage also includes time spent waiting between client
        // ticks.
        long prefixStarted = metrics == null ? 0L : System.nanoTime();
        return new ClientTickPrefixBuild(plan, generation, infos, shardCount, prefixCount, workers, List.copyOf(builders),
                deferred, overlayBuilder.build(), completion, metrics, prefixStarted);
    }

    /**
     * Splits the list into contiguous sublist views using shardBoundary. Example: 10 infos in 4
     * shards give [0,3), [3,5), [5,8) and [8,10). The views share the backing list.
     */
    private static List<List<IListElementInfo<?>>> splitInfos(List<IListElementInfo<?>> infos, int shardCount) {
        ArrayList<List<IListElementInfo<?>>> result = new ArrayList<>(shardCount);
        for (int shard = 0; shard < shardCount; shard++) {
            int start = shardBoundary(shard, infos.size(), shardCount);
            int end = shardBoundary(shard + 1, infos.size(), shardCount);
            result.add(infos.subList(start, end));
        }
        return List.copyOf(result);
    }

    /**
     * Extracts one prefix's strings on the client thread in time-boxed slices, then hands the
     * filled buffers to a parallel request. completion yields true if extraction failed or the
     * retry was used and false on a normal finish, and it is cancelled when the generation goes
     * stale. collectionDone tracks only the extraction phase.
     */
    private static final class ClientTickPrefixBuild implements BudgetedWorkQueue.Work {
        private final PrefixPlan plan;
        private final long generation;
        private final List<IListElementInfo<?>> infos;
        private final int prefixCount;
        private final int workers;
        private final List<ISearchStorageBuilder<IListElement<?>>> builders;
        private final DeferredSearchStorage<IListElement<?>> deferred;
        private final ISearchStorage<IListElement<?>> overlay;
        private final CompletableFuture<Boolean> completion;
        private final CompletableFuture<Void> collectionDone = new CompletableFuture<>();
        private final BuildMetrics metrics;
        private final long prefixStarted;
        private final ShardBuffer[] buffers;
        /**
         * Position of the next info to extract; persists across slices.
         */
        private int nextInfo;

        private ClientTickPrefixBuild(
                PrefixPlan plan,
                long generation,
                List<IListElementInfo<?>> infos,
                int shardCount,
                int prefixCount,
                int workers,
                List<ISearchStorageBuilder<IListElement<?>>> builders,
                DeferredSearchStorage<IListElement<?>> deferred,
                ISearchStorage<IListElement<?>> overlay,
                CompletableFuture<Boolean> completion,
                BuildMetrics metrics,
                long prefixStarted
        ) {
            this.plan = plan;
            this.generation = generation;
            this.infos = infos;
            this.prefixCount = prefixCount;
            this.workers = workers;
            this.builders = builders;
            this.deferred = deferred;
            this.overlay = overlay;
            this.completion = completion;
            this.metrics = metrics;
            this.prefixStarted = prefixStarted;
            this.buffers = new ShardBuffer[shardCount];
            for (int shard = 0; shard < shardCount; shard++) {
                buffers[shard] = new ShardBuffer();
            }
        }

        private DeferredSearchStorage<IListElement<?>> deferred() {
            return deferred;
        }

        private CompletableFuture<Boolean> completion() {
            return completion;
        }

        /**
         * Returns false to be called again and true once the build has finished, failed or been
         * cancelled. Each call processes at least one info even if the deadline has passed, so the
         * build always advances. Example: 1,000 infos with slices that each fit 300 finish on the
         * fourth call.
         */
        @Override
        public boolean runSlice(long deadlineNanos) {
            // A generation the queue no longer treats as current cancels the build before any
            // work.
            if (!ClientTickSearchBuildQueue.isCurrentGeneration(generation)) {
                cancel();
                return true;
            }
            try {
                for (boolean processed = false;
                     nextInfo < infos.size() && (!processed || System.nanoTime() < deadlineNanos);
                     processed = true) {
                    int infoIndex = nextInfo++;
                    IListElementInfo<?> info = infos.get(infoIndex);
                    IListElement<?> element = info.getElement();
                    // Infos go to buffers by position, matching the ranges given to the deferred
                    // storage by splitInfos.
                    ShardBuffer buffer = buffers[sourceInfoShard(infoIndex, infos.size(), buffers.length)];
                    for (String string : deferred.sourceStrings(info)) {
                        String trimmed = string.trim();
                        if (!trimmed.isEmpty()) {
                            buffer.add(trimmed, element);
                        }
                    }
                }
                // More infos remain: the cursor is kept for the next slice.
                if (nextInfo < infos.size()) {
                    return false;
                }
                // Checked again at the end because the generation can change while the build is
                // spread over ticks.
                if (!ClientTickSearchBuildQueue.isCurrentGeneration(generation)) {
                    cancel();
                    return true;
                }
                // Extraction is done, so tooltip warmup can continue before the shards are baked.
                collectionDone.complete(null);
                finishBuild();
            } catch (RuntimeException | LinkageError exception) {
                collectionDone.complete(null);
                deferred.finishWithoutIndex();
                SearchDiagnostics.indexClientBuildFailure(plan.prefixInfo().toString(), exception);
                completion.complete(true);
            } catch (Error error) {
                collectionDone.completeExceptionally(error);
                throw error;
            }
            return true;
        }

        /**
         * Turns each non-empty buffer into a pre-extracted task using the builder with the same
         * shard index, then submits them as one request for this prefix. Entries are counted here
         * in one step because runSlice doesn't count them.
         */
        private void finishBuild() {
            ArrayList<ShardBuild> shardBuilds = new ArrayList<>(buffers.length);
            ArrayList<ShardInput> inputs = new ArrayList<>(buffers.length);
            int entries = 0;
            boolean limitDuplicateStrings = limitsDuplicateStrings(plan.primaryBuilder());
            for (int shard = 0; shard < buffers.length; shard++) {
                ShardBuffer buffer = buffers[shard];
                if (buffer.size == 0) {
                    continue;
                }
                entries += buffer.size;
                ShardData data = new ShardData(shard, buffer.keys, buffer.values, buffer.size);
                ShardInput input = new ShardInput(shard, data, null, null, null, null);
                inputs.add(input);
                shardBuilds.add(new ShardBuild(
                        plan.index(), input, builders.get(shard), limitDuplicateStrings, metrics));
            }
            if (metrics != null) {
                metrics.addEntries(plan.index(), entries);
                metrics.addStage(plan.index(), System.nanoTime() - prefixStarted);
            }
            // Every info yielded only blank strings, so the storage completes at once with an
            // empty index.
            if (shardBuilds.isEmpty()) {
                deferred.complete(builders.get(0).build());
                completion.complete(false);
                return;
            }
            PrefixBuildWork work = new PrefixBuildWork(plan, deferred, overlay, List.copyOf(inputs), metrics);
            submitAsyncBuild(
                    shardBuilds,
                    List.of(work),
                    prefixCount,
                    workers,
                    "jei-search-index-" + plan.index()
            ).whenComplete((fallback, failure) -> {
                // A failure here means the retry failed too; the storage is finished without an
                // index and completion fails.
                if (failure == null) {
                    completion.complete(fallback);
                } else {
                    deferred.finishWithoutIndex();
                    completion.completeExceptionally(failure);
                }
            });
        }

        /**
         * Unblocks collectionDone, finishes the storage without an index and cancels completion
         * without interrupting anything.
         */
        @Override
        public void cancel() {
            collectionDone.complete(null);
            deferred.finishWithoutIndex();
            completion.cancel(false);
        }
    }

    /**
     * Fills the plan's primary builder with every trimmed, non-blank string on the calling thread
     * and builds it. Used whenever a prefix or one of its builders can't run asynchronously; each
     * caller invokes it before anything has been put into that builder.
     */
    private static ISearchStorage<IListElement<?>> buildPlanSerial(
            PrefixPlan plan, Collection<IListElementInfo<?>> infos, BuildMetrics metrics
    ) {
        long prefixStarted = metrics == null ? 0L : System.nanoTime();
        for (IListElementInfo<?> info : infos) {
            Collection<String> strings = plan.prefixInfo().getStrings(info);
            IListElement<?> element = info.getElement();
            for (String string : strings) {
                if (putIfNotBlank(plan.primaryBuilder(), string, element) && metrics != null) {
                    metrics.addEntry(plan.index());
                }
            }
        }
        ISearchStorage<IListElement<?>> storage = plan.primaryBuilder().build();
        if (metrics != null) {
            metrics.addStage(plan.index(), System.nanoTime() - prefixStarted);
        }
        return storage;
    }

    /**
     * Runs every shard task through one QuantifiedAPI parallel request capped at workers. Each
     * shard publishes to its deferred storage as soon as it is baked, and the works complete once
     * all shards are in. The returned future yields false for a normal build and true if
     * scheduleFallback's retry was needed, and it fails only if that retry also fails.
     */
    private static CompletableFuture<Boolean> submitAsyncBuild(
            List<ShardBuild> shardBuilds,
            List<PrefixBuildWork> works,
            int prefixCount,
            int workers,
            String taskName
    ) {
        CompletableFuture<Boolean> completion = new CompletableFuture<>();
        // Each work has a distinct prefix index, so this holds one deferred storage per prefix for
        // shards to publish into.
        Map<Integer, DeferredSearchStorage<IListElement<?>>> deferredByPrefix = new HashMap<>();
        for (PrefixBuildWork work : works) {
            deferredByPrefix.put(work.plan().index(), work.deferred());
        }
        CompletableFuture<ArrayList<BuiltShard>> future;
        try {
            ParallelRequest request = QuantifiedAPI.parallel("jeirewired", taskName)
                    .maxParallelism(workers);
            // Each shard is built synchronously inside the mapping function and wrapped in an
            // already completed future; the results are collected into an ArrayList.
            future = request.items(shardBuilds)
                    .mapAsync(shard -> CompletableFuture.completedFuture(
                            buildShard(shard, deferredByPrefix.get(shard.prefixIndex()))))
                    .collect(SearchIndexBuilder::copyResults);
        } catch (RuntimeException exception) {
            scheduleFallback(works, prefixCount, workers, exception)
                    .whenComplete((ignored, fallbackFailure) -> {
                        if (fallbackFailure == null) {
                            completion.complete(true);
                        } else {
                            completion.completeExceptionally(fallbackFailure);
                        }
                    });
            return completion;
        }
        // A failed request, or a completeWorks failure such as a missing shard, also triggers the
        // retry.
        future.whenComplete((built, failure) -> {
            if (failure != null) {
                scheduleFallback(works, prefixCount, workers, failure)
                        .whenComplete((ignored, fallbackFailure) -> {
                            if (fallbackFailure == null) {
                                completion.complete(true);
                            } else {
                                completion.completeExceptionally(fallbackFailure);
                            }
                        });
                return;
            }
            try {
                completeWorks(built, works, prefixCount, workers);
                completion.complete(false);
            } catch (RuntimeException exception) {
                scheduleFallback(works, prefixCount, workers, exception)
                        .whenComplete((ignored, fallbackFailure) -> {
                            if (fallbackFailure == null) {
                                completion.complete(true);
                            } else {
                                completion.completeExceptionally(fallbackFailure);
                            }
                        });
            }
        });
        return completion;
    }

    /**
     * Logs the failure, then rebuilds every shard of every given work once, in order and in a
     * single task with fresh builders, and completes the works. The task goes to QapiCpuWork, or
     * to runAsync's default executor if that submission throws. If both submissions throw or the
     * retry fails, every deferred storage is finished without an index and the returned future
     * fails.
     */
    private static CompletableFuture<Void> scheduleFallback(
            List<PrefixBuildWork> works, int prefixCount, int workers, Throwable failure
    ) {
        CompletableFuture<Void> completion = new CompletableFuture<>();
        SearchDiagnostics.indexBuildFallback(failure);
        Runnable retry = () -> {
            try {
                ArrayList<BuiltShard> built = new ArrayList<>();
                for (PrefixBuildWork work : works) {
                    for (ShardInput shard : work.shards()) {
                        // Fresh builders, so the retry reuses none that the failed attempt may
                        // have filled.
                        ISearchStorageBuilder<IListElement<?>> builder = work.plan().prefixInfo().createStorageBuilder();
                        built.add(buildShard(
                                new ShardBuild(
                                        work.plan().index(),
                                        shard,
                                        builder,
                                        limitsDuplicateStrings(work.plan().primaryBuilder()),
                                        work.metrics()
                                ),
                                work.deferred()
                        ));
                    }
                }
                // buildShard has already republished each shard to its deferred storage before
                // completeWorks combines them.
                completeWorks(built, works, prefixCount, workers);
                completion.complete(null);
            } catch (RuntimeException retryFailure) {
                for (PrefixBuildWork work : works) {
                    work.deferred().finishWithoutIndex();
                }
                SearchDiagnostics.indexBuildFallbackFailed(retryFailure);
                completion.completeExceptionally(retryFailure);
            }
        };
        try {
            QapiCpuWork.submit("jei-index-retry", retry)
                    .whenComplete((ignored, fallbackFailure) -> {
                        if (fallbackFailure != null) {
                            for (PrefixBuildWork work : works) {
                                work.deferred().finishWithoutIndex();
                            }
                            SearchDiagnostics.indexBuildFallbackFailed(fallbackFailure);
                            completion.completeExceptionally(fallbackFailure);
                        }
                    });
        } catch (RuntimeException exception) {
            try {
                CompletableFuture.runAsync(retry)
                        .whenComplete((ignored, fallbackFailure) -> {
                            if (fallbackFailure != null) {
                                for (PrefixBuildWork work : works) {
                                    work.deferred().finishWithoutIndex();
                                }
                                SearchDiagnostics.indexBuildFallbackFailed(fallbackFailure);
                                completion.completeExceptionally(fallbackFailure);
                            }
                        });
            } catch (RuntimeException rejected) {
                for (PrefixBuildWork work : works) {
                    work.deferred().finishWithoutIndex();
                }
                SearchDiagnostics.indexBuildFallbackFailed(rejected);
                completion.completeExceptionally(rejected);
            }
        }
        return completion;
    }

    /**
     * Files built shards by prefix and shard number, then, for each work, combines its shards in
     * input order with its overlay into a ShardedSearchStorage and completes the deferred storage.
     * The table is prefixCount by workers, which fits because shard indexes stay below
     * shardsPerPrefix, itself at most workers.
     */
    private static void completeWorks(
            List<BuiltShard> built, List<PrefixBuildWork> works, int prefixCount, int workers
    ) {
        ISearchStorage<?>[][] storageByPrefixAndShard = new ISearchStorage[prefixCount][workers];
        for (BuiltShard shard : built) {
            storageByPrefixAndShard[shard.prefixIndex()][shard.shardIndex()] = shard.storage();
        }
        for (PrefixBuildWork work : works) {
            ArrayList<ISearchStorage<IListElement<?>>> shards = new ArrayList<>(work.shards().size());
            ISearchStorage<?>[] prefixShards = storageByPrefixAndShard[work.plan().index()];
            for (ShardInput shard : work.shards()) {
                @SuppressWarnings("unchecked")
                ISearchStorage<IListElement<?>> storage =
                        (ISearchStorage<IListElement<?>>) prefixShards[shard.shardIndex()];
                // A missing shard throws, which leads to the retry in submitAsyncBuild or to
                // finishing without an index inside the retry. Works completed before the throw
                // stay completed.
                if (storage == null) {
                    throw new IllegalStateException("Missing JEI index shard " + shard.shardIndex());
                }
                shards.add(storage);
            }
            work.deferred().complete(new ShardedSearchStorage<>(shards, work.overlay()));
        }
    }

    /**
     * Takes the shard's entries, pre-extracted or extracted now from its source infos, and bakes
     * them. With jeirewired.customGramIndex unset or true, the given builder is ignored and a gram
     * storage is built straight from the arrays; otherwise the builder is filled and built. The
     * storage is published to the deferred storage before it is returned.
     */
    private static BuiltShard buildShard(ShardBuild shard, DeferredSearchStorage<IListElement<?>> deferred) {
        ShardInput input = shard.input();
        // Entries and time are recorded here only for worker-extracted shards. Pre-extracted
        // entries were already counted on the thread that extracted them, so counting them again
        // would double the totals.
        long started = shard.metrics() != null && input.sourcePrefix() != null ? System.nanoTime() : 0L;
        ShardData data = input.sourcePrefix() == null ? input.data() : extractSourceShard(input);
        ISearchStorage<IListElement<?>> storage;
        if (Boolean.parseBoolean(System.getProperty("jeirewired.customGramIndex", "true"))) {
            storage = shard.limitDuplicateStrings()
                    ? LimitedGramSearchStorage.build(data.keys(), data.values(), data.size())
                    : BakedGramSearchStorage.build(data.keys(), data.values(), data.size());
        } else {
            for (int i = 0; i < data.size(); i++) {
                shard.builder().put(data.keys()[i], elementAt(data.values(), i));
            }
            storage = shard.builder().build();
        }
        deferred.publishShard(input.shardIndex(), storage);
        if (started != 0L) {
            shard.metrics().addEntries(shard.prefixIndex(), data.size());
            shard.metrics().addStage(shard.prefixIndex(), System.nanoTime() - started);
        }
        return new BuiltShard(shard.prefixIndex(), input.shardIndex(), storage);
    }

    /**
     * Starts with the fallback entries prepared on the calling thread, then appends each source
     * info's strings via sourceStrings. Capacity assumes one string per info plus the fallback
     * count, and the buffer grows by half when that is exceeded.
     */
    private static ShardData extractSourceShard(ShardInput input) {
        int initialCapacity = input.sourceInfos().size();
        if (input.data() != null) {
            initialCapacity += input.data().size();
        }
        ShardBuffer buffer = new ShardBuffer(initialCapacity);
        ShardData fallback = input.data();
        if (fallback != null) {
            for (int i = 0; i < fallback.size(); i++) {
                buffer.add(fallback.keys()[i], elementAt(fallback.values(), i));
            }
        }
        for (IListElementInfo<?> info : input.sourceInfos()) {
            Collection<String> strings = sourceStrings(
                    input.sourcePrefix(), info, input.modNameStrings(), input.itemStackTagHelper()
            );
            IListElement<?> element = info.getElement();
            addStrings(buffer, strings, element);
        }
        // The buffer's arrays pass on without copying; size marks how many leading slots are
        // valid.
        return new ShardData(input.shardIndex(), buffer.keys, buffer.values, buffer.size);
    }

    private static void addStrings(ShardBuffer buffer, Collection<String> strings, IListElement<?> element) {
        for (String string : strings) {
            String trimmed = string.trim();
            if (!trimmed.isEmpty()) {
                buffer.add(trimmed, element);
            }
        }
    }

    /**
     * Values sit in Object[] next to their keys; ShardBuffer.add only stores IListElement values,
     * so the cast holds.
     */
    private static IListElement<?> elementAt(Object[] values, int index) {
        return (IListElement<?>) values[index];
    }

    /**
     * Turns the collected results into the ArrayList type submitAsyncBuild expects.
     */
    private static ArrayList<BuiltShard> copyResults(List<BuiltShard> results) {
        return new ArrayList<>(results);
    }

    /**
     * Returns whether an entry was stored, so callers count only non-blank strings.
     */
    private static boolean putIfNotBlank(
            ISearchStorageBuilder<IListElement<?>> builder, String string, IListElement<?> element
    ) {
        String trimmed = string.trim();
        if (trimmed.isEmpty()) {
            return false;
        }
        builder.put(trimmed, element);
        return true;
    }

    /**
     * Maps the hash's low 31 bits onto 0..workers-1 by multiplication rather than modulo. Example:
     * a masked hash of 2^30 with 4 shards gives 2^32 >>> 31 = 2. The masked hash is below 2^31, so
     * the result stays below workers, and negative hashes are handled by the mask.
     */
    private static int shardFor(String key, int workers) {
        return (int) ((key.hashCode() & 0x7fff_ffffL) * workers >>> 31);
    }

    /**
     * Twice the per-shard share, rounded up and clamped to 64..65,536. Example: 10,000 infos over
     * 4 shards give 2,500 × 2 = 5,000.
     */
    private static int shardInitialCapacity(int infoCount, int shardCount) {
        long perShard = ((long) infoCount + shardCount - 1L) / shardCount;
        return (int) Math.min(65_536L, Math.max(64L, perShard * 2L));
    }

    /**
     * Leaves one processor free and never goes below 1. Example: 8 processors with a cap of 4 give
     * 4, and 2 processors give 1.
     */
    private static int workerCount(int maxParallelism) {
        return Math.min(maxParallelism, Math.max(1, Runtime.getRuntime().availableProcessors() - 1));
    }

    /**
     * A positive jeirewired.indexWorkers overrides the size-based cap, but the processor limit
     * still applies.
     */
    static int effectiveWorkerCount(int itemCount) {
        int requested = Integer.getInteger("jeirewired.indexWorkers", 0);
        if (requested > 0) {
            return workerCount(requested);
        }
        return workerCount(itemCount < LARGE_INDEX_CUTOFF ? SMALL_INDEX_PARALLELISM : MAX_PARALLELISM);
    }

    /**
     * The requested count is clamped to 1..workers. Example: jeirewired.indexShardsPerPrefix=0
     * gives 1, and 16 with 5 workers gives 5.
     */
    static int shardCount(int workers, int itemCount) {
        int defaultShards = itemCount < LARGE_INDEX_CUTOFF
                ? Math.min(SMALL_INDEX_PARALLELISM, workers)
                : Math.min(MAX_PARALLELISM, workers);
        int requested = Integer.getInteger("jeirewired.indexShardsPerPrefix", defaultShards);
        return Math.min(workers, Math.max(1, requested));
    }

    /**
     * Copies the infos into a fixed array and classifies them. If all are worker-safe, both lists
     * are the same view and no per-index flags are kept. Otherwise flags mark each index and
     * workerSafeInfos keeps only the safe ones; the result is null when none are safe and infos
     * aren't trusted.
     */
    private static SourceInfoSnapshot snapshotBuiltInInfos(
            Collection<IListElementInfo<?>> infos,
            boolean trustImmutableBenchmarkInfos
    ) {
        IListElementInfo<?>[] snapshot = infos.toArray(IListElementInfo<?>[]::new);
        List<IListElementInfo<?>> allInfos = Collections.unmodifiableList(Arrays.asList(snapshot));
        boolean allWorkerSafe = true;
        // Pre-scan that stops at the first unsafe info, so the flag array is only built when
        // needed.
        for (IListElementInfo<?> info : snapshot) {
            if (!isWorkerSafeInfoClass(info.getClass(), trustImmutableBenchmarkInfos)) {
                allWorkerSafe = false;
                break;
            }
        }
        if (allWorkerSafe) {
            return new SourceInfoSnapshot(allInfos, allInfos, null, true);
        }
        boolean[] workerSafe = new boolean[snapshot.length];
        ArrayList<IListElementInfo<?>> workerSafeInfos = new ArrayList<>(snapshot.length);
        for (int index = 0; index < snapshot.length; index++) {
            IListElementInfo<?> info = snapshot[index];
            boolean safe = isWorkerSafeInfoClass(info.getClass(), trustImmutableBenchmarkInfos);
            workerSafe[index] = safe;
            if (safe) {
                workerSafeInfos.add(info);
            }
        }
        if (workerSafeInfos.isEmpty() && !trustImmutableBenchmarkInfos) {
            return null;
        }
        return new SourceInfoSnapshot(allInfos, List.copyOf(workerSafeInfos), workerSafe, false);
    }

    /**
     * Places each info in a shard by its position using sourceInfoShard, so shard s holds a
     * contiguous index range. Within a shard, unsafe infos go to one list and safe ones to
     * another, and safe ones are also split into item-stack and other lists when tags are
     * classified. Categories never filled stay as empty lists per shard.
     */
    private static ShardedSourceInfoSnapshot shardSourceInfos(
            SourceInfoSnapshot source,
            int shardCount,
            IIngredientHelper<class_1799> itemStackTagHelper,
            boolean trustImmutableBenchmarkInfos
    ) {
        if (source.allWorkerSafe()) {
            return shardAllWorkerSafeInfos(
                    source.allInfos(), shardCount, itemStackTagHelper, trustImmutableBenchmarkInfos
            );
        }
        ArrayList<ArrayList<IListElementInfo<?>>> safe = new ArrayList<>(shardCount);
        ArrayList<ArrayList<IListElementInfo<?>>> unsafe = new ArrayList<>(shardCount);
        ArrayList<ArrayList<IListElementInfo<?>>> itemStacks = new ArrayList<>(shardCount);
        ArrayList<ArrayList<IListElementInfo<?>>> nonItemStacks = new ArrayList<>(shardCount);
        for (int shard = 0; shard < shardCount; shard++) {
            safe.add(new ArrayList<>());
            unsafe.add(new ArrayList<>());
            itemStacks.add(new ArrayList<>());
            nonItemStacks.add(new ArrayList<>());
        }
        List<IListElementInfo<?>> infos = source.allInfos();
        boolean classifyItemStacks = itemStackTagHelper != null && !trustImmutableBenchmarkInfos;
        for (int index = 0; index < infos.size(); index++) {
            int shard = sourceInfoShard(index, infos.size(), shardCount);
            IListElementInfo<?> info = infos.get(index);
            if (!source.workerSafe()[index]) {
                unsafe.get(shard).add(info);
            } else {
                safe.get(shard).add(info);
                if (classifyItemStacks) {
                    (isSafeItemStackTagInfo(info, itemStackTagHelper)
                            ? itemStacks
                            : nonItemStacks).get(shard).add(info);
                }
            }
        }
        return new ShardedSourceInfoSnapshot(
                immutableShards(safe),
                immutableShards(unsafe),
                immutableShards(itemStacks),
                immutableShards(nonItemStacks)
        );
    }

    /**
     * All-safe case: shards are sublist views of the snapshot and the unsafe lists are empty. Tag
     * classification first scans only until the first non-item-stack info. If every info is an
     * item stack, the item-stack shards are the safe shards themselves and the other list is
     * empty; when not classifying, both tag lists are empty.
     */
    private static ShardedSourceInfoSnapshot shardAllWorkerSafeInfos(
            List<IListElementInfo<?>> infos,
            int shardCount,
            IIngredientHelper<class_1799> itemStackTagHelper,
            boolean trustImmutableBenchmarkInfos
    ) {
        ArrayList<List<IListElementInfo<?>>> workerSafeShards = new ArrayList<>(shardCount);
        ArrayList<List<IListElementInfo<?>>> itemStackTagShards = null;
        ArrayList<List<IListElementInfo<?>>> nonItemStackTagShards = null;
        boolean classifyTags = itemStackTagHelper != null && !trustImmutableBenchmarkInfos;
        boolean allItemStacks = classifyTags;
        // Length of the leading run of item-stack infos, so those indexes need no second check
        // below.
        int itemStackPrefixCount = 0;
        if (classifyTags) {
            for (int index = 0; index < infos.size(); index++) {
                IListElementInfo<?> info = infos.get(index);
                if (!isSafeItemStackTagInfo(info, itemStackTagHelper)) {
                    allItemStacks = false;
                    break;
                }
                itemStackPrefixCount++;
            }
            if (!allItemStacks) {
                itemStackTagShards = new ArrayList<>(shardCount);
                nonItemStackTagShards = new ArrayList<>(shardCount);
            }
        }
        ArrayList<List<IListElementInfo<?>>> emptyShards = new ArrayList<>(shardCount);
        int size = infos.size();
        for (int shard = 0; shard < shardCount; shard++) {
            int start = shardBoundary(shard, size, shardCount);
            int end = shardBoundary(shard + 1, size, shardCount);
            List<IListElementInfo<?>> workerSafeShard = infos.subList(start, end);
            workerSafeShards.add(workerSafeShard);
            emptyShards.add(List.of());
            if (itemStackTagShards != null) {
                ArrayList<IListElementInfo<?>> itemStacks = new ArrayList<>();
                ArrayList<IListElementInfo<?>> nonItemStacks = new ArrayList<>();
                int sourceIndex = shardBoundary(shard, size, shardCount);
                for (int index = 0; index < workerSafeShard.size(); index++) {
                    IListElementInfo<?> info = workerSafeShard.get(index);
                    // Indexes inside the leading run are already confirmed; later ones are checked
                    // one by one.
                    boolean itemStackTagSafe = sourceIndex + index < itemStackPrefixCount
                            || isSafeItemStackTagInfo(info, itemStackTagHelper);
                    (itemStackTagSafe ? itemStacks : nonItemStacks).add(info);
                }
                itemStackTagShards.add(List.copyOf(itemStacks));
                nonItemStackTagShards.add(List.copyOf(nonItemStacks));
            }
        }
        List<List<IListElementInfo<?>>> safe = List.copyOf(workerSafeShards);
        List<List<IListElementInfo<?>>> empty = List.copyOf(emptyShards);
        List<List<IListElementInfo<?>>> itemStacks = allItemStacks
                ? safe
                : itemStackTagShards == null ? empty : List.copyOf(itemStackTagShards);
        List<List<IListElementInfo<?>>> nonItemStacks = !allItemStacks && nonItemStackTagShards != null
                ? List.copyOf(nonItemStackTagShards)
                : empty;
        return new ShardedSourceInfoSnapshot(
                safe,
                empty,
                itemStacks,
                nonItemStacks
        );
    }

    /**
     * First index of a shard, ceil(shard × size / shardCount), computed in long to avoid overflow.
     * Example: size 10 with 4 shards gives 0, 3, 5, 8 and 10.
     */
    private static int shardBoundary(int shard, int size, int shardCount) {
        return (int) (((long) shard * size + shardCount - 1L) / shardCount);
    }

    /**
     * Inverse of shardBoundary: floor(index × shardCount / size) picks the shard whose range
     * contains index. Example: with size 10 and 4 shards, index 2 maps to 0, index 3 to 1 and
     * index 8 to 3. Invalid coordinates, an empty list included, throw.
     */
    static int sourceInfoShard(int index, int size, int shardCount) {
        if (index < 0 || index >= size || shardCount < 1) {
            throw new IllegalArgumentException("Invalid source-info shard coordinates");
        }
        return (int) ((long) index * shardCount / size);
    }

    /**
     * Copies each shard list and the outer list into unmodifiable lists.
     */
    private static List<List<IListElementInfo<?>>> immutableShards(List<? extends List<IListElementInfo<?>>> shards) {
        ArrayList<List<IListElementInfo<?>>> result = new ArrayList<>(shards.size());
        for (List<IListElementInfo<?>> shard : shards) {
            result.add(List.copyOf(shard));
        }
        return List.copyOf(result);
    }

    /**
     * Only infos whose runtime class is exactly ListElementInfo qualify; subclasses don't, because
     * the class is compared directly. Trusted benchmark infos all qualify.
     */
    static boolean isWorkerSafeInfoClass(Class<?> infoClass, boolean trustImmutableBenchmarkInfos) {
        return trustImmutableBenchmarkInfos || infoClass == ListElementInfo.class;
    }

    /**
     * Prefixes that workers may extract for worker-safe infos with no further condition:
     * unprefixed, '&' and '@'. Whether '#' qualifies depends on canBuildTagsAsync.
     */
    private static boolean supportsImmutableSourcePrefix(char prefix) {
        return prefix == '\0' || prefix == '&' || prefix == '@';
    }

    /**
     * True for '$' and for any prefix whose mode name isn't ENABLED. Such prefixes are spread over
     * client ticks when client-thread extraction is needed.
     */
    static boolean deferClientExtraction(PrefixInfo<?, ?> prefix) {
        return prefix.getPrefix() == '$' || !"ENABLED".equals(prefixModeName(prefix));
    }

    /**
     * Accepts the helper only when its runtime class is exactly ItemStackHelper. A null manager or
     * a runtime exception from the lookup yields null.
     */
    private static IIngredientHelper<class_1799> safeItemStackTagHelper(IIngredientManager ingredientManager) {
        if (ingredientManager == null) {
            return null;
        }
        try {
            IIngredientHelper<class_1799> helper = ingredientManager.getIngredientHelper(VanillaTypes.ITEM_STACK);
            return helper.getClass() == ItemStackHelper.class ? helper : null;
        } catch (RuntimeException exception) {
            return null;
        }
    }

    /**
     * An info qualifies when a helper exists, its class is exactly ListElementInfo and its
     * ingredient's class is class_1799.
     */
    private static boolean isSafeItemStackTagInfo(
            IListElementInfo<?> info, IIngredientHelper<class_1799> itemStackTagHelper
    ) {
        if (itemStackTagHelper == null || info.getClass() != ListElementInfo.class) {
            return false;
        }
        return info.getTypedIngredient().getType().getIngredientClass() == class_1799.class;
    }

    /**
     * For exact ListElementInfo instances, it reads directly: names for the unprefixed search, the
     * identifier string for '&' and the helper's tag ids for '#' item stacks. Every other
     * combination falls back to the prefix's own getStrings.
     */
    static Collection<String> sourceStrings(
            PrefixInfo<IListElementInfo<?>, IListElement<?>> prefix,
            IListElementInfo<?> info,
            Map<ModSearchKey, List<String>> modNameStrings,
            IIngredientHelper<class_1799> itemStackTagHelper
    ) {
        if (info.getClass() == ListElementInfo.class) {
            ListElementInfo<?> jeiInfo = (ListElementInfo<?>) info;
            if (prefix.getPrefix() == '\0') {
                return jeiInfo.getNames();
            }
            if (prefix.getPrefix() == '&') {
                return List.of(jeiInfo.getIdentifier().toString());
            }
            if (prefix.getPrefix() == '#' && isSafeItemStackTagInfo(info, itemStackTagHelper)) {
                class_1799 itemStack = (class_1799) jeiInfo.getTypedIngredient().getIngredient();
                return itemStackTagHelper.getTagStream(itemStack)
                        .map(class_2960::toString)
                        .toList();
            }
        }
        return prefix.getStrings(info);
    }

    private static Map<ModSearchKey, List<String>> snapshotModNameStrings(
            PrefixInfo<IListElementInfo<?>, IListElement<?>> prefix, List<IListElementInfo<?>> infos
    ) {
        return null;
    }

    /**
     * Accepts the two native builder classes, or a LimitedStringStorageBuilder whose private
     * storageBuilder field holds one. A missing or unreadable field counts as unsupported.
     */
    private static boolean supportsAsyncBuilder(ISearchStorageBuilder<?> builder) {
        if (isNativeIndexBuilder(builder)) {
            return true;
        }
        if (builder.getClass() == LimitedStringStorageBuilder.class && LIMITED_STORAGE_BUILDER_FIELD != null) {
            try {
                Object backingBuilder = LIMITED_STORAGE_BUILDER_FIELD.get(builder);
                return backingBuilder instanceof ISearchStorageBuilder<?> storageBuilder
                        && isNativeIndexBuilder(storageBuilder);
            } catch (IllegalAccessException | RuntimeException exception) {
                return false;
            }
        }
        return false;
    }

    /**
     * Compares class names as strings, so neither class is referenced at compile time; subclasses
     * and other builders are rejected.
     */
    private static boolean isNativeIndexBuilder(ISearchStorageBuilder<?> builder) {
        String name = builder.getClass().getName();
        return name.equals("mezz.jei.common.search.BakedSubstringIndexBuilder")
                || name.equals("mezz.jei.common.search.LuceneSearchStorageBuilder");
    }

    /**
     * Exact class check; the wrapped builder isn't inspected here.
     */
    private static boolean limitsDuplicateStrings(ISearchStorageBuilder<?> builder) {
        return builder.getClass() == LimitedStringStorageBuilder.class;
    }

    private static boolean isDisabled(PrefixInfo<?, ?> prefixInfo) {
        return "DISABLED".equals(prefixModeName(prefixInfo));
    }

    /**
     * Calls getMode reflectively and returns the enum constant's name. A missing method, a
     * non-enum result or a reflection failure all throw IllegalStateException.
     */
    private static String prefixModeName(PrefixInfo<?, ?> prefixInfo) {
        if (PREFIX_MODE_METHOD == null) {
            throw new IllegalStateException("JEI PrefixInfo has no public getMode method");
        }
        try {
            Object mode = PREFIX_MODE_METHOD.invoke(prefixInfo);
            if (!(mode instanceof Enum<?> enumMode)) {
                throw new IllegalStateException("JEI returned an unsupported prefix search mode: " + mode);
            }
            return enumMode.name();
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Could not read the JEI prefix search mode", exception);
        }
    }

    private static Method findPrefixModeMethod() {
        try {
            return PrefixInfo.class.getMethod("getMode");
        } catch (NoSuchMethodException | SecurityException exception) {
            return null;
        }
    }

    private static Field findLimitedStorageBuilderField() {
        try {
            Field field = LimitedStringStorageBuilder.class.getDeclaredField("storageBuilder");
            field.setAccessible(true);
            return field;
        } catch (ReflectiveOperationException | RuntimeException exception) {
            return null;
        }
    }

    /**
     * Used only on the serial paths, where profiling guarantees non-null metrics. Logs entries and
     * stage time per prefix in input order.
     */
    private static void logPrefixStages(
            List<PrefixInfo<IListElementInfo<?>, IListElement<?>>> prefixInfos,
            BuildMetrics metrics
    ) {
        for (int i = 0; i < prefixInfos.size(); i++) {
            SearchDiagnostics.indexPrefixBuild(
                    prefixInfos.get(i).toString(),
                    metrics.prefixEntries[i].sum(),
                    metrics.prefixStageNanos[i].sum()
            );
        }
    }

    /**
     * Async counterpart. It tolerates null metrics because buildAsync calls it whether or not
     * profiling is on.
     */
    private static void logPlanPrefixStages(List<PrefixPlan> plans, BuildMetrics metrics) {
        if (metrics == null) {
            return;
        }
        for (PrefixPlan plan : plans) {
            SearchDiagnostics.indexPrefixBuild(
                    plan.prefixInfo().toString(),
                    metrics.prefixEntries[plan.index()].sum(),
                    metrics.prefixStageNanos[plan.index()].sum()
            );
        }
    }

    /**
     * Marks the warmup generation ready whether or not profiling is on. Diagnostics receive total
     * entries, the time since build started and whether a fallback was used.
     */
    private static void reportIndexReady(
            BuildMetrics metrics, long started, boolean fallback, long warmupGeneration
    ) {
        SearchWarmup.indexReady(warmupGeneration);
        if (metrics != null) {
            SearchDiagnostics.indexBuildReady(metrics.entries(), System.nanoTime() - started, fallback);
        }
    }

    /**
     * Rebuilds the result in original prefix order from the array filled by index.
     */
    private static List<PrefixedSearchable<IListElementInfo<?>, IListElement<?>>> assemble(
            List<PrefixPlan> plans,
            ISearchStorage<?>[] storageByIndex
    ) {
        ArrayList<PrefixedSearchable<IListElementInfo<?>, IListElement<?>>> result =
                new ArrayList<>(plans.size());
        for (PrefixPlan plan : plans) {
            @SuppressWarnings("unchecked")
            ISearchStorage<IListElement<?>> storage =
                    (ISearchStorage<IListElement<?>>) storageByIndex[plan.index()];
            result.add(new PrefixedSearchable<>(storage, plan.prefixInfo()));
        }
        return result;
    }

    /**
     * Calling-thread extraction for a prefix workers can't read, run over the snapshot inside a
     * TooltipSearchTokens batch that closes before sharding. Strings are hash-sharded and then
     * handled like the direct path in buildAsync. The result is an empty storage when nothing was
     * found, a serial fill of the primary builder when a builder isn't async-capable, or a
     * deferred storage whose work is submitted or queued.
     */
    private static ISearchStorage<IListElement<?>> buildSnapshotPrefix(
            PrefixPlan plan,
            List<IListElementInfo<?>> infos,
            int shardsPerPrefix,
            int prefixCount,
            int workers,
            BuildMetrics metrics,
            boolean pipelineBuilds,
            ArrayList<PrefixBuildWork> works,
            ArrayList<ShardBuild> shardBuilds,
            ArrayList<CompletableFuture<Boolean>> buildFutures
    ) {
        long prefixStarted = metrics == null ? 0L : System.nanoTime();
        ShardBuffer[] buffers = new ShardBuffer[shardsPerPrefix];
        int initialShardCapacity = shardInitialCapacity(infos.size(), shardsPerPrefix);
        for (int i = 0; i < shardsPerPrefix; i++) {
            buffers[i] = new ShardBuffer(initialShardCapacity);
        }

        int totalEntries = 0;
        long extractionStarted = metrics == null ? 0L : System.nanoTime();
        try (TooltipSearchTokens.Batch batch = TooltipSearchTokens.beginBatch()) {
            for (IListElementInfo<?> info : infos) {
                Collection<String> strings = plan.prefixInfo().getStrings(info);
                IListElement<?> element = info.getElement();
                for (String string : strings) {
                    String trimmed = string.trim();
                    if (trimmed.isEmpty()) {
                        continue;
                    }
                    // Same hash sharding as in buildAsync, so a string's shard depends only on its
                    // text.
                    buffers[shardFor(trimmed, shardsPerPrefix)].add(trimmed, element);
                    totalEntries++;
                    if (metrics != null) {
                        metrics.addEntry(plan.index());
                    }
                }
            }
        }
        long extractionNanos = metrics == null ? 0L : System.nanoTime() - extractionStarted;

        long materializeStarted = metrics == null ? 0L : System.nanoTime();
        String[][] keys = new String[shardsPerPrefix][];
        Object[][] values = new Object[shardsPerPrefix][];
        int[] sizes = new int[shardsPerPrefix];
        ArrayList<ShardData> data = new ArrayList<>(shardsPerPrefix);
        for (int shard = 0; shard < shardsPerPrefix; shard++) {
            ShardBuffer buffer = buffers[shard];
            keys[shard] = buffer.keys;
            values[shard] = buffer.values;
            sizes[shard] = buffer.size;
            if (buffer.size > 0) {
                data.add(new ShardData(shard, buffer.keys, buffer.values, buffer.size));
            }
        }
        long materializeNanos = metrics == null ? 0L : System.nanoTime() - materializeStarted;
        if (totalEntries == 0) {
            if (metrics != null) {
                SearchDiagnostics.indexPrefixSetupDetail(plan.prefixInfo().toString(), totalEntries,
                        extractionNanos, materializeNanos, System.nanoTime() - prefixStarted);
                metrics.addStage(plan.index(), System.nanoTime() - prefixStarted);
            }
            return plan.primaryBuilder().build();
        }

        ArrayList<ShardBuild> prefixTasks = new ArrayList<>(data.size());
        ArrayList<ShardInput> inputs = new ArrayList<>(data.size());
        boolean safe = true;
        boolean primaryUsed = false;
        boolean limitDuplicateStrings = limitsDuplicateStrings(plan.primaryBuilder());
        for (ShardData shard : data) {
            ShardInput input = new ShardInput(shard.shardIndex(), shard, null, null, null, null);
            inputs.add(input);
            ISearchStorageBuilder<IListElement<?>> builder;
            if (!primaryUsed) {
                builder = plan.primaryBuilder();
                primaryUsed = true;
            } else {
                builder = plan.prefixInfo().createStorageBuilder();
            }
            if (!supportsAsyncBuilder(builder)) {
                safe = false;
                break;
            }
            prefixTasks.add(new ShardBuild(plan.index(), input, builder, limitDuplicateStrings, metrics));
        }
        // Fallback: the primary builder is filled one shard after another and built on this
        // thread.
        if (!safe) {
            for (ShardData shard : data) {
                for (int i = 0; i < shard.size(); i++) {
                    plan.primaryBuilder().put(shard.keys()[i], elementAt(shard.values(), i));
                }
            }
            if (metrics != null) {
                SearchDiagnostics.indexPrefixSetupDetail(plan.prefixInfo().toString(), totalEntries,
                        extractionNanos, materializeNanos, System.nanoTime() - prefixStarted);
                metrics.addStage(plan.index(), System.nanoTime() - prefixStarted);
            }
            return plan.primaryBuilder().build();
        }

        ISearchStorageBuilder<IListElement<?>> overlayBuilder = plan.prefixInfo().createStorageBuilder();
        if (!supportsAsyncBuilder(overlayBuilder)) {
            for (ShardData shard : data) {
                for (int i = 0; i < shard.size(); i++) {
                    plan.primaryBuilder().put(shard.keys()[i], elementAt(shard.values(), i));
                }
            }
            if (metrics != null) {
                SearchDiagnostics.indexPrefixSetupDetail(plan.prefixInfo().toString(), totalEntries,
                        extractionNanos, materializeNanos, System.nanoTime() - prefixStarted);
                metrics.addStage(plan.index(), System.nanoTime() - prefixStarted);
            }
            return plan.primaryBuilder().build();
        }
        // The deferred storage gets the arrays of every shard, empty ones included.
        DeferredSearchStorage<IListElement<?>> deferred =
                new DeferredSearchStorage<>(keys, values, sizes);
        PrefixBuildWork work = new PrefixBuildWork(plan, deferred, overlayBuilder.build(), List.copyOf(inputs), metrics);
        works.add(work);
        if (pipelineBuilds) {
            buildFutures.add(submitAsyncBuild(
                    prefixTasks,
                    List.of(work),
                    prefixCount,
                    workers,
                    "jei-search-index-" + plan.index()
            ));
        } else {
            shardBuilds.addAll(prefixTasks);
        }
        if (metrics != null) {
            SearchDiagnostics.indexPrefixSetupDetail(plan.prefixInfo().toString(), totalEntries,
                    extractionNanos, materializeNanos, System.nanoTime() - prefixStarted);
            metrics.addStage(plan.index(), System.nanoTime() - prefixStarted);
        }
        return deferred;
    }

    /**
     * Per-prefix decisions fixed before building. index is the prefix's position in the input list
     * and in storageByIndex, and primaryBuilder serves as shard 0's builder or for serial builds.
     */
    private record PrefixPlan(
            int index,
            PrefixInfo<IListElementInfo<?>, IListElement<?>> prefixInfo,
            ISearchStorageBuilder<IListElement<?>> primaryBuilder,
            boolean enabled,
            boolean asyncSafe
    ) {
    }

    /**
     * workerSafe holds one flag per index of allInfos. It is null when allWorkerSafe, in which
     * case workerSafeInfos is allInfos itself.
     */
    private record SourceInfoSnapshot(
            List<IListElementInfo<?>> allInfos,
            List<IListElementInfo<?>> workerSafeInfos,
            boolean[] workerSafe,
            boolean allWorkerSafe
    ) {
    }

    /**
     * Four lists per shard, each outer list sized to the shard count; categories not filled hold
     * empty lists.
     */
    private record ShardedSourceInfoSnapshot(
            List<List<IListElementInfo<?>>> workerSafeInfos,
            List<List<IListElementInfo<?>>> nonWorkerSafeInfos,
            List<List<IListElementInfo<?>>> itemStackTagInfos,
            List<List<IListElementInfo<?>>> nonItemStackTagInfos
    ) {
    }

    /**
     * What completeWorks needs to finish one prefix; shards fixes the order in which shard
     * storages are combined.
     */
    private record PrefixBuildWork(
            PrefixPlan plan,
            DeferredSearchStorage<IListElement<?>> deferred,
            ISearchStorage<IListElement<?>> overlay,
            List<ShardInput> shards,
            BuildMetrics metrics
    ) {
    }

    /**
     * keys and values are parallel arrays that may be longer than size; only the first size slots
     * are valid.
     */
    private record ShardData(int shardIndex, String[] keys, Object[] values, int size) {
    }

    /**
     * With a null sourcePrefix, data holds the shard's final entries. Otherwise the worker
     * extracts from sourceInfos, and data, if present, holds extra entries prepared on the calling
     * thread.
     */
    private record ShardInput(
            int shardIndex,
            ShardData data,
            PrefixInfo<IListElementInfo<?>, IListElement<?>> sourcePrefix,
            List<IListElementInfo<?>> sourceInfos,
            Map<ModSearchKey, List<String>> modNameStrings,
            IIngredientHelper<class_1799> itemStackTagHelper
    ) {
    }

    record ModSearchKey(List<String> names, List<String> ids) {
    }

    /**
     * One unit of parallel work; metrics may be null.
     */
    private record ShardBuild(
            int prefixIndex,
            ShardInput input,
            ISearchStorageBuilder<IListElement<?>> builder,
            boolean limitDuplicateStrings,
            BuildMetrics metrics
    ) {
    }

    private record BuiltShard(int prefixIndex, int shardIndex, ISearchStorage<IListElement<?>> storage) {
    }

    /**
     * Append-only parallel arrays of keys and elements. The arrays pass to ShardData without
     * copying, so nothing may be added to a buffer after that handoff.
     */
    private static final class ShardBuffer {
        private String[] keys;
        private Object[] values;
        private int size;

        private ShardBuffer() {
            this(64);
        }

        private ShardBuffer(int initialCapacity) {
            // At least 16 slots, so growing by half always adds room: 16 grows to 24, then 36.
            int capacity = Math.max(16, initialCapacity);
            this.keys = new String[capacity];
            this.values = new Object[capacity];
        }

        private void add(String key, IListElement<?> value) {
            if (size == keys.length) {
                int nextSize = size + (size >> 1);
                keys = Arrays.copyOf(keys, nextSize);
                values = Arrays.copyOf(values, nextSize);
            }
            keys[size] = key;
            values[size] = value;
            size++;
        }
    }

    /**
     * Counters written from the calling thread and from worker threads, hence LongAdder. entries
     * counts every indexed string; foregroundEntries counts only those extracted on the calling
     * thread, which build reports as its entry count.
     */
    private static final class BuildMetrics {
        private final LongAdder entries = new LongAdder();
        private final LongAdder foregroundEntries = new LongAdder();
        /**
         * Plain fields written only by the thread running build.
         */
        private long setupNanos;
        private long buildNanos;
        private final LongAdder[] prefixEntries;
        private final LongAdder[] prefixStageNanos;

        private BuildMetrics(int prefixCount) {
            prefixEntries = new LongAdder[prefixCount];
            prefixStageNanos = new LongAdder[prefixCount];
            for (int i = 0; i < prefixCount; i++) {
                prefixEntries[i] = new LongAdder();
                prefixStageNanos[i] = new LongAdder();
            }
        }

        /**
         * Counts a string extracted and stored on the calling thread, toward both totals and its
         * prefix.
         */
        private void addEntry(int prefixIndex) {
            entries.increment();
            foregroundEntries.increment();
            prefixEntries[prefixIndex].increment();
        }

        /**
         * Foreground only: these fallback entries reach entries later, through addEntries in
         * buildShard.
         */
        private void addForegroundEntries(int count) {
            if (count > 0) {
                foregroundEntries.add(count);
            }
        }

        /**
         * Worker-side counterpart; non-positive counts are ignored.
         */
        private void addEntries(int prefixIndex, int count) {
            if (count > 0) {
                entries.add(count);
                prefixEntries[prefixIndex].add(count);
            }
        }

        private void addStage(int prefixIndex, long nanos) {
            prefixStageNanos[prefixIndex].add(nanos);
        }

        /**
         * toIntExact throws ArithmeticException if the sum exceeds Integer.MAX_VALUE.
         */
        private int entries() {
            return Math.toIntExact(entries.sum());
        }

        private int foregroundEntries() {
            return Math.toIntExact(foregroundEntries.sum());
        }
    }

    /**
     * Read-only baked shards plus one mutable overlay. Searches and element listings visit each
     * shard and then the overlay, so a consumer may receive several collections per call; puts
     * reach only the overlay.
     */
    private static final class ShardedSearchStorage<T> implements ISearchStorage<T> {
        private final List<ISearchStorage<T>> shards;
        private final ISearchStorage<T> mutableStorage;
        /**
         * Cached result of getAllElements; put clears it.
         */
        private volatile List<Collection<T>> allElementsSnapshot;
        /**
         * Bumped under the lock on every put, so a listing collected during a put is never cached.
         */
        private volatile int putCount;

        private ShardedSearchStorage(List<ISearchStorage<T>> shards, ISearchStorage<T> mutableStorage) {
            this.shards = List.copyOf(shards);
            this.mutableStorage = mutableStorage;
        }

        @Override
        public void getSearchResults(String query, Consumer<Collection<T>> consumer) {
            for (ISearchStorage<T> shard : shards) {
                shard.getSearchResults(query, consumer);
            }
            mutableStorage.getSearchResults(query, consumer);
        }

        @Override
        public void getAllElements(Consumer<Collection<T>> consumer) {
            List<Collection<T>> snapshot = allElementsSnapshot;
            if (snapshot != null) {
                for (Collection<T> elements : snapshot) {
                    consumer.accept(elements);
                }
                return;
            }
            // The put count is read before collecting. If a put happens meanwhile, the fresh list
            // is still passed on but not cached.
            int seenPutCount = putCount;
            ArrayList<Collection<T>> collected = new ArrayList<>(shards.size() + 1);
            for (ISearchStorage<T> shard : shards) {
                shard.getAllElements(collected::add);
            }
            mutableStorage.getAllElements(collected::add);
            snapshot = List.copyOf(collected);
            // Checked and set under the same lock as put, so a cache can't be stored after a put
            // that should have invalidated it.
            synchronized (this) {
                if (putCount == seenPutCount) {
                    allElementsSnapshot = snapshot;
                }
            }
            for (Collection<T> elements : snapshot) {
                consumer.accept(elements);
            }
        }

        /**
         * Synchronized with the caching check in getAllElements.
         */
        @Override
        public synchronized void put(String key, T value) {
            mutableStorage.put(key, value);
            putCount++;
            allElementsSnapshot = null;
        }

        /**
         * Produces text like "shards=2 [0] … [1] … mutable=…", with each part taken from that
         * storage's own statistics.
         */
        @Override
        public String statistics() {
            StringBuilder result = new StringBuilder("shards=").append(shards.size());
            for (int i = 0; i < shards.size(); i++) {
                result.append(" [").append(i).append("] ").append(shards.get(i).statistics());
            }
            return result.append(" mutable=").append(mutableStorage.statistics()).toString();
        }
    }
}
