package org.galderen.jeirewired.fabric263.shared.jeirewired;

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
import mezz.jei.api.ingredients.IIngredientType;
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

import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

import org.galderen.quantified.api.ParallelRequest;
import org.galderen.quantified.api.QuantifiedAPI;
import org.galderen.shared.jeirewired.BakedGramSearchStorage;
import org.galderen.shared.jeirewired.LimitedGramSearchStorage;

/**
 * Static-only entry point; the private constructor keeps it from being instantiated.
 */
public final class SearchIndexBuilder {
    /**
     * Collections with fewer infos than this use the serial path in build.
     */
    private static final int MIN_PARALLEL_ELEMENTS = 2048;
    /**
     * Upper bound on workers and shards per prefix once an index has LARGE_INDEX_CUTOFF infos or
     * more.
     */
    private static final int MAX_PARALLELISM = 8;
    /**
     * Upper bound on workers and shards per prefix for indexes below LARGE_INDEX_CUTOFF infos.
     */
    private static final int SMALL_INDEX_PARALLELISM = 4;
    /**
     * Info count at which effectiveWorkerCount and shardCount switch from SMALL_INDEX_PARALLELISM
     * to MAX_PARALLELISM.
     */
    private static final int LARGE_INDEX_CUTOFF = 32000;
    /**
     * Reflective handle to LimitedStringStorageBuilder's private storageBuilder field; null when
     * the field is missing or cannot be opened, in which case supportsAsyncBuilder rejects every
     * limited builder.
     */
    private static final Field LIMITED_STORAGE_BUILDER_FIELD = findLimitedStorageBuilderField();
    /**
     * Reflective handle to PrefixInfo.getMode; when null, prefixModeName throws, so every build
     * call that checks a prefix mode fails.
     */
    private static final Method PREFIX_MODE_METHOD = findPrefixModeMethod();

    private SearchIndexBuilder() {
    }

    /**
     * Without an ingredient manager no item stack tag helper exists, so the '#' prefix is never
     * extracted on workers unless benchmark infos are trusted.
     */
    public static List<PrefixedSearchable<IListElementInfo<?>, IListElement<?>>> build(
        List<PrefixInfo<IListElementInfo<?>, IListElement<?>>> prefixInfos,
        Collection<IListElementInfo<?>> infos
    ) {
        return build(prefixInfos, infos, null, false);
    }

    public static List<PrefixedSearchable<IListElementInfo<?>, IListElement<?>>> build(
        List<PrefixInfo<IListElementInfo<?>, IListElement<?>>> prefixInfos,
        Collection<IListElementInfo<?>> infos,
        IIngredientManager ingredientManager
    ) {
        return build(prefixInfos, infos, ingredientManager, false);
    }

    /**
     * trustImmutableBenchmarkInfos makes every info class count as worker-safe and turns off the
     * item stack tag classification in the sharding helpers.
     */
    private static List<PrefixedSearchable<IListElementInfo<?>, IListElement<?>>> build(
        List<PrefixInfo<IListElementInfo<?>, IListElement<?>>> prefixInfos,
        Collection<IListElementInfo<?>> infos,
        IIngredientManager ingredientManager,
        boolean trustImmutableBenchmarkInfos
    ) {
        boolean profile = SearchDiagnostics.enabled();
        long started = profile ? System.nanoTime() : 0L;
        // The generation is opened before any branch so that each path reports indexReady against
        // the same value, either here or from reportIndexReady after workers finish.
        long warmupGeneration = SearchWarmup.beginGeneration();
        // Worker count is derived from the info count; for example 40000 infos on an 8-core
        // machine gives min(8, 7) = 7 workers.
        int workers = effectiveWorkerCount(infos.size());
        if (SearchDiagnostics.indexParallelEnabled() && infos.size() >= MIN_PARALLEL_ELEMENTS && prefixInfos.size() >= 2 && workers >= 2) {
            ArrayList<PrefixPlan> plans = new ArrayList<>(prefixInfos.size());
            boolean hasSafePrefix = false;
            for (int i = 0; i < prefixInfos.size(); i++) {
                PrefixInfo<IListElementInfo<?>, IListElement<?>> prefixInfo = prefixInfos.get(i);
                // This builder becomes the plan's primaryBuilder, reused as the first shard
                // builder or the serial builder for that prefix.
                ISearchStorageBuilder<IListElement<?>> builder = prefixInfo.createStorageBuilder();
                // A disabled prefix is never marked async-safe, so it only ever receives an empty
                // storage.
                boolean enabled = !isDisabled(prefixInfo);
                boolean asyncSafe = enabled && supportsAsyncBuilder(builder);
                hasSafePrefix |= asyncSafe;
                plans.add(new PrefixPlan(i, prefixInfo, builder, enabled, asyncSafe));
            }
            // No enabled prefix can be built asynchronously, so everything goes serial; the
            // builders created for the plans are discarded and buildSerialDirect creates fresh
            // ones.
            if (!hasSafePrefix) {
                BuildMetrics metrics = profile ? new BuildMetrics(prefixInfos.size()) : null;
                List<PrefixedSearchable<IListElementInfo<?>, IListElement<?>>> result = buildSerialDirect(prefixInfos, infos, metrics);
                if (profile) {
                    SearchDiagnostics.indexBuild(
                        metrics.foregroundEntries(),
                        prefixInfos.size(),
                        0L,
                        System.nanoTime() - started,
                        "serial-unsupported-builder"
                    );
                    logPrefixStages(prefixInfos, metrics);
                }
                // Serial storages are already complete, so readiness is reported before returning.
                SearchWarmup.indexReady(warmupGeneration);
                return result;
            }
            // Metrics are created before buildAsync so worker threads can add entry counts and
            // stage times into the same object.
            BuildMetrics metrics = profile ? new BuildMetrics(prefixInfos.size()) : null;
            List<PrefixedSearchable<IListElementInfo<?>, IListElement<?>>> result = buildAsync(plans, infos, workers, metrics, started, trustImmutableBenchmarkInfos, ingredientManager, warmupGeneration);
            if (profile) {
                // Total time is passed as zero here because the full duration is reported from
                // reportIndexReady once the asynchronous builds complete.
                SearchDiagnostics.indexBuild(metrics.foregroundEntries(), prefixInfos.size(), metrics.setupNanos, 0L, "QAPI-async");
            }
            return result;
        }

        // Fallback when parallelism is disabled, the input is small, there is only one prefix or
        // only one worker.
        BuildMetrics metrics = profile ? new BuildMetrics(prefixInfos.size()) : null;
        List<PrefixedSearchable<IListElementInfo<?>, IListElement<?>>> result = buildSerialDirect(prefixInfos, infos, metrics);
        if (profile) {
            SearchDiagnostics.indexBuild(metrics.foregroundEntries(), prefixInfos.size(), 0L, System.nanoTime() - started, "serial");
            logPrefixStages(prefixInfos, metrics);
        }
        SearchWarmup.indexReady(warmupGeneration);
        return result;
    }

    static List<PrefixedSearchable<IListElementInfo<?>, IListElement<?>>> buildForBenchmark(
        List<PrefixInfo<IListElementInfo<?>, IListElement<?>>> prefixInfos,
        Collection<IListElementInfo<?>> infos
    ) {
        // Same path as the public two-argument build, with no ingredient manager and untrusted
        // infos.
        return build(prefixInfos, infos);
    }

    static List<PrefixedSearchable<IListElementInfo<?>, IListElement<?>>> buildForSearchBenchmark(
        List<PrefixInfo<IListElementInfo<?>, IListElement<?>>> prefixInfos,
        Collection<IListElementInfo<?>> infos
    ) {
        // Trusting the benchmark infos lets every info class be extracted on workers.
        return build(prefixInfos, infos, null, true);
    }

