/*
 * Builds one search storage per JEI prefix from the ingredient list infos. The work runs either
 * serially on the calling thread or split into shards that are indexed on a parallel worker pool.
 * build picks the path: too few infos, fewer than two prefixes, one worker, or no enabled prefix
 * with an async-capable builder all go through buildSerialDirect. Otherwise buildAsync returns at
 * once with DeferredSearchStorage placeholders, and completeWorks later fills each one with a
 * ShardedSearchStorage. Prefixes whose strings must be read on the client thread are collected in
 * timed slices, and failed parallel builds are retried on one task. The SearchWarmup generation
 * begun on entry is reported ready once the build finishes without failure.
 */
package org.galderen.jeirewired.neo262.shared.jeirewired;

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

import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

import org.galderen.quantified.api.ParallelRequest;
import org.galderen.quantified.api.QuantifiedAPI;
import org.galderen.shared.jeirewired.BakedGramSearchStorage;

public final class SearchIndexBuilder {
    /**
     * Inputs with fewer infos than this always take the serial path, whatever the worker count.
     */
    private static final int MIN_PARALLEL_ELEMENTS = 2048;
    /**
     * Shard and worker cap for inputs of at least LARGE_INDEX_CUTOFF infos.
     */
    private static final int MAX_PARALLELISM = 8;
    /**
     * Shard and worker cap for inputs below LARGE_INDEX_CUTOFF infos; for example, 5000 infos are
     * capped at 4.
     */
    private static final int SMALL_INDEX_PARALLELISM = 4;
    private static final int LARGE_INDEX_CUTOFF = 32000;
    /**
     * Private field of LimitedStringStorageBuilder that holds the wrapped builder. It is null if
     * the field cannot be found or made accessible, and then supportsAsyncBuilder rejects every
     * limited builder.
     */
    private static final Field LIMITED_STORAGE_BUILDER_FIELD =
            findLimitedStorageBuilderField();
    /**
     * Public getMode method of PrefixInfo, found once. If it is null, prefixModeName throws, so
     * every build that checks a prefix mode fails.
     */
    private static final Method PREFIX_MODE_METHOD = findPrefixModeMethod();

    private SearchIndexBuilder() {
    }

    /**
     * Without an ingredient manager there is no item-stack tag helper, so the '#' prefix cannot
     * read tags on workers and is built through its prefix's own strings.
     */
    public static List<PrefixedSearchable<IListElementInfo<?>, IListElement<?>>> build(
            List<PrefixInfo<IListElementInfo<?>, IListElement<?>>> prefixInfos,
            Collection<IListElementInfo<?>> infos
    ) {
        return build(prefixInfos, infos, null, false);
    }

    /**
     * With an ingredient manager whose item-stack helper is exactly ItemStackHelper, '#' tag
     * strings for item stacks can be read directly on worker threads.
     */
    public static List<PrefixedSearchable<IListElementInfo<?>, IListElement<?>>> build(
            List<PrefixInfo<IListElementInfo<?>, IListElement<?>>> prefixInfos,
            Collection<IListElementInfo<?>> infos,
            IIngredientManager ingredientManager
    ) {
        return build(prefixInfos, infos, ingredientManager, false);
    }

    /**
     * Dispatches to the serial or async path and owns the warmup generation. The trust flag treats
     * every info class as worker-safe and lets '#' build asynchronously even without a tag helper.
     */
    private static List<PrefixedSearchable<IListElementInfo<?>, IListElement<?>>> build(
            List<PrefixInfo<IListElementInfo<?>, IListElement<?>>> prefixInfos,
            Collection<IListElementInfo<?>> infos,
            IIngredientManager ingredientManager,
            boolean trustImmutableBenchmarkInfos
    ) {
        // Timing and entry counting happen only when diagnostics are on; otherwise metrics stays
        // null and every later metrics call is skipped.
        boolean profile = SearchDiagnostics.enabled();
        long started = profile ? System.nanoTime() : 0L;
        // The generation taken here must reach SearchWarmup.indexReady on every successful path,
        // directly here or later through reportIndexReady.
        long warmupGeneration = SearchWarmup.beginGeneration();
        int workers = effectiveWorkerCount(infos.size());
        // Example: with 5000 infos and 3 prefixes on an 8-core machine, effectiveWorkerCount gives
        // min(4, 7) = 4, so the parallel path runs. On a 2-core machine the count is max(1, 1) =
        // 1, and the build stays serial.
        if (SearchDiagnostics.indexParallelEnabled()
                && infos.size() >= MIN_PARALLEL_ELEMENTS
                && prefixInfos.size() >= 2
                && workers >= 2) {
            // One primary builder is created per prefix here. Later it becomes either the serial
            // builder or the builder for the first shard of that prefix.
            ArrayList<PrefixPlan> plans = new ArrayList<>(prefixInfos.size());
            boolean hasSafePrefix = false;
            for (int i = 0; i < prefixInfos.size(); i++) {
                PrefixInfo<IListElementInfo<?>, IListElement<?>> prefixInfo = prefixInfos.get(i);
                ISearchStorageBuilder<IListElement<?>> builder = prefixInfo.createStorageBuilder();
                // A disabled prefix still gets a plan, so it ends up with an empty storage at its
                // own index.
                boolean enabled = !isDisabled(prefixInfo);
                // asyncSafe already implies enabled, so a disabled prefix is never counted as
                // safe.
                boolean asyncSafe = enabled && supportsAsyncBuilder(builder);
                hasSafePrefix |= asyncSafe;
                plans.add(new PrefixPlan(i, prefixInfo, builder, enabled, asyncSafe));
            }
            // When no prefix can build asynchronously, the plans are dropped and buildSerialDirect
            // creates fresh builders for every prefix.
            if (!hasSafePrefix) {
                BuildMetrics metrics = profile ? new BuildMetrics(prefixInfos.size()) : null;
                List<PrefixedSearchable<IListElementInfo<?>, IListElement<?>>> result =
                        buildSerialDirect(prefixInfos, infos, metrics);
                if (profile) {
                    SearchDiagnostics.indexBuild(metrics.foregroundEntries(), prefixInfos.size(), 0L,
                            System.nanoTime() - started, "serial-unsupported-builder");
                    logPrefixStages(prefixInfos, metrics);
                }
                SearchWarmup.indexReady(warmupGeneration);
                return result;
            }
            // The async path returns with placeholders for prefixes still building. Readiness is
            // reported later from buildAsync's completion callbacks, so indexReady is not called
            // here, and the diagnostics record only the setup time.
            BuildMetrics metrics = profile ? new BuildMetrics(prefixInfos.size()) : null;
            List<PrefixedSearchable<IListElementInfo<?>, IListElement<?>>> result =
                    buildAsync(plans, infos, workers, metrics, started,
                            trustImmutableBenchmarkInfos, ingredientManager, warmupGeneration);
            if (profile) {
                SearchDiagnostics.indexBuild(metrics.foregroundEntries(), prefixInfos.size(),
                        metrics.setupNanos, 0L, "QAPI-async");
            }
            return result;
        }
        // Reached for small inputs, a single prefix or a single worker.
        BuildMetrics metrics = profile ? new BuildMetrics(prefixInfos.size()) : null;
        List<PrefixedSearchable<IListElementInfo<?>, IListElement<?>>> result =
                buildSerialDirect(prefixInfos, infos, metrics);
        if (profile) {
            SearchDiagnostics.indexBuild(metrics.foregroundEntries(), prefixInfos.size(), 0L,
                    System.nanoTime() - started, "serial");
            logPrefixStages(prefixInfos, metrics);
        }
        SearchWarmup.indexReady(warmupGeneration);
        return result;
    }

