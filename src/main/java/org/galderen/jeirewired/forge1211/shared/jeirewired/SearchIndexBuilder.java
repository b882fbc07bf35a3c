/*
 * Builds JEI's search storage for each prefix over the ingredient list. Depending on size and
 * settings, the storages are built serially on the calling thread or split into key shards that
 * are indexed in parallel through a QuantifiedAPI parallel request or collected in budgeted
 * client-tick slices. build picks the path. buildAsync plans every prefix and returns at once with
 * DeferredSearchStorage placeholders for async prefixes; submitAsyncBuild, buildShard and
 * completeWorks later fill each placeholder with a ShardedSearchStorage, with a single retry task
 * if the parallel run fails. Storages are kept in an array indexed by prefix position, so the
 * returned list follows the input prefix order whatever order prefixes are processed in.
 * BuildMetrics gathers optional cross-thread counts and timings, and SearchWarmup is told when the
 * index is ready.
 */
package org.galderen.jeirewired.forge1211.shared.jeirewired;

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

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

import org.galderen.quantified.api.ParallelRequest;
import org.galderen.quantified.api.QuantifiedAPI;
import org.galderen.shared.jeirewired.BakedGramSearchStorage;

public final class SearchIndexBuilder {
    /**
     * Thresholds for the parallel path: build stays serial under 2048 infos, and
     * effectiveWorkerCount and shardCount cap parallelism at 4 below 32,000 infos and at 8 from
     * there on.
     */
    private static final int MIN_PARALLEL_ELEMENTS = 2048;
    private static final int MAX_PARALLELISM = 8;
    private static final int SMALL_INDEX_PARALLELISM = 4;
    private static final int LARGE_INDEX_CUTOFF = 32_000;
    /**
     * Both are resolved once at class load and are null when the reflective lookup fails. A null
     * field makes every LimitedStringStorageBuilder count as unsupported for async builds, and a
     * null method makes prefixModeName throw.
     */
    private static final Field LIMITED_STORAGE_BUILDER_FIELD = findLimitedStorageBuilderField();
    private static final Method PREFIX_MODE_METHOD = findPrefixModeMethod();

    private SearchIndexBuilder() {
    }

    /**
     * Without an ingredient manager, safeItemStackTagHelper yields null, so '#' strings for item
     * stacks cannot be read on worker threads unless trustImmutableBenchmarkInfos is set.
     */
    public static List<PrefixedSearchable<IListElementInfo<?>, IListElement<?>>> build(
        List<PrefixInfo<IListElementInfo<?>, IListElement<?>>> prefixInfos,
        Collection<IListElementInfo<?>> infos
    ) {
        return build(prefixInfos, infos, null, false);
    }

    /**
     * With a manager whose item-stack helper is exactly ItemStackHelper, '#' strings for plain
     * item stacks can be read on worker threads through that helper.
     */
    public static List<PrefixedSearchable<IListElementInfo<?>, IListElement<?>>> build(
        List<PrefixInfo<IListElementInfo<?>, IListElement<?>>> prefixInfos,
        Collection<IListElementInfo<?>> infos,
        IIngredientManager ingredientManager
    ) {
        return build(prefixInfos, infos, ingredientManager, false);
    }

    /**
     * On the async path this returns before indexing finishes, and async prefixes may still hold
     * DeferredSearchStorage placeholders. Both serial paths return fully built storages and mark
     * the warmup generation ready before returning.
     */
    private static List<PrefixedSearchable<IListElementInfo<?>, IListElement<?>>> build(
        List<PrefixInfo<IListElementInfo<?>, IListElement<?>>> prefixInfos,
        Collection<IListElementInfo<?>> infos,
        IIngredientManager ingredientManager,
        boolean trustImmutableBenchmarkInfos
    ) {
        boolean profile = SearchDiagnostics.enabled();
        long started = profile ? System.nanoTime() : 0L;
        // The generation is opened before a path is chosen, so the serial exits and the later
        // async readiness report both refer to this build.
        long warmupGeneration = SearchWarmup.beginGeneration();
        int workers = effectiveWorkerCount(infos.size());
        // Serial when the parallel index is switched off, when there are fewer than 2048 infos or
        // fewer than two prefixes, or when fewer than two workers are available. For example, a
        // machine with two processors gets max(1, 2 - 1) = 1 worker.
        if (!SearchDiagnostics.indexParallelEnabled() || infos.size() < MIN_PARALLEL_ELEMENTS || prefixInfos.size() < 2
            || workers < 2) {
            BuildMetrics metrics = profile ? new BuildMetrics(prefixInfos.size()) : null;
            List<PrefixedSearchable<IListElementInfo<?>, IListElement<?>>> result = buildSerialDirect(prefixInfos, infos,
                metrics);
            if (profile) {
                SearchDiagnostics.indexBuild(metrics.foregroundEntries(), prefixInfos.size(), 0L,
                    System.nanoTime() - started, "serial");
                logPrefixStages(prefixInfos, metrics);
            }
            SearchWarmup.indexReady(warmupGeneration);
            return result;
        }

        // The builder created here becomes the plan's primary builder. It is later used for a
        // serial build, as shard 0's builder, or to produce an empty storage for a disabled
        // prefix.
        ArrayList<PrefixPlan> plans = new ArrayList<>(prefixInfos.size());
        boolean hasSafePrefix = false;
        for (int i = 0; i < prefixInfos.size(); i++) {
            PrefixInfo<IListElementInfo<?>, IListElement<?>> prefixInfo = prefixInfos.get(i);
            ISearchStorageBuilder<IListElement<?>> builder = prefixInfo.createStorageBuilder();
            boolean enabled = !isDisabled(prefixInfo);
            // A disabled prefix never counts as async-safe, so hasSafePrefix is true only when at
            // least one enabled prefix has a builder that supportsAsyncBuilder accepts.
            boolean asyncSafe = enabled && supportsAsyncBuilder(builder);
            hasSafePrefix |= asyncSafe;
            plans.add(new PrefixPlan(i, prefixInfo, builder, enabled, asyncSafe));
        }

        // When no prefix can be built async, the plans are dropped and buildSerialDirect creates
        // fresh builders from the prefix infos.
        if (!hasSafePrefix) {
            BuildMetrics metrics = profile ? new BuildMetrics(prefixInfos.size()) : null;
            List<PrefixedSearchable<IListElementInfo<?>, IListElement<?>>> result = buildSerialDirect(prefixInfos, infos,
                metrics);
            if (profile) {
                SearchDiagnostics.indexBuild(metrics.foregroundEntries(), prefixInfos.size(), 0L,
                    System.nanoTime() - started, "serial-unsupported-builder");
                logPrefixStages(prefixInfos, metrics);
            }
            SearchWarmup.indexReady(warmupGeneration);
            return result;
        }

        BuildMetrics metrics = profile ? new BuildMetrics(prefixInfos.size()) : null;
        List<PrefixedSearchable<IListElementInfo<?>, IListElement<?>>> result = buildAsync(
            plans, infos, workers, metrics, started, trustImmutableBenchmarkInfos, ingredientManager, warmupGeneration
        );
        if (profile) {
            // Only setup time is reported here; total time and entries are reported by
            // reportIndexReady when the async builds complete.
            SearchDiagnostics.indexBuild(metrics.foregroundEntries(), prefixInfos.size(), metrics.setupNanos,
                0L, "QAPI-async");
        }
        return result;
    }

