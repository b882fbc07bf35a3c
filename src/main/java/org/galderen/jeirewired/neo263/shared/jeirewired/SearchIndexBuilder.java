/*
 * Builds one JEI search storage per search prefix for the ingredient list, either serially on the
 * calling thread or by splitting each prefix's key/element pairs into shards that QuantifiedAPI
 * builds in parallel. build chooses the path; buildAsync turns each prefix into a PrefixPlan and
 * collects its strings at once, on workers, or in budgeted client-tick slices. The async path
 * hands back DeferredSearchStorage placeholders that are filled once the shard builds finish.
 * completeWorks wraps finished shards in a ShardedSearchStorage whose overlay storage takes later
 * puts. A failed parallel build goes to scheduleFallback for one serial retry, and SearchWarmup
 * hears of readiness under the generation taken at the start.
 */
package org.galderen.jeirewired.neo263.shared.jeirewired;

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
     * build takes the serial path below this many infos. The parallel setup only runs when each
     * worker gets a sizeable slice.
     */
    private static final int MIN_PARALLEL_ELEMENTS = 2048;
    /**
     * Parallelism requested for inputs of at least LARGE_INDEX_CUTOFF infos. workerCount still
     * caps it at the available processors minus one.
     */
    private static final int MAX_PARALLELISM = 8;
    /**
     * Parallelism requested for inputs below LARGE_INDEX_CUTOFF. Both this and MAX_PARALLELISM
     * also set the default shard count in shardCount.
     */
    private static final int SMALL_INDEX_PARALLELISM = 4;
    private static final int LARGE_INDEX_CUTOFF = 32_000;
    /**
     * Reflective handle on the builder wrapped by LimitedStringStorageBuilder, or null when the
     * lookup or setAccessible fails. When it is null, supportsAsyncBuilder rejects every limited
     * builder.
     */
    private static final Field LIMITED_STORAGE_BUILDER_FIELD = findLimitedStorageBuilderField();
    /**
     * Handle on PrefixInfo.getMode, or null when absent. prefixModeName then throws
     * IllegalStateException, so any build over at least one prefix fails, because every path calls
     * isDisabled.
     */
    private static final Method PREFIX_MODE_METHOD = findPrefixModeMethod();

    private SearchIndexBuilder() {

    }

    /**
     * Passes no ingredient manager. safeItemStackTagHelper therefore yields null, and '#' tag
     * strings are never read through an item stack helper on workers.
     */
    public static List<PrefixedSearchable<IListElementInfo<?>, IListElement<?>>> build(
            List<PrefixInfo<IListElementInfo<?>, IListElement<?>>> prefixInfos,
            Collection<IListElementInfo<?>> infos
    ) {
        return build(prefixInfos, infos, null, false);
    }

    /**
     * The ingredient manager is used only to find the item stack helper. '#' tags can then be read
     * on worker threads for plain ListElementInfo item stacks.
     */
    public static List<PrefixedSearchable<IListElementInfo<?>, IListElement<?>>> build(
            List<PrefixInfo<IListElementInfo<?>, IListElement<?>>> prefixInfos,
            Collection<IListElementInfo<?>> infos,
            IIngredientManager ingredientManager
    ) {
        return build(prefixInfos, infos, ingredientManager, false);
    }

    /**
     * Chooses one of three paths. The serial path runs for small inputs, fewer than two prefixes,
     * fewer than two workers, or parallel indexing turned off in diagnostics. The serial path also
     * runs when no enabled prefix has a builder that supportsAsyncBuilder accepts. Otherwise the
     * async path runs. For example, 1,500 infos are below 2,048 and go serial. 40,000 infos on a
     * 12-processor machine get effectiveWorkerCount 8 and go async, provided at least two prefixes
     * exist.
     */
    private static List<PrefixedSearchable<IListElementInfo<?>, IListElement<?>>> build(
            List<PrefixInfo<IListElementInfo<?>, IListElement<?>>> prefixInfos,
            Collection<IListElementInfo<?>> infos,
            IIngredientManager ingredientManager,
            boolean trustImmutableBenchmarkInfos
    ) {
        boolean profile = SearchDiagnostics.enabled();
        long started = profile ? System.nanoTime() : 0L;
        // The generation is taken before any work starts and handed to every indexReady call,
        // directly or through reportIndexReady, so warmup readiness is tied to this particular
        // build.
        long warmupGeneration = SearchWarmup.beginGeneration();
        int workers = effectiveWorkerCount(infos.size());
        if (!SearchDiagnostics.indexParallelEnabled()
                || infos.size() < MIN_PARALLEL_ELEMENTS
                || prefixInfos.size() < 2
                || workers < 2) {
            // metrics stays null when profiling is off. Every later use of it is guarded by
            // profile or by a null check.
            BuildMetrics metrics = profile ? new BuildMetrics(prefixInfos.size()) : null;
            List<PrefixedSearchable<IListElementInfo<?>, IListElement<?>>> result = buildSerialDirect(prefixInfos, infos, metrics);
            if (profile) {
                SearchDiagnostics.indexBuild(
                        metrics.foregroundEntries(),
                        prefixInfos.size(),
                        0L,
                        System.nanoTime() - started,
                        "serial"
                );
                logPrefixStages(prefixInfos, metrics);
            }
            SearchWarmup.indexReady(warmupGeneration);
            return result;
        }

        // Each plan gets its own fresh builder. That primary builder later serves as the empty
        // storage for disabled prefixes, the serial builder, or the builder of the first shard.
        ArrayList<PrefixPlan> plans = new ArrayList<>(prefixInfos.size());
        boolean hasSafePrefix = false;
        for (int i = 0; i < prefixInfos.size(); i++) {
            PrefixInfo<IListElementInfo<?>, IListElement<?>> prefixInfo = prefixInfos.get(i);
            ISearchStorageBuilder<IListElement<?>> builder = prefixInfo.createStorageBuilder();
            boolean enabled = !isDisabled(prefixInfo);
            // Disabled prefixes are never async-safe. hasSafePrefix becomes true as soon as one
            // enabled prefix has a builder accepted by supportsAsyncBuilder.
            boolean asyncSafe = enabled && supportsAsyncBuilder(builder);
            hasSafePrefix |= asyncSafe;
            plans.add(new PrefixPlan(i, prefixInfo, builder, enabled, asyncSafe));
        }
        // buildSerialDirect ignores the plans and their builders and creates new builders from
        // prefixInfos, so nothing prepared above is reused here.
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
            SearchWarmup.indexReady(warmupGeneration);
            return result;
        }
        // On the async path this method records only the setup time. Total time and entry counts
        // are reported later by reportIndexReady when the shard builds complete, because the
        // returned storages may still be filling.
        BuildMetrics metrics = profile ? new BuildMetrics(prefixInfos.size()) : null;
        List<PrefixedSearchable<IListElementInfo<?>, IListElement<?>>> result = buildAsync(
                plans,
                infos,
                workers,
                metrics,
                started,
                trustImmutableBenchmarkInfos,
                ingredientManager,
                warmupGeneration
        );
        if (profile) {
            SearchDiagnostics.indexBuild(
                    metrics.foregroundEntries(),
                    prefixInfos.size(),
                    metrics.setupNanos,
                    0L,
                    "QAPI-async"
            );
        }
        return result;
    }

    static List<PrefixedSearchable<IListElementInfo<?>, IListElement<?>>> buildForBenchmark(
            List<PrefixInfo<IListElementInfo<?>, IListElement<?>>> prefixInfos,
            Collection<IListElementInfo<?>> infos
    ) {
        return build(prefixInfos, infos, null, false);
    }

    /**
     * Benchmark-only entry point that treats every source-info implementation as immutable and
     * therefore safe to read on worker threads.
     */
    static List<PrefixedSearchable<IListElementInfo<?>, IListElement<?>>> buildForSearchBenchmark(
            List<PrefixInfo<IListElementInfo<?>, IListElement<?>>> prefixInfos,
            Collection<IListElementInfo<?>> infos
    ) {
        return build(prefixInfos, infos, null, true);
    }

    /**
     * Blocks until every DeferredSearchStorage in the list has finished; other storage types are
     * skipped. An interrupt restores the thread's interrupt flag before the IllegalStateException
     * is thrown. A storage that finished without an index also throws.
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
     * Returns true for an empty list and for lists with no deferred storages. Only a
     * DeferredSearchStorage that reports no built index makes the result false.
     */
    static boolean hasBuiltIndexesForBenchmark(
            List<PrefixedSearchable<IListElementInfo<?>, IListElement<?>>> searchables
    ) {
        for (PrefixedSearchable<IListElementInfo<?>, IListElement<?>> searchable : searchables) {
            if (searchable.getSearchStorage() instanceof DeferredSearchStorage<?> deferred
                    && !deferred.hasBuiltIndex()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Fills one fresh builder per prefix on the calling thread. Disabled prefixes still get an
     * empty storage, so the result has one entry per prefix in the same order as prefixInfos.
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
                        // Only trimmed, non-blank strings are put and counted, so the entry count
                        // matches the number of pairs in the builders.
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
     * Walks the plans in buildOrder and stores each prefix's storage under its original index.
     * Depending on the plan, that storage is empty, built serially, deferred to client-tick
     * collection, built from worker-readable source shards, or built from hash-sharded pairs
     * collected here. Shard tasks are submitted per prefix when pipelining, or all together at the
     * end. The returned list may hold DeferredSearchStorage instances that fill later.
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
        // build already passed the worker count through workerCount, so applying it again changes
        // nothing. shardCount never exceeds this value, and completeWorks relies on that when it
        // sizes its shard grid.
        int workers = workerCount(maxParallelism);
        int shardsPerPrefix = shardCount(workers, infos.size());
        // Read on every call. With the default true, each prefix gets its own parallel request and
        // future. With false, all shard tasks are collected and submitted in a single request
        // after the loop.
        boolean pipelineBuilds = Boolean.parseBoolean(
                System.getProperty("jeirewired.indexPipeline", "true")
        );
        // The tick generation is compared by every ClientTickPrefixBuild on each slice. A build
        // from an older generation cancels itself instead of collecting further.
        long tickBuildGeneration = ClientTickSearchBuildQueue.beginGeneration();
        // Client-tick collection is only possible while pipelining, because tick builds add their
        // completion to buildFutures, which is null otherwise.
        boolean deferUnsafeExtraction = pipelineBuilds && ClientTickSearchBuildQueue.isClientThread();
        // Indexed by plan.index, the prefix's position in prefixInfos, so assemble can return
        // storages in the original order even though buildOrder differs.
        ISearchStorage<?>[] storageByIndex = new ISearchStorage[plans.size()];
        ArrayList<PrefixBuildWork> works = new ArrayList<>(plans.size());
        ArrayList<ShardBuild> shardBuilds = new ArrayList<>(plans.size() * workers);
        ArrayList<CompletableFuture<Boolean>> buildFutures = pipelineBuilds ? new ArrayList<>(plans.size()) : null;
        long setupStarted = metrics == null ? 0L : System.nanoTime();
        long sourceSnapshotNanos = 0L;
        long sourceShardingNanos = 0L;
        long modNameSnapshotNanos = 0L;
        long tagFallbackNanos = 0L;
        // Non-null only when a manager was given and its item stack helper is exactly
        // ItemStackHelper. Any other helper class, or a lookup that throws, disables worker-side
        // tag reading.
        IIngredientHelper<ItemStack> itemStackTagHelper = safeItemStackTagHelper(ingredientManager);
        boolean canBuildTagsAsync = trustImmutableBenchmarkInfos || itemStackTagHelper != null;
        // True whenever at least one plan is enabled and async-safe, which build checks before
        // calling here.
        boolean needsSourceSnapshot = plans.stream()
                .anyMatch(candidate -> candidate.enabled() && candidate.asyncSafe());
        long stageStarted = metrics == null ? 0L : System.nanoTime();
        // May be null when no info is worker safe. In that case the sharded snapshot and both
        // source lists stay null, and prefixes go to client-tick collection or to the inline hash
        // sharding at the end of the loop.
        SourceInfoSnapshot sourceInfoSnapshot = needsSourceSnapshot
                ? snapshotBuiltInInfos(infos, trustImmutableBenchmarkInfos)
                : null;
        if (metrics != null) {
            sourceSnapshotNanos = System.nanoTime() - stageStarted;
        }
        List<IListElementInfo<?>> allSourceInfos = sourceInfoSnapshot == null ? null : sourceInfoSnapshot.allInfos();
        List<IListElementInfo<?>> safeSourceInfos = sourceInfoSnapshot == null ? null : sourceInfoSnapshot.workerSafeInfos();
        stageStarted = metrics == null ? 0L : System.nanoTime();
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
        List<PrefixPlan> buildOrder = plans;
        if (safeSourceInfos != null) {
            // Build order: the unprefixed search first, then prefixes whose sources can be read on
            // workers, then tooltip prefixes before the remaining ones.
            ArrayList<PrefixPlan> reordered = new ArrayList<>(plans.size());
            // Each plan lands in exactly one pass. For example, plans [@, $, \0, #, %] with
            // canBuildTagsAsync true become [\0, @, #, $, %].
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
            // The true pass picks only '$' among the prefixes still unplaced, and the false pass
            // picks all the others. Tooltip plans are therefore enqueued or submitted before the
            // remaining prefixes.
            for (boolean tooltips : new boolean[]{true, false}) {
                for (PrefixPlan plan : plans) {
                    char prefix = plan.prefixInfo().getPrefix();
                    if (!supportsImmutableSourcePrefix(prefix)
                            && (prefix != '#' || !canBuildTagsAsync)
                            && (prefix == '$') == tooltips) {
                        reordered.add(plan);
                    }
                }
            }
            buildOrder = reordered;
        }
        // Every branch sets storageByIndex for its plan exactly once before continuing. Tick
        // builds are enqueued and pipelined requests are submitted in this order, so earlier plans
        // start earlier.
        for (PrefixPlan plan : buildOrder) {
            if (!plan.enabled()) {
                storageByIndex[plan.index()] = plan.primaryBuilder().build();
                continue;
            }
            if (!plan.asyncSafe()) {
                storageByIndex[plan.index()] = buildPlanSerial(plan, infos, metrics);
                continue;
            }
            boolean isSafeTagPrefix = plan.prefixInfo().getPrefix() == '#'
                    && canBuildTagsAsync;
            // Collection must happen on the client thread when there is no snapshot, when some
            // infos are not worker safe, or when the prefix's strings cannot be read by
            // sourceStrings without calling into the prefix. For example, '$' with all infos safe
            // still qualifies, because it is neither an immutable-source prefix nor a tag prefix.
            boolean requiresClientExtraction = deferUnsafeExtraction && (sourceInfoSnapshot == null
                    || !sourceInfoSnapshot.allWorkerSafe()
                    || (!supportsImmutableSourcePrefix(plan.prefixInfo().getPrefix()) && !isSafeTagPrefix));
            // deferClientExtraction accepts '$' and any prefix whose mode is not ENABLED. An
            // ENABLED prefix other than '$' therefore falls through to the worker or snapshot
            // branches below, even when requiresClientExtraction is true.
            if (requiresClientExtraction && deferClientExtraction(plan.prefixInfo())) {
                // Without a snapshot the infos are copied, so the tick build iterates a fixed list
                // across slices.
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
                // A null tick build means at least one shard builder was rejected. The plan then
                // continues to the branches below, which make their own builder checks.
                if (tickBuild != null) {
                    // Only an ENABLED '$' prefix registers its collection future, so warmup waits
                    // only for tooltip strings that will actually be searched.
                    if (plan.prefixInfo().getPrefix() == '$'
                            && "ENABLED".equals(prefixModeName(plan.prefixInfo()))) {
                        // SearchWarmup waits on this until the tooltip strings are collected;
                        // cancel() completes it as well.
                        SearchWarmup.registerTooltipCollection(tickBuild.collectionDone);
                    }
                    storageByIndex[plan.index()] = tickBuild.deferred();
                    buildFutures.add(tickBuild.completion());
                    ClientTickSearchBuildQueue.enqueue(tickBuildGeneration, tickBuild);
                    continue;
                }
            }
            // The worker path applies to '\0', '&' and '@', and to '#' when tags can be read
            // off-thread. Workers pull strings from their shard of source infos inside buildShard.
            if (safeSourceInfos != null
                    && (supportsImmutableSourcePrefix(plan.prefixInfo().getPrefix()) || isSafeTagPrefix)) {
                ArrayList<ShardInput> inputs = new ArrayList<>(shardsPerPrefix);
                // Strings from infos that workers cannot read are collected here on the calling
                // thread, one slot per shard. They travel both in the ShardInput and to the
                // deferred storage; shards without such strings keep null arrays and size 0.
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
                // Decides per shard whether buildShard uses LimitedGramSearchStorage or
                // BakedGramSearchStorage when the custom gram index is on.
                boolean limitDuplicateStrings = limitsDuplicateStrings(plan.primaryBuilder());
                stageStarted = metrics == null ? 0L : System.nanoTime();
                for (int shard = 0; shard < shardsPerPrefix; shard++) {
                    List<IListElementInfo<?>> shardInfos;
                    if (isSafeTagPrefix && itemStackTagHelper != null && !trustImmutableBenchmarkInfos) {
                        shardInfos = shardedSourceInfos.itemStackTagInfos().get(shard);
                    } else {
                        shardInfos = shardedSourceInfos.workerSafeInfos().get(shard);
                    }
                    ShardBuffer fallbackBuffer = new ShardBuffer();
                    for (IListElementInfo<?> info : shardedSourceInfos.nonWorkerSafeInfos().get(shard)) {
                        addStrings(fallbackBuffer, plan.prefixInfo().getStrings(info), info.getElement());
                    }
                    if (isSafeTagPrefix && itemStackTagHelper != null && !trustImmutableBenchmarkInfos) {
                        for (IListElementInfo<?> info : shardedSourceInfos.nonItemStackTagInfos().get(shard)) {
                            addStrings(fallbackBuffer, plan.prefixInfo().getStrings(info), info.getElement());
                        }
                    }
                    // A null fallback makes extractSourceShard start from an empty buffer. Shards
                    // without fallback strings add nothing to the foreground count.
                    ShardData fallbackData = fallbackBuffer.size == 0
                            ? null
                            : new ShardData(shard, fallbackBuffer.keys, fallbackBuffer.values, fallbackBuffer.size);
                    if (fallbackData != null) {
                        fallbackKeys[shard] = fallbackData.keys();
                        fallbackValues[shard] = fallbackData.values();
                        fallbackSizes[shard] = fallbackData.size();
                        if (metrics != null) {
                            metrics.addForegroundEntries(fallbackData.size());
                        }
                    }
                    // Every shard gets an input, even one whose source list is empty, because the
                    // number of strings is only known after extraction on the worker.
                    inputs.add(new ShardInput(
                            shard,
                            fallbackData,
                            plan.prefixInfo(),
                            shardInfos,
                            modNameStrings,
                            isSafeTagPrefix ? itemStackTagHelper : null
                    ));
                }
                if (metrics != null
                        && isSafeTagPrefix
                        && itemStackTagHelper != null
                        && !trustImmutableBenchmarkInfos) {
                    tagFallbackNanos += System.nanoTime() - stageStarted;
                }

                // The overlay's storage becomes the mutable part of the final ShardedSearchStorage
                // and receives later puts. If the overlay is rejected, buildPlanSerial fills the
                // still-unused primary builder on the calling thread.
                ISearchStorageBuilder<IListElement<?>> overlayBuilder = plan.prefixInfo().createStorageBuilder();
                if (!supportsAsyncBuilder(overlayBuilder)) {
                    storageByIndex[plan.index()] = buildPlanSerial(plan, infos, metrics);
                    continue;
                }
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
                // The work keeps the inputs so that scheduleFallback can rebuild the same shards
                // with fresh builders. It also keeps the deferred storage and overlay that
                // completeWorks joins.
                PrefixBuildWork work = new PrefixBuildWork(plan, deferred, overlayBuilder.build(), List.copyOf(inputs), metrics);
                works.add(work);

                ArrayList<ShardBuild> prefixTasks = new ArrayList<>(inputs.size());
                // The first shard reuses the plan's primary builder and the rest get new builders.
                // One rejected builder discards all tasks for this prefix.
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
                    prefixTasks.add(new ShardBuild(plan.index(), input, builder, limitDuplicateStrings, metrics));
                }
                // A short task list means a builder was rejected. The work is removed so
                // completeWorks never waits for its shards, and the deferred storage already
                // stored is replaced by a serial build.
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
            // A snapshot exists, but this prefix's strings must come from prefix.getStrings.
            // buildSnapshotPrefix collects them here and shards them by key hash.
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

            // Reached only without a snapshot. It follows the same collect, hash-shard and submit
            // steps as buildSnapshotPrefix, but reads the original infos and records no setup
            // details.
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
                        // Hashing the trimmed key sends every copy of the same string to the same
                        // shard, so duplicates of a key are handled within one shard's storage.
                        buffers[shardFor(trimmed, shardsPerPrefix)].add(trimmed, element);
                        totalEntries++;
                        if (metrics != null) {
                            metrics.addEntry(plan.index());
                        }
                    }
                }
            }
            // keys, values and sizes keep a slot for every shard, including empty ones, for the
            // deferred storage. data lists only the non-empty shards that need a build task.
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
            // Nothing to index, so the primary builder's empty storage is used directly and no
            // task is submitted.
            if (totalEntries == 0) {
                storageByIndex[plan.index()] = plan.primaryBuilder().build();
            } else {
                ArrayList<ShardBuild> prefixTasks = new ArrayList<>(data.size());
                ArrayList<ShardInput> inputs = new ArrayList<>(data.size());
                boolean safe = true;
                boolean primaryUsed = false;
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
                    prefixTasks.add(new ShardBuild(
                            plan.index(),
                            input,
                            builder,
                            limitsDuplicateStrings(plan.primaryBuilder()),
                            metrics
                    ));
                }
                // A rejected shard builder sends every collected pair into the primary builder,
                // which is then built on the calling thread; the tasks created so far are dropped.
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
                        // This deferred storage is created from the raw per-shard arrays, not from
                        // source infos, because every string has already been collected.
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
        // setupNanos spans from before the source snapshot until the end of the plan loop. It
        // excludes the shard builds, which may still be running.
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

        // Readiness is reported only when every future completes normally. At that point join does
        // not block, and any true value means at least one prefix was built through the fallback.
        if (pipelineBuilds) {
            if (!buildFutures.isEmpty()) {
                CompletableFuture.allOf(buildFutures.toArray(CompletableFuture[]::new))
                        .whenComplete((ignored, failure) -> {
                            if (failure == null) {
                                final boolean usedFallback = buildFutures.stream()
                                        .anyMatch(CompletableFuture::join);
                                reportIndexReady(metrics, overallStarted, usedFallback, warmupGeneration);
                                logPlanPrefixStages(plans, metrics);
                            }
                        });
            } else {
                reportIndexReady(metrics, overallStarted, false, warmupGeneration);
                logPlanPrefixStages(plans, metrics);
            }
        } else if (!shardBuilds.isEmpty()) {
            // Non-pipelined shard tasks for all prefixes go out as one request. Its Boolean result
            // reports whether the fallback was used.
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
        // Returns at once. Deferred entries fill as their shard builds complete, while disabled,
        // empty and serial entries are already built.
        return assemble(plans, storageByIndex);
    }

    /**
     * Prepares a prefix whose strings are collected on the client thread in budgeted slices.
     * Returns null when any of the required builders cannot be built off-thread.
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
        // Builder i belongs to shard i, and builder 0 is the primary builder. All builders, plus
        // the overlay, are checked before any string is read, so a rejection leaves the plan free
        // for the other branches.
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

        // splitInfos and runSlice's sourceInfoShard assign the same positions to each shard. For
        // 10 infos and 4 shards the ranges are 0-2, 3-4, 5-7 and 8-9.
        DeferredSearchStorage<IListElement<?>> deferred = new DeferredSearchStorage<>(
                plan.prefixInfo(),
                splitInfos(infos, shardCount)
        );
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
     * Returns sublist views over infos using the ceiling boundaries from shardBoundary. The views
     * stay valid only while infos is unchanged, which holds for the copied lists passed in.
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
     * Queue work that collects one prefix's trimmed strings from a fixed info list in
     * deadline-bounded slices on the client thread. After collecting, it submits the non-empty
     * shards to the parallel build and completes the deferred storage and completion future
     * through submitAsyncBuild.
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
         * Separate from completion: it finishes as soon as string collection ends, or on cancel or
         * failure, well before the shard storages are built.
         */
        private final CompletableFuture<Void> collectionDone = new CompletableFuture<>();
        private final BuildMetrics metrics;
        private final long prefixStarted;
        private final ShardBuffer[] buffers;
        /**
         * Cursor into infos that persists between slices. It only advances, so each info is read
         * exactly once.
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
                this.buffers[shard] = new ShardBuffer();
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
            if (!ClientTickSearchBuildQueue.isCurrentGeneration(generation)) {
                cancel();
                return true;
            }
            try {
                boolean processed = false;
                // processed lets one info run even when the deadline has already passed, so every
                // slice makes progress.
                while (nextInfo < infos.size() && (!processed || System.nanoTime() < deadlineNanos)) {
                    processed = true;
                    int infoIndex = nextInfo++;
                    IListElementInfo<?> info = infos.get(infoIndex);
                    IListElement<?> element = info.getElement();
                    // Choosing the buffer by position keeps each shard's pairs aligned with the
                    // info ranges given to the deferred storage by splitInfos.
                    ShardBuffer buffer = buffers[sourceInfoShard(infoIndex, infos.size(), buffers.length)];
                    for (String string : deferred.sourceStrings(info)) {
                        String trimmed = string.trim();
                        if (!trimmed.isEmpty()) {
                            buffer.add(trimmed, element);
                        }
                    }
                }
                // Returning false asks the queue to call runSlice again later.
                if (nextInfo < infos.size()) {
                    return false;
                }
                // Collection may span many slices. A newer generation that started meanwhile
                // cancels the build instead of submitting shards for an outdated list.
                if (!ClientTickSearchBuildQueue.isCurrentGeneration(generation)) {
                    cancel();
                    return true;
                }
                // collectionDone is completed on every exit (success, cancel or failure), so a
                // waiter in SearchWarmup.waitForTooltipCollection is always released. For other
                // Errors it is completed exceptionally before the error is rethrown.
                collectionDone.complete(null);
                finishBuild();
                return true;
            } catch (RuntimeException | LinkageError exception) {
                collectionDone.complete(null);
                deferred.finishWithoutIndex();
                SearchDiagnostics.indexClientBuildFailure(plan.prefixInfo().toString(), exception);
                completion.complete(true);
                return true;
            } catch (Error error) {
                collectionDone.completeExceptionally(error);
                throw error;
            }
        }

        /**
         * Only non-empty shards become tasks, each using the builder with the same shard number.
         * When every shard is empty, the deferred storage completes with builder 0's empty storage
         * and the completion finishes with false.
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
                deferred.complete(builders.get(0).build());
                completion.complete(false);
                return;
            }
            PrefixBuildWork work = new PrefixBuildWork(plan, deferred, overlay, List.copyOf(inputs), metrics);
            // Passes on the fallback flag on success. On failure it releases the deferred storage
            // without an index and fails the completion.
            submitAsyncBuild(shardBuilds, List.of(work), prefixCount, workers, "jei-search-index-" + plan.index())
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
     * Puts every non-blank pair into the plan's primary builder and builds it on the calling
     * thread. Callers only reach it before any shard task using that builder has been submitted.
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
     * Runs each ShardBuild through buildShard inside one QuantifiedAPI parallel request, then
     * joins the finished shards per prefix in completeWorks. The result is false for a direct
     * build and true when scheduleFallback's retry succeeded. Every ShardBuild's prefixIndex needs
     * a matching work in works, because deferredByPrefix supplies the storage that buildShard
     * publishes to.
     */
    private static CompletableFuture<Boolean> submitAsyncBuild(
            List<ShardBuild> shardBuilds,
            List<PrefixBuildWork> works,
            int prefixCount,
            int workers,
            String taskName
    ) {
        CompletableFuture<Boolean> completion = new CompletableFuture<>();
        Map<Integer, DeferredSearchStorage<IListElement<?>>> deferredByPrefix = new HashMap<>();
        for (PrefixBuildWork work : works) {
            deferredByPrefix.put(work.plan().index(), work.deferred());
        }
        final CompletableFuture<ArrayList<BuiltShard>> future;
        try {
            // Setting up the request can itself throw. That case goes straight to the fallback,
            // because no future exists to attach to.
            ParallelRequest request = QuantifiedAPI.parallel("jeirewired", taskName)
                    .maxParallelism(workers);
            future = request.items(shardBuilds)
                    .mapAsync(shard -> CompletableFuture.completedFuture(buildShard(shard, deferredByPrefix.get(shard.prefixIndex()))))
                    .collect(SearchIndexBuilder::copyResults);
        } catch (RuntimeException exception) {
            scheduleFallback(works, prefixCount, workers, exception).whenComplete((ignored, fallbackFailure) -> {
                if (fallbackFailure == null) {
                    completion.complete(true);
                } else {
                    completion.completeExceptionally(fallbackFailure);
                }
            });
            return completion;
        }
        // A failed parallel build and a failure inside completeWorks, such as a missing shard,
        // both end in the same retry path.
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
                completeWorks(built, works, prefixCount, workers);
                completion.complete(false);
            } catch (RuntimeException completionException) {
                scheduleFallback(works, prefixCount, workers, completionException).whenComplete((ignored, fallbackFailure) -> {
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
     * Reports the failure, then rebuilds every shard of every work serially in one task on
     * QapiCpuWork. If that executor rejects the task it uses CompletableFuture.runAsync's default
     * executor. When the retry itself fails, or cannot be scheduled at all, every deferred storage
     * finishes without an index and the returned future fails.
     */
    private static CompletableFuture<Void> scheduleFallback(
            List<PrefixBuildWork> works,
            int prefixCount,
            int workers,
            Throwable failure
    ) {
        CompletableFuture<Void> completion = new CompletableFuture<>();
        SearchDiagnostics.indexBuildFallback(failure);
        // Rebuilds every shard once more with fresh builders; if that fails too, the deferred
        // storages finish without an index.
        Runnable retry = () -> {
            try {
                ArrayList<BuiltShard> built = new ArrayList<>();
                for (PrefixBuildWork pendingWork : works) {
                    for (ShardInput shard : pendingWork.shards()) {
                        ISearchStorageBuilder<IListElement<?>> builder =
                                pendingWork.plan().prefixInfo().createStorageBuilder();
                        // Each retry reuses the original ShardInput, so worker-side extraction and
                        // fallback pairs are processed again, but into a new builder per shard.
                        built.add(buildShard(
                                new ShardBuild(
                                        pendingWork.plan().index(),
                                        shard,
                                        builder,
                                        limitsDuplicateStrings(pendingWork.plan().primaryBuilder()),
                                        pendingWork.metrics()
                                ),
                                pendingWork.deferred()
                        ));
                    }
                }
                completeWorks(built, works, prefixCount, workers);
                completion.complete(null);
            } catch (RuntimeException retryFailure) {
                for (PrefixBuildWork pendingWork : works) {
                    pendingWork.deferred().finishWithoutIndex();
                }
                SearchDiagnostics.indexBuildFallbackFailed(retryFailure);
                completion.completeExceptionally(retryFailure);
            }
        };
        try {
            QapiCpuWork.submit("jei-index-retry", retry).whenComplete((ignored, fallbackFailure) -> {
                if (fallbackFailure != null) {
                    for (PrefixBuildWork pendingWork : works) {
                        pendingWork.deferred().finishWithoutIndex();
                    }
                    SearchDiagnostics.indexBuildFallbackFailed(fallbackFailure);
                    completion.completeExceptionally(fallbackFailure);
                }
            });
        } catch (RuntimeException exception) {
            try {
                CompletableFuture.runAsync(retry).whenComplete((ignored, fallbackFailure) -> {
                    if (fallbackFailure != null) {
                        for (PrefixBuildWork pendingWork : works) {
                            pendingWork.deferred().finishWithoutIndex();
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
     * Builds a grid of prefix by shard number, so shard indices must stay below workers. This
     * holds because shardCount never exceeds the worker count. Each work's deferred storage is
     * completed with its shards in input order plus its overlay.
     */
    private static void completeWorks(
            List<BuiltShard> built,
            List<PrefixBuildWork> works,
            int prefixCount,
            int workers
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
                ISearchStorage<IListElement<?>> storage = (ISearchStorage<IListElement<?>>) prefixShards[shard.shardIndex()];
                // A gap means a shard task never produced a result. The IllegalStateException
                // sends the caller into scheduleFallback.
                if (storage == null) {
                    throw new IllegalStateException("Missing JEI index shard " + shard.shardIndex());
                }
                shards.add(storage);
            }
            work.deferred().complete(new ShardedSearchStorage<>(shards, work.overlay()));
        }
    }

    /**
     * Collects the shard's pairs, builds them with the gram index or the shard's builder, and
     * publishes the result to the deferred storage before returning it. Timing and entry counts
     * are recorded only for shards extracted on a worker. Pre-collected shards were already
     * counted when their strings were gathered, so this avoids counting them twice.
     */
    private static BuiltShard buildShard(ShardBuild shard, DeferredSearchStorage<IListElement<?>> deferred) {
        ShardInput input = shard.input();
        long started = shard.metrics() == null || input.sourcePrefix() == null ? 0L : System.nanoTime();
        ShardData data = input.sourcePrefix() == null ? input.data() : extractSourceShard(input);
        // The custom gram index is used unless jeirewired.customGramIndex=false selects JEI's builder.
        final ISearchStorage<IListElement<?>> storage;
        // The property is read for each shard. When it is false, the JEI builder in the ShardBuild
        // receives the pairs one by one.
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
     * Starts from the fallback pairs collected on the calling thread and appends the strings read
     * on this worker. The capacity guess of one slot per info plus the fallback size grows as
     * needed.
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

    private static void addStrings(ShardBuffer buffer, Collection<String> strings, IListElement<?> element) {
        for (String string : strings) {
            String trimmed = string.trim();
            if (!trimmed.isEmpty()) {
                buffer.add(trimmed, element);
            }
        }
    }

    /**
     * Values are stored as Object[] so one buffer type serves every element type; the cast
     * restores the element type.
     */
    private static IListElement<?> elementAt(Object[] values, int index) {
        return (IListElement<?>) values[index];
    }

    private static ArrayList<BuiltShard> copyResults(List<BuiltShard> results) {
        return new ArrayList<>(results);
    }

    /**
     * Returns whether a pair was put, so callers count only real entries.
     */
    private static boolean putIfNotBlank(ISearchStorageBuilder<IListElement<?>> builder, String string, IListElement<?> element) {
        String trimmed = string.trim();
        if (trimmed.isEmpty()) {
            return false;
        }
        builder.put(trimmed, element);
        return true;
    }

    /**
     * Multiply-shift mapping of the 31-bit masked hash into 0 to workers-1 without division. For
     * example, hash 2^30 with 4 shards gives (2^30 * 4) >>> 31 = 2. Masking rather than taking the
     * absolute value sends Integer.MIN_VALUE to shard 0.
     */
    private static int shardFor(String key, int workers) {
        return (int) ((((long) key.hashCode() & 0x7fff_ffffL) * workers) >>> 31);
    }

    /**
     * Twice the ceiling share per shard, clamped to 64-65,536. For example, 40,000 infos over 8
     * shards gives 5,000 * 2 = 10,000, while 100 infos over 4 shards gives 50, raised to 64.
     */
    private static int shardInitialCapacity(int infoCount, int shardCount) {
        long perShard = (((long) infoCount) + shardCount - 1L) / shardCount;
        return (int) Math.min(65_536L, Math.max(64L, perShard * 2L));
    }

    /**
     * Leaves one processor free and never returns less than 1. On a 4-processor machine, min(8, 3)
     * = 3; on one processor the result is 1, which makes build choose the serial path.
     */
    private static int workerCount(int maxParallelism) {
        return Math.min(maxParallelism, Math.max(1, Runtime.getRuntime().availableProcessors() - 1));
    }

    /**
     * Worker count for an index build; jeirewired.indexWorkers overrides the size-based default.
     */
    static int effectiveWorkerCount(int itemCount) {
        // Only a positive value overrides the default, and the override is still capped by
        // workerCount.
        int requested = Integer.getInteger("jeirewired.indexWorkers", 0);
        if (requested > 0) {
            return workerCount(requested);
        }
        return workerCount(itemCount < LARGE_INDEX_CUTOFF ? SMALL_INDEX_PARALLELISM : MAX_PARALLELISM);
    }

    /**
     * Shards per prefix, never more than the worker count; jeirewired.indexShardsPerPrefix
     * overrides the size-based default.
     */
    static int shardCount(int workers, int itemCount) {
        // For example, with 3 workers and 40,000 items the default is min(8, 3) = 3. A requested
        // 16 is cut to 3, and zero or a negative value becomes 1.
        int defaultShards = itemCount < LARGE_INDEX_CUTOFF
                ? Math.min(SMALL_INDEX_PARALLELISM, workers)
                : Math.min(MAX_PARALLELISM, workers);
        int requested = Integer.getInteger("jeirewired.indexShardsPerPrefix", defaultShards);
        return Math.min(workers, Math.max(1, requested));
    }

    /**
     * Copies the collection into a new array so later changes to the source collection do not
     * affect the build. A quick pass checks whether every info is safe. Only when some are not
     * does a second pass record a per-position flag. The result is null when no info is worker
     * safe.
     */
    private static SourceInfoSnapshot snapshotBuiltInInfos(
            Collection<IListElementInfo<?>> infos,
            boolean trustImmutableBenchmarkInfos
    ) {
        @SuppressWarnings("unchecked")
        IListElementInfo<?>[] snapshot = infos.toArray(IListElementInfo[]::new);
        // A read-only view over the copied array, shared by allInfos and, when everything is safe,
        // workerSafeInfos.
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
     * Splits infos into contiguous position ranges and keeps four lists per shard: worker-safe,
     * not worker-safe, ItemStack tag infos and other worker-safe infos. The two tag lists stay
     * empty unless a tag helper is present and infos are not blanket-trusted.
     */
    private static ShardedSourceInfoSnapshot shardSourceInfos(
            SourceInfoSnapshot source,
            int shardCount,
            IIngredientHelper<ItemStack> itemStackTagHelper,
            boolean trustImmutableBenchmarkInfos
    ) {
        if (source.allWorkerSafe()) {
            // Every info is worker safe: shard with sublist views instead of copies.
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
            // Uses the same floor formula as sourceInfoShard, so each range matches shardBoundary.
            // For example, index 3 of 10 with 4 shards lands in shard 1.
            int shard = (int) (((long) index * shardCount) / infos.size());
            IListElementInfo<?> info = infos.get(index);
            if (!source.workerSafe()[index]) {
                unsafe.get(shard).add(info);
                continue;
            }
            safe.get(shard).add(info);
            if (classifyItemStacks) {
                (isSafeItemStackTagInfo(info, itemStackTagHelper) ? itemStacks : nonItemStacks)
                        .get(shard)
                        .add(info);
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
     * Shards by sublist views. When tags must be classified, a first scan counts the leading infos
     * that hold ItemStacks and stops at the first that does not. Per-shard classification runs
     * only if such an info exists, and positions below the counted prefix skip the check. For
     * example, with 10 infos, the first 6 holding ItemStacks, and 2 shards: shard 0 (0-4) and
     * index 5 need no check, and indices 6-9 are checked.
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
        // Starts false when not classifying, so the tag lists fall back to the empty shards;
        // buildAsync only reads them when classifying.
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
            // One read-only sublist view per shard.
            List<IListElementInfo<?>> workerSafeShard = infos.subList(start, end);
            workerSafeShards.add(workerSafeShard);
            emptyShards.add(List.of());
            if (itemStackTagShards != null) {
                ArrayList<IListElementInfo<?>> itemStacks = new ArrayList<>();
                ArrayList<IListElementInfo<?>> nonItemStacks = new ArrayList<>();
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
        // When every info holds an ItemStack, the tag shards are the same lists as the worker-safe
        // shards.
        List<List<IListElementInfo<?>>> itemStacks = allItemStacks
                ? safe
                : itemStackTagShards == null ? empty : List.copyOf(itemStackTagShards);
        List<List<IListElementInfo<?>>> nonItemStacks = allItemStacks || nonItemStackTagShards == null
                ? empty
                : List.copyOf(nonItemStackTagShards);
        return new ShardedSourceInfoSnapshot(safe, empty, itemStacks, nonItemStacks);
    }

    /**
     * Ceiling of shard * size / shardCount, using long arithmetic to avoid int overflow. For 10
     * infos and 4 shards the boundaries are 0, 3, 5, 8 and 10.
     */
    private static int shardBoundary(int shard, int size, int shardCount) {
        return (int) ((((long) shard * size) + shardCount - 1L) / shardCount);
    }

    /**
     * Inverse of shardBoundary: the floor of index * shardCount / size gives the shard whose range
     * contains the index. Out-of-range coordinates are rejected rather than mapped.
     */
    static int sourceInfoShard(int index, int size, int shardCount) {
        if (index < 0 || index >= size || shardCount < 1) {
            throw new IllegalArgumentException("Invalid source-info shard coordinates");
        }
        return (int) ((((long) index) * shardCount) / size);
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
     * Only the exact ListElementInfo class counts, not subclasses, unless the benchmark entry
     * point asked to trust every info.
     */
    static boolean isWorkerSafeInfoClass(Class<?> infoClass, boolean trustImmutableBenchmarkInfos) {
        return trustImmutableBenchmarkInfos || infoClass == ListElementInfo.class;
    }

    /**
     * For plain ListElementInfo, sourceStrings reads '\0' names and '&' identifiers directly. '@'
     * goes through prefix.getStrings.
     */
    private static boolean supportsImmutableSourcePrefix(char prefix) {
        return prefix == '\0'
                || prefix == '&'
                || prefix == '@';
    }

    static boolean deferClientExtraction(PrefixInfo<?, ?> prefix) {
        return prefix.getPrefix() == '$'
                || !"ENABLED".equals(prefixModeName(prefix));
    }

    /**
     * Any exception from the lookup, as well as a helper of another class, yields null, which
     * turns off worker-side tag reading.
     */
    private static IIngredientHelper<ItemStack> safeItemStackTagHelper(IIngredientManager ingredientManager) {
        if (ingredientManager == null) {
            return null;
        }
        try {
            IIngredientHelper<ItemStack> helper = ingredientManager.getIngredientHelper(VanillaTypes.ITEM_STACK);
            return helper.getClass() == ItemStackHelper.class ? helper : null;
        } catch (RuntimeException exception) {
            return null;
        }
    }

    /**
     * True only for an exact ListElementInfo whose ingredient type is ItemStack and when a helper
     * is available.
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
     * For plain ListElementInfo, names, identifier strings and ItemStack tag ids are read directly
     * from the info. Every other case, including '#' on non-ItemStack ingredients, falls back to
     * prefix.getStrings.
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
                return itemStackTagHelper.getTagStream(itemStack).map(Identifier::toString).toList();
            }
        }
        return prefix.getStrings(info);
    }

    private static Map<ModSearchKey, List<String>> snapshotModNameStrings(
            PrefixInfo<IListElementInfo<?>, IListElement<?>> prefix,
            List<IListElementInfo<?>> infos
    ) {
        // No mod name snapshot is taken; the strings are read from the source infos.
        return null;
    }

    /**
     * Accepts only builders whose class name matches one of the two JEI index builders. A
     * LimitedStringStorageBuilder is accepted only when its wrapped builder matches. Any
     * reflective failure counts as not supported.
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
     * Compares class names, so the two builder classes do not need to be referenced at compile
     * time.
     */
    private static boolean isNativeIndexBuilder(ISearchStorageBuilder<?> builder) {
        String name = builder.getClass().getName();
        return name.equals("mezz.jei.common.search.BakedSubstringIndexBuilder")
                || name.equals("mezz.jei.common.search.LuceneSearchStorageBuilder");
    }

    private static boolean limitsDuplicateStrings(ISearchStorageBuilder<?> builder) {
        return builder.getClass() == LimitedStringStorageBuilder.class;
    }

    /**
     * Only the exact enum name DISABLED counts; any other mode keeps the prefix enabled.
     */
    private static boolean isDisabled(PrefixInfo<?, ?> prefixInfo) {
        return "DISABLED".equals(prefixModeName(prefixInfo));
    }

    /**
     * Returns the enum constant name of getMode's result. A missing method, a non-enum result or a
     * failed invocation all throw IllegalStateException.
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
     * Expects non-null metrics; both callers invoke it only when profiling is on.
     */
    private static void logPrefixStages(List<PrefixInfo<IListElementInfo<?>, IListElement<?>>> prefixInfos, BuildMetrics metrics) {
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
     * Warmup readiness is signalled whether or not metrics are collected. Diagnostics receive the
     * total entry count and the time since build started.
     */
    private static void reportIndexReady(BuildMetrics metrics, long started, boolean fallback, long warmupGeneration) {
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
     * Iterates the original plan order, so the result lines up with prefixInfos whatever order
     * buildOrder used.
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
     * Collects one prefix's strings on the calling thread inside a TooltipSearchTokens batch,
     * which try-with-resources closes even on failure. The strings are hash-sharded and shard
     * tasks are submitted. The return value is either an already-built storage from the primary
     * builder or a DeferredSearchStorage that fills later. Each exit reports setup details when
     * metrics are on.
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
     * index is the prefix's position in prefixInfos and keys storageByIndex, metrics arrays and
     * completeWorks' grid.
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
     * workerSafe is a per-position flag array. It is null when allWorkerSafe is true.
     */
    private record SourceInfoSnapshot(
            List<IListElementInfo<?>> allInfos,
            List<IListElementInfo<?>> workerSafeInfos,
            boolean[] workerSafe,
            boolean allWorkerSafe
    ) {
    }

    /**
     * Each outer list has one entry per shard, and position ranges match across the four lists.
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
     * The arrays may be longer than size; only the first size entries are valid.
     */
    private record ShardData(int shardIndex, String[] keys, Object[] values, int size) {
    }

    /**
     * A null sourcePrefix means data already holds every pair. Otherwise the worker reads
     * sourceInfos and appends them to data's fallback pairs.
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

    /**
     * builder is only used when the custom gram index is turned off.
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
     * Growable parallel key and value arrays. Capacity is at least 16, so growth by half always
     * adds room; for example 16 grows to 24, then 36.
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
     * The LongAdder counters can be updated from several shard tasks at once. entries counts every
     * indexed pair, while foregroundEntries counts only those collected on the calling thread.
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
         * Math.toIntExact throws ArithmeticException once the total exceeds the int range.
         */
        private int entries() {
            return Math.toIntExact(entries.sum());
        }

        private int foregroundEntries() {
            return Math.toIntExact(foregroundEntries.sum());
        }
    }

    /**
     * Read-only shard storages joined with one mutable overlay. Searches and element listings
     * visit the shards in order, then the overlay. Puts go only to the overlay.
     */
    private static final class ShardedSearchStorage<T> implements ISearchStorage<T> {
        private final List<ISearchStorage<T>> shards;
        private final ISearchStorage<T> mutableStorage;
        private volatile List<Collection<T>> allElementsSnapshot;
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
            // The list is cached only if no put happened during collection, but it is still
            // delivered to the consumer. For example, if putCount moves from 5 to 6 while shards
            // are scanned, the list is not stored and the next call collects again.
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

        @Override
        public String statistics() {
            StringBuilder result = new StringBuilder("shards=")
                    .append(shards.size());
            for (int i = 0; i < shards.size(); i++) {
                result.append(" [").append(i).append("] ")
                        .append(shards.get(i).statistics());
            }
            return result.append(" mutable=")
                    .append(mutableStorage.statistics())
                    .toString();
        }
    }
}