    static List<PrefixedSearchable<IListElementInfo<?>, IListElement<?>>> buildForBenchmark(
            List<PrefixInfo<IListElementInfo<?>, IListElement<?>>> prefixInfos,
            Collection<IListElementInfo<?>> infos
    ) {
        return build(prefixInfos, infos, null, false);
    }

    /**
     * Passes true for the trust flag, so benchmark infos of any class are read on workers and '#'
     * tags build asynchronously.
     */
    static List<PrefixedSearchable<IListElementInfo<?>, IListElement<?>>> buildForSearchBenchmark(
            List<PrefixInfo<IListElementInfo<?>, IListElement<?>>> prefixInfos,
            Collection<IListElementInfo<?>> infos
    ) {
        return build(prefixInfos, infos, null, true);
    }

    /**
     * Blocks on every deferred storage in turn. Storages built synchronously are skipped. An
     * interrupt restores the thread's interrupt flag before throwing. A deferred that ended
     * through finishWithoutIndex counts as a failed benchmark.
     */
    static void awaitReadyForBenchmark(List<PrefixedSearchable<IListElementInfo<?>, IListElement<?>>> searchables) {
        for (PrefixedSearchable<IListElementInfo<?>, IListElement<?>> searchable : searchables) {
            if (searchable.getSearchStorage() instanceof DeferredSearchStorage<?> deferred) {
                try {
                    deferred.awaitReady();
                } catch (InterruptedException exception) {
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
     * Non-blocking form of awaitReadyForBenchmark: true only if no deferred storage is still
     * without a built index.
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
     * Builds every prefix on the calling thread, in prefixInfos order. Each string is trimmed and
     * blanks are skipped. A disabled prefix still gets the empty storage of a fresh builder.
     */
    private static List<PrefixedSearchable<IListElementInfo<?>, IListElement<?>>> buildSerialDirect(
            List<PrefixInfo<IListElementInfo<?>, IListElement<?>>> prefixInfos,
            Collection<IListElementInfo<?>> infos,
            BuildMetrics metrics
    ) {
        long started = metrics == null ? 0L : System.nanoTime();
        ArrayList<PrefixedSearchable<IListElementInfo<?>, IListElement<?>>> searchables =
                new ArrayList<>(prefixInfos.size());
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
     * Plans and launches the asynchronous build. Each prefix gets a placeholder or finished
     * storage in storageByIndex, and the list is assembled right away, while shard builds keep
     * running on workers. Depending on the prefix and the info classes, strings are read on
     * workers from a snapshot, read here and then sharded, collected over client ticks, or the
     * prefix is built serially. Readiness is reported only after every submitted build has
     * finished without failure.
     */
    private static List<PrefixedSearchable<IListElementInfo<?>, IListElement<?>>> buildAsync(
            List<PrefixPlan> plans,
            Collection<IListElementInfo<?>> infos,
            int availableWorkers,
            BuildMetrics metrics,
            long overallStarted,
            boolean trustImmutableBenchmarkInfos,
            IIngredientManager ingredientManager,
            long warmupGeneration
    ) {
        // shardCount never returns more than this worker count, which keeps every shard index
        // inside the [prefixCount][workers] grid used by completeWorks.
        int workers = workerCount(availableWorkers);
        // Example: shardCount(4, 5000) gives min(4, 4) = 4. With jeirewired.indexShardsPerPrefix
        // set to 16 it is still min(4, 16) = 4, and with the property set to 0 it is max(1, 0) =
        // 1.
        int shardsPerPrefix = shardCount(workers, infos.size());
        // When true, the default, each prefix is submitted as its own parallel request as soon as
        // it is set up, and buildFutures tracks them. When false, all shard builds are pooled and
        // submitted as one request after the loop.
        boolean pipelineBuilds = Boolean.parseBoolean(
                System.getProperty("jeirewired.indexPipeline", "true")
        );
        // Starting a new tick generation makes ClientTickPrefixBuild slices queued by earlier
        // builds see a stale generation and cancel themselves.
        long tickBuildGeneration = ClientTickSearchBuildQueue.beginGeneration();
        // Client-tick collection is used only when builds are pipelined. That is why buildFutures
        // is non-null whenever a tick build is added to it below.
        boolean deferUnsafeExtraction =
                pipelineBuilds && ClientTickSearchBuildQueue.isClientThread();
        // Indexed by plan index, so assemble restores the prefixInfos order even though prefixes
        // are processed in buildOrder.
        ISearchStorage<?>[] storageByIndex = new ISearchStorage<?>[plans.size()];
        ArrayList<PrefixBuildWork> works = new ArrayList<>(plans.size());
        ArrayList<ShardBuild> shardBuilds = new ArrayList<>(plans.size() * workers);
        ArrayList<CompletableFuture<Boolean>> buildFutures =
                pipelineBuilds ? new ArrayList<>(plans.size()) : null;
        long setupStarted = metrics == null ? 0L : System.nanoTime();
        long sourceSnapshotNanos = 0L;
        long sourceShardingNanos = 0L;
        long modNameSnapshotNanos = 0L;
        long tagFallbackNanos = 0L;
        IIngredientHelper<ItemStack> itemStackTagHelper =
                safeItemStackTagHelper(ingredientManager);
        // Tags may be read on workers either when infos are trusted or when an exact
        // ItemStackHelper is available.
        boolean canBuildTagsAsync = trustImmutableBenchmarkInfos || itemStackTagHelper != null;
        // True when any plan is enabled and async-safe. This method only runs after such a plan
        // was found.
        boolean needsSourceSnapshot = plans.stream()
                .anyMatch(plan -> plan.enabled()
                        && (plan.asyncSafe()));
        long stageStarted = metrics == null ? 0L : System.nanoTime();
        // The snapshot is null when no info has a worker-safe class and infos are not trusted.
        // Later steps then fall back to the paths that read strings on this thread.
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
        // Splits the snapshot into the same number of shards that each prefix uses, so shard i of
        // every source list lines up with shard index i.
        ShardedSourceInfoSnapshot shardedSourceInfos = sourceInfoSnapshot == null
                ? null
                : shardSourceInfos(sourceInfoSnapshot, shardsPerPrefix,
                        itemStackTagHelper, trustImmutableBenchmarkInfos);
        if (metrics != null) {
            sourceShardingNanos = System.nanoTime() - stageStarted;
        }
        // Build order: names first, then other worker-safe prefixes, then tooltips, then the rest.
        List<PrefixPlan> buildOrder = plans;
        // Every plan lands in exactly one pass: names ('\0'), then other immutable-source or async
        // tag prefixes, then '$', then everything else.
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
                                || plan.prefixInfo().getPrefix() == '#' && canBuildTagsAsync)) {
                    reordered.add(plan);
                }
            }
            for (boolean tooltips : new boolean[]{true, false}) {
                for (PrefixPlan plan : plans) {
                    char prefix = plan.prefixInfo().getPrefix();
                    // The last condition parses as (prefix == '$') == tooltips, so the true pass
                    // takes only '$' and the false pass takes every other remaining prefix.
                    if (!supportsImmutableSourcePrefix(prefix)
                            && (prefix != '#' || !canBuildTagsAsync)
                            && prefix == '$' == tooltips) {
                        reordered.add(plan);
                    }
                }
            }
            buildOrder = reordered;
        }
        for (PrefixPlan plan : buildOrder) {
            // Disabled: the untouched primary builder gives an empty storage.
            if (!plan.enabled()) {
                storageByIndex[plan.index()] = plan.primaryBuilder().build();
                continue;
            }
            // No async-capable builder: the whole prefix is built here from the original infos.
            if (!plan.asyncSafe()) {
                storageByIndex[plan.index()] = buildPlanSerial(plan, infos, metrics);
                continue;
            }
            boolean isSafeTagPrefix =
                    plan.prefixInfo().getPrefix() == '#' && canBuildTagsAsync;
            // Example: a '$' prefix on the client thread with all infos worker-safe is not an
            // immutable-source prefix and not a tag prefix, so it requires client extraction. A
            // '\0' prefix with all infos safe does not.
            boolean requiresClientExtraction = deferUnsafeExtraction
                    && (sourceInfoSnapshot == null
                    || !sourceInfoSnapshot.allWorkerSafe()
                    || !supportsImmutableSourcePrefix(plan.prefixInfo().getPrefix())
                    && !isSafeTagPrefix);
            // Only '$' prefixes or prefixes whose mode is not ENABLED are collected over ticks.
            // Other prefixes that need the client thread, or those whose tick build cannot be
            // created, fall through to the routes below.
            if (requiresClientExtraction && deferClientExtraction(plan.prefixInfo())) {
                // Without a snapshot, infos are copied so the tick work keeps a fixed list across
                // slices.
                List<IListElementInfo<?>> sourceInfos =
                        allSourceInfos == null ? List.copyOf(infos) : allSourceInfos;
                ClientTickPrefixBuild tickBuild = createClientTickPrefixBuild(
                        plan,
                        tickBuildGeneration,
                        sourceInfos,
                        shardsPerPrefix,
                        plans.size(),
                        workers,
                        metrics
                );
                if (tickBuild != null) {
                    if (plan.prefixInfo().getPrefix() == '$'
                            && "ENABLED".equals(prefixModeName(plan.prefixInfo()))) {
                        // Only the tooltip prefix in ENABLED mode hands SearchWarmup the future
                        // that completes once its strings are collected on client ticks.
                        SearchWarmup.registerTooltipCollection(tickBuild.collectionDone);
                    }
                    // The placeholder is returned now. Its completion joins buildFutures, so the
                    // readiness report waits for the tick collection and its shard builds.
                    storageByIndex[plan.index()] = tickBuild.deferred();
                    buildFutures.add(tickBuild.completion());
                    ClientTickSearchBuildQueue.enqueue(tickBuildGeneration, tickBuild);
                    continue;
                }
            }
            // Worker-extraction route: strings for worker-safe infos are read inside each shard
            // build, while strings for the other infos are read here into per-shard fallback
            // entries.
            if (safeSourceInfos != null
                    && (supportsImmutableSourcePrefix(plan.prefixInfo().getPrefix())
                            || isSafeTagPrefix)) {
                ArrayList<ShardInput> inputs =
                        new ArrayList<>(shardsPerPrefix);
                // These per-shard fallback arrays go to the DeferredSearchStorage. Shards with no
                // fallback entries keep null arrays and a size of 0.
                String[][] fallbackKeys = new String[shardsPerPrefix][];
                Object[][] fallbackValues = new Object[shardsPerPrefix][];
                int[] fallbackSizes = new int[shardsPerPrefix];
                stageStarted = metrics == null ? 0L : System.nanoTime();
                Map<ModSearchKey, List<String>> modNameStrings = plan.prefixInfo().getPrefix() == '@'
                        ? snapshotModNameStrings(plan.prefixInfo(), safeSourceInfos)
                        : null;
                // Mod-name snapshot time is counted only for the '@' prefix.
                if (metrics != null && plan.prefixInfo().getPrefix() == '@') {
                    modNameSnapshotNanos += System.nanoTime() - stageStarted;
                }
                // A limited builder switches buildShard to LimitedGramSearchStorage when the
                // custom gram index is used.
                boolean limitDuplicateStrings = limitsDuplicateStrings(plan.primaryBuilder());
                stageStarted = metrics == null ? 0L : System.nanoTime();
                for (int shard = 0; shard < shardsPerPrefix; shard++) {
                    // For an async tag prefix with a real tag helper, workers read only item-stack
                    // infos. All other prefixes read every worker-safe info in the shard.
                    List<IListElementInfo<?>> shardInfos = isSafeTagPrefix
                            && itemStackTagHelper != null
                            && !trustImmutableBenchmarkInfos
                            ? shardedSourceInfos.itemStackTagInfos().get(shard)
                            : shardedSourceInfos.workerSafeInfos().get(shard);
                    ShardBuffer fallbackBuffer = new ShardBuffer();
                    // Infos whose class is not worker-safe have their strings read on this thread,
                    // so getStrings never runs on a worker for them.
                    for (IListElementInfo<?> info : shardedSourceInfos.nonWorkerSafeInfos().get(shard)) {
                        addStrings(fallbackBuffer,
                                plan.prefixInfo().getStrings(info), info.getElement());
                    }
                    // Worker-safe infos that are not item stacks get their tag strings through the
                    // prefix on this thread, because sourceStrings reads tags directly only for
                    // item stacks.
                    if (isSafeTagPrefix
                            && itemStackTagHelper != null
                            && !trustImmutableBenchmarkInfos) {
                        for (IListElementInfo<?> info : shardedSourceInfos
                                .nonItemStackTagInfos().get(shard)) {
                            addStrings(fallbackBuffer,
                                    plan.prefixInfo().getStrings(info), info.getElement());
                        }
                    }
                    ShardData fallbackData = fallbackBuffer.size == 0
                            ? null
                            : new ShardData(shard, fallbackBuffer.keys,
                                    fallbackBuffer.values, fallbackBuffer.size);
                    if (fallbackData != null) {
                        fallbackKeys[shard] = fallbackData.keys();
                        fallbackValues[shard] = fallbackData.values();
                        fallbackSizes[shard] = fallbackData.size();
                        if (metrics != null) {
                            metrics.addForegroundEntries(fallbackData.size());
                        }
                    }
                    // A non-null sourcePrefix makes buildShard call extractSourceShard on the
                    // worker. That merges these fallback entries with strings read from
                    // shardInfos.
                    inputs.add(new ShardInput(shard, fallbackData, plan.prefixInfo(), shardInfos,
                            modNameStrings,
                            isSafeTagPrefix ? itemStackTagHelper : null));
                }
                if (metrics != null && isSafeTagPrefix
                        && itemStackTagHelper != null
                        && !trustImmutableBenchmarkInfos) {
                    tagFallbackNanos += System.nanoTime() - stageStarted;
                }
                // The overlay becomes the mutable part of the final ShardedSearchStorage, and
                // every later put goes to it.
                ISearchStorageBuilder<IListElement<?>> overlayBuilder = plan.prefixInfo().createStorageBuilder();
                // If the overlay cannot build asynchronously, the fallback strings gathered above
                // are discarded and the prefix is rebuilt serially from all infos.
                if (!supportsAsyncBuilder(overlayBuilder)) {
                    storageByIndex[plan.index()] = buildPlanSerial(plan, infos, metrics);
                    continue;
                }
                // The placeholder gets the same shard info lists, tag helper and fallback entries
                // that the worker inputs use.
                DeferredSearchStorage<IListElement<?>> deferred =
                        new DeferredSearchStorage<>(plan.prefixInfo(),
                                isSafeTagPrefix && itemStackTagHelper != null
                                        && !trustImmutableBenchmarkInfos
                                        ? shardedSourceInfos.itemStackTagInfos()
                                        : shardedSourceInfos.workerSafeInfos(),
                                modNameStrings,
                                isSafeTagPrefix ? itemStackTagHelper : null,
                                fallbackKeys,
                                fallbackValues,
                                fallbackSizes);
                storageByIndex[plan.index()] = deferred;
                // Binds the plan, placeholder, overlay and shard inputs together, so that
                // completeWorks can assemble the result and scheduleFallback can rebuild every
                // shard.
                PrefixBuildWork work = new PrefixBuildWork(
                        plan,
                        deferred,
                        overlayBuilder.build(),
                        List.copyOf(inputs),
                        metrics
                );
                works.add(work);
                // The first shard reuses the plan's primary builder and each further shard gets a
                // fresh builder. If any builder is not async-capable, the prefix is built serially
                // instead.
                ArrayList<ShardBuild> prefixTasks = new ArrayList<>(inputs.size());
                boolean primaryUsed = false;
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
                    prefixTasks.add(
                            new ShardBuild(plan.index(), input, builder, limitDuplicateStrings,
                                    metrics)
                    );
                }
                // The work was already registered, so it is removed before the serial rebuild. The
                // primary builder has not received any entries yet at this point.
                if (prefixTasks.size() != inputs.size()) {
                    works.remove(work);
                    storageByIndex[plan.index()] = buildPlanSerial(plan, infos, metrics);
                    continue;
                }
                if (pipelineBuilds) {
                    buildFutures.add(submitAsyncBuild(prefixTasks, List.of(work), plans.size(),
                            workers, "jei-search-index-" + plan.index()));
                } else {
                    shardBuilds.addAll(prefixTasks);
                }
                continue;
            }
            // A snapshot exists, but this prefix's strings can only come from getStrings, for
            // example '$' off the client thread. Extraction therefore runs here and only indexing
            // is parallel.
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
            // No snapshot at all: strings are extracted here for every info and spread over shards
            // by key hash, the same as buildSnapshotPrefix but without its token batch or
            // setup-detail logging.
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
                        // Hashing the trimmed key sends equal keys to the same shard, so
                        // duplicates of one string never split across shards.
                        buffers[shardFor(trimmed, shardsPerPrefix)].add(trimmed, element);
                        totalEntries++;
                        if (metrics != null) {
                            metrics.addEntry(plan.index());
                        }
                    }
                }
            }
            // keys, values and sizes cover every shard, including empty ones, for the placeholder.
            // data keeps only the non-empty shards that need a build task.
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
            if (totalEntries != 0) {
                ArrayList<ShardBuild> prefixTasks = new ArrayList<>(data.size());
                ArrayList<ShardInput> inputs = new ArrayList<>(data.size());
                boolean safe = true;
                boolean primaryUsed = false;
                for (ShardData shard : data) {
                    // A null sourcePrefix tells buildShard to index the already extracted data as
                    // it is.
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
                    prefixTasks.add(
                            new ShardBuild(plan.index(), input, builder,
                                    limitsDuplicateStrings(plan.primaryBuilder()), metrics)
                    );
                }
                // When any shard builder cannot build asynchronously, all extracted entries go
                // into the primary builder on this thread.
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
                        // The placeholder holds the extracted arrays of every shard until
                        // completeWorks swaps in the sharded storage.
                        ISearchStorage<IListElement<?>> overlay = overlayBuilder.build();
                        DeferredSearchStorage<IListElement<?>> deferred =
                                new DeferredSearchStorage<>(keys, values, sizes);
                        storageByIndex[plan.index()] = deferred;
                        PrefixBuildWork work = new PrefixBuildWork(
                                plan,
                                deferred,
                                overlay,
                                List.copyOf(inputs),
                                metrics
                        );
                        works.add(work);
                        if (pipelineBuilds) {
                            buildFutures.add(submitAsyncBuild(prefixTasks, List.of(work),
                                    plans.size(), workers, "jei-search-index-" + plan.index()));
                        } else {
                            shardBuilds.addAll(prefixTasks);
                        }
                    }
                }
            } else {
                // No non-blank strings: the prefix gets the empty storage of its primary builder.
                storageByIndex[plan.index()] = plan.primaryBuilder().build();
            }
            if (metrics != null) {
                metrics.addStage(plan.index(), System.nanoTime() - prefixStarted);
            }
        }
        if (metrics != null) {
            metrics.setupNanos = System.nanoTime() - setupStarted;
            SearchDiagnostics.indexSetupDetails(sourceSnapshotNanos, sourceShardingNanos,
                    modNameSnapshotNanos, tagFallbackNanos, metrics.setupNanos);
        }
        // Readiness is reported only when every pipelined future succeeds. If any future fails or
        // is cancelled, allOf completes exceptionally and nothing is reported or logged.
        if (pipelineBuilds) {
            if (!buildFutures.isEmpty()) {
                CompletableFuture.allOf(buildFutures.toArray(CompletableFuture[]::new))
                        .whenComplete((ignored, failure) -> {
                            if (failure == null) {
                                // join cannot block or throw here, because allOf completed without
                                // failure. A true value means at least one prefix used the retry
                                // path or ended without an index.
                                boolean usedFallback = buildFutures.stream()
                                        .anyMatch(CompletableFuture::join);
                                reportIndexReady(metrics, overallStarted, usedFallback,
                                        warmupGeneration);
                                logPlanPrefixStages(plans, metrics);
                            }
                        });
            } else {
                reportIndexReady(metrics, overallStarted, false, warmupGeneration);
                logPlanPrefixStages(plans, metrics);
            }
        } else if (!shardBuilds.isEmpty()) {
            // One combined request covers every prefix's shards. Its boolean is true when the
            // retry path built them.
            submitAsyncBuild(shardBuilds, works, plans.size(), workers, "jei-search-index")
                    .whenComplete((fallback, failure) -> {
                        if (failure == null) {
                            reportIndexReady(metrics, overallStarted, fallback,
                                    warmupGeneration);
                            logPlanPrefixStages(plans, metrics);
                        }
                    });
        } else {
            reportIndexReady(metrics, overallStarted, false, warmupGeneration);
            logPlanPrefixStages(plans, metrics);
        }
        // Returned before the async work finishes; placeholders are filled later on worker
        // threads.
        return assemble(plans, storageByIndex);
    }

    /**
     * Returns null unless the primary builder, one fresh builder for each further shard, and the
     * overlay builder are all async-capable. Builder i is used for shard i, and builder 0 is the
     * plan's primary builder.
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
        ArrayList<ISearchStorageBuilder<IListElement<?>>> builders =
                new ArrayList<>(shardCount);
        builders.add(plan.primaryBuilder());
        if (!supportsAsyncBuilder(plan.primaryBuilder())) {
            return null;
        }
        for (int shard = 1; shard < shardCount; shard++) {
            ISearchStorageBuilder<IListElement<?>> builder =
                    plan.prefixInfo().createStorageBuilder();
            if (!supportsAsyncBuilder(builder)) {
                return null;
            }
            builders.add(builder);
        }
        ISearchStorageBuilder<IListElement<?>> overlayBuilder =
                plan.prefixInfo().createStorageBuilder();
        if (!supportsAsyncBuilder(overlayBuilder)) {
            return null;
        }
        // The placeholder receives the infos split into the same contiguous ranges that runSlice
        // uses for its buffers.
        DeferredSearchStorage<IListElement<?>> deferred =
                new DeferredSearchStorage<>(plan.prefixInfo(),
                        splitInfos(infos, shardCount));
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
     * Splits infos into contiguous subList views using shardBoundary. Example: 10 infos in 4
     * shards give boundaries 0, 3, 5, 8, 10, so the shard sizes are 3, 2, 3, 2.
     */
    private static List<List<IListElementInfo<?>>> splitInfos(
            List<IListElementInfo<?>> infos,
            int shardCount
    ) {
        ArrayList<List<IListElementInfo<?>>> result = new ArrayList<>(shardCount);
        for (int shard = 0; shard < shardCount; shard++) {
            int start = shardBoundary(shard, infos.size(), shardCount);
            int end = shardBoundary(shard + 1, infos.size(), shardCount);
            result.add(infos.subList(start, end));
        }
        return List.copyOf(result);
    }

    /**
     * Work item run in time-limited slices on client ticks. It reads each info's strings into
     * per-shard buffers and then hands the buffers to a parallel shard build, like any other
     * prefix.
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
         * Completes when string collection ends, whether it succeeds, fails with an exception or
         * is cancelled. It completes exceptionally only when an Error escapes a slice.
         */
        private final CompletableFuture<Void> collectionDone = new CompletableFuture<>();
        private final BuildMetrics metrics;
        private final long prefixStarted;
        private final ShardBuffer[] buffers;
        /**
         * Cursor into infos that persists between slices; only runSlice advances it.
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
         * Returns false to be resumed on a later tick and true once the work is finished, failed
         * or cancelled. A stale generation cancels before anything is read.
         */
        @Override
        public boolean runSlice(long deadlineNanos) {
            if (!ClientTickSearchBuildQueue.isCurrentGeneration(generation)) {
                cancel();
                return true;
            }
            try {
                // Always process at least one info per slice, then stop once the deadline has passed.
                for (boolean processed = false; nextInfo < infos.size();
                        processed = true) {
                    if (processed && System.nanoTime() >= deadlineNanos) {
                        return false;
                    }
                    int infoIndex = nextInfo++;
                    IListElementInfo<?> info = infos.get(infoIndex);
                    IListElement<?> element = info.getElement();
                    // Example: with 10 infos and 4 buffers, index*4/10 puts indices 0-2, 3-4, 5-7
                    // and 8-9 into buffers 0 to 3, the same ranges splitInfos gave the
                    // placeholder.
                    ShardBuffer buffer = buffers[sourceInfoShard(infoIndex, infos.size(),
                            buffers.length)];
                    for (String string : deferred.sourceStrings(info)) {
                        String trimmed = string.trim();
                        if (!trimmed.isEmpty()) {
                            buffer.add(trimmed, element);
                        }
                    }
                }
                // A newer build may have started during the last slice, so the generation is
                // checked again before the shard builds are submitted.
                if (!ClientTickSearchBuildQueue.isCurrentGeneration(generation)) {
                    cancel();
                    return true;
                }
                // collectionDone is completed before the worker shard builds are submitted.
                // waitForTooltipCollection therefore waits only for string collection, not for the
                // index build.
                collectionDone.complete(null);
                finishBuild();
            } catch (RuntimeException | LinkageError exception) {
                collectionDone.complete(null);
                deferred.finishWithoutIndex();
                SearchDiagnostics.indexClientBuildFailure(plan.prefixInfo().toString(), exception);
                completion.complete(true);
            } catch (Error error) {
                // Other Errors still release waiters on collectionDone, then propagate to the
                // queue.
                collectionDone.completeExceptionally(error);
                throw error;
            }
            return true;
        }

        /**
         * Creates one ShardBuild per non-empty buffer. Each keeps its shard index and the builder
         * of the same index, so completeWorks can find every shard in its grid.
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
                shardBuilds.add(new ShardBuild(plan.index(), input, builders.get(shard),
                        limitDuplicateStrings, metrics));
            }
            // Entries are counted here, once, because buildShard counts only shards that it
            // extracts itself.
            if (metrics != null) {
                metrics.addEntries(plan.index(), entries);
                metrics.addStage(plan.index(), System.nanoTime() - prefixStarted);
            }
            // No strings were collected: the placeholder gets an empty storage from builder 0, and
            // no parallel request is made.
            if (shardBuilds.isEmpty()) {
                deferred.complete(builders.get(0).build());
                completion.complete(false);
                return;
            }
            PrefixBuildWork work = new PrefixBuildWork(plan, deferred, overlay,
                    List.copyOf(inputs), metrics);
            // submitAsyncBuild already retries on failure, so this future fails only when the
            // retry failed too. The placeholder is then finished without an index.
            submitAsyncBuild(shardBuilds, List.of(work), prefixCount, workers,
                    "jei-search-index-" + plan.index())
                    .whenComplete((fallback, failure) -> {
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
     * Fills the plan's primary builder with every trimmed, non-blank string of every info on this
     * thread and builds it.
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
     * Runs the shard builds in parallel and completes the returned future with false on success or
     * true when the retry path built the works. The future fails only if the retry fails as well.
     */
    private static CompletableFuture<Boolean> submitAsyncBuild(
            List<ShardBuild> shardBuilds,
            List<PrefixBuildWork> works,
            int prefixCount,
            int workers,
            String taskName
    ) {
        CompletableFuture<Boolean> completion = new CompletableFuture<>();
        // One entry per work, so each shard can publish its storage to the placeholder of its own
        // prefix as soon as it is built.
        Map<Integer, DeferredSearchStorage<IListElement<?>>> deferredByPrefix = new HashMap<>();
        for (PrefixBuildWork work : works) {
            deferredByPrefix.put(work.plan().index(), work.deferred());
        }
        CompletableFuture<ArrayList<BuiltShard>> future;
        try {
            // Each item is built synchronously inside mapAsync and wrapped in a completed future.
            // Results are then copied into one list. An exception while setting up the request
            // goes straight to the retry.
            ParallelRequest request = QuantifiedAPI.parallel("jeirewired", taskName)
                    .maxParallelism(workers);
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
        // A failure in any shard discards the parallel results, and every shard of every work is
        // rebuilt by the retry.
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
                // completeWorks throws if an expected shard is missing, which also sends the works
                // to the retry.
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
     * Rebuilds every shard of every work one after another on a single task, using fresh builders,
     * then assembles them with completeWorks. If the retry fails, or cannot be scheduled, every
     * placeholder is finished without an index.
     */
    private static CompletableFuture<Void> scheduleFallback(
            List<PrefixBuildWork> works,
            int prefixCount,
            int workers,
            Throwable failure
    ) {
        CompletableFuture<Void> completion = new CompletableFuture<>();
        SearchDiagnostics.indexBuildFallback(failure);
        Runnable retry = () -> {
            try {
                ArrayList<BuiltShard> built = new ArrayList<>();
                for (PrefixBuildWork work : works) {
                    for (ShardInput shard : work.shards()) {
                        ISearchStorageBuilder<IListElement<?>> builder =
                                work.plan().prefixInfo().createStorageBuilder();
                        built.add(
                                buildShard(
                                new ShardBuild(work.plan().index(), shard, builder,
                                        limitsDuplicateStrings(work.plan().primaryBuilder()),
                                        work.metrics()),
                                work.deferred()
                        )
                        );
                    }
                }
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
            // The retry goes to the CPU work pool first. If submission throws, it runs on the
            // common pool. If that is rejected too, the works are finished without an index right
            // away.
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
     * Places every built shard in a [prefix][shard] grid, then completes each work's placeholder
     * with its shards in input order plus its overlay. Shard indices stay below the worker count
     * because shardCount caps them there.
     */
    @SuppressWarnings("unchecked")
    private static void completeWorks(
            List<BuiltShard> built,
            List<PrefixBuildWork> works,
            int prefixCount,
            int workers
    ) {
        ISearchStorage<?>[][] storageByPrefixAndShard =
                new ISearchStorage[prefixCount][workers];
        for (BuiltShard shard : built) {
            storageByPrefixAndShard[shard.prefixIndex()][shard.shardIndex()] = shard.storage();
        }
        for (PrefixBuildWork work : works) {
            ArrayList<ISearchStorage<IListElement<?>>> shards =
                    new ArrayList<>(work.shards().size());
            ISearchStorage<?>[] prefixShards =
                    storageByPrefixAndShard[work.plan().index()];
            for (ShardInput shard : work.shards()) {
                ISearchStorage<IListElement<?>> storage =
                        (ISearchStorage<IListElement<?>>) prefixShards[shard.shardIndex()];
                // Every input must have produced a storage. A gap throws, which submitAsyncBuild
                // treats as a failure and retries.
                if (storage == null) {
                    throw new IllegalStateException(
                            "Missing JEI index shard " + shard.shardIndex()
                    );
                }
                shards.add(storage);
            }
            work.deferred().complete(new ShardedSearchStorage<>(shards, work.overlay()));
        }
    }

    /**
     * Builds one shard storage, extracting strings first when the input names a source prefix.
     * Each shard is published to its placeholder before the result is returned, so the placeholder
     * can receive shards before the whole prefix completes.
     */
    private static BuiltShard buildShard(
            ShardBuild shard,
            DeferredSearchStorage<IListElement<?>> deferred
    ) {
        ShardInput input = shard.input();
        // Metrics are recorded only for source-extracted shards, because data-backed shards were
        // counted when their strings were extracted.
        long started = shard.metrics() != null && input.sourcePrefix() != null
                ? System.nanoTime()
                : 0L;
        ShardData data = input.sourcePrefix() == null
                ? input.data()
                : extractSourceShard(input);
        ISearchStorage<IListElement<?>> storage;
        // By default the custom gram storages index the arrays directly; with
        // jeirewired.customGramIndex set to false the shard's builder is used instead. The limited
        // variant is chosen when the prefix's builder is a LimitedStringStorageBuilder.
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
     * Combines this shard's fallback entries, read on the calling thread, with strings read now
     * from the shard's worker-safe infos. Capacity starts at one slot per info plus the fallback
     * size.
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
            Collection<String> strings = sourceStrings(input.sourcePrefix(), info,
                    input.modNameStrings(), input.itemStackTagHelper());
            IListElement<?> element = info.getElement();
            addStrings(buffer, strings, element);
        }
        return new ShardData(input.shardIndex(), buffer.keys, buffer.values, buffer.size);
    }

    private static void addStrings(
            ShardBuffer buffer,
            Collection<String> strings,
            IListElement<?> element
    ) {
        for (String string : strings) {
            String trimmed = string.trim();
            if (!trimmed.isEmpty()) {
                buffer.add(trimmed, element);
            }
        }
    }

    /**
     * Values are stored as Object in the shard arrays but only IListElement instances are ever
     * added.
     */
    private static IListElement<?> elementAt(Object[] values, int index) {
        return (IListElement<?>) values[index];
    }

    private static ArrayList<BuiltShard> copyResults(List<BuiltShard> results) {
        return new ArrayList<>(results);
    }

    /**
     * Returns whether an entry was stored, so that callers count only non-blank strings.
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

    // Maps the non-negative hash onto [0, workers) without a modulo.
    private static int shardFor(String key, int workers) {
        // Example: a hash of 2^30 with 4 workers gives (2^30 * 4) >>> 31 = 2. Masking to 31 bits
        // keeps the product non-negative and the result below workers.
        return (int) (((key.hashCode() & 0x7fff_ffffL) * workers) >>> 31);
    }

    private static int shardInitialCapacity(int infoCount, int shardCount) {
        // Ceiling of infos per shard, doubled and clamped to [64, 65536]. Example: 5000 infos in 4
        // shards give 1250 per shard and an initial capacity of 2500.
        long perShard = ((long) infoCount + shardCount - 1L) / shardCount;
        return (int) Math.min(65_536L, Math.max(64L, perShard * 2L));
    }

    /**
     * Leaves one processor free. Example: on 8 cores a cap of 4 gives 4, and on 1 core any cap
     * gives 1.
     */
    private static int workerCount(int maxParallelism) {
        return Math.min(maxParallelism,
                Math.max(1, Runtime.getRuntime().availableProcessors() - 1));
    }

    /**
     * A positive jeirewired.indexWorkers overrides the size-based cap but is still limited by
     * workerCount's processor bound.
     */
    static int effectiveWorkerCount(int itemCount) {
        int requested = Integer.getInteger("jeirewired.indexWorkers", 0);
        if (requested > 0) {
            return workerCount(requested);
        }
        return workerCount(itemCount < LARGE_INDEX_CUTOFF
                ? SMALL_INDEX_PARALLELISM
                : MAX_PARALLELISM);
    }

    /**
     * jeirewired.indexShardsPerPrefix overrides the size-based default, but the result is always
     * clamped to between 1 and workers.
     */
    static int shardCount(int workers, int itemCount) {
        int defaultShards = itemCount < LARGE_INDEX_CUTOFF
                ? Math.min(SMALL_INDEX_PARALLELISM, workers)
                : Math.min(MAX_PARALLELISM, workers);
        int requested = Integer.getInteger("jeirewired.indexShardsPerPrefix", defaultShards);
        return Math.min(workers, Math.max(1, requested));
    }

    /**
     * Copies infos once into a fixed list and marks which are worker-safe. If all are safe,
     * workerSafe stays null and both lists are the same object. Returns null when none is safe and
     * infos are not trusted.
     */
    private static SourceInfoSnapshot snapshotBuiltInInfos(
            Collection<IListElementInfo<?>> infos,
            boolean trustImmutableBenchmarkInfos
    ) {
        IListElementInfo<?>[] snapshot = infos.toArray(IListElementInfo<?>[]::new);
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
     * Assigns each info to a shard by its position in the snapshot. Unsafe infos go to their own
     * lists, and safe infos are also split into item-stack and non-item-stack lists when tags are
     * read through a helper.
     */
    private static ShardedSourceInfoSnapshot shardSourceInfos(
            SourceInfoSnapshot source,
            int shardCount,
            IIngredientHelper<ItemStack> itemStackTagHelper,
            boolean trustImmutableBenchmarkInfos
    ) {
        if (source.allWorkerSafe()) {
            return shardAllWorkerSafeInfos(source.allInfos(), shardCount,
                    itemStackTagHelper, trustImmutableBenchmarkInfos);
        }
        ArrayList<ArrayList<IListElementInfo<?>>> safe = new ArrayList<>(shardCount);
        ArrayList<ArrayList<IListElementInfo<?>>> unsafe = new ArrayList<>(shardCount);
        ArrayList<ArrayList<IListElementInfo<?>>> itemStacks =
                new ArrayList<>(shardCount);
        ArrayList<ArrayList<IListElementInfo<?>>> nonItemStacks =
                new ArrayList<>(shardCount);
        for (int shard = 0; shard < shardCount; shard++) {
            safe.add(new ArrayList<>());
            unsafe.add(new ArrayList<>());
            itemStacks.add(new ArrayList<>());
            nonItemStacks.add(new ArrayList<>());
        }
        List<IListElementInfo<?>> infos = source.allInfos();
        boolean classifyItemStacks = itemStackTagHelper != null
                && !trustImmutableBenchmarkInfos;
        for (int index = 0; index < infos.size(); index++) {
            // Example: 10 infos in 4 shards give index*4/10, so indices 0-2, 3-4, 5-7 and 8-9 land
            // in shards 0 to 3.
            int shard = (int) (((long) index * shardCount) / infos.size());
            IListElementInfo<?> info = infos.get(index);
            if (!source.workerSafe()[index]) {
                unsafe.get(shard).add(info);
            } else {
                safe.get(shard).add(info);
                if (classifyItemStacks) {
                    (isSafeItemStackTagInfo(info, itemStackTagHelper)
                            ? itemStacks : nonItemStacks).get(shard).add(info);
                }
            }
        }
        return new ShardedSourceInfoSnapshot(
                immutableShards(safe), immutableShards(unsafe),
                immutableShards(itemStacks), immutableShards(nonItemStacks));
    }

    /**
     * All-safe case: worker-safe shards are subList views over the snapshot. When tags must be
     * classified, the longest run of leading item-stack infos is counted first. If it covers every
     * info, the tag shards are simply the safe shards.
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
                    // Infos inside the leading item-stack run are known to be item stacks without
                    // testing them again.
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
        List<List<IListElementInfo<?>>> itemStacks = allItemStacks ? safe
                : itemStackTagShards == null ? empty : List.copyOf(itemStackTagShards);
        List<List<IListElementInfo<?>>> nonItemStacks = allItemStacks
                ? empty
                : nonItemStackTagShards == null ? empty : List.copyOf(nonItemStackTagShards);
        return new ShardedSourceInfoSnapshot(safe, empty, itemStacks, nonItemStacks);
    }

    /**
     * Ceiling of shard*size/shardCount. Example: size 10 and 4 shards give boundaries 0, 3, 5, 8,
     * 10.
     */
    private static int shardBoundary(int shard, int size, int shardCount) {
        return (int) (((long) shard * size + shardCount - 1L) / shardCount);
    }

    /**
     * Floor mapping of a position to its shard. It rejects out-of-range indices and shard counts
     * below 1, and it also keeps size from being zero in the division.
     */
    static int sourceInfoShard(int index, int size, int shardCount) {
        if (index < 0 || index >= size || shardCount < 1) {
            throw new IllegalArgumentException(
                    "Invalid source-info shard coordinates"
            );
        }
        return (int) (((long) index * shardCount) / size);
    }

    private static List<List<IListElementInfo<?>>> immutableShards(
            List<? extends List<IListElementInfo<?>>> shards
    ) {
        ArrayList<List<IListElementInfo<?>>> result = new ArrayList<>(shards.size());
        for (List<IListElementInfo<?>> shard : shards) {
            result.add(List.copyOf(shard));
        }
        return List.copyOf(result);
    }

    /**
     * Only the exact ListElementInfo class counts as safe, so subclasses are excluded unless infos
     * are trusted.
     */
    static boolean isWorkerSafeInfoClass(
            Class<?> infoClass,
            boolean trustImmutableBenchmarkInfos
    ) {
        return trustImmutableBenchmarkInfos || infoClass == ListElementInfo.class;
    }

    /**
     * Names ('\0'), identifiers ('&') and '@' are the prefixes whose strings are read on worker
     * threads from the source infos.
     */
    private static boolean supportsImmutableSourcePrefix(char prefix) {
        return prefix == '\0' || prefix == '&' || prefix == '@';
    }

    /**
     * '$' always uses client-tick collection when extraction needs the client thread. Other
     * prefixes use it only when their mode is not ENABLED.
     */
    static boolean deferClientExtraction(PrefixInfo<?, ?> prefix) {
        return prefix.getPrefix() == '$' || !"ENABLED".equals(prefixModeName(prefix));
    }

    /**
     * Returns the item-stack helper only if its exact class is ItemStackHelper. Any runtime
     * failure while looking it up yields null, which disables worker tag reads.
     */
    private static IIngredientHelper<ItemStack> safeItemStackTagHelper(
            IIngredientManager ingredientManager
    ) {
        if (ingredientManager == null) {
            return null;
        }
        try {
            IIngredientHelper<ItemStack> helper =
                    ingredientManager.getIngredientHelper(VanillaTypes.ITEM_STACK);
            return helper.getClass() == ItemStackHelper.class
                    ? helper
                    : null;
        } catch (RuntimeException exception) {
            return null;
        }
    }

    /**
     * True only for exact ListElementInfo instances whose ingredient class is ItemStack, and only
     * when a helper exists.
     */
    private static boolean isSafeItemStackTagInfo(
            IListElementInfo<?> info,
            IIngredientHelper<ItemStack> itemStackTagHelper
    ) {
        if (itemStackTagHelper == null || info.getClass() != ListElementInfo.class) {
            return false;
        }
        return info.getTypedIngredient().getType().getIngredientClass() == ItemStack.class;
    }

    /**
     * workerSafe is indexed like allInfos and is null when allWorkerSafe is true.
     */
    private record SourceInfoSnapshot(
            List<IListElementInfo<?>> allInfos,
            List<IListElementInfo<?>> workerSafeInfos,
            boolean[] workerSafe,
            boolean allWorkerSafe
    ) {
    }

    /**
     * Each list holds one inner list per shard, indexed by shard number.
     */
    private record ShardedSourceInfoSnapshot(
            List<List<IListElementInfo<?>>> workerSafeInfos,
            List<List<IListElementInfo<?>>> nonWorkerSafeInfos,
            List<List<IListElementInfo<?>>> itemStackTagInfos,
            List<List<IListElementInfo<?>>> nonItemStackTagInfos
    ) {
    }

    /**
     * For exact ListElementInfo instances, names, identifiers and item-stack tags are read
     * directly from the info. Every other case calls the prefix's getStrings.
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
                ItemStack itemStack = (ItemStack) jeiInfo.getTypedIngredient().getIngredient();
                return itemStackTagHelper.getTagStream(itemStack)
                        .map(Identifier::toString)
                        .toList();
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
     * Accepted builders are recognised by class name. A LimitedStringStorageBuilder is accepted
     * only when the builder it wraps, read through reflection, is itself one of them.
     */
    private static boolean supportsAsyncBuilder(ISearchStorageBuilder<?> builder) {
        if (isNativeIndexBuilder(builder)) {
            return true;
        }
        if (builder.getClass() == LimitedStringStorageBuilder.class
                && LIMITED_STORAGE_BUILDER_FIELD != null) {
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

    private static boolean isNativeIndexBuilder(ISearchStorageBuilder<?> builder) {
        String name = builder.getClass().getName();
        return name.equals("mezz.jei.common.search.BakedSubstringIndexBuilder")
                || name.equals("mezz.jei.common.search.LuceneSearchStorageBuilder");
    }

    private static boolean limitsDuplicateStrings(ISearchStorageBuilder<?> builder) {
        return builder.getClass() == LimitedStringStorageBuilder.class;
    }

    private static boolean isDisabled(PrefixInfo<?, ?> prefixInfo) {
        return "DISABLED".equals(prefixModeName(prefixInfo));
    }

    /**
     * Throws IllegalStateException when getMode is missing, returns a non-enum value, or cannot be
     * invoked. That exception propagates out of build, because the plan loop checks the mode of
     * every prefix.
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

    /**
     * setAccessible may throw at runtime; that case also yields null.
     */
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
     * Requires non-null metrics; callers invoke it only when profiling.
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
     * Marks warmup ready for this generation before logging, whether or not diagnostics are on.
     */
    private static void reportIndexReady(
            BuildMetrics metrics,
            long started,
            boolean fallback,
            long warmupGeneration
    ) {
        SearchWarmup.indexReady(warmupGeneration);
        if (metrics != null) {
            SearchDiagnostics.indexBuildReady(metrics.entries(),
                    System.nanoTime() - started, fallback);
        }
    }

    /**
     * Pairs each storage with its prefix in plan order, which is the original prefixInfos order.
     */
    @SuppressWarnings("unchecked")
    private static List<PrefixedSearchable<IListElementInfo<?>, IListElement<?>>> assemble(
            List<PrefixPlan> plans,
            ISearchStorage<?>[] storageByIndex
    ) {
        ArrayList<PrefixedSearchable<IListElementInfo<?>, IListElement<?>>> result =
                new ArrayList<>(plans.size());
        for (PrefixPlan plan : plans) {
            ISearchStorage<IListElement<?>> storage =
                    (ISearchStorage<IListElement<?>>) storageByIndex[plan.index()];
            result.add(new PrefixedSearchable<>(storage, plan.prefixInfo()));
        }
        return result;
    }

    /**
     * Extracts every info's strings on the calling thread into key-hashed shards, then indexes the
     * shards on workers. It returns either a placeholder or, when there are no entries or a
     * builder is not async-capable, a storage already built here.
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
        // The batch is closed when extraction ends, including when getStrings throws.
        try (TooltipSearchTokens.Batch batch = TooltipSearchTokens.beginBatch()) {
            for (IListElementInfo<?> info : infos) {
                Collection<String> strings = plan.prefixInfo().getStrings(info);
                IListElement<?> element = info.getElement();
                for (String string : strings) {
                    String trimmed = string.trim();
                    if (!trimmed.isEmpty()) {
                        buffers[shardFor(trimmed, shardsPerPrefix)].add(trimmed, element);
                        totalEntries++;
                        if (metrics != null) {
                            metrics.addEntry(plan.index());
                        }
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
        DeferredSearchStorage<IListElement<?>> deferred =
                new DeferredSearchStorage<>(keys, values, sizes);
        PrefixBuildWork work = new PrefixBuildWork(plan, deferred, overlayBuilder.build(),
                List.copyOf(inputs), metrics);
        works.add(work);
        if (pipelineBuilds) {
            buildFutures.add(submitAsyncBuild(prefixTasks, List.of(work), prefixCount, workers,
                    "jei-search-index-" + plan.index()));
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
     * index is the prefix's position in prefixInfos and is used for storageByIndex and the metrics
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
     * shards lists every input of the prefix, including those rebuilt from source infos, so that
     * the retry can rebuild all of them.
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
     * The arrays may be longer than size; only the first size slots hold entries.
     */
    private record ShardData(
            int shardIndex,
            String[] keys,
            Object[] values,
            int size
    ) {
    }

    /**
     * Either data-only (sourcePrefix null, data holding every entry) or source mode, where data
     * holds optional fallback entries and the worker reads sourceInfos.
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
     * Parallel key and element arrays that grow by half when full. The 16-slot minimum keeps
     * growth positive; for example, 16 grows to 24 and 64 to 96.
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
     * LongAdders take additions from worker threads concurrently. foregroundEntries counts only
     * entries extracted on the calling thread, while entries also includes worker-counted shards.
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
         * Throws ArithmeticException if the total passes the int range.
         */
        private int entries() {
            return Math.toIntExact(entries.sum());
        }

        private int foregroundEntries() {
            return Math.toIntExact(foregroundEntries.sum());
        }
    }

    /**
     * Answers queries by visiting each built shard and then the mutable overlay with the same
     * consumer. New entries go only to the overlay.
     */
    private static final class ShardedSearchStorage<T> implements ISearchStorage<T> {
        private final List<ISearchStorage<T>> shards;
        private final ISearchStorage<T> mutableStorage;
        /**
         * Cached result of getAllElements; it is cleared by every put.
         */
        private volatile List<Collection<T>> allElementsSnapshot;
        private volatile int putCount;

        private ShardedSearchStorage(
                List<ISearchStorage<T>> shards,
                ISearchStorage<T> mutableStorage
        ) {
            this.shards = List.copyOf(shards);
            this.mutableStorage = mutableStorage;
        }

        @Override
        public void getSearchResults(
                String query,
                Consumer<Collection<T>> consumer
        ) {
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
            // The snapshot is cached only if no put happened while it was being collected. put is
            // synchronized, so a put that runs during collection changes putCount and blocks
            // caching.
            int seenPutCount = putCount;
            ArrayList<Collection<T>> collected = new ArrayList<>(shards.size() + 1);
            for (ISearchStorage<T> shard : shards) {
                shard.getAllElements(collected::add);
            }
            mutableStorage.getAllElements(collected::add);
            snapshot = List.copyOf(collected);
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

        /**
         * Lists each shard's statistics with its index, followed by the overlay's.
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
