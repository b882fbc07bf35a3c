/*
 * Builds the per-prefix search storages for JEI's ingredient list, either serially on the calling
 * thread or as sharded parallel builds whose results arrive later through DeferredSearchStorage
 * placeholders. The build entry point picks a path from the input size, the worker count and
 * whether each prefix's storage builder is one of the recognised native builders. The async path
 * orders the prefixes, splits either the info lists or the extracted strings into shards, and
 * submits the shard builds through QuantifiedAPI or the client-tick queue. Finished shards are
 * joined per prefix into a ShardedSearchStorage with a mutable overlay, and a serial retry runs if
 * the parallel build fails. SearchWarmup is told when the index is ready, and SearchDiagnostics
 * receives timings only while diagnostics are enabled.
 */
package org.galderen.jeirewired.fabric2612.shared.jeirewired;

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
     * Inputs with fewer infos than this are always built serially by build.
     */
    private static final int MIN_PARALLEL_ELEMENTS = 2048;
    /**
     * Default caps on workers and shards: indexes with fewer than LARGE_INDEX_CUTOFF infos use
     * SMALL_INDEX_PARALLELISM, larger ones MAX_PARALLELISM, and both are further limited by
     * workerCount.
     */
    private static final int MAX_PARALLELISM = 8;
    private static final int SMALL_INDEX_PARALLELISM = 4;
    private static final int LARGE_INDEX_CUTOFF = 32000;
    /**
     * Resolved once when the class loads. It is null when the private field of
     * LimitedStringStorageBuilder can't be reached, and supportsAsyncBuilder then rejects every
     * limited builder.
     */
    private static final Field LIMITED_STORAGE_BUILDER_FIELD = findLimitedStorageBuilderField();
    /**
     * Null when PrefixInfo has no public getMode. prefixModeName then throws on every call, so
     * isDisabled, and with it build, throws as well.
     */
    private static final Method PREFIX_MODE_METHOD = findPrefixModeMethod();

    private SearchIndexBuilder() {
    }

    /**
     * Builds without an ingredient manager and without trusting the infos. The '#' tag prefix
     * therefore never gets the item-stack helper and never extracts its strings on workers.
     */
    public static List<PrefixedSearchable<IListElementInfo<?>, IListElement<?>>> build(
        List<PrefixInfo<IListElementInfo<?>, IListElement<?>>> prefixInfos,
        Collection<IListElementInfo<?>> infos
    ) {
        return build(prefixInfos, infos, null, false);
    }

    /**
     * Same as the other overload, except that the ingredient manager lets '#' tag strings be read
     * from item stacks on worker threads, provided its item-stack helper is exactly JEI's
     * ItemStackHelper.
     */
    public static List<PrefixedSearchable<IListElementInfo<?>, IListElement<?>>> build(
        List<PrefixInfo<IListElementInfo<?>, IListElement<?>>> prefixInfos,
        Collection<IListElementInfo<?>> infos,
        IIngredientManager ingredientManager
    ) {
        return build(prefixInfos, infos, ingredientManager, false);
    }

    /**
     * Chooses between the serial and asynchronous builds. The result always holds one searchable
     * per prefix, in prefixInfos order. On the async path some of these storages are
     * DeferredSearchStorage instances that fill in after this method returns. When
     * trustImmutableBenchmarkInfos is set, every info is treated as worker-safe.
     */
    private static List<PrefixedSearchable<IListElementInfo<?>, IListElement<?>>> build(
        List<PrefixInfo<IListElementInfo<?>, IListElement<?>>> prefixInfos,
        Collection<IListElementInfo<?>> infos,
        IIngredientManager ingredientManager,
        boolean trustImmutableBenchmarkInfos
    ) {
        boolean profile = SearchDiagnostics.enabled();
        long started = profile ? System.nanoTime() : 0L;
        // A new warmup generation is started up front. Every path reports readiness for this same
        // generation: the serial paths do it immediately, the async path through reportIndexReady.
        long warmupGeneration = SearchWarmup.beginGeneration();
        int workers = effectiveWorkerCount(infos.size());
        // Builds serially when parallel indexing is switched off, when there are too few infos
        // (e.g. 1,500, which is below 2,048), when there is a single prefix, or when
        // effectiveWorkerCount gives fewer than 2 workers. A machine with 2 processors, for
        // example, yields only 1 worker.
        if (!SearchDiagnostics.indexParallelEnabled()
            || infos.size() < MIN_PARALLEL_ELEMENTS
            || prefixInfos.size() < 2
            || workers < 2) {
            BuildMetrics metrics = profile ? new BuildMetrics(prefixInfos.size()) : null;
            List<PrefixedSearchable<IListElementInfo<?>, IListElement<?>>> result = buildSerialDirect(prefixInfos, infos, metrics);
            if (profile) {
                // Here foregroundEntries equals the total, because addEntry counts every serial
                // put as foreground. The setup argument is 0, where the async path passes its
                // setup time.
                SearchDiagnostics.indexBuild(metrics.foregroundEntries(), prefixInfos.size(), 0L, System.nanoTime() - started, "serial");
                logPrefixStages(prefixInfos, metrics);
            }
            SearchWarmup.indexReady(warmupGeneration);
            return result;
        }

        // Each plan's storage builder is created now. That primary builder is later built empty,
        // filled serially, or reused as shard 0's builder.
        ArrayList<PrefixPlan> plans = new ArrayList<>(prefixInfos.size());
        boolean hasSafePrefix = false;
        for (int i = 0; i < prefixInfos.size(); i++) {
            PrefixInfo<IListElementInfo<?>, IListElement<?>> prefixInfo = prefixInfos.get(i);
            ISearchStorageBuilder<IListElement<?>> builder = prefixInfo.createStorageBuilder();
            boolean enabled = !isDisabled(prefixInfo);
            // A disabled prefix is never async-safe. So hasSafePrefix means at least one enabled
            // prefix has a builder that passes supportsAsyncBuilder.
            boolean asyncSafe = enabled && supportsAsyncBuilder(builder);
            hasSafePrefix |= asyncSafe;
            plans.add(new PrefixPlan(i, prefixInfo, builder, enabled, asyncSafe));
        }
        // With no such prefix, the plans are dropped and every prefix is rebuilt serially with
        // fresh builders from buildSerialDirect.
        if (!hasSafePrefix) {
            BuildMetrics metrics = profile ? new BuildMetrics(prefixInfos.size()) : null;
            List<PrefixedSearchable<IListElementInfo<?>, IListElement<?>>> result = buildSerialDirect(prefixInfos, infos, metrics);
            if (profile) {
                SearchDiagnostics.indexBuild(metrics.foregroundEntries(), prefixInfos.size(), 0L, System.nanoTime() - started, "serial-unsupported-builder");
                logPrefixStages(prefixInfos, metrics);
            }
            SearchWarmup.indexReady(warmupGeneration);
            return result;
        }
        BuildMetrics metrics = profile ? new BuildMetrics(prefixInfos.size()) : null;
        // buildAsync returns as soon as setup is done; the shard builds may still be running.
        List<PrefixedSearchable<IListElementInfo<?>, IListElement<?>>> result = buildAsync(plans, infos, workers, metrics, started, trustImmutableBenchmarkInfos, ingredientManager, warmupGeneration);
        if (profile) {
            // The build time is passed as 0 because the index isn't finished yet. The total time
            // is reported later through reportIndexReady.
            SearchDiagnostics.indexBuild(metrics.foregroundEntries(), prefixInfos.size(), metrics.setupNanos, 0L, "QAPI-async");
        }
        return result;
    }

    /**
     * Goes down the same path as the public two-argument build.
     */
    static List<PrefixedSearchable<IListElementInfo<?>, IListElement<?>>> buildForBenchmark(
        List<PrefixInfo<IListElementInfo<?>, IListElement<?>>> prefixInfos,
        Collection<IListElementInfo<?>> infos
    ) {
        return build(prefixInfos, infos, null, false);
    }

    /**
     * Treats every info as worker-safe. All prefixes that support immutable sources, and the tag
     * prefix, then extract their strings on worker threads.
     */
    static List<PrefixedSearchable<IListElementInfo<?>, IListElement<?>>> buildForSearchBenchmark(
        List<PrefixInfo<IListElementInfo<?>, IListElement<?>>> prefixInfos,
        Collection<IListElementInfo<?>> infos
    ) {
        return build(prefixInfos, infos, null, true);
    }

    /**
     * Blocks until every deferred storage in the list is done, and fails if any of them finished
     * without an index. Storages that aren't deferred are already built and are skipped.
     */
    static void awaitReadyForBenchmark(List<PrefixedSearchable<IListElementInfo<?>, IListElement<?>>> searchables) {
        for (PrefixedSearchable<IListElementInfo<?>, IListElement<?>> searchable : searchables) {
            if (searchable.getSearchStorage() instanceof DeferredSearchStorage<?> deferred) {
                try {
                    deferred.awaitReady();
                } catch (InterruptedException exception) {
                    // Restores the interrupt flag before turning the interruption into an
                    // unchecked failure.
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
     * A non-blocking check that returns false as soon as any deferred storage still lacks a built
     * index. An empty list gives true.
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
     * Builds every prefix in order on the calling thread, with a fresh builder per prefix. A
     * disabled prefix still gets a storage built from an empty builder, so the result keeps one
     * entry per prefix. putIfNotBlank trims each string and skips blank ones, and only the strings
     * it accepts are counted.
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
     * Sets up every prefix and returns the assembled searchables before the background builds
     * finish. Each prefix takes one route: an empty storage if disabled, a serial build if its
     * builder isn't async-safe, client-tick extraction, worker-side extraction from a snapshot, or
     * calling-thread extraction into hashed shards. Each route fills exactly one slot of
     * storageByIndex. With pipelining, each prefix is submitted on its own; otherwise all shard
     * builds go into one submission after the loop.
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
        // workers is limited again by the available processors. shardsPerPrefix never exceeds it,
        // which completeWorks relies on when it sizes its shard table.
        int workers = workerCount(maxParallelism);
        int shardsPerPrefix = shardCount(workers, infos.size());
        // Pipelining is on unless the system property holds something other than "true" (compared
        // case-insensitively).
        boolean pipelineBuilds = Boolean.parseBoolean(System.getProperty("jeirewired.indexPipeline", "true"));
        // Starting a new tick-build generation makes any tick builds still queued from an earlier
        // call see a stale generation and cancel themselves in runSlice.
        long tickBuildGeneration = ClientTickSearchBuildQueue.beginGeneration();
        // Client-tick extraction also requires pipelining, which guarantees buildFutures is
        // non-null when a tick build adds to it.
        boolean deferUnsafeExtraction = pipelineBuilds && ClientTickSearchBuildQueue.isClientThread();
        ISearchStorage<?>[] storageByIndex = new ISearchStorage<?>[plans.size()];
        ArrayList<PrefixBuildWork> works = new ArrayList<>(plans.size());
        ArrayList<ShardBuild> shardBuilds = new ArrayList<>(plans.size() * workers);
        ArrayList<CompletableFuture<Boolean>> buildFutures = pipelineBuilds ? new ArrayList<>(plans.size()) : null;
        long setupStarted = metrics == null ? 0L : System.nanoTime();
        long sourceSnapshotNanos = 0L;
        long sourceShardingNanos = 0L;
        long modNameSnapshotNanos = 0L;
        long tagFallbackNanos = 0L;
        IIngredientHelper<ItemStack> itemStackTagHelper = safeItemStackTagHelper(ingredientManager);
        // The '#' tag prefix can run on workers if every info is trusted or if a usable
        // ItemStackHelper was found.
        boolean canBuildTagsAsync = trustImmutableBenchmarkInfos || itemStackTagHelper != null;
        // buildAsync is only reached when some plan is enabled and async-safe, so this is true
        // here. The snapshot is then null only when snapshotBuiltInInfos finds no worker-safe
        // info.
        boolean needsSourceSnapshot = plans.stream().anyMatch(candidate -> candidate.enabled() && candidate.asyncSafe());
        long stageStarted = metrics == null ? 0L : System.nanoTime();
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
        // The sharded snapshot divides infos into contiguous index ranges, so the infos in each
        // shard keep their original order.
        ShardedSourceInfoSnapshot shardedSourceInfos = sourceInfoSnapshot == null
            ? null
            : shardSourceInfos(sourceInfoSnapshot, shardsPerPrefix, itemStackTagHelper, trustImmutableBenchmarkInfos);
        if (metrics != null) {
            sourceShardingNanos = System.nanoTime() - stageStarted;
        }

        // Build order: the unprefixed name index first, then other worker-safe prefixes,
        // then the remaining prefixes with tooltips ahead of the rest.
        List<PrefixPlan> buildOrder = plans;
        // Every plan lands in exactly one of the passes below. '\0' plans go in the first pass,
        // other immutable-source or async-tag plans in the second, and all remaining plans in the
        // tooltip or non-tooltip pass. Without a snapshot the original order is kept.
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
                        || plan.prefixInfo().getPrefix() == '#' && canBuildTagsAsync)
                ) {
                    reordered.add(plan);
                }
            }
            // The condition parses as (prefix == '$') == tooltips. The first pass therefore picks
            // the remaining '$' plans and the second pass every other remaining plan.
            for (boolean tooltips : new boolean[] {true, false}) {
                for (PrefixPlan plan : plans) {
                    char prefix = plan.prefixInfo().getPrefix();
                    if (!supportsImmutableSourcePrefix(prefix)
                        && !(prefix == '#' && canBuildTagsAsync)
                        && prefix == '$' == tooltips) {
                        reordered.add(plan);
                    }
                }
            }
            buildOrder = reordered;
        }

        // The order matters because pipelined prefixes are submitted, and tick builds enqueued, in
        // the order of this loop.
        for (PrefixPlan plan : buildOrder) {
            if (!plan.enabled()) {
                // A disabled prefix still gets an empty storage, so that assemble finds a value at
                // every index.
                storageByIndex[plan.index()] = plan.primaryBuilder().build();
                continue;
            }
            if (!plan.asyncSafe()) {
                storageByIndex[plan.index()] = buildPlanSerial(plan, infos, metrics);
                continue;
            }
            boolean isSafeTagPrefix = plan.prefixInfo().getPrefix() == '#' && canBuildTagsAsync;
            // The client thread must do the extraction when the strings come from infos that
            // aren't safe to read on workers. That happens when there is no snapshot, when some
            // info isn't worker-safe, or when the prefix is neither an immutable-source prefix nor
            // an async tag prefix.
            boolean requiresClientExtraction = deferUnsafeExtraction
                && (sourceInfoSnapshot == null
                    || !sourceInfoSnapshot.allWorkerSafe()
                    || (!supportsImmutableSourcePrefix(plan.prefixInfo().getPrefix()) && !isSafeTagPrefix));
            // deferClientExtraction limits this route to '$' prefixes and to prefixes whose mode
            // isn't ENABLED. Other prefixes fall through to the routes below.
            if (requiresClientExtraction && deferClientExtraction(plan.prefixInfo())) {
                // Uses the snapshot's fixed order when there is one; otherwise a copy of infos, so
                // the tick build reads a stable list across slices.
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
                // A null tick build means some builder wasn't async-safe. Control then falls
                // through to the snapshot or raw routes.
                if (tickBuild != null) {
                    if (plan.prefixInfo().getPrefix() == '$'
                        && "ENABLED".equals(prefixModeName(plan.prefixInfo()))) {
                        // Only enabled '$' prefixes hand their collection future to SearchWarmup,
                        // which is told through it when tooltip strings have been gathered.
                        SearchWarmup.registerTooltipCollection(tickBuild.collectionDone);
                    }
                    storageByIndex[plan.index()] = tickBuild.deferred();
                    buildFutures.add(tickBuild.completion());
                    ClientTickSearchBuildQueue.enqueue(tickBuildGeneration, tickBuild);
                    continue;
                }
            }
            // This is the worker-side extraction route. Each shard carries its slice of safe infos
            // and computes their strings on a worker. Strings of infos that can't be read there
            // are gathered now as fallback entries.
            if (safeSourceInfos != null
                && (supportsImmutableSourcePrefix(plan.prefixInfo().getPrefix()) || isSafeTagPrefix)
            ) {
                ArrayList<ShardInput> inputs = new ArrayList<>(shardsPerPrefix);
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
                // Decided from the primary builder's class and passed to every shard. It selects
                // LimitedGramSearchStorage in buildShard.
                boolean limitDuplicateStrings = limitsDuplicateStrings(plan.primaryBuilder());
                stageStarted = metrics == null ? 0L : System.nanoTime();
                for (int shard = 0; shard < shardsPerPrefix; shard++) {
                    // For an async tag prefix with a helper and untrusted infos, only plain
                    // ItemStack ListElementInfos go to the workers. Otherwise every worker-safe
                    // info does.
                    List<IListElementInfo<?>> shardInfos = isSafeTagPrefix && itemStackTagHelper != null && !trustImmutableBenchmarkInfos
                        ? shardedSourceInfos.itemStackTagInfos().get(shard)
                        : shardedSourceInfos.workerSafeInfos().get(shard);
                    ShardBuffer fallbackBuffer = new ShardBuffer();
                    // The strings of this shard's non-worker-safe infos are extracted on this
                    // thread. The list is empty when all infos were worker-safe.
                    for (IListElementInfo<?> info : shardedSourceInfos.nonWorkerSafeInfos().get(shard)) {
                        addStrings(fallbackBuffer, plan.prefixInfo().getStrings(info), info.getElement());
                    }
                    // Worker-safe infos that aren't item stacks can't produce tags off the client
                    // thread, so their '#' strings also become fallback entries.
                    if (isSafeTagPrefix && itemStackTagHelper != null && !trustImmutableBenchmarkInfos) {
                        for (IListElementInfo<?> info : shardedSourceInfos.nonItemStackTagInfos().get(shard)) {
                            addStrings(fallbackBuffer, plan.prefixInfo().getStrings(info), info.getElement());
                        }
                    }
                    // A shard without fallback entries gets null data, and extractSourceShard then
                    // starts from the source infos alone.
                    ShardData fallbackData = fallbackBuffer.size == 0
                        ? null
                        : new ShardData(shard, fallbackBuffer.keys, fallbackBuffer.values, fallbackBuffer.size);
                    if (fallbackData != null) {
                        fallbackKeys[shard] = fallbackData.keys();
                        fallbackValues[shard] = fallbackData.values();
                        fallbackSizes[shard] = fallbackData.size();
                        if (metrics != null) {
                            // Fallback entries count only as foreground here. Their share of the
                            // total is added when buildShard times and counts the shard, which
                            // includes them.
                            metrics.addForegroundEntries(fallbackData.size());
                        }
                    }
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
                // The overlay is a separate empty storage that later receives puts through
                // ShardedSearchStorage. If it isn't async-safe, the whole prefix is built serially
                // instead.
                ISearchStorageBuilder<IListElement<?>> overlayBuilder = plan.prefixInfo().createStorageBuilder();
                if (!supportsAsyncBuilder(overlayBuilder)) {
                    storageByIndex[plan.index()] = buildPlanSerial(plan, infos, metrics);
                    continue;
                }
                // The deferred storage is given the same shard lists, helper and fallback arrays
                // as the shard inputs.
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
                // The work is registered before the shard builders are checked, so it is removed
                // again below if the route falls back to serial.
                PrefixBuildWork work = new PrefixBuildWork(plan, deferred, overlayBuilder.build(), List.copyOf(inputs), metrics);
                works.add(work);
                ArrayList<ShardBuild> prefixTasks = new ArrayList<>(inputs.size());
                boolean primaryUsed = false;
                for (ShardInput input : inputs) {
                    ISearchStorageBuilder<IListElement<?>> builder;
                    // The plan's primary builder serves shard 0 and fresh builders serve the rest.
                    // If any builder fails supportsAsyncBuilder, every task is dropped.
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
                // An emptied task list means the prefix is rebuilt serially into the primary
                // builder, which has received no entries yet.
                if (prefixTasks.size() != inputs.size()) {
                    works.remove(work);
                    storageByIndex[plan.index()] = buildPlanSerial(plan, infos, metrics);
                    continue;
                }
                if (pipelineBuilds) {
                    // Each pipelined prefix gets its own parallel request, so prefixes finish
                    // independently of each other.
                    buildFutures.add(submitAsyncBuild(prefixTasks, List.of(work), plans.size(), workers, "jei-search-index-" + plan.index()));
                } else {
                    shardBuilds.addAll(prefixTasks);
                }
                continue;
            }
            // Calling-thread extraction for prefixes that the worker-side route doesn't cover and
            // that weren't deferred to client ticks.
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
            // The raw route is used only when there is no snapshot. Strings are extracted here and
            // spread across shards by key hash.
            long prefixStarted = metrics == null ? 0L : System.nanoTime();
            ShardBuffer[] buffers = new ShardBuffer[shardsPerPrefix];
            // For example, 10,000 infos over 4 shards start each buffer at 5,000 slots.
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
                        // Keys are spread by hash, not by info position, so one element's strings
                        // can land in several shards.
                        buffers[shardFor(trimmed, shardsPerPrefix)].add(trimmed, element);
                        totalEntries++;
                        if (metrics != null) {
                            metrics.addEntry(plan.index());
                        }
                    }
                }
            }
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
            // With no strings at all, the primary builder yields an empty storage and no
            // background work is created.
            if (totalEntries == 0) {
                storageByIndex[plan.index()] = plan.primaryBuilder().build();
                if (metrics != null) {
                    metrics.addStage(plan.index(), System.nanoTime() - prefixStarted);
                }
                continue;
            }
            ArrayList<ShardBuild> prefixTasks = new ArrayList<>(data.size());
            ArrayList<ShardInput> inputs = new ArrayList<>(data.size());
            boolean safe = true;
            boolean primaryUsed = false;
            for (ShardData shard : data) {
                // These inputs carry complete data and no source prefix, so buildShard neither
                // re-extracts nor re-counts their entries.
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
            // If any builder isn't async-safe, every entry already extracted is put into the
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
                    // The deferred storage receives every shard's arrays. keys[s] may be longer
                    // than sizes[s]; only the first sizes[s] slots are filled.
                    DeferredSearchStorage<IListElement<?>> deferred = new DeferredSearchStorage<>(keys, values, sizes);
                    storageByIndex[plan.index()] = deferred;
                    PrefixBuildWork work = new PrefixBuildWork(plan, deferred, overlay, List.copyOf(inputs), metrics);
                    works.add(work);
                    if (pipelineBuilds) {
                        buildFutures.add(submitAsyncBuild(prefixTasks, List.of(work), plans.size(), workers, "jei-search-index-" + plan.index()));
                    } else {
                        shardBuilds.addAll(prefixTasks);
                    }
                }
            }
            if (metrics != null) {
                metrics.addStage(plan.index(), System.nanoTime() - prefixStarted);
            }
        }

        // setupNanos covers only the work done on this thread before returning.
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
                // allOf completes once every per-prefix future does. Readiness and prefix stages
                // are reported only when none of them failed or was cancelled. usedFallback is
                // true if any prefix needed the retry or a tick build failed during extraction.
                CompletableFuture.allOf(buildFutures.toArray(CompletableFuture[]::new)).whenComplete((ignored, failure) -> {
                    if (failure == null) {
                        boolean usedFallback = buildFutures.stream().anyMatch(CompletableFuture::join);
                        reportIndexReady(metrics, overallStarted, usedFallback, warmupGeneration);
                        logPlanPrefixStages(plans, metrics);
                    }
                });
            } else {
                reportIndexReady(metrics, overallStarted, false, warmupGeneration);
                logPlanPrefixStages(plans, metrics);
            }
        } else if (!shardBuilds.isEmpty()) {
            // One request builds the shards of all prefixes, and its Boolean result already says
            // whether the fallback ran.
            submitAsyncBuild(shardBuilds, works, plans.size(), workers, "jei-search-index").whenComplete((fallback, failure) -> {
                if (failure == null) {
                    reportIndexReady(metrics, overallStarted, fallback, warmupGeneration);
                    logPlanPrefixStages(plans, metrics);
                }
            });
        } else {
            // Nothing was submitted, because every prefix was built serially, built empty or
            // deferred to nothing, so the index is ready now.
            reportIndexReady(metrics, overallStarted, false, warmupGeneration);
            logPlanPrefixStages(plans, metrics);
        }
        // Results come back in the plans' original order, not in buildOrder.
        return assemble(plans, storageByIndex);
    }

    /**
     * Returns null if any shard builder or the overlay builder isn't async-safe, which leaves the
     * caller to choose another route. The primary builder serves as shard 0's builder. The
     * deferred storage gets the same contiguous info splits that runSlice later fills the buffers
     * for.
     */
    private static ClientTickPrefixBuild createClientTickPrefixBuild(PrefixPlan plan, long generation,
        List<IListElementInfo<?>> infos, int shardCount, int prefixCount, int workers, BuildMetrics metrics) {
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
        DeferredSearchStorage<IListElement<?>> deferred =
            new DeferredSearchStorage<>(plan.prefixInfo(), splitInfos(infos, shardCount));
        CompletableFuture<Boolean> completion = new CompletableFuture<>();
        long prefixStarted = metrics == null ? 0L : System.nanoTime();
        return new ClientTickPrefixBuild(plan, generation, infos, shardCount, prefixCount, workers, List.copyOf(builders),
            deferred, overlayBuilder.build(), completion, metrics, prefixStarted);
    }

    /**
     * Splits the list into contiguous sublist views using shardBoundary; for example, 10 infos
     * over 4 shards give sizes 3, 2, 3 and 2. The views are backed by infos, so that list must
     * stay structurally unchanged while they are in use.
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
     * Collects prefix strings on the client thread in time-budgeted slices, then hands the
     * collected shards to the asynchronous index build.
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
        /**
         * Completes with false after a normal build and with true after a retry or a failed client
         * extraction. It completes exceptionally if both the build and the retry fail, and is
         * cancelled when the generation goes stale.
         */
        private final CompletableFuture<Boolean> completion;
        /**
         * Completes, normally or with a fatal Error, as soon as string collection stops for any
         * reason.
         */
        private final CompletableFuture<Void> collectionDone = new CompletableFuture<>();
        private final BuildMetrics metrics;
        private final long prefixStarted;
        private final ShardBuffer[] buffers;
        /**
         * Index of the next info to read; it persists between slices.
         */
        private int nextInfo;

        private ClientTickPrefixBuild(PrefixPlan plan, long generation, List<IListElementInfo<?>> infos, int shardCount,
            int prefixCount, int workers, List<ISearchStorageBuilder<IListElement<?>>> builders,
            DeferredSearchStorage<IListElement<?>> deferred, ISearchStorage<IListElement<?>> overlay,
            CompletableFuture<Boolean> completion, BuildMetrics metrics, long prefixStarted) {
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
         * Returns false while infos remain, so the queue calls again in a later tick. Returns true
         * once the work is finished, failed or cancelled.
         */
        @Override
        public boolean runSlice(long deadlineNanos) {
            if (!ClientTickSearchBuildQueue.isCurrentGeneration(generation)) {
                cancel();
                return true;
            }
            try {
                // Always process at least one info per slice, then stop once the deadline passes.
                for (boolean processed = false; nextInfo < infos.size()
                    && (!processed || System.nanoTime() < deadlineNanos); processed = true) {
                    int infoIndex = nextInfo++;
                    IListElementInfo<?> info = infos.get(infoIndex);
                    IListElement<?> element = info.getElement();
                    // sourceInfoShard uses the same floor(index * shards / size) rule as the
                    // boundaries in splitInfos. Each info's strings therefore go to the buffer of
                    // the shard whose info range holds it; with 10 infos and 4 shards, for
                    // example, index 5 goes to shard 2.
                    ShardBuffer buffer = buffers[sourceInfoShard(infoIndex, infos.size(), buffers.length)];
                    for (String string : deferred.sourceStrings(info)) {
                        String trimmed = string.trim();
                        if (!trimmed.isEmpty()) {
                            buffer.add(trimmed, element);
                        }
                    }
                }
                if (nextInfo < infos.size()) {
                    return false;
                }
                // The generation is checked again because the queue may have moved on while this
                // slice ran.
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
                collectionDone.completeExceptionally(error);
                throw error;
            }
            return true;
        }

        /**
         * Turns each non-empty buffer into a shard build that uses the builder with the same shard
         * index, then submits them all as one parallel request. Entry counts are added here
         * because these shards have no source prefix, and buildShard doesn't count them.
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
                shardBuilds.add(new ShardBuild(plan.index(), input, builders.get(shard), limitDuplicateStrings, metrics));
            }
            if (metrics != null) {
                metrics.addEntries(plan.index(), entries);
                metrics.addStage(plan.index(), System.nanoTime() - prefixStarted);
            }
            if (shardBuilds.isEmpty()) {
                // With no strings, the deferred storage gets shard 0's empty storage directly.
                deferred.complete(builders.get(0).build());
                completion.complete(false);
                return;
            }
            PrefixBuildWork work = new PrefixBuildWork(plan, deferred, overlay, List.copyOf(inputs), metrics);
            submitAsyncBuild(shardBuilds, List.of(work), prefixCount, workers,
                "jei-search-index-" + plan.index()).whenComplete((fallback, failure) -> {
                    if (failure == null) {
                        completion.complete(fallback);
                    } else {
                        // If both the build and its retry fail, the deferred storage is left
                        // without an index and the failure is passed on.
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
     * Serial build of one plan into its primary builder, which must still be empty. Blank strings
     * are skipped, and accepted ones are counted toward the prefix.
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
     * Builds the shards in parallel; the returned future completes with {@code true} when the
     * fallback retry path had to be used.
     */
    private static CompletableFuture<Boolean> submitAsyncBuild(
        List<ShardBuild> shardBuilds,
        List<PrefixBuildWork> works,
        int prefixCount,
        int workers,
        String taskName
    ) {
        CompletableFuture<Boolean> completion = new CompletableFuture<>();
        // Maps each prefix index to its deferred storage, so a worker can publish a finished shard
        // at once. When works holds several prefixes, each ShardBuild finds its own.
        Map<Integer, DeferredSearchStorage<IListElement<?>>> deferredByPrefix = new HashMap<>();
        for (PrefixBuildWork work : works) {
            deferredByPrefix.put(work.plan().index(), work.deferred());
        }
        CompletableFuture<ArrayList<BuiltShard>> future;
        try {
            ParallelRequest request = QuantifiedAPI.parallel("jeirewired", taskName)
                .maxParallelism(workers);
            // buildShard runs synchronously inside mapAsync, so each item's future is already
            // complete when it is returned. collect gathers the results into a mutable list.
            future = request.items(shardBuilds)
                .mapAsync(shard -> CompletableFuture.completedFuture(buildShard(shard, deferredByPrefix.get(shard.prefixIndex()))))
                .collect(SearchIndexBuilder::copyResults);
        } catch (RuntimeException exception) {
            // If the request can't even be created, the serial retry runs instead. The returned
            // future then completes with true, or with the retry's failure.
            scheduleFallback(works, prefixCount, workers, exception).whenComplete((ignored, fallbackFailure) -> {
                if (fallbackFailure == null) {
                    completion.complete(true);
                } else {
                    completion.completeExceptionally(fallbackFailure);
                }
            });
            return completion;
        }
        // A failed parallel run also falls back to the retry. The retry rebuilds every shard of
        // every work, including shards that were already published.
        future.whenComplete((built, failure) -> {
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
                // A shard missing in completeWorks also sends the whole batch to the retry.
                completeWorks(built, works, prefixCount, workers);
                completion.complete(false);
            } catch (RuntimeException completeFailure) {
                scheduleFallback(works, prefixCount, workers, completeFailure).whenComplete((ignored, fallbackFailure) -> {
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
     * Rebuilds every shard of every work in a single task with fresh builders, then completes the
     * works as the parallel path does. The task goes to QapiCpuWork, or to
     * CompletableFuture.runAsync if that submission throws. If both submissions fail, or the retry
     * itself fails, each deferred storage is finished without an index and the returned future
     * completes exceptionally.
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
                // Shards are rebuilt one after another inside this one task, prefix by prefix.
                ArrayList<BuiltShard> built = new ArrayList<>();
                for (PrefixBuildWork prefixWork : works) {
                    for (ShardInput shard : prefixWork.shards()) {
                        ISearchStorageBuilder<IListElement<?>> builder = prefixWork.plan()
                            .prefixInfo()
                            .createStorageBuilder();
                        // The limited-duplicates choice is taken again from each plan's primary
                        // builder class, as in the first attempt.
                        built.add(buildShard(new ShardBuild(
                            prefixWork.plan().index(),
                            shard,
                            builder,
                            limitsDuplicateStrings(prefixWork.plan().primaryBuilder()),
                            prefixWork.metrics()
                        ), prefixWork.deferred()));
                    }
                }
                completeWorks(built, works, prefixCount, workers);
                completion.complete(null);
            } catch (RuntimeException retryFailure) {
                for (PrefixBuildWork prefixWork : works) {
                    prefixWork.deferred().finishWithoutIndex();
                }
                SearchDiagnostics.indexBuildFallbackFailed(retryFailure);
                completion.completeExceptionally(retryFailure);
            }
        };
        try {
            // The retry catches its own RuntimeExceptions, so this handler only deals with
            // failures that escape it or come from the executor. Completing an already completed
            // future again has no effect.
            QapiCpuWork.submit("jei-index-retry", retry).whenComplete((ignored, fallbackFailure) -> {
                if (fallbackFailure != null) {
                    for (PrefixBuildWork prefixWork : works) {
                        prefixWork.deferred().finishWithoutIndex();
                    }
                    SearchDiagnostics.indexBuildFallbackFailed(fallbackFailure);
                    completion.completeExceptionally(fallbackFailure);
                }
            });
        } catch (RuntimeException exception) {
            try {
                CompletableFuture.runAsync(retry).whenComplete((ignored, fallbackFailure) -> {
                    if (fallbackFailure != null) {
                        for (PrefixBuildWork prefixWork : works) {
                            prefixWork.deferred().finishWithoutIndex();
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
     * Puts every built shard into a table indexed by prefix and shard. For each work, it then
     * collects that prefix's shards in the order of its inputs and completes the deferred storage
     * with them plus the overlay. The table's second dimension is workers, which is at least
     * shardsPerPrefix. A missing shard throws, and works earlier in the list may already be
     * completed by then.
     */
    private static void completeWorks(
        List<BuiltShard> built,
        List<PrefixBuildWork> works,
        int prefixCount,
        int workers
    ) {
        ISearchStorage<?>[][] storageByPrefixAndShard = new ISearchStorage<?>[prefixCount][workers];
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
                if (storage == null) {
                    throw new IllegalStateException("Missing JEI index shard " + shard.shardIndex());
                }
                shards.add(storage);
            }
            work.deferred().complete(new ShardedSearchStorage<>(shards, work.overlay()));
        }
    }

    /**
     * Builds one shard's storage. The arrays go straight to the gram storages unless the
     * jeirewired.customGramIndex property holds something other than "true"; in that case the
     * entries are put into the shard's builder. The storage is published to the deferred storage
     * before returning. Timing and counting happen only for shards with a source prefix, because
     * other shards were counted when their strings were extracted.
     */
    private static BuiltShard buildShard(ShardBuild shard, DeferredSearchStorage<IListElement<?>> deferred) {
        ShardInput input = shard.input();
        long started = shard.metrics() == null || input.sourcePrefix() == null ? 0L : System.nanoTime();
        // Shards with source infos pull their strings from them on the worker thread, after any
        // fallback entries.
        ShardData data = input.sourceInfos() != null ? extractSourceShard(input) : input.data();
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
     * Adds the fallback entries first, then the strings that sourceStrings computes for each info.
     * The starting capacity assumes roughly one string per info and grows when needed.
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
                input.sourcePrefix(),
                info,
                input.modNameStrings(),
                input.itemStackTagHelper()
            );
            IListElement<?> element = info.getElement();
            addStrings(buffer, strings, element);
        }
        return new ShardData(input.shardIndex(), buffer.keys, buffer.values, buffer.size);
    }

    /**
     * Adds the trimmed string for each non-blank entry; for example, "  Stone " becomes "Stone"
     * and "   " is skipped.
     */
    private static void addStrings(ShardBuffer buffer, Collection<String> strings, IListElement<?> element) {
        for (String string : strings) {
            String trimmed = string.trim();
            if (!trimmed.isEmpty()) {
                buffer.add(trimmed, element);
            }
        }
    }

    /**
     * Only IListElements are stored through ShardBuffer.add, so the cast holds for any index below
     * the shard's size.
     */
    private static IListElement<?> elementAt(Object[] values, int index) {
        return (IListElement<?>) values[index];
    }

    private static ArrayList<BuiltShard> copyResults(List<BuiltShard> results) {
        return new ArrayList<>(results);
    }

    /**
     * Returns whether an entry was added; callers use this to count entries.
     */
    private static boolean putIfNotBlank(ISearchStorageBuilder<IListElement<?>> builder, String string, IListElement<?> element) {
        String trimmed = string.trim();
        if (trimmed.isEmpty()) {
            return false;
        }
        builder.put(trimmed, element);
        return true;
    }

    // Maps the non-negative hash uniformly onto [0, workers) without a modulo.
    private static int shardFor(String key, int workers) {
        // For example, a hash of 0x40000000 with 4 shards gives 0x40000000 * 4 >>> 31 = 2. A
        // negative hash has its sign bit cleared first, and the largest hash maps to shard 3,
        // never to 4.
        return (int) ((((long) key.hashCode()) & 0x7fff_ffffL) * workers >>> 31);
    }

    /**
     * Sizes each buffer at twice an even share, clamped to 64..65536. For example, 10,000 infos
     * over 4 shards give ceil(10,000 / 4) = 2,500, doubled to 5,000; 0 infos give 64.
     */
    private static int shardInitialCapacity(int infoCount, int shardCount) {
        long perShard = ((long) infoCount + shardCount - 1L) / shardCount;
        return (int) Math.min(65536L, Math.max(64L, perShard * 2L));
    }

    /**
     * Leaves one processor free but never goes below 1. For example, 8 processors with a cap of 4
     * give 4, and 2 processors give 1.
     */
    private static int workerCount(int maxParallelism) {
        return Math.min(maxParallelism, Math.max(1, Runtime.getRuntime().availableProcessors() - 1));
    }

    /**
     * When the jeirewired.indexWorkers property is positive, it replaces the size-based cap. It is
     * still limited by workerCount, so a request of 16 on 8 processors gives 7.
     */
    static int effectiveWorkerCount(int itemCount) {
        int requested = Integer.getInteger("jeirewired.indexWorkers", 0);
        if (requested > 0) {
            return workerCount(requested);
        }
        return workerCount(itemCount < LARGE_INDEX_CUTOFF ? SMALL_INDEX_PARALLELISM : MAX_PARALLELISM);
    }

    /**
     * Defaults to min(SMALL_INDEX_PARALLELISM, workers) below LARGE_INDEX_CUTOFF items, and to
     * min(MAX_PARALLELISM, workers) otherwise. The jeirewired.indexShardsPerPrefix property can
     * override this, clamped to between 1 and workers.
     */
    static int shardCount(int workers, int itemCount) {
        int defaultShards = itemCount < LARGE_INDEX_CUTOFF
            ? Math.min(SMALL_INDEX_PARALLELISM, workers)
            : Math.min(MAX_PARALLELISM, workers);
        int requested = Integer.getInteger("jeirewired.indexShardsPerPrefix", defaultShards);
        return Math.min(workers, Math.max(1, requested));
    }

    /**
     * Copies infos into an array once, so every later pass sees the same order and contents. When
     * every info is worker-safe, both lists are the same view and workerSafe is null. Otherwise a
     * flag array records, for each index, whether that info is safe. Returns null when no info is
     * worker-safe and the infos aren't trusted.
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
     * Handles the mixed case. Each info goes to shard floor(index * shardCount / size), which
     * matches shardBoundary, and then into that shard's safe or unsafe list. Only safe infos are
     * split further into item-stack and other lists, and only when a helper is present and the
     * infos aren't trusted; otherwise those lists stay empty.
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
            int shard = (int) ((long) index * shardCount / infos.size());
            IListElementInfo<?> info = infos.get(index);
            if (!source.workerSafe()[index]) {
                unsafe.get(shard).add(info);
            } else {
                safe.get(shard).add(info);
                if (classifyItemStacks) {
                    (isSafeItemStackTagInfo(info, itemStackTagHelper) ? itemStacks : nonItemStacks)
                        .get(shard)
                        .add(info);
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
     * Handles the all-safe case. The shards are sublist views of the shared snapshot, and there
     * are no unsafe infos. With a helper and untrusted infos, item stacks are classified: if every
     * info qualifies, the item-stack shards are the safe shards themselves; otherwise each shard
     * is split. When classification is off, both item-stack lists are empty, and buildAsync reads
     * them only when it is on.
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
            // Scans only the leading run of item-stack infos. itemStackPrefixCount records the
            // run's length, so the per-shard split below can skip rechecking those infos.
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
                    // sourceIndex + index is the info's position in the whole list, which is
                    // compared against the length of the leading run.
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
        return new ShardedSourceInfoSnapshot(safe, empty, itemStacks, nonItemStacks);
    }

    /**
     * Gives the start index of a shard, ceil(shard * size / shardCount), computed in long to avoid
     * overflow. For example, 10 infos over 4 shards give boundaries 0, 3, 5, 8 and 10.
     */
    private static int shardBoundary(int shard, int size, int shardCount) {
        return (int) (((long) shard * size + shardCount - 1L) / shardCount);
    }

    /**
     * The inverse of shardBoundary: floor(index * shardCount / size) is the shard whose range
     * contains index. For example, index 7 of 10 over 4 shards gives 28 / 10 = 2, which lies in
     * [5, 8). It throws for an index outside the list or a shard count below 1.
     */
    static int sourceInfoShard(int index, int size, int shardCount) {
        if (index < 0 || index >= size || shardCount < 1) {
            throw new IllegalArgumentException("Invalid source-info shard coordinates");
        }
        return (int) ((long) index * shardCount / size);
    }

    /**
     * Copies each shard, and then the outer list, into unmodifiable lists.
     */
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
     * Only the exact ListElementInfo class counts, not its subclasses, unless all infos are
     * trusted.
     */
    static boolean isWorkerSafeInfoClass(
        Class<?> infoClass,
        boolean trustImmutableBenchmarkInfos
    ) {
        return trustImmutableBenchmarkInfos || infoClass == ListElementInfo.class;
    }

    /**
     * Only the '\0', '&' and '@' prefixes are treated as readable from worker-safe infos off the
     * client thread.
     */
    private static boolean supportsImmutableSourcePrefix(char prefix) {
        return prefix == '\0' || prefix == '&' || prefix == '@';
    }

    /**
     * Defers '$' in every mode, and any other prefix whose mode isn't ENABLED. An ENABLED '&'
     * prefix, for example, is never deferred.
     */
    static boolean deferClientExtraction(PrefixInfo<?, ?> prefix) {
        return prefix.getPrefix() == '$' || !"ENABLED".equals(prefixModeName(prefix));
    }

    /**
     * Returns the helper only if its class is exactly ItemStackHelper. A null manager, another
     * helper class, or any RuntimeException during the lookup gives null.
     */
    private static IIngredientHelper<ItemStack> safeItemStackTagHelper(IIngredientManager ingredientManager) {
        if (ingredientManager == null) {
            return null;
        }
        try {
            IIngredientHelper<ItemStack> helper =
                ingredientManager.getIngredientHelper(VanillaTypes.ITEM_STACK);
            return helper.getClass() == ItemStackHelper.class ? helper : null;
        } catch (RuntimeException exception) {
            return null;
        }
    }

    /**
     * True for exact ListElementInfo instances whose ingredient type's class is ItemStack. That
     * lets sourceStrings cast the ingredient and ask the helper for its tags.
     */
    private static boolean isSafeItemStackTagInfo(
        IListElementInfo<?> info,
        IIngredientHelper<ItemStack> itemStackTagHelper
    ) {
        return itemStackTagHelper != null
            && info.getClass() == ListElementInfo.class
            && info
                .getTypedIngredient()
                .getType()
                .getIngredientClass() == ItemStack.class;
    }

    /**
     * For exact ListElementInfo instances, the '\0', '&' and item-stack '#' cases read their
     * strings straight from the info. Every other case, including '@' and non-item tags, calls the
     * prefix's own getStrings.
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
            if (prefix.getPrefix() == '#'
                && isSafeItemStackTagInfo(info, itemStackTagHelper)) {
                ItemStack itemStack = (ItemStack) jeiInfo.getTypedIngredient().getIngredient();
                // Each tag becomes its identifier string, giving one entry per tag.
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

    record ModSearchKey(List<String> names, List<String> ids) {
    }

    /**
     * True for the two recognised JEI builder classes, or for a LimitedStringStorageBuilder that
     * wraps one of them. Any reflection failure, or any other class, gives false.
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
     * Compares exact class names, so subclasses and other builders don't match.
     */
    private static boolean isNativeIndexBuilder(ISearchStorageBuilder<?> builder) {
        String name = builder.getClass().getName();
        return name.equals("mezz.jei.common.search.BakedSubstringIndexBuilder")
            || name.equals("mezz.jei.common.search.LuceneSearchStorageBuilder");
    }

    /**
     * An exact-class check, consistent with supportsAsyncBuilder.
     */
    private static boolean limitsDuplicateStrings(ISearchStorageBuilder<?> builder) {
        return builder.getClass() == LimitedStringStorageBuilder.class;
    }

    private static boolean isDisabled(PrefixInfo<?, ?> prefixInfo) {
        return "DISABLED".equals(prefixModeName(prefixInfo));
    }

    /**
     * Reads the mode reflectively and returns the enum constant's name, such as "ENABLED" or
     * "DISABLED". A result that is null or not an enum, or any reflection failure, throws
     * IllegalStateException.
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

    /**
     * getMethod finds only public methods, including inherited ones.
     */
    private static Method findPrefixModeMethod() {
        try {
            return PrefixInfo.class.getMethod("getMode");
        } catch (NoSuchMethodException | SecurityException exception) {
            return null;
        }
    }

    /**
     * setAccessible can throw when access is refused; in that case, as with a missing field, the
     * lookup returns null.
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
     * Called only with non-null metrics, after the serial build has filled in the per-prefix
     * entries and stage times.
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
     * Accepts null metrics because the async completion paths call it whether or not profiling is
     * on.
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
     * Readiness always goes to SearchWarmup with the generation taken when build started. The
     * reported time is measured from build's start.
     */
    private static void reportIndexReady(BuildMetrics metrics, long started, boolean fallback, long warmupGeneration) {
        SearchWarmup.indexReady(warmupGeneration);
        if (metrics != null) {
            SearchDiagnostics.indexBuildReady(metrics.entries(), System.nanoTime() - started, fallback);
        }
    }

    /**
     * Casts back each slot in plan order; every slot was filled by one of the routes in
     * buildAsync.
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
     * Extracts strings on the calling thread and hashes the keys into shards, as the raw route
     * does. It then submits async shard builds or falls back to a serial build into the primary
     * builder. Each return path reports setup details when profiling. The built storage is
     * returned directly on the empty and serial paths, and a deferred storage otherwise.
     */
    private static ISearchStorage<IListElement<?>> buildSnapshotPrefix(PrefixPlan plan, List<IListElementInfo<?>> infos,
        int shardsPerPrefix, int prefixCount, int workers, BuildMetrics metrics, boolean pipelineBuilds,
        ArrayList<PrefixBuildWork> works, ArrayList<ShardBuild> shardBuilds,
        ArrayList<CompletableFuture<Boolean>> buildFutures) {
        long prefixStarted = metrics == null ? 0L : System.nanoTime();
        ShardBuffer[] buffers = new ShardBuffer[shardsPerPrefix];
        int initialShardCapacity = shardInitialCapacity(infos.size(), shardsPerPrefix);
        for (int i = 0; i < shardsPerPrefix; i++) {
            buffers[i] = new ShardBuffer(initialShardCapacity);
        }
        int totalEntries = 0;
        long extractionStarted = metrics == null ? 0L : System.nanoTime();
        // The batch is closed once extraction ends, whether it ends normally or by an exception.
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
            buildFutures.add(submitAsyncBuild(prefixTasks, List.of(work), prefixCount, workers,
                "jei-search-index-" + plan.index()));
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
     * index is the prefix's position in prefixInfos and in storageByIndex. primaryBuilder is
     * created once and is then built empty, filled serially, or used for shard 0.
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
     * workerSafe is null when allWorkerSafe is true, because both info lists are then the same.
     */
    private record SourceInfoSnapshot(
        List<IListElementInfo<?>> allInfos,
        List<IListElementInfo<?>> workerSafeInfos,
        boolean[] workerSafe,
        boolean allWorkerSafe
    ) {
    }

    /**
     * Each field holds one inner list per shard, indexed by shard number.
     */
    private record ShardedSourceInfoSnapshot(
        List<List<IListElementInfo<?>>> workerSafeInfos,
        List<List<IListElementInfo<?>>> nonWorkerSafeInfos,
        List<List<IListElementInfo<?>>> itemStackTagInfos,
        List<List<IListElementInfo<?>>> nonItemStackTagInfos
    ) {
    }

    /**
     * Holds what completeWorks and the retry need for one prefix: its deferred storage, its
     * overlay and the shard inputs to rebuild.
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
     * Only the first size slots of keys and values are filled; the arrays may be longer.
     */
    private record ShardData(int shardIndex, String[] keys, Object[] values, int size) {
    }

    /**
     * Either data alone holds all of a shard's entries, or sourceInfos is set and data holds only
     * the fallback entries that go ahead of the extracted strings.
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

    /**
     * builder is used only when the custom gram index is turned off. prefixIndex routes the built
     * shard to the right deferred storage.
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
     * Growable parallel arrays of keys and values. They are handed out as they are, without
     * trimming, together with size.
     */
    private static final class ShardBuffer {
        private String[] keys;
        private Object[] values;
        private int size;

        private ShardBuffer() {
            this(64);
        }

        private ShardBuffer(int initialCapacity) {
            // At least 16 slots are allocated, so 1.5x growth always adds room.
            int capacity = Math.max(16, initialCapacity);
            keys = new String[capacity];
            values = new Object[capacity];
        }

        private void add(String key, IListElement<?> value) {
            if (size == keys.length) {
                // For example, a full buffer of 16 grows to 24, then to 36.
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
     * entries counts every indexed string; foregroundEntries counts those extracted on the calling
     * thread. The LongAdders let worker threads add to them concurrently.
     */
    private static final class BuildMetrics {
        private final LongAdder entries = new LongAdder();
        private final LongAdder foregroundEntries = new LongAdder();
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
         * A put on the calling thread counts toward the total, the foreground total and the
         * prefix.
         */
        private void addEntry(int prefixIndex) {
            entries.increment();
            foregroundEntries.increment();
            prefixEntries[prefixIndex].increment();
        }

        /**
         * Counts toward the foreground total only; the overall total is added when the shard
         * holding these entries is built.
         */
        private void addForegroundEntries(int count) {
            if (count > 0) {
                foregroundEntries.add(count);
            }
        }

        /**
         * Background entries count toward the total and the prefix, but not toward the foreground
         * total.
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
         * toIntExact throws ArithmeticException if the sum exceeds the int range.
         */
        private int entries() {
            return Math.toIntExact(entries.sum());
        }

        private int foregroundEntries() {
            return Math.toIntExact(foregroundEntries.sum());
        }
    }

    /**
     * Combines the immutable built shards with a mutable overlay that receives later additions.
     */
    private static final class ShardedSearchStorage<T> implements ISearchStorage<T> {
        private final List<ISearchStorage<T>> shards;
        private final ISearchStorage<T> mutableStorage;
        /**
         * Cached list of element collections from getAllElements; put clears it.
         */
        private volatile List<Collection<T>> allElementsSnapshot;
        /**
         * Incremented by each put, so getAllElements can tell whether a put happened while it was
         * collecting.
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
            // Collection runs without a lock. The snapshot is stored only if no put happened since
            // seenPutCount was read; a put during collection, for example, leaves the cache empty
            // and the next call collects again. The current caller still receives what it
            // collected.
            List<Collection<T>> snapshot = allElementsSnapshot;
            if (snapshot != null) {
                for (Collection<T> elements : snapshot) {
                    consumer.accept(elements);
                }
                return;
            }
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

        /**
         * Synchronized with the snapshot check in getAllElements, so the count increment and the
         * cache reset are seen together.
         */
        @Override
        public synchronized void put(String key, T value) {
            mutableStorage.put(key, value);
            putCount++;
            allElementsSnapshot = null;
        }

        @Override
        public String statistics() {
            // Yields e.g. "shards=2 [0] ... [1] ... mutable=...", with each part taken from that
            // storage's own statistics.
            StringBuilder result = new StringBuilder("shards=").append(shards.size());
            for (int i = 0; i < shards.size(); i++) {
                result.append(" [").append(i).append("] ").append(shards.get(i).statistics());
            }
            return result.append(" mutable=").append(mutableStorage.statistics()).toString();
        }
    }
}