    /**
     * Blocks until each deferred storage finishes; non-deferred storages are skipped because they
     * are complete already. A deferred storage that finished without an index makes the benchmark
     * fail with IllegalStateException.
     */
    static void awaitReadyForBenchmark(List<PrefixedSearchable<IListElementInfo<?>, IListElement<?>>> searchables) {
        for (PrefixedSearchable<IListElementInfo<?>, IListElement<?>> searchable : searchables) {
            if (!(searchable.getSearchStorage() instanceof DeferredSearchStorage<?> deferred)) {
                continue;
            }
            try {
                deferred.awaitReady();
            } catch (InterruptedException exception) {
                // The interrupt flag is restored before rethrowing so callers further up still see
                // the interruption.
                Thread.currentThread().interrupt();
                throw new IllegalStateException("Interrupted while waiting for the JEI index benchmark", exception);
            }
            if (!deferred.hasBuiltIndex()) {
                throw new IllegalStateException("The JEI index benchmark completed without a built index");
            }
        }
    }

    /**
     * Non-blocking variant: returns false as soon as one deferred storage has no built index yet;
     * storages that are not deferred count as built.
     */
    static boolean hasBuiltIndexesForBenchmark(List<PrefixedSearchable<IListElementInfo<?>, IListElement<?>>> searchables) {
        for (PrefixedSearchable<IListElementInfo<?>, IListElement<?>> searchable : searchables) {
            if (searchable.getSearchStorage() instanceof DeferredSearchStorage<?> deferred && !deferred.hasBuiltIndex()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Creates one fresh builder per prefix and fills it on the calling thread, keeping the result
     * list in prefixInfos order. Strings are trimmed and blank ones skipped; a disabled prefix
     * still gets a storage, built with no entries.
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
                        // Only strings that were actually added count toward the prefix's entry
                        // metric.
                        if (putIfNotBlank(builder, string, element) && metrics != null) {
                            metrics.addEntry(prefixIndex);
                        }
                    }
                }
            }
            // The storage is complete at this point, unlike the deferred storages from buildAsync.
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
     * Sets up every prefix, returns the assembled list at once and finishes shards in the
     * background. Each plan ends in one of these: an empty storage (disabled), a serial storage, a
     * client-tick build, a worker build from the immutable source snapshot, a worker build from
     * keys extracted on this thread (buildSnapshotPrefix or the inline block), or a serial
     * fallback when any builder is not async-capable.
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
        // Re-clamps the requested parallelism against available processors; for example a request
        // of 8 on a 4-core machine gives min(8, 3) = 3 workers.
        int workers = workerCount(maxParallelism);
        // Shards per prefix never exceed the worker count, which completeWorks relies on when it
        // sizes its prefix-by-shard table.
        int shardsPerPrefix = shardCount(workers, infos.size());
        // With pipelining (the default) each prefix is submitted as soon as it is set up;
        // otherwise every shard build is collected and submitted in one request after the loop.
        boolean pipelineBuilds = Boolean.parseBoolean(System.getProperty("jeirewired.indexPipeline", "true"));
        // Client-tick builds from an earlier generation see the generation change and cancel
        // themselves.
        long tickBuildGeneration = ClientTickSearchBuildQueue.beginGeneration();
        // String extraction can only be deferred to client ticks when pipelining is on and this
        // call runs on the client thread; this also guarantees buildFutures is non-null wherever a
        // tick build is added.
        boolean deferUnsafeExtraction = pipelineBuilds && ClientTickSearchBuildQueue.isClientThread();
        // Indexed by plan index, so assemble returns storages in the original prefix order
        // whatever order they were built in.
        ISearchStorage<?>[] storageByIndex = new ISearchStorage[plans.size()];
        ArrayList<PrefixBuildWork> works = new ArrayList<>(plans.size());
        ArrayList<ShardBuild> shardBuilds = new ArrayList<>(plans.size() * workers);
        ArrayList<CompletableFuture<Boolean>> buildFutures = pipelineBuilds ? new ArrayList<>(plans.size()) : null;
        long setupStarted = metrics == null ? 0L : System.nanoTime();
        long sourceSnapshotNanos = 0L;
        long sourceShardingNanos = 0L;
        long modNameSnapshotNanos = 0L;
        long tagFallbackNanos = 0L;
        // Only JEI's own ItemStackHelper class is returned, so tag lookups on workers go through
        // that exact helper.
        IIngredientHelper<ItemStack> itemStackTagHelper = safeItemStackTagHelper(ingredientManager);
        boolean canBuildTagsAsync = trustImmutableBenchmarkInfos || itemStackTagHelper != null;
        // As called from build at least one plan is enabled and async-safe, so a snapshot is
        // attempted; it can still come back null when no info is worker-safe.
        boolean needsSourceSnapshot = plans.stream().anyMatch(plan -> plan.enabled() && plan.asyncSafe());
        long stageStarted = metrics == null ? 0L : System.nanoTime();
        SourceInfoSnapshot sourceInfoSnapshot = needsSourceSnapshot
            ? snapshotBuiltInInfos(infos, trustImmutableBenchmarkInfos)
            : null;
        if (metrics != null) {
            sourceSnapshotNanos = System.nanoTime() - stageStarted;
        }
        // allSourceInfos is the immutable copy of every info; safeSourceInfos holds only the
        // worker-safe ones and is null when there is no snapshot.
        List<IListElementInfo<?>> allSourceInfos = sourceInfoSnapshot == null ? null : sourceInfoSnapshot.allInfos();
        List<IListElementInfo<?>> safeSourceInfos = sourceInfoSnapshot == null ? null : sourceInfoSnapshot.workerSafeInfos();
        stageStarted = metrics == null ? 0L : System.nanoTime();
        // Pre-splits the snapshot into per-shard lists once, so each prefix using the immutable
        // source can reuse them.
        ShardedSourceInfoSnapshot shardedSourceInfos = sourceInfoSnapshot == null
            ? null
            : shardSourceInfos(sourceInfoSnapshot, shardsPerPrefix, itemStackTagHelper, trustImmutableBenchmarkInfos);
        if (metrics != null) {
            sourceShardingNanos = System.nanoTime() - stageStarted;
        }
        // Without a snapshot the original order is kept.
        List<PrefixPlan> buildOrder = plans;
        if (safeSourceInfos != null) {
            ArrayList<PrefixPlan> reordered = new ArrayList<>(plans.size());
            for (PrefixPlan plan : plans) {
                // The default (name) prefix is placed first.
                if (plan.prefixInfo().getPrefix() == '\0') {
                    reordered.add(plan);
                }
            }
            // Other immutable-source prefixes and worker-safe tag prefixes come next; the rest follow,
            // tooltip prefixes before the remaining ones.
            for (PrefixPlan plan : plans) {
                if (plan.prefixInfo().getPrefix() != '\0'
                    && (supportsImmutableSourcePrefix(plan.prefixInfo().getPrefix())
                        || (plan.prefixInfo().getPrefix() == '#' && canBuildTagsAsync))) {
                    reordered.add(plan);
                }
            }
            // The three loops place every plan exactly once: the default prefix, then
            // immutable-source and worker-safe tag prefixes, then the '$' prefix in the true pass
            // and every other remaining prefix in the false pass.
            for (boolean tooltips : new boolean[] { true, false }) {
                for (PrefixPlan plan : plans) {
                    char prefix = plan.prefixInfo().getPrefix();
                    if (!supportsImmutableSourcePrefix(prefix)
                        && !(prefix == '#' && canBuildTagsAsync)
                        && ((prefix == '$') == tooltips)) {
                        reordered.add(plan);
                    }
                }
            }
            // With pipelining, this order is the order in which prefixes are submitted to workers.
            buildOrder = reordered;
        }
        for (PrefixPlan plan : buildOrder) {
            if (!plan.enabled()) {
                // A disabled prefix gets an empty storage from its unused primary builder.
                storageByIndex[plan.index()] = plan.primaryBuilder().build();
                continue;
            }
            if (!plan.asyncSafe()) {
                // A prefix whose builder cannot run on workers is filled and built on the calling
                // thread before the loop continues.
                storageByIndex[plan.index()] = buildPlanSerial(plan, infos, metrics);
                continue;
            }

            boolean isSafeTagPrefix = plan.prefixInfo().getPrefix() == '#' && canBuildTagsAsync;
            // Client extraction is needed when any info is not worker-safe, when there is no
            // snapshot at all, or when the prefix's strings cannot be read from the immutable
            // source on a worker.
            boolean requiresClientExtraction = deferUnsafeExtraction
                && (sourceInfoSnapshot == null || !sourceInfoSnapshot.allWorkerSafe()
                    || (!supportsImmutableSourcePrefix(plan.prefixInfo().getPrefix()) && !isSafeTagPrefix));
            // Only '$' prefixes and prefixes whose mode is not ENABLED are handed to the client
            // tick queue; the rest fall through to the worker paths below.
            if (requiresClientExtraction && deferClientExtraction(plan.prefixInfo())) {
                // The snapshot copy is reused when present so that the tick build slices exactly
                // the same list the other prefixes use.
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
                // A null tick build means some shard or overlay builder is not async-capable, and
                // the plan falls through to the remaining branches.
                if (tickBuild != null) {
                    if (plan.prefixInfo().getPrefix() == '$'
                        && "ENABLED".equals(prefixModeName(plan.prefixInfo()))) {
                        // An enabled tooltip prefix waits for its client-side string collection.
                        SearchWarmup.registerTooltipCollection(tickBuild.collectionDone);
                    }
                    // The caller receives the deferred storage now; the tick build's completion
                    // future joins buildFutures so readiness waits for it.
                    storageByIndex[plan.index()] = tickBuild.deferred();
                    buildFutures.add(tickBuild.completion());
                    ClientTickSearchBuildQueue.enqueue(tickBuildGeneration, tickBuild);
                    continue;
                }
            }

            // Immutable-source path: workers extract strings themselves from the per-shard info
            // lists, while strings of infos that are not worker-safe are extracted here first and
            // carried into each shard as fallback entries.
            if (safeSourceInfos != null
                && (supportsImmutableSourcePrefix(plan.prefixInfo().getPrefix()) || isSafeTagPrefix)) {
                ArrayList<ShardInput> inputs = new ArrayList<>(shardsPerPrefix);
                // Per-shard fallback arrays, left null for shards with no fallback entries, handed
                // to the deferred storage below.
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
                // Decides in buildShard whether the shard becomes a LimitedGramSearchStorage or a
                // BakedGramSearchStorage.
                boolean limitDuplicateStrings = limitsDuplicateStrings(plan.primaryBuilder());
                stageStarted = metrics == null ? 0L : System.nanoTime();
                for (int shard = 0; shard < shardsPerPrefix; shard++) {
                    // With tag classification active the '#' prefix only gives workers item stack
                    // infos; the other infos are handled through the fallback buffer below.
                    List<IListElementInfo<?>> shardInfos = isSafeTagPrefix && itemStackTagHelper != null && !trustImmutableBenchmarkInfos
                        ? shardedSourceInfos.itemStackTagInfos().get(shard)
                        : shardedSourceInfos.workerSafeInfos().get(shard);
                    ShardBuffer fallbackBuffer = new ShardBuffer();
                    // Infos that are not worker-safe have their strings extracted on this thread;
                    // in the all-worker-safe snapshot these lists are empty.
                    for (IListElementInfo<?> info : shardedSourceInfos.nonWorkerSafeInfos().get(shard)) {
                        addStrings(fallbackBuffer, plan.prefixInfo().getStrings(info), info.getElement());
                    }
                    // Worker-safe infos that are not item stacks also need their tag strings read
                    // here, since workers only read tags of item stacks.
                    if (isSafeTagPrefix && itemStackTagHelper != null && !trustImmutableBenchmarkInfos) {
                        for (IListElementInfo<?> info : shardedSourceInfos.nonItemStackTagInfos().get(shard)) {
                            addStrings(fallbackBuffer, plan.prefixInfo().getStrings(info), info.getElement());
                        }
                    }
                    // An empty buffer yields no fallback data, so extractSourceShard then starts
                    // from an empty buffer.
                    ShardData fallbackData = fallbackBuffer.size == 0
                        ? null
                        : new ShardData(shard, fallbackBuffer.keys, fallbackBuffer.values, fallbackBuffer.size);
                    if (fallbackData != null) {
                        fallbackKeys[shard] = fallbackData.keys();
                        fallbackValues[shard] = fallbackData.values();
                        fallbackSizes[shard] = fallbackData.size();
                        if (metrics != null) {
                            // Entries extracted on this thread count as foreground entries; the
                            // worker-side extraction adds its own count in buildShard.
                            metrics.addForegroundEntries(fallbackData.size());
                        }
                    }
                    // Giving a source prefix makes buildShard re-extract the shard on the worker,
                    // combining the fallback entries with the shard's source infos.
                    inputs.add(new ShardInput(
                        shard,
                        fallbackData,
                        plan.prefixInfo(),
                        shardInfos,
                        modNameStrings,
                        isSafeTagPrefix ? itemStackTagHelper : null
                    ));
                }
                if (metrics != null && isSafeTagPrefix && itemStackTagHelper != null && !trustImmutableBenchmarkInfos) {
                    tagFallbackNanos += System.nanoTime() - stageStarted;
                }

                // The overlay storage receives later put calls through ShardedSearchStorage; if
                // its builder is not async-capable the whole prefix is built serially.
                ISearchStorageBuilder<IListElement<?>> overlayBuilder = plan.prefixInfo().createStorageBuilder();
                if (!supportsAsyncBuilder(overlayBuilder)) {
                    storageByIndex[plan.index()] = buildPlanSerial(plan, infos, metrics);
                    continue;
                }
                // The deferred storage gets the same per-shard info lists and fallback entries the
                // shard inputs use.
                DeferredSearchStorage<IListElement<?>> deferred = new DeferredSearchStorage<>(
                    plan.prefixInfo(),
                    (isSafeTagPrefix && itemStackTagHelper != null && !trustImmutableBenchmarkInfos)
                        ? shardedSourceInfos.itemStackTagInfos()
                        : shardedSourceInfos.workerSafeInfos(),
                    modNameStrings,
                    isSafeTagPrefix ? itemStackTagHelper : null,
                    fallbackKeys,
                    fallbackValues,
                    fallbackSizes
                );
                storageByIndex[plan.index()] = deferred;
                // The work ties the plan to its deferred storage, overlay and shard inputs;
                // completeWorks and scheduleFallback both read it.
                PrefixBuildWork work = new PrefixBuildWork(plan, deferred, overlayBuilder.build(), List.copyOf(inputs), metrics);
                works.add(work);
                ArrayList<ShardBuild> prefixTasks = new ArrayList<>(inputs.size());
                // The first shard reuses the plan's primary builder and later shards get fresh
                // ones; builders are only filled when the custom gram index is switched off.
                boolean primaryUsed = false;
                for (ShardInput input : inputs) {
                    ISearchStorageBuilder<IListElement<?>> builder;
                    if (!primaryUsed) {
                        builder = plan.primaryBuilder();
                        primaryUsed = true;
                    } else {
                        builder = plan.prefixInfo().createStorageBuilder();
                    }
                    // One builder that cannot run on workers aborts the whole prefix: clearing the
                    // tasks makes the size check below send it to the serial path.
                    if (!supportsAsyncBuilder(builder)) {
                        prefixTasks.clear();
                        break;
                    }
                    prefixTasks.add(new ShardBuild(plan.index(), input, builder, limitDuplicateStrings, metrics));
                }
                if (prefixTasks.size() != inputs.size()) {
                    // The work is dropped so that a non-pipelined submission does not wait on
                    // shards that were never queued.
                    works.remove(work);
                    storageByIndex[plan.index()] = buildPlanSerial(plan, infos, metrics);
                    continue;
                }
                if (pipelineBuilds) {
                    // The per-prefix task name lets each prefix's request be told apart from the
                    // others.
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
            // A snapshot exists but this prefix's strings must be read through its PrefixInfo, so
            // extraction runs on this thread over all snapshot infos and only storage construction
            // moves to workers.
            if (safeSourceInfos != null) {
                storageByIndex[plan.index()] = buildSnapshotPrefix(
                    plan,
                    allSourceInfos,
                    shardsPerPrefix,
                    plans.size(),
                    workers,
                    metrics,
                    pipelineBuilds,
                    works,
                    shardBuilds,
                    buildFutures
                );
                continue;
            }
            // No snapshot at all: the same extract-here, build-on-workers scheme as
            // buildSnapshotPrefix, inline over the live infos collection.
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
                    if (!trimmed.isEmpty()) {
                        // Hashing the trimmed key puts equal keys in the same shard, so each key's
                        // elements end up in a single shard storage.
                        buffers[shardFor(trimmed, shardsPerPrefix)].add(trimmed, element);
                        totalEntries++;
                        if (metrics != null) {
                            metrics.addEntry(plan.index());
                        }
                    }
                }
            }
            // Keys, values and sizes are kept for every shard, including empty ones, since the
            // deferred storage is indexed by shard number.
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
            // No non-blank strings at all: the prefix gets an empty storage and no worker task.
            if (totalEntries == 0) {
                storageByIndex[plan.index()] = plan.primaryBuilder().build();
            } else {
                ArrayList<ShardBuild> prefixTasks = new ArrayList<>(data.size());
                ArrayList<ShardInput> inputs = new ArrayList<>(data.size());
                boolean safe = true;
                boolean primaryUsed = false;
                for (ShardData shard : data) {
                    // An input with data but no source prefix makes buildShard use the extracted
                    // keys as they are, without extracting again or recording metrics.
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
                    prefixTasks.add(new ShardBuild(plan.index(), input, builder, limitsDuplicateStrings(plan.primaryBuilder()), metrics));
                }
                // If any shard builder is not async-capable, every extracted entry is put into the
                // primary builder on this thread instead.
                if (!safe) {
                    for (ShardData shard : data) {
                        for (int i = 0; i < shard.size(); i++) {
                            plan.primaryBuilder().put(shard.keys()[i], elementAt(shard.values(), i));
                        }
                    }
                    storageByIndex[plan.index()] = plan.primaryBuilder().build();
                } else {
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
                        // This deferred storage is created from the raw per-shard key and value
                        // arrays rather than from source infos.
                        DeferredSearchStorage<IListElement<?>> deferred = new DeferredSearchStorage<>(keys, values, sizes);
                        storageByIndex[plan.index()] = deferred;
                        PrefixBuildWork work = new PrefixBuildWork(plan, deferred, overlay, List.copyOf(inputs), metrics);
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
            if (metrics != null) {
                metrics.addStage(plan.index(), System.nanoTime() - prefixStarted);
            }
        }
        if (metrics != null) {
            // Setup time covers everything done on the calling thread, including serial prefixes
            // and foreground extraction.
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
                // allOf only completes normally when every prefix future did; if any failed or was
                // cancelled, this callback reports nothing.
                CompletableFuture.allOf(buildFutures.toArray(CompletableFuture[]::new)).whenComplete((ignored, failure) -> {
                    if (failure == null) {
                        // join does not block here because allOf guarantees that every future has
                        // completed; true from any future means some prefix used the fallback
                        // path.
                        boolean usedFallback = buildFutures.stream().anyMatch(future -> future.join());
                        reportIndexReady(metrics, overallStarted, usedFallback, warmupGeneration);
                        logPlanPrefixStages(plans, metrics);
                    }
                });
            } else {
                // No worker work was queued, so every storage is already complete and readiness is
                // reported immediately.
                reportIndexReady(metrics, overallStarted, false, warmupGeneration);
                logPlanPrefixStages(plans, metrics);
            }
        } else if (!shardBuilds.isEmpty()) {
            // Non-pipelined mode submits every prefix's shards as one request that shares one
            // fallback flag.
            submitAsyncBuild(shardBuilds, works, plans.size(), workers, "jei-search-index").whenComplete((fallback, failure) -> {
                if (failure == null) {
                    reportIndexReady(metrics, overallStarted, fallback, warmupGeneration);
                    logPlanPrefixStages(plans, metrics);
                }
            });
        } else {
            reportIndexReady(metrics, overallStarted, false, warmupGeneration);
            logPlanPrefixStages(plans, metrics);
        }
        // Storages may still be deferred here; callers get the list before the workers finish.
        return assemble(plans, storageByIndex);
    }