    /**
     * Package-visible equivalent of the two-argument build, with no ingredient manager and
     * untrusted infos.
     */
    static List<PrefixedSearchable<IListElementInfo<?>, IListElement<?>>> buildForBenchmark(
        List<PrefixInfo<IListElementInfo<?>, IListElement<?>>> prefixInfos,
        Collection<IListElementInfo<?>> infos
    ) {
        return build(prefixInfos, infos, null, false);
    }

    /**
     * Sets trustImmutableBenchmarkInfos, so every info class is treated as worker-safe and '#'
     * prefixes count as async-buildable even without an ingredient manager.
     */
    static List<PrefixedSearchable<IListElementInfo<?>, IListElement<?>>> buildForSearchBenchmark(
        List<PrefixInfo<IListElementInfo<?>, IListElement<?>>> prefixInfos,
        Collection<IListElementInfo<?>> infos
    ) {
        return build(prefixInfos, infos, null, true);
    }

    /**
     * Blocks on each deferred storage in turn. An interrupt restores the thread's interrupt flag
     * before throwing, and a storage that finished without a built index also throws.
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
     * Non-blocking check: storages that are not deferred count as built, so a list built entirely
     * on a serial path returns true.
     */
    static boolean hasBuiltIndexesForBenchmark(
        List<PrefixedSearchable<IListElementInfo<?>, IListElement<?>>> searchables
    ) {
        for (PrefixedSearchable<IListElementInfo<?>, IListElement<?>> searchable : searchables) {
            if (searchable.getSearchStorage() instanceof DeferredSearchStorage<?> deferred) {
                if (!deferred.hasBuiltIndex()) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Builds each prefix in turn on the calling thread with a fresh builder. A disabled prefix
     * still gets an empty built storage, so the result has exactly one searchable per prefix, in
     * input order.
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
                        // Blank and whitespace-only strings are skipped and not counted, so
                        // metrics count only keys actually put.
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
     * Plans and sets up every prefix on the calling thread and starts the shard builds. The
     * returned list holds finished storages for disabled, unsupported and empty prefixes, and
     * DeferredSearchStorage placeholders for the rest.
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
        // The worker count is clamped again against the processor count, and shardsPerPrefix never
        // exceeds it. completeWorks relies on this when it sizes its prefix-by-worker grid.
        int workers = workerCount(maxParallelism);
        int shardsPerPrefix = shardCount(workers, infos.size());
        // With pipelining (the default), each prefix goes out as its own parallel request as soon
        // as it is set up. With it off, all shard builds are collected and submitted as one
        // request after the loop.
        boolean pipelineBuilds = Boolean.parseBoolean(System.getProperty("jeirewired.indexPipeline", "true"));
        long tickBuildGeneration = ClientTickSearchBuildQueue.beginGeneration();
        // Tick-sliced extraction requires pipelining, because tick-build completions are tracked
        // in buildFutures, which exists only when pipelining.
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
        // Tags can be built off-thread when trustImmutableBenchmarkInfos is set, or when an exact
        // ItemStackHelper is available to read item tags.
        boolean canBuildTagsAsync = trustImmutableBenchmarkInfos || itemStackTagHelper != null;
        // build calls this method only when some plan is enabled and async-safe, so on that path
        // this is true. The snapshot itself is still null when no info is worker-safe and infos
        // are untrusted.
        boolean needsSourceSnapshot = plans.stream().anyMatch(plan -> plan.enabled() && plan.asyncSafe());
        long stageStarted = metrics == null ? 0L : System.nanoTime();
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
            : shardSourceInfos(sourceInfoSnapshot, shardsPerPrefix, itemStackTagHelper, trustImmutableBenchmarkInfos);
        if (metrics != null) {
            sourceShardingNanos = System.nanoTime() - stageStarted;
        }
        List<PrefixPlan> buildOrder = plans;
        // Plans are reordered so tick builds and pipelined requests are queued in this order: the
        // '\0' prefix first; then prefixes workers can extract ('&', '@', and '#' when tags are
        // async-buildable); then the remaining '$' plans; then the rest. The three groups
        // partition the plans, so each appears exactly once. Storages are still placed by plan
        // index, so the returned order does not change.
        if (safeSourceInfos != null) {
            ArrayList<PrefixPlan> reordered = new ArrayList<>(plans.size());
            for (PrefixPlan plan : plans) {
                if (plan.prefixInfo().getPrefix() == '\0') {
                    reordered.add(plan);
                }
            }
            for (PrefixPlan plan : plans) {
                if (plan.prefixInfo().getPrefix() != '\0' && (supportsImmutableSourcePrefix(plan.prefixInfo().getPrefix())
                    || (plan.prefixInfo().getPrefix() == '#' && canBuildTagsAsync))) {
                    reordered.add(plan);
                }
            }
            // The first pass (true) takes only the leftover '$' plans, and the second pass (false)
            // takes the other leftovers.
            for (boolean tooltips : new boolean[] {true, false}) {
                for (PrefixPlan plan : plans) {
                    char prefix = plan.prefixInfo().getPrefix();
                    if (!supportsImmutableSourcePrefix(prefix) && (prefix != '#' || !canBuildTagsAsync)
                        && (prefix == '$') == tooltips) {
                        reordered.add(plan);
                    }
                }
            }
            buildOrder = reordered;
        }
        for (PrefixPlan plan : buildOrder) {
            // A disabled prefix gets the empty storage of its primary builder and no work.
            if (!plan.enabled()) {
                storageByIndex[plan.index()] = plan.primaryBuilder().build();
                continue;
            }
            if (!plan.asyncSafe()) {
                storageByIndex[plan.index()] = buildPlanSerial(plan, infos, metrics);
                continue;
            }
            boolean isSafeTagPrefix = plan.prefixInfo().getPrefix() == '#' && canBuildTagsAsync;
            // Client-thread extraction is needed when there is no snapshot, when some info is not
            // worker-safe, or when this prefix's strings cannot be read off-thread. It is moved
            // into client ticks only for '$' prefixes or prefixes whose mode is not ENABLED; other
            // cases continue below on this thread.
            boolean requiresClientExtraction = deferUnsafeExtraction
                && (sourceInfoSnapshot == null || !sourceInfoSnapshot.allWorkerSafe()
                || (!supportsImmutableSourcePrefix(plan.prefixInfo().getPrefix()) && !isSafeTagPrefix));
            if (requiresClientExtraction && deferClientExtraction(plan.prefixInfo())) {
                // splitInfos takes subList views, so tick builds read from the unmodifiable
                // snapshot list when one exists, and otherwise from a fresh copy of the infos.
                List<IListElementInfo<?>> sourceInfos = allSourceInfos == null ? List.copyOf(infos) : allSourceInfos;
                ClientTickPrefixBuild tickBuild = createClientTickPrefixBuild(
                    plan, tickBuildGeneration, sourceInfos, shardsPerPrefix, plans.size(), workers, metrics
                );
                // A null tick build means one of its builders is not async-capable, and the plan
                // falls through to the paths below.
                if (tickBuild != null) {
                    // For an ENABLED '$' prefix, SearchWarmup receives the future that completes
                    // once string collection stops, whether by finishing, failing or being
                    // cancelled.
                    if (plan.prefixInfo().getPrefix() == '$'
                        && "ENABLED".equals(prefixModeName(plan.prefixInfo()))) {
                        SearchWarmup.registerTooltipCollection(tickBuild.collectionDone);
                    }
                    // The placeholder is returned now while collection runs in later client ticks.
                    // Its completion future joins buildFutures, so ready reporting waits for it.
                    storageByIndex[plan.index()] = tickBuild.deferred();
                    buildFutures.add(tickBuild.completion());
                    ClientTickSearchBuildQueue.enqueue(tickBuildGeneration, tickBuild);
                    continue;
                }
            }
            // Worker-extraction path: workers read strings straight from snapshot infos through
            // sourceStrings. Infos they cannot read are extracted here into per-shard fallback
            // arrays, and both the shard builds and the DeferredSearchStorage receive those
            // arrays.
            if (safeSourceInfos != null && (supportsImmutableSourcePrefix(plan.prefixInfo().getPrefix()) || isSafeTagPrefix)) {
                ArrayList<ShardInput> inputs = new ArrayList<>(shardsPerPrefix);
                String[][] fallbackKeys = new String[shardsPerPrefix][];
                Object[][] fallbackValues = new Object[shardsPerPrefix][];
                int[] fallbackSizes = new int[shardsPerPrefix];
                stageStarted = metrics == null ? 0L : System.nanoTime();
                // snapshotModNameStrings returns null, so for '@' the workers read strings through
                // prefix.getStrings.
                Map<ModSearchKey, List<String>> modNameStrings = plan.prefixInfo().getPrefix() == '@'
                    ? snapshotModNameStrings(plan.prefixInfo(), safeSourceInfos)
                    : null;
                if (metrics != null && plan.prefixInfo().getPrefix() == '@') {
                    modNameSnapshotNanos += System.nanoTime() - stageStarted;
                }
                boolean limitDuplicateStrings = limitsDuplicateStrings(plan.primaryBuilder());
                stageStarted = metrics == null ? 0L : System.nanoTime();
                for (int shard = 0; shard < shardsPerPrefix; shard++) {
                    // With an item-stack tag helper and untrusted infos, a '#' shard gives workers
                    // only its exact ItemStack infos. The shard's other worker-safe infos are
                    // extracted into the fallback buffer below, together with the infos that are
                    // not worker-safe.
                    List<IListElementInfo<?>> shardInfos = isSafeTagPrefix && itemStackTagHelper != null && !trustImmutableBenchmarkInfos
                        ? shardedSourceInfos.itemStackTagInfos().get(shard)
                        : shardedSourceInfos.workerSafeInfos().get(shard);
                    ShardBuffer fallbackBuffer = new ShardBuffer();
                    for (IListElementInfo<?> info : shardedSourceInfos.nonWorkerSafeInfos().get(shard)) {
                        addStrings(fallbackBuffer, plan.prefixInfo().getStrings(info), info.getElement());
                    }
                    if (isSafeTagPrefix && itemStackTagHelper != null && !trustImmutableBenchmarkInfos) {
                        for (IListElementInfo<?> info : shardedSourceInfos.nonItemStackTagInfos().get(shard)) {
                            addStrings(fallbackBuffer, plan.prefixInfo().getStrings(info), info.getElement());
                        }
                    }
                    // A shard with nothing to fall back on gets null data, so extractSourceShard
                    // reads only its source infos; its fallback slots stay null with size 0.
                    ShardData fallbackData = fallbackBuffer.size == 0
                        ? null
                        : new ShardData(shard, fallbackBuffer.keys, fallbackBuffer.values, fallbackBuffer.size);
                    if (fallbackData != null) {
                        fallbackKeys[shard] = fallbackData.keys();
                        fallbackValues[shard] = fallbackData.values();
                        fallbackSizes[shard] = fallbackData.size();
                        if (metrics != null) {
                            // Fallback strings extracted here count only as foreground entries.
                            // buildShard later adds the shard's full size, fallback included, to
                            // the total.
                            metrics.addForegroundEntries(fallbackData.size());
                        }
                    }
                    inputs.add(new ShardInput(
                        shard, fallbackData, plan.prefixInfo(), shardInfos, modNameStrings,
                        isSafeTagPrefix ? itemStackTagHelper : null
                    ));
                }
                if (metrics != null && isSafeTagPrefix && itemStackTagHelper != null && !trustImmutableBenchmarkInfos) {
                    tagFallbackNanos += System.nanoTime() - stageStarted;
                }
                // The overlay starts empty and becomes the mutable part of the final
                // ShardedSearchStorage, so later put calls land there.
                ISearchStorageBuilder<IListElement<?>> overlayBuilder = plan.prefixInfo().createStorageBuilder();
                // If a fresh builder is not async-capable, the fallback arrays gathered above go
                // unused and the whole prefix is built serially.
                if (!supportsAsyncBuilder(overlayBuilder)) {
                    storageByIndex[plan.index()] = buildPlanSerial(plan, infos, metrics);
                    continue;
                }
                DeferredSearchStorage<IListElement<?>> deferred =
                    new DeferredSearchStorage<>(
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
                // The inputs are frozen with List.copyOf because completeWorks and the retry path
                // walk them again after this loop.
                PrefixBuildWork work = new PrefixBuildWork(plan, deferred, overlayBuilder.build(), List.copyOf(inputs), metrics);
                works.add(work);
                ArrayList<ShardBuild> prefixTasks = new ArrayList<>(inputs.size());
                // Shard 0 reuses the plan's primary builder and every later shard gets a new
                // builder, so no builder is shared between shards.
                boolean primaryUsed = false;
                for (ShardInput input : inputs) {
                    ISearchStorageBuilder<IListElement<?>> builder;
                    if (!primaryUsed) {
                        builder = plan.primaryBuilder();
                        primaryUsed = true;
                    } else {
                        builder = plan.prefixInfo().createStorageBuilder();
                    }
                    // One unsupported builder clears all shard tasks for this prefix, and the size
                    // check below then turns the prefix into a serial build.
                    if (!supportsAsyncBuilder(builder)) {
                        prefixTasks.clear();
                        break;
                    }
                    prefixTasks.add(new ShardBuild(plan.index(), input, builder, limitDuplicateStrings, metrics));
                }
                // The work was already added to works, so it is removed before the serial rebuild.
                // Otherwise completeWorks would look for shards that are never built.
                if (prefixTasks.size() != inputs.size()) {
                    works.remove(work);
                    storageByIndex[plan.index()] = buildPlanSerial(plan, infos, metrics);
                    continue;
                }
                if (pipelineBuilds) {
                    buildFutures.add(submitAsyncBuild(
                        prefixTasks, List.of(work), plans.size(), workers, "jei-search-index-" + plan.index()
                    ));
                } else {
                    shardBuilds.addAll(prefixTasks);
                }
                continue;
            }
            // A snapshot exists but workers cannot extract this prefix, so buildSnapshotPrefix
            // collects its strings on this thread from the snapshot and hash-shards them.
            if (safeSourceInfos != null) {
                storageByIndex[plan.index()] = buildSnapshotPrefix(plan, allSourceInfos, shardsPerPrefix, plans.size(),
                    workers, metrics, pipelineBuilds, works, shardBuilds, buildFutures);
                continue;
            }
            // No snapshot: strings are read from the live infos on this thread, and each trimmed
            // key goes to the shard chosen by its hash, so identical keys always share a shard.
            long prefixStarted = metrics == null ? 0L : System.nanoTime();
            ShardBuffer[] buffers = new ShardBuffer[shardsPerPrefix];
            // For example, 10,000 infos over 4 shards reserve 5,000 slots per buffer, which still
            // grows if infos yield more strings.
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
                        buffers[shardFor(trimmed, shardsPerPrefix)].add(trimmed, element);
                        totalEntries++;
                        if (metrics != null) {
                            metrics.addEntry(plan.index());
                        }
                    }
                }
            }
            // keys, values and sizes cover every shard, empty ones included, for the
            // DeferredSearchStorage. data lists only the non-empty shards, which are the only ones
            // submitted for building.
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
            // With no entries at all, the primary builder's empty storage is used and no work is
            // queued.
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
                    prefixTasks.add(new ShardBuild(plan.index(), input, builder,
                        limitsDuplicateStrings(plan.primaryBuilder()), metrics));
                }

                // Any unsupported builder sends the whole prefix back to the primary builder on
                // this thread, replaying the buffered keys shard by shard.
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
                    // The placeholder is built from the raw shard arrays and is completed later by
                    // completeWorks with the built shards and this overlay.
                    DeferredSearchStorage<IListElement<?>> deferred =
                            new DeferredSearchStorage<>(keys, values, sizes);
                    storageByIndex[plan.index()] = deferred;
                    PrefixBuildWork work = new PrefixBuildWork(plan, deferred, overlay, List.copyOf(inputs),
                            metrics);
                    works.add(work);
                    if (pipelineBuilds) {
                        buildFutures.add(submitAsyncBuild(prefixTasks, List.of(work), plans.size(), workers,
                                "jei-search-index-" + plan.index()));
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
            metrics.setupNanos = System.nanoTime() - setupStarted;
            SearchDiagnostics.indexSetupDetails(sourceSnapshotNanos, sourceShardingNanos, modNameSnapshotNanos,
                tagFallbackNanos, metrics.setupNanos);
        }
        // Ready is reported once every pipelined future completes normally; a failed or cancelled
        // future suppresses both the report and the per-prefix log. A true result from any future
        // marks the run as having used a fallback.
        if (pipelineBuilds) {
            if (!buildFutures.isEmpty()) {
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
        // The placeholders are returned before the builds finish, paired with prefixes in the
        // original order.
        return assemble(plans, storageByIndex);
    }

    /**
     * Creates one builder per shard (the primary builder for shard 0) plus an overlay builder, and
     * returns null as soon as any of them is not async-capable. The deferred storage receives the
     * same contiguous info slices that the tick build later buffers into.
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
            plan.prefixInfo(), splitInfos(infos, shardCount)
        );
        CompletableFuture<Boolean> completion = new CompletableFuture<>();
        long prefixStarted = metrics == null ? 0L : System.nanoTime();
        return new ClientTickPrefixBuild(
            plan, generation, infos, shardCount, prefixCount, workers, List.copyOf(builders), deferred,
            overlayBuilder.build(), completion, metrics, prefixStarted
        );
    }

    /**
     * Produces contiguous subList views, so the source list must not change while they are in use.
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
     * Collects one prefix's strings on the client thread in time-budgeted slices, then hands the
     * buffered shards to submitAsyncBuild. completion yields true when collection failed and the
     * deferred storage finished without an index; otherwise it yields the parallel build's
     * fallback flag. It is cancelled when a newer generation supersedes the work.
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
         * Completes when string collection stops for any reason, including cancellation and
         * runtime failure, which releases anything registered through SearchWarmup. Only an Error
         * completes it exceptionally.
         */
        private final CompletableFuture<Void> collectionDone = new CompletableFuture<>();
        private final BuildMetrics metrics;
        private final long prefixStarted;
        private final ShardBuffer[] buffers;
        /**
         * Cursor into infos carried between slices; runSlice is the only code that advances it.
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
            // One buffer per shard, indexed like the builders list, so buffer n is built by
            // builder n.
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

        /**
         * Returns false while infos remain, and true once the work is finished, cancelled or
         * failed. At least one info is processed per slice even past the deadline, so a tiny
         * budget still makes progress: with the deadline already passed, one info is handled and
         * false is returned if more remain.
         */
        @Override
        public boolean runSlice(long deadlineNanos) {
            // A newer generation has started since this work was queued, so it cancels itself
            // instead of building a stale index.
            if (!ClientTickSearchBuildQueue.isCurrentGeneration(generation)) {
                cancel();
                return true;
            }
            try {
                for (boolean processed = false; nextInfo < infos.size()
                    && (!processed || System.nanoTime() < deadlineNanos); processed = true) {
                    int infoIndex = nextInfo++;
                    IListElementInfo<?> info = infos.get(infoIndex);
                    IListElement<?> element = info.getElement();
                    // The buffer index follows the same range split as splitInfos. With 10 infos
                    // and 4 shards, info 3 maps to 3 * 4 / 10 = 1, which is the slice [3, 5).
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
                // The generation is checked again after the last slice, before any build is
                // submitted.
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
         * Turns each non-empty buffer into a shard build that uses the builder at the same shard
         * index, and records this prefix's entry count and collection time.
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
                    plan.index(), input, builders.get(shard), limitDuplicateStrings, metrics
                ));
            }
            if (metrics != null) {
                metrics.addEntries(plan.index(), entries);
                metrics.addStage(plan.index(), System.nanoTime() - prefixStarted);
            }
            // When no strings were collected, shard 0's builder supplies an empty storage and
            // completion reports no fallback.
            if (shardBuilds.isEmpty()) {
                deferred.complete(builders.get(0).build());
                completion.complete(false);
                return;
            }
            PrefixBuildWork work = new PrefixBuildWork(plan, deferred, overlay, List.copyOf(inputs), metrics);
            // If the build fails even after its retry, the deferred storage is left without an
            // index and the failure propagates through completion, which keeps buildAsync from
            // reporting ready.
            SearchIndexBuilder.submitAsyncBuild(shardBuilds, List.of(work), prefixCount, workers,
                "jei-search-index-" + plan.index()).whenComplete((fallback, failure) -> {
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
     * Fills the plan's primary builder on the calling thread and builds it. The stage time covers
     * both extraction and the build for this prefix.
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
     * Runs the shard builds through a QuantifiedAPI parallel request capped at workers, then
     * assembles each work's storage with completeWorks. The returned future yields false when the
     * parallel run succeeded and true when scheduleFallback had to rebuild; it fails only when
     * that retry also fails.
     */
    private static CompletableFuture<Boolean> submitAsyncBuild(
        List<ShardBuild> shardBuilds,
        List<PrefixBuildWork> works,
        int prefixCount,
        int workers,
        String taskName
    ) {
        CompletableFuture<Boolean> completion = new CompletableFuture<>();
        // Shard builds find their deferred storage by prefix index, so each work in the list needs
        // a distinct prefix index or later entries replace earlier ones.
        Map<Integer, DeferredSearchStorage<IListElement<?>>> deferredByPrefix = new HashMap<>();
        for (PrefixBuildWork work : works) {
            deferredByPrefix.put(work.plan().index(), work.deferred());
        }
        CompletableFuture<ArrayList<BuiltShard>> future;
        try {
            ParallelRequest request = QuantifiedAPI.parallel("jeirewired", taskName).maxParallelism(workers);
            // Each shard is built inside the mapping function and wrapped in an already completed
            // future, and the collected list is copied into an ArrayList.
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
                // An exception from completeWorks, such as a missing shard, also sends the works
                // to the retry.
                try {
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
     * Rebuilds every shard of every work in one task with fresh builders, then completes the
     * works. If the retry cannot run or fails, every deferred storage is finished without an index
     * and the returned future fails.
     */
    private static CompletableFuture<Void> scheduleFallback(
        List<PrefixBuildWork> works,
        int prefixCount,
        int workers,
        Throwable failure
    ) {
        CompletableFuture<Void> completion = new CompletableFuture<>();
        SearchDiagnostics.indexBuildFallback(failure);
        // The retry runs shards one after another and reuses each work's ShardInput, so
        // worker-side extraction is repeated on the retry thread.
        Runnable retry = () -> {
            try {
                ArrayList<BuiltShard> built = new ArrayList<>();
                for (PrefixBuildWork work : works) {
                    for (ShardInput shard : work.shards()) {
                        ISearchStorageBuilder<IListElement<?>> builder = work.plan().prefixInfo().createStorageBuilder();
                        built.add(buildShard(new ShardBuild(
                            work.plan().index(), shard, builder,
                            limitsDuplicateStrings(work.plan().primaryBuilder()), work.metrics()
                        ), work.deferred()));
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
            // On success or on a runtime failure, the retry completes the returned future itself.
            // This handler covers only failures the task runner reports, such as an Error escaping
            // the retry.
            QapiCpuWork.submit("jei-index-retry", retry).whenComplete((ignored, fallbackFailure) -> {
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
     * Places each built shard in a prefix-by-shard grid, then collects every work's shards in the
     * order of its inputs and completes its deferred storage with those shards plus the overlay.
     * Shard indexes must stay below workers, which shardCount guarantees. A work whose input has
     * no built shard throws, and callers turn that into the fallback.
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
     * Inputs with a source prefix are extracted here on the worker thread; other inputs already
     * carry their buffered keys.
     */
    @SuppressWarnings("unchecked")
    private static BuiltShard buildShard(
        ShardBuild shard,
        DeferredSearchStorage<IListElement<?>> deferred
    ) {
        ShardInput input = shard.input();
        long started = shard.metrics() != null && input.sourcePrefix() != null ? System.nanoTime() : 0L;
        ShardData data = input.sourcePrefix() != null ? extractSourceShard(input) : input.data();
        ISearchStorage<IListElement<?>> storage;
        // By default (jeirewired.customGramIndex true) the builder is ignored. The shard is
        // indexed by LimitedGramSearchStorage when the prefix's builder limits duplicate strings,
        // and by BakedGramSearchStorage otherwise. With the property off, keys are replayed into
        // the shard's own builder.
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
        // Each shard is published to its deferred storage as soon as it exists, before
        // completeWorks assembles the whole prefix.
        deferred.publishShard(input.shardIndex(), storage);
        // started is non-zero only when metrics exist and the shard has a source prefix. Buffered
        // shards were already counted when their keys were buffered, so they are not counted again
        // here.
        if (started != 0L) {
            shard.metrics().addEntries(shard.prefixIndex(), data.size());
            shard.metrics().addStage(shard.prefixIndex(), System.nanoTime() - started);
        }
        return new BuiltShard(shard.prefixIndex(), input.shardIndex(), storage);
    }

    /**
     * Puts the shard's fallback strings first, then the strings read from its source infos.
     * Capacity starts at one slot per info plus the fallback size and grows if infos yield more
     * strings.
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
        return new ShardData(input.shardIndex(), buffer.keys, buffer.values, buffer.size);
    }

    /**
     * Uses the same trim-and-skip-blank rule as putIfNotBlank, so buffered keys match those a
     * builder would receive directly.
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
     * Only ShardBuffer.add writes these arrays, and it takes IListElement values, so the cast
     * holds for every index below the shard size.
     */
    private static IListElement<?> elementAt(Object[] values, int index) {
        return (IListElement<?>) values[index];
    }

    private static ArrayList<BuiltShard> copyResults(List<BuiltShard> results) {
        return new ArrayList<>(results);
    }

    /**
     * Reports whether a trimmed, non-empty key was put, so callers count only real entries.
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
     * Scales the non-negative 31-bit hash into [0, workers) by multiplying and keeping the top
     * bits. For example, a masked hash of 2^30 with 4 shards gives 2^32 >>> 31 = 2. Equal keys
     * always map to the same shard.
     */
    private static int shardFor(String key, int workers) {
        return (int) ((key.hashCode() & 0x7fff_ffffL) * workers >>> 31);
    }

    /**
     * Reserves two slots per info of a shard's share, clamped to [64, 65,536]. For example, 10,000
     * infos over 4 shards give a share of ceil(10,000 / 4) = 2,500, doubled to 5,000.
     */
    private static int shardInitialCapacity(int infoCount, int shardCount) {
        long perShard = ((long) infoCount + shardCount - 1L) / shardCount;
        return (int) Math.min(65_536L, Math.max(64L, perShard * 2L));
    }

    /**
     * Leaves one processor free and never drops below one. With 8 processors and a cap of 4, the
     * result is min(4, 7) = 4.
     */
    private static int workerCount(int maxParallelism) {
        return Math.min(maxParallelism, Math.max(1, Runtime.getRuntime().availableProcessors() - 1));
    }

    /**
     * A positive jeirewired.indexWorkers property replaces the default cap but is still clamped by
     * workerCount. Otherwise the cap is 4 below 32,000 items and 8 at or above that.
     */
    static int effectiveWorkerCount(int itemCount) {
        int requested = Integer.getInteger("jeirewired.indexWorkers", 0);
        if (requested > 0) {
            return workerCount(requested);
        }
        return workerCount(itemCount < LARGE_INDEX_CUTOFF ? SMALL_INDEX_PARALLELISM : MAX_PARALLELISM);
    }

    /**
     * Defaults to the same 4-or-8 cap as the worker count, can be overridden by
     * jeirewired.indexShardsPerPrefix, and is clamped to [1, workers]. For example, a request of
     * 16 with 6 workers yields 6.
     */
    static int shardCount(int workers, int itemCount) {
        int defaultShards = itemCount < LARGE_INDEX_CUTOFF
                ? Math.min(SMALL_INDEX_PARALLELISM, workers)
                : Math.min(MAX_PARALLELISM, workers);
        int requested = Integer.getInteger("jeirewired.indexShardsPerPrefix", defaultShards);
        return Math.min(workers, Math.max(1, requested));
    }

    /**
     * Copies the infos into an unmodifiable list and classifies each by its class. When every info
     * is worker-safe, no per-info flags are kept; otherwise a flag array and the worker-safe
     * subset are built.
     */
    private static SourceInfoSnapshot snapshotBuiltInInfos(
        Collection<IListElementInfo<?>> infos,
        boolean trustImmutableBenchmarkInfos
    ) {
        IListElementInfo<?>[] snapshot = infos.toArray(IListElementInfo[]::new);
        List<IListElementInfo<?>> allInfos = Collections.unmodifiableList(Arrays.asList(snapshot));
        boolean allWorkerSafe = true;
        for (IListElementInfo<?> info : snapshot) {
            if (!isWorkerSafeInfoClass(info.getClass(), trustImmutableBenchmarkInfos)) {
                allWorkerSafe = false;
                break;
            }
        }
        if (allWorkerSafe) {
            // When all infos are worker-safe, which is always the case when
            // trustImmutableBenchmarkInfos is set, the worker-safe list is the full list and the
            // flag array is null.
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
        // With no worker-safe info and untrusted infos there is nothing for workers to read, so
        // null sends every prefix to the paths that work without a snapshot.
        if (workerSafeInfos.isEmpty() && !trustImmutableBenchmarkInfos) {
            return null;
        }
        return new SourceInfoSnapshot(allInfos, List.copyOf(workerSafeInfos), workerSafe, false);
    }

    /**
     * Mixed case: each info goes to shard index * shardCount / size, the same contiguous ranges
     * used elsewhere, and then to the safe or unsafe list. Safe infos are split further into
     * exact-ItemStack and other infos only when a tag helper exists and infos are untrusted;
     * otherwise those two lists stay empty.
     */
    private static ShardedSourceInfoSnapshot shardSourceInfos(
        SourceInfoSnapshot source,
        int shardCount,
        IIngredientHelper<ItemStack> itemStackTagHelper,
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
            int shard = (int) ((long) index * shardCount / infos.size());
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
     * All infos are worker-safe: shards are subList views on the snapshot, and the unsafe lists
     * are empty. When tags are classified, a leading scan counts how many infos from the start are
     * exact ItemStack infos. If all of them are, the item-stack shards are the safe shards
     * themselves and no per-shard split is built.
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
                // Infos below itemStackPrefixCount are already known to be item stacks and skip
                // the check. With 10 infos, 4 shards and a count of 6, shard 2 covers [5, 8), so
                // index 5 is taken as known while 6 and 7 are checked.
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
        // Without tag classification, both item-stack lists are the empty per-shard lists.
        // buildAsync reads them only when a helper exists and infos are untrusted.
        List<List<IListElementInfo<?>>> itemStacks = allItemStacks
            ? safe
            : itemStackTagShards == null ? empty : List.copyOf(itemStackTagShards);
        List<List<IListElementInfo<?>>> nonItemStacks = !allItemStacks && nonItemStackTagShards != null
            ? List.copyOf(nonItemStackTagShards)
            : empty;
        return new ShardedSourceInfoSnapshot(safe, empty, itemStacks, nonItemStacks);
    }

    /**
     * Ceiling of shard * size / shardCount, so slice n is [boundary(n), boundary(n + 1)). For
     * example, 10 infos over 4 shards give boundaries 0, 3, 5, 8 and 10; the long product keeps
     * large sizes from overflowing int.
     */
    private static int shardBoundary(int shard, int size, int shardCount) {
        return (int) (((long) shard * size + shardCount - 1L) / shardCount);
    }

    /**
     * Inverse of shardBoundary's split: floor(index * shardCount / size) names the slice
     * containing index, so tick buffers line up with splitInfos. For example, info 5 of 10 over 4
     * shards maps to 2, the slice [5, 8).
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
     * Only the exact ListElementInfo class is treated as worker-safe, so subclasses are extracted
     * on the calling thread. Setting trustImmutableBenchmarkInfos skips the check.
     */
    static boolean isWorkerSafeInfoClass(Class<?> infoClass, boolean trustImmutableBenchmarkInfos) {
        return trustImmutableBenchmarkInfos || infoClass == ListElementInfo.class;
    }

    /**
     * These are the prefixes buildAsync lets workers extract. For '\0' and '&', sourceStrings
     * reads the ListElementInfo directly, while '@' goes through prefix.getStrings. '#' is handled
     * separately because it depends on the tag helper.
     */
    private static boolean supportsImmutableSourcePrefix(char prefix) {
        return prefix == '\0' || prefix == '&' || prefix == '@';
    }

    /**
     * True for '$' and for any prefix whose mode is not ENABLED. The mode is read reflectively, so
     * this throws whenever prefixModeName does.
     */
    static boolean deferClientExtraction(PrefixInfo<?, ?> prefix) {
        return prefix.getPrefix() == '$' || !"ENABLED".equals(prefixModeName(prefix));
    }

    /**
     * Returns the helper only when its class is exactly ItemStackHelper, whose getTagStream
     * sourceStrings calls on workers. A missing manager or any runtime failure yields null, which
     * turns off off-thread tag extraction.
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
     * True only when a helper exists and the info is an exact ListElementInfo whose ingredient
     * type's class is exactly ItemStack.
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
     * Worker-side string source. For an exact ListElementInfo it answers '\0' with the names, '&'
     * with the resource location text, and '#' for item stacks with the item's tag ids from the
     * helper. Every other case calls prefix.getStrings.
     */
    @SuppressWarnings("unchecked")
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
                return List.of(jeiInfo.getResourceLocation().toString());
            }
			if (prefix.getPrefix() == '#' && isSafeItemStackTagInfo(info, itemStackTagHelper)) {
                @SuppressWarnings("unchecked")
                ListElementInfo<ItemStack> itemInfo =
                    (ListElementInfo<ItemStack>) jeiInfo;
                ItemStack itemStack = itemInfo.getTypedIngredient().getIngredient();
                return itemStackTagHelper.getTagStream(itemStack)
                    .map(ResourceLocation::toString)
                    .toList();
			}
        }
        // This covers '@', '$', '#' for infos that are not item stacks, and any info that is not
        // exactly ListElementInfo.
        return prefix.getStrings(info);
    }

    // No mod-name snapshot is taken; mod-name strings are read through the prefix itself.
    private static Map<ModSearchKey, List<String>> snapshotModNameStrings(
        PrefixInfo<IListElementInfo<?>, IListElement<?>> prefix,
        List<IListElementInfo<?>> infos
    ) {
        return null;
    }

    /**
     * A builder qualifies when its class is one of the two named JEI index builders, or is exactly
     * LimitedStringStorageBuilder wrapping one of them, read through the reflective field. Any
     * access failure counts as unsupported.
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
            return backingBuilder instanceof ISearchStorageBuilder<?> storageBuilder
                && isNativeIndexBuilder(storageBuilder);
        } catch (IllegalAccessException | RuntimeException exception) {
            return false;
        }
    }

    /**
     * The builders are matched by fully qualified class name, so the check needs no compile-time
     * reference to those classes.
     */
    private static boolean isNativeIndexBuilder(ISearchStorageBuilder<?> builder) {
        String name = builder.getClass().getName();
        return name.equals("mezz.jei.common.search.BakedSubstringIndexBuilder")
            || name.equals("mezz.jei.common.search.LuceneSearchStorageBuilder");
    }

    /**
     * Exact-class check; buildShard uses its result to choose LimitedGramSearchStorage over
     * BakedGramSearchStorage.
     */
    private static boolean limitsDuplicateStrings(ISearchStorageBuilder<?> builder) {
        return builder.getClass() == LimitedStringStorageBuilder.class;
    }

    private static boolean isDisabled(PrefixInfo<?, ?> prefixInfo) {
        return "DISABLED".equals(prefixModeName(prefixInfo));
    }

    /**
     * Reads PrefixInfo.getMode reflectively and returns the enum constant's name. A missing
     * method, a non-enum result or a failed call throws IllegalStateException instead of falling
     * back to some mode.
     */
    private static String prefixModeName(PrefixInfo<?, ?> prefixInfo) {
        if (PREFIX_MODE_METHOD == null) {
            throw new IllegalStateException("JEI PrefixInfo has no public getMode method");
        }
        try {
            Object mode = PREFIX_MODE_METHOD.invoke(prefixInfo);
            if (mode instanceof Enum<?> enumMode) {
                return enumMode.name();
            }
            throw new IllegalStateException("JEI returned an unsupported prefix search mode: " + mode);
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
     * setAccessible can fail at runtime under module access rules; any such failure yields null.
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
     * Needs non-null metrics; only the serial profiling paths call it.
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
     * Returns at once without metrics, because the async completion callbacks call it whether or
     * not profiling is on.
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
     * Always marks the warmup generation ready, and logs totals only when profiling. The elapsed
     * time runs from the start of build, so it includes the async shard builds.
     */
    private static void reportIndexReady(BuildMetrics metrics, long started, boolean fallback, long warmupGeneration) {
        SearchWarmup.indexReady(warmupGeneration);
        if (metrics != null) {
            SearchDiagnostics.indexBuildReady(metrics.entries(), System.nanoTime() - started, fallback);
        }
    }

    /**
     * Walks the plans in original order and pairs each with the storage at its index; the
     * buildAsync loop must have filled every slot.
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
     * Extracts one prefix's strings on the calling thread from the snapshot, hash-shards them by
     * key, and queues async shard builds. If any builder is not async-capable, it builds serially
     * in the primary builder instead. It returns a deferred placeholder on the async path and a
     * built storage otherwise, and records extraction, materialization and total setup time.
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
        // The extraction loop runs inside a TooltipSearchTokens batch, which try-with-resources
        // closes when extraction ends, even on an exception.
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

        // A prefix with no strings returns the primary builder's empty storage without queuing
        // work.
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
        // An unsupported shard builder sends all buffered keys, shard by shard, into the primary
        // builder on this thread.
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
        // Every shard array, empty ones included, goes to the placeholder, while the queued work
        // covers only the non-empty shards.
        DeferredSearchStorage<IListElement<?>> deferred =
            new DeferredSearchStorage<>(keys, values, sizes);
        PrefixBuildWork work = new PrefixBuildWork(plan, deferred, overlayBuilder.build(), List.copyOf(inputs), metrics);
        works.add(work);
        if (pipelineBuilds) {
            buildFutures.add(submitAsyncBuild(
                prefixTasks, List.of(work), prefixCount, workers, "jei-search-index-" + plan.index()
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
     * Read view over the finished shards plus one mutable overlay. Queries go to every shard and
     * then the overlay, and put only touches the overlay.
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

        /**
         * Caches the collected element groups and reuses them until the next put. putCount is read
         * before collecting and compared under the lock before caching, so a list collected while
         * a put ran is used for this call but never cached.
         */
        @Override
        public void getAllElements(Consumer<Collection<T>> consumer) {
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
         * Synchronized with the cache check in getAllElements; clearing the snapshot makes the
         * next call collect again.
         */
        @Override
        public synchronized void put(String key, T value) {
            mutableStorage.put(key, value);
            putCount++;
            allElementsSnapshot = null;
        }

        /**
         * Produces text such as "shards=2 [0] ... [1] ... mutable=...", listing each shard's
         * statistics and then the overlay's.
         */
        @Override
        public String statistics() {
            StringBuilder result = new StringBuilder("shards=").append(shards.size());
            for (int i = 0; i < shards.size(); i++) {
                result.append(" [")
                    .append(i)
                    .append("] ")
                    .append(shards.get(i).statistics());
            }
            return result
                .append(" mutable=")
                .append(mutableStorage.statistics())
                .toString();
        }
    }

    /**
     * index is the prefix's position in the caller's list and keys storageByIndex and the metrics
     * arrays. primaryBuilder is the builder created during planning and is reused for serial
     * builds, empty storages or shard 0.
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
     * workerSafe holds one flag per entry of allInfos and is null when allWorkerSafe is true; in
     * that case workerSafeInfos is the same list as allInfos.
     */
    private record SourceInfoSnapshot(
        List<IListElementInfo<?>> allInfos,
        List<IListElementInfo<?>> workerSafeInfos,
        boolean[] workerSafe,
        boolean allWorkerSafe
    ) {
    }

    /**
     * Each field holds one list per shard, indexed by shard number, and all four have
     * shardsPerPrefix entries.
     */
    private record ShardedSourceInfoSnapshot(
        List<List<IListElementInfo<?>>> workerSafeInfos,
        List<List<IListElementInfo<?>>> nonWorkerSafeInfos,
        List<List<IListElementInfo<?>>> itemStackTagInfos,
        List<List<IListElementInfo<?>>> nonItemStackTagInfos
    ) {
    }

    /**
     * Ties a prefix's queued shard inputs to the deferred storage they complete and to the overlay
     * that becomes its mutable part; the retry path rebuilds from these inputs.
     */
    private record PrefixBuildWork(
        PrefixPlan plan,
        DeferredSearchStorage<IListElement<?>> deferred,
        ISearchStorage<IListElement<?>> overlay,
        List<ShardInput> shards,
        BuildMetrics metrics
    ) {
    }

    private record ShardData(int shardIndex, String[] keys, Object[] values, int size) {
    }

    /**
     * A non-null sourcePrefix means the worker extracts strings from sourceInfos, with data
     * holding optional fallback entries. Otherwise data holds all of the shard's keys.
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
     * One unit of parallel work: shard input, the builder used only when the custom gram index is
     * off, and the flag that picks the gram storage type.
     */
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
     * Parallel growable arrays of keys and elements. Only the first size slots are used, and the
     * arrays are passed on as they are, without trimming.
     */
    private static final class ShardBuffer {
        private String[] keys;
        private Object[] values;
        private int size;

        private ShardBuffer() {
            this(64);
        }

        private ShardBuffer(int initialCapacity) {
            // Capacity is at least 16 so that 1.5x growth always adds slots: from 64 it grows to
            // 96, then 144.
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
     * Counters are LongAdders because shard builds on worker threads add to them concurrently.
     * setupNanos and buildNanos are plain fields written on the building thread.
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
                this.prefixEntries[i] = new LongAdder();
                this.prefixStageNanos[i] = new LongAdder();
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
         * Counts entries toward the total and the prefix only, for keys counted in bulk after
         * extraction; zero and negative counts are ignored.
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
         * Math.toIntExact throws ArithmeticException when the sum exceeds the int range.
         */
        private int entries() {
            return Math.toIntExact(entries.sum());
        }

        private int foregroundEntries() {
            return Math.toIntExact(foregroundEntries.sum());
        }
    }
}