    /**
     * Prepares a client-tick build with one builder per shard (the primary builder first) plus an
     * overlay; returns null as soon as any of these builders is not async-capable, so the caller
     * can choose another path.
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
        // The deferred storage is given the same contiguous info slices that runSlice fills into
        // shard buffers.
        DeferredSearchStorage<IListElement<?>> deferred = new DeferredSearchStorage<>(
            plan.prefixInfo(),
            splitInfos(infos, shardCount)
        );
        // Completed by runSlice or finishBuild with true when a fallback or failure path was
        // taken, false when shards built normally.
        CompletableFuture<Boolean> completion = new CompletableFuture<>();
        long prefixStarted = metrics == null ? 0L : System.nanoTime();
        return new ClientTickPrefixBuild(
            plan,
            generation,
            infos,
            shardCount,
            prefixCount,
            workers,
            List.copyOf(builders),
            deferred,
            overlayBuilder.build(),
            completion,
            metrics,
            prefixStarted
        );
    }

    /**
     * Splits the list into contiguous subList views with ceiling boundaries; for example 10 infos
     * over 4 shards gives ranges [0,3), [3,5), [5,8) and [8,10).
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
     * Work item run in time-budgeted slices: each slice collects strings for more infos into
     * per-shard buffers, and after the last info the filled shards are submitted to workers like
     * any other prefix.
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
        /**
         * Completes once string collection ends, whether it finished, failed or was cancelled; a
         * tooltip prefix registers it with SearchWarmup.
         */
        private final CompletableFuture<Void> collectionDone = new CompletableFuture<>();
        private final BuildMetrics metrics;
        private final long prefixStarted;
        private final ShardBuffer[] buffers;
        /**
         * Cursor into infos that carries progress from one slice to the next.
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

        @Override
        public boolean runSlice(long deadlineNanos) {
            // A newer generation makes this build stale, so it cancels and reports itself
            // finished.
            if (!ClientTickSearchBuildQueue.isCurrentGeneration(generation)) {
                cancel();
                return true;
            }
            try {
                // Each slice handles at least one info even when the deadline has already passed,
                // then keeps going until the deadline or the end of the list.
                for (boolean processed = false; nextInfo < infos.size()
                    && (!processed || System.nanoTime() < deadlineNanos); processed = true) {
                    int infoIndex = nextInfo++;
                    IListElementInfo<?> info = infos.get(infoIndex);
                    IListElement<?> element = info.getElement();
                    // sourceInfoShard's floor mapping matches splitInfos' ranges; with 10 infos
                    // and 4 shards, index 2 goes to shard 0 and index 3 to shard 1.
                    ShardBuffer buffer = buffers[sourceInfoShard(infoIndex, infos.size(), buffers.length)];
                    for (String string : deferred.sourceStrings(info)) {
                        String trimmed = string.trim();
                        if (!trimmed.isEmpty()) {
                            buffer.add(trimmed, element);
                        }
                    }
                }
                if (nextInfo < infos.size()) {
                    // False tells the queue to run another slice later.
                    return false;
                }
                // The generation is checked again because collection may have taken several ticks.
                if (!ClientTickSearchBuildQueue.isCurrentGeneration(generation)) {
                    cancel();
                    return true;
                }
                collectionDone.complete(null);
                finishBuild();
            } catch (RuntimeException | LinkageError exception) {
                collectionDone.complete(null);
                deferred.finishWithoutIndex();
                SearchDiagnostics.indexClientBuildFailure(plan.prefixInfo().toString(), exception);
                completion.complete(true);
            } catch (Error error) {
                // Other errors are rethrown after releasing anyone waiting on collection.
                collectionDone.completeExceptionally(error);
                throw error;
            }
            return true;
        }

        /**
         * Turns the filled buffers into shard builds, skipping empty shards, and submits them;
         * metrics are counted here because buildShard does not record shards without a source
         * prefix.
         */
        private void finishBuild() {
            ArrayList<ShardBuild> shardBuilds = new ArrayList<>(buffers.length);
            ArrayList<ShardInput> inputs = new ArrayList<>(buffers.length);
            int entries = 0;
            boolean limitDuplicateStrings = SearchIndexBuilder.limitsDuplicateStrings(plan.primaryBuilder());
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
                    plan.index(),
                    input,
                    builders.get(shard),
                    limitDuplicateStrings,
                    metrics
                ));
            }
            if (metrics != null) {
                metrics.addEntries(plan.index(), entries);
                metrics.addStage(plan.index(), System.nanoTime() - prefixStarted);
            }
            if (shardBuilds.isEmpty()) {
                // Nothing was collected, so the deferred storage is completed with an empty
                // storage from the first builder and no worker task is submitted.
                deferred.complete(builders.get(0).build());
                completion.complete(false);
                return;
            }
            PrefixBuildWork work = new PrefixBuildWork(plan, deferred, overlay, List.copyOf(inputs), metrics);
            SearchIndexBuilder.submitAsyncBuild(
                shardBuilds,
                List.of(work),
                prefixCount,
                workers,
                "jei-search-index-" + plan.index()
            ).whenComplete((fallback, failure) -> {
                // The worker result decides the completion; on failure the deferred storage is
                // closed without an index first.
                if (failure == null) {
                    completion.complete(fallback);
                } else {
                    deferred.finishWithoutIndex();
                    completion.completeExceptionally(failure);
                }
            });
        }

        @Override
        public void cancel() {
            collectionDone.complete(null);
            deferred.finishWithoutIndex();
            completion.cancel(false);
        }
    }

    /**
     * Fills the plan's primary builder on the calling thread and builds it; the primary builder
     * must not have received entries yet.
     */
    private static ISearchStorage<IListElement<?>> buildPlanSerial(
        PrefixPlan plan,
        Collection<IListElementInfo<?>> infos,
        BuildMetrics metrics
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
     * Builds the shards through a QuantifiedAPI parallel request and completes each work's
     * deferred storage. The returned future yields true when the single-task fallback was used and
     * false on the normal path; the fallback runs if the request cannot be created, if the
     * collected future fails, or if completeWorks throws.
     */
    private static CompletableFuture<Boolean> submitAsyncBuild(
        List<ShardBuild> shardBuilds,
        List<PrefixBuildWork> works,
        int prefixCount,
        int workers,
        String taskName
    ) {
        CompletableFuture<Boolean> completion = new CompletableFuture<>();
        // Lets each shard task find the deferred storage of its prefix to publish into.
        Map<Integer, DeferredSearchStorage<IListElement<?>>> deferredByPrefix = new HashMap<>();
        for (PrefixBuildWork work : works) {
            deferredByPrefix.put(work.plan().index(), work.deferred());
        }
        CompletableFuture<ArrayList<BuiltShard>> future;
        try {
            ParallelRequest request = QuantifiedAPI.parallel("jeirewired", taskName)
                .maxParallelism(workers);
            future = request.items(shardBuilds)
            .mapAsync(shard -> CompletableFuture.completedFuture(buildShard(shard, deferredByPrefix.get(shard.prefixIndex()))))
            .collect(SearchIndexBuilder::copyResults);
        } catch (RuntimeException exception) {
            // The request could not even be set up, so the rebuild goes straight to the fallback.
            scheduleFallback(works, prefixCount, workers, exception).whenComplete((ignored, fallbackFailure) -> {
                if (fallbackFailure == null) {
                    completion.complete(true);
                } else {
                    completion.completeExceptionally(fallbackFailure);
                }
            });
            return completion;
        }
        future
            .whenComplete((built, failure) -> {
                if (failure != null) {
                    scheduleFallback(works, prefixCount, workers, failure).whenComplete((ignored, fallbackFailure) -> {
                        if (fallbackFailure == null) {
                            completion.complete(true);
                        } else {
                            completion.completeExceptionally(fallbackFailure);
                        }
                    });
                    return;
                }
                try {
                    // Assembling can throw when a shard is missing, and that also routes to the
                    // fallback.
                    completeWorks(built, works, prefixCount, workers);
                    completion.complete(false);
                } catch (RuntimeException exception) {
                    scheduleFallback(works, prefixCount, workers, exception).whenComplete((ignored, fallbackFailure) -> {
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
     * Logs the failure, then runs a single-task rebuild on QapiCpuWork, falling back to the common
     * pool when submission throws. If the rebuild itself fails or cannot be scheduled, every
     * work's deferred storage is closed without an index and the returned future fails.
     */
    private static CompletableFuture<Void> scheduleFallback(
        List<PrefixBuildWork> works,
        int prefixCount,
        int workers,
        Throwable failure
    ) {
        CompletableFuture<Void> completion = new CompletableFuture<>();
        SearchDiagnostics.indexBuildFallback(failure);
        // Rebuilds every shard of every work on a single task with fresh builders, since the
        // earlier builders may already hold entries. Shards with a source prefix are extracted
        // again from their source infos.
        Runnable retry = () -> {
            try {
                ArrayList<BuiltShard> built = new ArrayList<>();
                for (PrefixBuildWork work : works) {
                    for (ShardInput shard : work.shards()) {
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
                // On success, completing the works inside the task completes the returned future.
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
            QapiCpuWork.submit("jei-index-retry", retry).whenComplete((ignored, fallbackFailure) -> {
                // Only failures need handling here, because a successful retry has already
                // completed the future itself.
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
                // Second way to run the same retry when the QapiCpuWork submission throws.
                CompletableFuture.runAsync(retry).whenComplete((ignored, fallbackFailure) -> {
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
     * Gathers built shards into a prefix-by-shard table and completes each work's deferred storage
     * with a ShardedSearchStorage in the work's shard order. For example, a prefix whose shards 0
     * and 3 hold entries fills only those two cells of its row. A shard that is listed but not
     * built throws IllegalStateException.
     */
    private static void completeWorks(
        List<BuiltShard> built,
        List<PrefixBuildWork> works,
        int prefixCount,
        int workers
    ) {
        // Each row has room for workers columns, which fits because shardCount never exceeds
        // workers.
        ISearchStorage<?>[][] storageByPrefixAndShard = new ISearchStorage[prefixCount][workers];
        for (BuiltShard shard : built) {
            storageByPrefixAndShard[shard.prefixIndex()][shard.shardIndex()] = shard.storage();
        }
        for (PrefixBuildWork work : works) {
            ArrayList<ISearchStorage<IListElement<?>>> shards = new ArrayList<>(work.shards().size());
            ISearchStorage<?>[] prefixShards = storageByPrefixAndShard[work.plan().index()];
            for (ShardInput shard : work.shards()) {
                @SuppressWarnings("unchecked")
                ISearchStorage<IListElement<?>> storage = (ISearchStorage<IListElement<?>>) prefixShards[shard.shardIndex()];
                if (storage == null) {
                    throw new IllegalStateException("Missing JEI index shard " + shard.shardIndex());
                }
                shards.add(storage);
            }
            work.deferred().complete(new ShardedSearchStorage<>(shards, work.overlay()));
        }
    }

    /**
     * Builds one shard storage and publishes it to the deferred storage straight away. Entries and
     * time are recorded only for shards extracted from source infos, because the other inputs were
     * counted on the calling thread.
     */
    private static BuiltShard buildShard(ShardBuild shard, DeferredSearchStorage<IListElement<?>> deferred) {
        ShardInput input = shard.input();
        long started = shard.metrics() == null || input.sourcePrefix() == null ? 0L : System.nanoTime();
        // Source-prefix inputs are always re-extracted on the worker, which also merges in their
        // fallback data.
        ShardData data = input.data() == null || input.sourcePrefix() != null ? extractSourceShard(input) : input.data();
        ISearchStorage<IListElement<?>> storage;
        // By default the gram storages are built directly from the arrays and the shard builder is
        // left unused; setting jeirewired.customGramIndex to false feeds the builder instead.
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
        // Publishing before BuiltShard is returned exposes each shard as soon as it is built,
        // ahead of the full ShardedSearchStorage.
        deferred.publishShard(input.shardIndex(), storage);
        if (started != 0L) {
            shard.metrics().addEntries(shard.prefixIndex(), data.size());
            shard.metrics().addStage(shard.prefixIndex(), System.nanoTime() - started);
        }
        return new BuiltShard(shard.prefixIndex(), input.shardIndex(), storage);
    }

    /**
     * Fallback entries extracted earlier on the calling thread go first, then strings extracted
     * here from the shard's source infos, all in one buffer.
     */
    private static ShardData extractSourceShard(ShardInput input) {
        // The estimate assumes about one string per info plus the fallback entries; the buffer
        // grows if more arrive.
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
            Collection<String> strings = sourceStrings(input.sourcePrefix(), info, input.modNameStrings(), input.itemStackTagHelper());
            IListElement<?> element = info.getElement();
            addStrings(buffer, strings, element);
        }
        return new ShardData(input.shardIndex(), buffer.keys, buffer.values, buffer.size);
    }

    /**
     * Adds each trimmed, non-blank string under the same element.
     */
    private static void addStrings(ShardBuffer buffer, Collection<String> strings, IListElement<?> element) {
        for (String string : strings) {
            String trimmed = string.trim();
            if (!trimmed.isEmpty()) {
                buffer.add(trimmed, element);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static IListElement<?> elementAt(Object[] values, int index) {
        return (IListElement<?>) values[index];
    }

    /**
     * Collector used by submitAsyncBuild so the collected result is a mutable ArrayList.
     */
    private static ArrayList<BuiltShard> copyResults(List<BuiltShard> results) {
        return new ArrayList<>(results);
    }

    /**
     * Returns whether an entry was added, which callers use to count entries; surrounding
     * whitespace is trimmed off the stored key.
     */
    private static boolean putIfNotBlank(
        ISearchStorageBuilder<IListElement<?>> builder,
        String string,
        IListElement<?> element
    ) {
        String trimmed = string.trim();
        if (trimmed.isEmpty()) {
            return false;
        }
        builder.put(trimmed, element);
        return true;
    }

    /**
     * Maps the hash into [0, workers) by multiplying and shifting instead of taking a modulo; the
     * mask drops the sign bit so negative hashes stay in range. For example a hash of 2^30 with 4
     * shards gives (2^30 * 4) >>> 31 = 2.
     */
    private static int shardFor(String key, int workers) {
        return (int) ((((long) key.hashCode() & 0x7FFFFFFFL) * workers) >>> 31);
    }

    /**
     * Twice the ceiling share of infos per shard, kept within 64 to 65536; for example 10000 infos
     * over 4 shards gives 2 * 2500 = 5000.
     */
    private static int shardInitialCapacity(int infoCount, int shardCount) {
        long perShard = ((long) infoCount + shardCount - 1L) / shardCount;
        return (int) Math.min(65_536L, Math.max(64L, perShard * 2L));
    }

    /**
     * One core is left free; for example 8 cores and a cap of 4 gives min(4, 7) = 4, and a single
     * core still gives 1.
     */
    private static int workerCount(int maxParallelism) {
        return Math.min(maxParallelism, Math.max(1, Runtime.getRuntime().availableProcessors() - 1));
    }

    /**
     * A positive jeirewired.indexWorkers replaces the size-based cap, though it is still limited
     * by available processors.
     */
    static int effectiveWorkerCount(int itemCount) {
        int requested = Integer.getInteger("jeirewired.indexWorkers", 0);
        if (requested > 0) {
            return workerCount(requested);
        }
        return workerCount(itemCount < LARGE_INDEX_CUTOFF ? SMALL_INDEX_PARALLELISM : MAX_PARALLELISM);
    }

    /**
     * Defaults to the size-based cap limited by workers; jeirewired.indexShardsPerPrefix can
     * override it, but the result stays within [1, workers]. For example a request of 16 with 7
     * workers gives 7.
     */
    static int shardCount(int workers, int itemCount) {
        int defaultShards = itemCount < LARGE_INDEX_CUTOFF
            ? Math.min(SMALL_INDEX_PARALLELISM, workers)
            : Math.min(MAX_PARALLELISM, workers);
        int requested = Integer.getInteger("jeirewired.indexShardsPerPrefix", defaultShards);
        return Math.min(workers, Math.max(1, requested));
    }

    /**
     * Copies the infos into an array so later changes to the collection do not reach workers. One
     * pass checks whether every info is worker-safe; otherwise a flag per index is recorded.
     * Returns null when no info is worker-safe and benchmark trust is off.
     */
    private static SourceInfoSnapshot snapshotBuiltInInfos(
        Collection<IListElementInfo<?>> infos,
        boolean trustImmutableBenchmarkInfos
    ) {
        @SuppressWarnings("unchecked")
        IListElementInfo<?>[] snapshot = (IListElementInfo<?>[]) infos.toArray(IListElementInfo[]::new);
        List<IListElementInfo<?>> allInfos = Collections.unmodifiableList(Arrays.asList(snapshot));
        boolean allWorkerSafe = true;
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
     * Places infos into shards by contiguous position and splits them into worker-safe and unsafe
     * lists, and, when a tag helper exists and trust is off, splits the safe ones again into item
     * stack and non-item-stack lists.
     */
    private static ShardedSourceInfoSnapshot shardSourceInfos(
        SourceInfoSnapshot source,
        int shardCount,
        IIngredientHelper<ItemStack> itemStackTagHelper,
        boolean trustImmutableBenchmarkInfos
    ) {
        if (source.allWorkerSafe()) {
            return shardAllWorkerSafeInfos(source.allInfos(), shardCount, itemStackTagHelper, trustImmutableBenchmarkInfos);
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
            // Floor of index * shardCount / size gives the same ranges as shardBoundary, so both
            // sharding helpers and the client tick agree on shard membership.
            int shard = (int) (((long) index * shardCount) / infos.size());
            IListElementInfo<?> info = infos.get(index);
            if (!source.workerSafe()[index]) {
                unsafe.get(shard).add(info);
            } else {
                safe.get(shard).add(info);
                if (classifyItemStacks) {
                    (isSafeItemStackTagInfo(info, itemStackTagHelper) ? itemStacks : nonItemStacks).get(shard).add(info);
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
     * Fast sharding when every info is worker-safe: shards are subList views of the immutable
     * snapshot and the unsafe lists are all empty. The tag scan counts the leading run of item
     * stack infos, and if the whole list is item stacks, the tag shards reuse the safe shards
     * without copying.
     */
    private static ShardedSourceInfoSnapshot shardAllWorkerSafeInfos(
        List<IListElementInfo<?>> infos,
        int shardCount,
        IIngredientHelper<ItemStack> itemStackTagHelper,
        boolean trustImmutableBenchmarkInfos
    ) {
        ArrayList<List<IListElementInfo<?>>> workerSafeShards = new ArrayList<>(shardCount);
        ArrayList<List<IListElementInfo<?>>> itemStackTagShards = null;
        ArrayList<List<IListElementInfo<?>>> nonItemStackTagShards = null;
        boolean classifyTags = itemStackTagHelper != null && !trustImmutableBenchmarkInfos;
        boolean allItemStacks = classifyTags;
        int itemStackPrefixCount = 0;
        if (classifyTags) {
            // The scan stops at the first non-item-stack info; itemStackPrefixCount then lets the
            // per-shard split skip re-checking indexes inside that leading run.
            for (int index = 0; index < infos.size(); index++) {
                IListElementInfo<?> info = infos.get(index);
                if (isSafeItemStackTagInfo(info, itemStackTagHelper)) {
                    itemStackPrefixCount++;
                } else {
                    allItemStacks = false;
                    break;
                }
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
                // Absolute index of the shard's first info, used against itemStackPrefixCount.
                int sourceIndex = shardBoundary(shard, size, shardCount);
                for (int index = 0; index < workerSafeShard.size(); index++) {
                    IListElementInfo<?> info = workerSafeShard.get(index);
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
        // Without classification the tag shards are all empty; buildAsync does not read them in
        // that case.
        List<List<IListElementInfo<?>>> itemStacks = allItemStacks
            ? safe
            : itemStackTagShards == null ? empty : List.copyOf(itemStackTagShards);
        List<List<IListElementInfo<?>>> nonItemStacks = !allItemStacks && nonItemStackTagShards != null
            ? List.copyOf(nonItemStackTagShards)
            : empty;
        return new ShardedSourceInfoSnapshot(safe, empty, itemStacks, nonItemStacks);
    }

    /**
     * Ceiling of shard * size / shardCount; for 10 infos and 4 shards the boundaries are 0, 3, 5,
     * 8 and 10.
     */
    private static int shardBoundary(int shard, int size, int shardCount) {
        return (int) (((long) shard * size + shardCount - 1L) / shardCount);
    }

    /**
     * Rejects an index outside [0, size) and a shardCount below 1 before computing the floor
     * mapping.
     */
    static int sourceInfoShard(int index, int size, int shardCount) {
        if (index < 0 || index >= size || shardCount < 1) {
            throw new IllegalArgumentException("Invalid source-info shard coordinates");
        }
        return (int) ((long) index * shardCount / size);
    }

    private static List<List<IListElementInfo<?>>> immutableShards(List<? extends List<IListElementInfo<?>>> shards) {
        ArrayList<List<IListElementInfo<?>>> result = new ArrayList<>(shards.size());
        for (List<IListElementInfo<?>> shard : shards) {
            result.add(List.copyOf(shard));
        }
        return List.copyOf(result);
    }

    /**
     * Only the exact ListElementInfo class qualifies, so subclasses are handled as not worker-safe
     * unless benchmark trust is on.
     */
    static boolean isWorkerSafeInfoClass(Class<?> infoClass, boolean trustImmutableBenchmarkInfos) {
        return trustImmutableBenchmarkInfos || infoClass == ListElementInfo.class;
    }

    /**
     * Prefixes whose strings workers may extract from the immutable snapshot.
     */
    private static boolean supportsImmutableSourcePrefix(char prefix) {
        return prefix == '\0' || prefix == '&' || prefix == '@';
    }

    /**
     * A '$' prefix is always deferred, and any other prefix is deferred unless its mode is
     * ENABLED.
     */
    static boolean deferClientExtraction(PrefixInfo<?, ?> prefix) {
        return prefix.getPrefix() == '$' || !"ENABLED".equals(prefixModeName(prefix));
    }

    private static IIngredientHelper<ItemStack> safeItemStackTagHelper(IIngredientManager ingredientManager) {
        if (ingredientManager == null) {
            return null;
        }
        try {
            @SuppressWarnings("unchecked")
            IIngredientHelper<ItemStack> helper = (IIngredientHelper<ItemStack>)
                ingredientManager.getIngredientHelper(VanillaTypes.ITEM_STACK);
            // An exact class match is required; any other helper implementation makes tags build
            // on the calling thread.
            return helper.getClass() == ItemStackHelper.class ? helper : null;
        } catch (RuntimeException exception) {
            // Without a usable item stack helper, tags are not built on workers.
            return null;
        }
    }

    /**
     * True only for an exact ListElementInfo holding an ItemStack, and only when a tag helper is
     * available.
     */
    private static boolean isSafeItemStackTagInfo(
        IListElementInfo<?> info,
        IIngredientHelper<ItemStack> itemStackTagHelper
    ) {
        return itemStackTagHelper != null
            && info.getClass() == ListElementInfo.class
            && info.getTypedIngredient().getType().getIngredientClass() == ItemStack.class;
    }

    /**
     * For exact ListElementInfo instances the default prefix reads names, '&' reads the identifier
     * and '#' reads the item stack's tags straight from the info; every other case goes through
     * the prefix's own getStrings.
     */
    static Collection<String> sourceStrings(
        PrefixInfo<IListElementInfo<?>, IListElement<?>> prefix,
        IListElementInfo<?> info,
        Map<ModSearchKey, List<String>> modNameStrings,
        IIngredientHelper<ItemStack> itemStackTagHelper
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
                @SuppressWarnings("unchecked")
                ItemStack itemStack = (ItemStack) jeiInfo.getTypedIngredient().getIngredient();
                return itemStackTagHelper.getTagStream(itemStack).map(Identifier::toString).toList();
            }
        }
        return prefix.getStrings(info);
    }

    private static Map<ModSearchKey, List<String>> snapshotModNameStrings(
        PrefixInfo<IListElementInfo<?>, IListElement<?>> prefix,
        List<IListElementInfo<?>> infos
    ) {
        return null;
    }

    /**
     * Accepts a native JEI index builder, or a LimitedStringStorageBuilder whose wrapped builder
     * is native, read through reflection; every other builder is rejected.
     */
    private static boolean supportsAsyncBuilder(ISearchStorageBuilder<?> builder) {
        if (isNativeIndexBuilder(builder)) {
            return true;
        }
        if (builder.getClass() != LimitedStringStorageBuilder.class || LIMITED_STORAGE_BUILDER_FIELD == null) {
            return false;
        }
        try {
            Object backingBuilder = LIMITED_STORAGE_BUILDER_FIELD.get(builder);
            return backingBuilder instanceof ISearchStorageBuilder<?> storageBuilder && isNativeIndexBuilder(storageBuilder);
        } catch (IllegalAccessException | RuntimeException exception) {
            // Optional optimization only: an unexpected wrapper shape must use JEI's safe serial path.
            return false;
        }
    }

    /**
     * Compares exact class names, so subclasses of these builders do not match.
     */
    private static boolean isNativeIndexBuilder(ISearchStorageBuilder<?> builder) {
        String name = builder.getClass().getName();
        return name.equals("mezz.jei.common.search.BakedSubstringIndexBuilder")
            || name.equals("mezz.jei.common.search.LuceneSearchStorageBuilder");
    }

    /**
     * Exact class match on the limited builder, which selects LimitedGramSearchStorage in
     * buildShard.
     */
    private static boolean limitsDuplicateStrings(ISearchStorageBuilder<?> builder) {
        return builder.getClass() == LimitedStringStorageBuilder.class;
    }

    /**
     * Only the DISABLED mode name counts; a failure reading the mode propagates from
     * prefixModeName.
     */
    private static boolean isDisabled(PrefixInfo<?, ?> prefixInfo) {
        return "DISABLED".equals(prefixModeName(prefixInfo));
    }

    /**
     * Reads the mode through reflection and returns the enum constant's name; a non-enum result or
     * a failed invocation throws IllegalStateException.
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
            // getMethod only finds public methods, including inherited ones.
            return PrefixInfo.class.getMethod("getMode");
        } catch (NoSuchMethodException | SecurityException exception) {
            return null;
        }
    }

    private static Field findLimitedStorageBuilderField() {
        try {
            Field field = LimitedStringStorageBuilder.class.getDeclaredField("storageBuilder");
            // setAccessible can throw a runtime exception under module restrictions, which is
            // caught below and yields null.
            field.setAccessible(true);
            return field;
        } catch (ReflectiveOperationException | RuntimeException exception) {
            return null;
        }
    }

    /**
     * Logs per-prefix entries and stage time in prefixInfos order; callers only pass non-null
     * metrics while profiling.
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
     * Returns early when profiling is off, since metrics is null then.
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
     * Readiness is reported for every call, while diagnostics are only recorded when metrics
     * exist.
     */
    private static void reportIndexReady(
        BuildMetrics metrics,
        long started,
        boolean fallback,
        long warmupGeneration
    ) {
        SearchWarmup.indexReady(warmupGeneration);
        if (metrics != null) {
            SearchDiagnostics.indexBuildReady(
                metrics.entries(),
                System.nanoTime() - started,
                fallback
            );
        }
    }

    /**
     * Pairs each plan's storage with its prefix info in the original prefix order.
     */
    private static List<PrefixedSearchable<IListElementInfo<?>, IListElement<?>>> assemble(
        List<PrefixPlan> plans,
        ISearchStorage<?>[] storageByIndex
    ) {
        ArrayList<PrefixedSearchable<IListElementInfo<?>, IListElement<?>>> result = new ArrayList<>(plans.size());
        for (PrefixPlan plan : plans) {
            @SuppressWarnings("unchecked")
            ISearchStorage<IListElement<?>> storage = (ISearchStorage<IListElement<?>>) storageByIndex[plan.index()];
            result.add(new PrefixedSearchable<>(storage, plan.prefixInfo()));
        }
        return result;
    }

    /**
     * Extracts strings from all snapshot infos on the calling thread inside a TooltipSearchTokens
     * batch, hashes the trimmed keys into shards and queues the shards for workers. Returns an
     * empty storage when there are no entries, a serially built storage when any builder is not
     * async-capable, and otherwise a deferred storage that the workers complete.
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
        // try-with-resources closes the batch even if a prefix's getStrings throws.
        try (TooltipSearchTokens.Batch batch = TooltipSearchTokens.beginBatch()) {
            for (IListElementInfo<?> info : infos) {
                Collection<String> strings = plan.prefixInfo().getStrings(info);
                IListElement<?> element = info.getElement();
                for (String string : strings) {
                    String trimmed = string.trim();
                    if (trimmed.isEmpty()) {
                        continue;
                    }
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
                SearchDiagnostics.indexPrefixSetupDetail(
                    plan.prefixInfo().toString(),
                    totalEntries,
                    extractionNanos,
                    materializeNanos,
                    System.nanoTime() - prefixStarted
                );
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
        if (!safe) {
            for (ShardData shard : data) {
                for (int i = 0; i < shard.size(); i++) {
                    plan.primaryBuilder().put(shard.keys()[i], elementAt(shard.values(), i));
                }
            }
            if (metrics != null) {
                SearchDiagnostics.indexPrefixSetupDetail(
                    plan.prefixInfo().toString(),
                    totalEntries,
                    extractionNanos,
                    materializeNanos,
                    System.nanoTime() - prefixStarted
                );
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
                SearchDiagnostics.indexPrefixSetupDetail(
                    plan.prefixInfo().toString(),
                    totalEntries,
                    extractionNanos,
                    materializeNanos,
                    System.nanoTime() - prefixStarted
                );
                metrics.addStage(plan.index(), System.nanoTime() - prefixStarted);
            }
            return plan.primaryBuilder().build();
        }

        DeferredSearchStorage<IListElement<?>> deferred = new DeferredSearchStorage<>(keys, values, sizes);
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
            SearchDiagnostics.indexPrefixSetupDetail(
                plan.prefixInfo().toString(),
                totalEntries,
                extractionNanos,
                materializeNanos,
                System.nanoTime() - prefixStarted
            );
            metrics.addStage(plan.index(), System.nanoTime() - prefixStarted);
        }
        return deferred;
    }

    /**
     * index is the prefix's position in prefixInfos and keys both storageByIndex and the metric
     * arrays.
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
     * workerSafe holds a flag per position in allInfos and is null when allWorkerSafe is true.
     */
    private record SourceInfoSnapshot(
        List<IListElementInfo<?>> allInfos,
        List<IListElementInfo<?>> workerSafeInfos,
        boolean[] workerSafe,
        boolean allWorkerSafe
    ) {
    }

    /**
     * Each list holds one entry per shard, indexed by shard number.
     */
    private record ShardedSourceInfoSnapshot(
        List<List<IListElementInfo<?>>> workerSafeInfos,
        List<List<IListElementInfo<?>>> nonWorkerSafeInfos,
        List<List<IListElementInfo<?>>> itemStackTagInfos,
        List<List<IListElementInfo<?>>> nonItemStackTagInfos
    ) {
    }

    private record PrefixBuildWork(
        PrefixPlan plan,
        DeferredSearchStorage<IListElement<?>> deferred,
        ISearchStorage<IListElement<?>> overlay,
        List<ShardInput> shards,
        BuildMetrics metrics
    ) {
    }

    /**
     * Only the first size slots of keys and values are filled; values holds IListElement objects,
     * read back through elementAt.
     */
    private record ShardData(
        int shardIndex,
        String[] keys,
        Object[] values,
        int size
    ) {
    }

    /**
     * Either carries pre-extracted data only, or a source prefix with source infos and optional
     * fallback data; buildShard tells the two apart by sourcePrefix.
     */
    private record ShardInput(
        int shardIndex,
        ShardData data,
        PrefixInfo<IListElementInfo<?>, IListElement<?>> sourcePrefix,
        List<IListElementInfo<?>> sourceInfos,
        Map<ModSearchKey, List<String>> modNameStrings,
        IIngredientHelper<ItemStack> itemStackTagHelper
    ) {
    }

    record ModSearchKey(List<String> names, List<String> ids) {
    }

    private record ShardBuild(
        int prefixIndex,
        ShardInput input,
        ISearchStorageBuilder<IListElement<?>> builder,
        boolean limitDuplicateStrings,
        BuildMetrics metrics
    ) {
    }

    private record BuiltShard(
        int prefixIndex,
        int shardIndex,
        ISearchStorage<IListElement<?>> storage
    ) {
    }

    /**
     * Parallel growable key and value arrays; the minimum capacity of 16 keeps each 1.5x growth
     * step above zero, for example 16 to 24 to 36.
     */
    private static final class ShardBuffer {
        private String[] keys;
        private Object[] values;
        private int size;

        private ShardBuffer() {
            this(64);
        }

        private ShardBuffer(int initialCapacity) {
            int capacity = Math.max(16, initialCapacity);
            keys = new String[capacity];
            values = new Object[capacity];
        }

        private void add(String key, IListElement<?> value) {
            // Both arrays grow together so they keep the same length and stay index-aligned.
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
     * Counters are LongAdders because worker threads add entries and stage times concurrently;
     * setupNanos and buildNanos are written only by the thread that runs the setup.
     */
    private static final class BuildMetrics {
        private final LongAdder entries = new LongAdder();
        private final LongAdder foregroundEntries = new LongAdder();
        private long setupNanos;
        private long buildNanos;
        private final LongAdder[] prefixEntries;
        private final LongAdder[] prefixStageNanos;

        private BuildMetrics(int prefixCount) {
            this.prefixEntries = new LongAdder[prefixCount];
            this.prefixStageNanos = new LongAdder[prefixCount];
            for (int i = 0; i < prefixCount; i++) {
                prefixEntries[i] = new LongAdder();
                prefixStageNanos[i] = new LongAdder();
            }
        }

        /**
         * Counts an entry extracted on the calling thread toward the total, the foreground total
         * and its prefix.
         */
        private void addEntry(int prefixIndex) {
            entries.increment();
            foregroundEntries.increment();
            prefixEntries[prefixIndex].increment();
        }

        private void addForegroundEntries(int count) {
            if (count > 0) {
                foregroundEntries.add(count);
            }
        }

        /**
         * Worker-side entries add to the total and the prefix count but not to the foreground
         * count.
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

        private int entries() {
            // toIntExact throws ArithmeticException if the sum no longer fits in an int.
            return Math.toIntExact(entries.sum());
        }

        private int foregroundEntries() {
            return Math.toIntExact(foregroundEntries.sum());
        }
    }

    /**
     * Read view over built shard storages plus a mutable overlay that receives every later put.
     * Queries fan out to each shard and then to the overlay, so a consumer may be called once per
     * shard. getAllElements caches its collected batches until the next put.
     */
    private static final class ShardedSearchStorage<T> implements ISearchStorage<T> {
        private final List<ISearchStorage<T>> shards;
        private final ISearchStorage<T> mutableStorage;
        /**
         * Volatile so a cached snapshot published by one thread is seen by readers on other
         * threads.
         */
        private volatile List<Collection<T>> allElementsSnapshot;
        /**
         * Incremented by put; getAllElements compares it before and after collecting to detect a
         * put that happened in between.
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
            // If a put lands while collecting, the counts differ and the snapshot is delivered to
            // the consumer but not cached, so the next call collects again.
            int seenPutCount = putCount;
            ArrayList<Collection<T>> collected = new ArrayList<>(shards.size() + 1);
            for (ISearchStorage<T> shard : shards) {
                shard.getAllElements(collected::add);
            }
            mutableStorage.getAllElements(collected::add);
            snapshot = List.copyOf(collected);
            // Synchronizing on the same monitor as put makes the count check and the caching step
            // atomic with respect to puts.
            synchronized (this) {
                if (putCount == seenPutCount) {
                    allElementsSnapshot = snapshot;
                }
            }
            for (Collection<T> elements : snapshot) {
                consumer.accept(elements);
            }
        }

        @Override
        public synchronized void put(String key, T value) {
            mutableStorage.put(key, value);
            putCount++;
            allElementsSnapshot = null;
        }

        @Override
        public String statistics() {
            // Output reads like "shards=2 [0] ... [1] ... mutable=...", using each storage's own
            // statistics text.
            StringBuilder result = new StringBuilder("shards=").append(shards.size());
            for (int i = 0; i < shards.size(); i++) {
                result.append(" [").append(i).append("] ").append(shards.get(i).statistics());
            }
            return result.append(" mutable=").append(mutableStorage.statistics()).toString();
        }
    }

}
