/*
 * Builds the per-prefix JEI search storages for a set of ingredient infos, either serially or as
 * sharded background builds. build goes serial for small inputs, too few prefixes or workers, or
 * when no enabled prefix has an async-capable builder; otherwise buildAsync extracts each prefix's
 * strings on the calling thread, on client ticks, or on workers from an immutable snapshot, and
 * splits them into shards. Shards are built through a QuantifiedAPI parallel request and joined by
 * completeWorks into a ShardedSearchStorage with a mutable overlay, inside a DeferredSearchStorage
 * that is returned at once. Failed builds retry serially, and SearchWarmup learns of readiness
 * once the builds succeed.
 */
package org.galderen.jeirewired.neo1211.shared.jeirewired;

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
     * Below this many infos, build never parallelises and fills each prefix's builder directly on
     * the calling thread.
     */
    private static final int MIN_PARALLEL_ELEMENTS = 2048;
    /**
     * Upper bound on workers and on shards per prefix once the info count reaches
     * LARGE_INDEX_CUTOFF; both stay capped by the available processors minus one.
     */
    private static final int MAX_PARALLELISM = 8;
    /**
     * Bound used instead of MAX_PARALLELISM for indexes below LARGE_INDEX_CUTOFF infos, for both
     * the default worker count and the default shard count.
     */
    private static final int SMALL_INDEX_PARALLELISM = 4;
    /**
     * Info count at which effectiveWorkerCount and shardCount switch from SMALL_INDEX_PARALLELISM
     * to MAX_PARALLELISM: 31,999 infos use 4, while 32,000 use 8.
     */
    private static final int LARGE_INDEX_CUTOFF = 32_000;
    /**
     * The private storageBuilder field of LimitedStringStorageBuilder, made accessible once. It is
     * null when the lookup or setAccessible fails, and then supportsAsyncBuilder rejects every
     * LimitedStringStorageBuilder.
     */
    private static final Field LIMITED_STORAGE_BUILDER_FIELD = findLimitedStorageBuilderField();
    /**
     * PrefixInfo.getMode, looked up once. When it is null, prefixModeName throws, so every build
     * path that checks a prefix mode fails with IllegalStateException.
     */
    private static final Method PREFIX_MODE_METHOD = findPrefixModeMethod();

    private SearchIndexBuilder() {
    }

    /**
     * Public entry without an ingredient manager. No ItemStack tag helper can be found, so the '#'
     * prefix is never treated as async tag-safe and is extracted like the other prefixes that need
     * their own getStrings.
     */
    public static List<PrefixedSearchable<IListElementInfo<?>, IListElement<?>>> build(
            List<PrefixInfo<IListElementInfo<?>, IListElement<?>>> prefixInfos,
            Collection<IListElementInfo<?>> infos
    ) {
        return build(prefixInfos, infos, null, false);
    }

    /**
     * Same as the two-argument form, but lets safeItemStackTagHelper obtain the ItemStack helper.
     * That allows '#' strings to be read on worker threads for plain ItemStack infos.
     */
    public static List<PrefixedSearchable<IListElementInfo<?>, IListElement<?>>> build(
            List<PrefixInfo<IListElementInfo<?>, IListElement<?>>> prefixInfos,
            Collection<IListElementInfo<?>> infos,
            IIngredientManager ingredientManager
    ) {
        return build(prefixInfos, infos, ingredientManager, false);
    }

    /**
     * Chooses the build strategy. The warmup generation starts before any work. The matching
     * indexReady call then refers to this build, whether it is made here on the serial paths or by
     * reportIndexReady once the background builds finish.
     */
    private static List<PrefixedSearchable<IListElementInfo<?>, IListElement<?>>> build(
            List<PrefixInfo<IListElementInfo<?>, IListElement<?>>> prefixInfos,
            Collection<IListElementInfo<?>> infos,
            IIngredientManager ingredientManager,
            boolean trustImmutableBenchmarkInfos
    ) {
        boolean profile = SearchDiagnostics.enabled();
        long started = profile ? System.nanoTime() : 0L;
        long warmupGeneration = SearchWarmup.beginGeneration();
        // Example: 40,000 infos on a 12-processor machine give workerCount(8) = min(8, 11) = 8.
        // 10,000 infos on 4 processors give min(4, 3) = 3. A single-processor machine yields 1 and
        // therefore the serial path.
        int workers = effectiveWorkerCount(infos.size());
        if (!SearchDiagnostics.indexParallelEnabled()
                || infos.size() < MIN_PARALLEL_ELEMENTS
                || prefixInfos.size() < 2
                || workers < 2) {
            // Serial path: every prefix is built synchronously, so readiness can be reported
            // before returning.
            BuildMetrics metrics = profile ? new BuildMetrics(prefixInfos.size()) : null;
            List<PrefixedSearchable<IListElementInfo<?>, IListElement<?>>> result = buildSerialDirect(prefixInfos, infos, metrics);
            if (profile) {
                SearchDiagnostics.indexBuild(metrics.foregroundEntries(), prefixInfos.size(), 0L, System.nanoTime() - started, "serial");
                logPrefixStages(prefixInfos, metrics);
            }
            SearchWarmup.indexReady(warmupGeneration);
            return result;
        }

        // Each plan creates its prefix's primary builder here, once. Later code hands that builder
        // to at most one consumer: a serial fill, the first shard task, or an empty-storage build.
        ArrayList<PrefixPlan> plans = new ArrayList<>(prefixInfos.size());
        boolean hasSafePrefix = false;
        for (int i = 0; i < prefixInfos.size(); i++) {
            PrefixInfo<IListElementInfo<?>, IListElement<?>> prefixInfo = prefixInfos.get(i);
            ISearchStorageBuilder<IListElement<?>> builder = prefixInfo.createStorageBuilder();
            boolean enabled = !isDisabled(prefixInfo);
            // A disabled prefix is never async-safe, so buildAsync gives it an empty storage
            // rather than a shard build.
            boolean asyncSafe = enabled && supportsAsyncBuilder(builder);
            hasSafePrefix |= asyncSafe;
            plans.add(new PrefixPlan(i, prefixInfo, builder, enabled, asyncSafe));
        }

        // Without a single async-capable builder there is nothing to parallelise.
        // buildSerialDirect creates fresh builders, so the ones created for the plans are dropped.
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

        // Background path: the returned list holds deferred storages for the sharded prefixes, and
        // indexing continues after return.
        BuildMetrics metrics = profile ? new BuildMetrics(prefixInfos.size()) : null;
        List<PrefixedSearchable<IListElementInfo<?>, IListElement<?>>> result =
                buildAsync(plans, infos, workers, metrics, started, trustImmutableBenchmarkInfos, ingredientManager, warmupGeneration);
        if (profile) {
            // Build time is reported as 0 here because only setup has finished; the total time is
            // reported later by reportIndexReady through indexBuildReady.
            SearchDiagnostics.indexBuild(metrics.foregroundEntries(), prefixInfos.size(), metrics.setupNanos, 0L, "QAPI-async");
        }
        return result;
    }

    /**
     * Benchmark hook equivalent to the public two-argument build.
     */
    static List<PrefixedSearchable<IListElementInfo<?>, IListElement<?>>> buildForBenchmark(
            List<PrefixInfo<IListElementInfo<?>, IListElement<?>>> prefixInfos,
            Collection<IListElementInfo<?>> infos
    ) {
        return build(prefixInfos, infos, null, false);
    }

    /**
     * Benchmark hook that treats every info class as worker-safe. This also makes the '#' prefix
     * async without an ItemStack helper, and skips the ItemStack classification of infos.
     */
    static List<PrefixedSearchable<IListElementInfo<?>, IListElement<?>>> buildForSearchBenchmark(
            List<PrefixInfo<IListElementInfo<?>, IListElement<?>>> prefixInfos,
            Collection<IListElementInfo<?>> infos
    ) {
        return build(prefixInfos, infos, null, true);
    }

    /**
     * Blocks until each deferred storage in the list is done; storages that are not deferred were
     * built synchronously and need no wait. The interrupt flag is restored before rethrowing so
     * callers still see it. A deferred storage that finished without an index fails the benchmark.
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
     * Non-blocking counterpart of awaitReadyForBenchmark. It returns true when no deferred storage
     * in the list reports a missing index, and an empty list also gives true.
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
     * Builds every prefix in order on the calling thread, each with a fresh builder. A disabled
     * prefix still yields a storage, built from an empty builder, so the result always has one
     * entry per prefix info, in the same order.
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
            // putIfNotBlank trims each string and skips blank ones; only accepted strings count as
            // entries in the metrics.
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
     * Sets up every prefix and starts the background builds, returning as soon as setup ends.
     * storageByIndex is filled for every plan: disabled and non-async plans get finished storages,
     * while background plans get a DeferredSearchStorage that buildShard and completeWorks fill
     * later.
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
        // maxParallelism already comes from effectiveWorkerCount, which applies the same processor
        // cap, so this keeps the value within the available processors minus one.
        int workers = workerCount(maxParallelism);
        // Shards per prefix never exceed workers. completeWorks relies on this when it sizes its
        // per-prefix shard table by workers.
        int shardsPerPrefix = shardCount(workers, infos.size());
        // With pipelining, each prefix is submitted as its own parallel request as soon as it is
        // set up, and is tracked in buildFutures. Without it, all shard tasks collect in
        // shardBuilds and go out in one request after the loop.
        boolean pipelineBuilds = Boolean.parseBoolean(System.getProperty("jeirewired.indexPipeline", "true"));
        // Starting a new generation makes isCurrentGeneration false for tick builds queued by an
        // earlier call, so those builds cancel themselves on their next slice.
        long tickBuildGeneration = ClientTickSearchBuildQueue.beginGeneration();
        // Client-tick extraction needs pipelining, because tick builds report through
        // buildFutures, which exists only when pipelineBuilds is true.
        boolean deferUnsafeExtraction = pipelineBuilds && ClientTickSearchBuildQueue.isClientThread();
        // Indexed by the plan's position in prefixInfos, not by build order. This lets assemble
        // return storages in the caller's prefix order however the plans were reordered.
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
        // Tags can be read on workers when a real ItemStackHelper is available. They can also be
        // read there when benchmark infos are trusted, in which case workers call the prefix's own
        // getStrings.
        boolean canBuildTagsAsync = trustImmutableBenchmarkInfos || itemStackTagHelper != null;
        // True whenever some plan will be built in the background; the caller only reaches here
        // with at least one async-safe plan.
        boolean needsSourceSnapshot = plans.stream().anyMatch(plan -> plan.enabled() && plan.asyncSafe());
        long stageStarted = metrics == null ? 0L : System.nanoTime();
        // The snapshot is null when no info has the exact ListElementInfo class and benchmark
        // trust is off. safeSourceInfos is then null, and every prefix is extracted on the calling
        // thread or on client ticks.
        SourceInfoSnapshot sourceInfoSnapshot = needsSourceSnapshot ? snapshotBuiltInInfos(infos, trustImmutableBenchmarkInfos) : null;
        if (metrics != null) {
            sourceSnapshotNanos = System.nanoTime() - stageStarted;
        }
        List<IListElementInfo<?>> allSourceInfos = sourceInfoSnapshot == null ? null : sourceInfoSnapshot.allInfos();
        List<IListElementInfo<?>> safeSourceInfos = sourceInfoSnapshot == null ? null : sourceInfoSnapshot.workerSafeInfos();
        stageStarted = metrics == null ? 0L : System.nanoTime();
        // Splits the snapshot into shardsPerPrefix contiguous ranges. Within each range it
        // separates worker-safe infos from the others, and adds an ItemStack/non-ItemStack split
        // for tag extraction.
        ShardedSourceInfoSnapshot shardedSourceInfos = sourceInfoSnapshot == null
                ? null
                : shardSourceInfos(sourceInfoSnapshot, shardsPerPrefix, itemStackTagHelper, trustImmutableBenchmarkInfos);
        if (metrics != null) {
            sourceShardingNanos = System.nanoTime() - stageStarted;
        }
        List<PrefixPlan> buildOrder = plans;
        // Reordering changes only the order of setup and submission. With no snapshot, the plans
        // are processed in the order given.
        if (safeSourceInfos != null) {
            // Build order: the unprefixed plan, then immutable-source and async tag prefixes,
            // then the remaining prefixes with the tooltip prefix ahead of the others.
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
            // Two passes over the remaining plans: the first picks only '$', the second everything
            // else. Together with the two loops above, each plan lands in exactly one group, so
            // reordered has the same size as plans.
            for (boolean tooltips : new boolean[]{true, false}) {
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
            // A disabled prefix gets an empty storage from its unused primary builder.
            if (!plan.enabled()) {
                storageByIndex[plan.index()] = plan.primaryBuilder().build();
                continue;
            }
            // A prefix whose builder cannot run on workers is filled and built synchronously on
            // this thread.
            if (!plan.asyncSafe()) {
                storageByIndex[plan.index()] = buildPlanSerial(plan, infos, metrics);
                continue;
            }

            // '#' is handled like an immutable-source prefix only when tags can be built off the
            // client thread.
            boolean isSafeTagPrefix = plan.prefixInfo().getPrefix() == '#' && canBuildTagsAsync;
            // Client-tick extraction is considered when running on the client thread and the
            // prefix cannot read everything from the snapshot. That is the case when there is no
            // snapshot, when some infos are not plain ListElementInfo, or when the prefix is
            // neither an immutable-source prefix nor a safe tag prefix. Example: '$' on the client
            // thread always qualifies, while '&' qualifies only if some info is not worker-safe.
            boolean requiresClientExtraction = deferUnsafeExtraction
                    && (sourceInfoSnapshot == null
                    || !sourceInfoSnapshot.allWorkerSafe()
                    || !supportsImmutableSourcePrefix(plan.prefixInfo().getPrefix())
                    && !isSafeTagPrefix);
            // deferClientExtraction makes the final choice. Candidates it rejects fall through to
            // the snapshot or inline paths below.
            if (requiresClientExtraction && deferClientExtraction(plan.prefixInfo())) {
                // Without a snapshot, a copy of the infos is taken so the tick build sees a fixed
                // list across ticks.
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
                // A null tick build means some builder is not async-capable, so the plan continues
                // down the other paths.
                if (tickBuild != null) {
                    // Warmup receives the tooltip collection future only for '$' in ENABLED mode.
                    // That future completes once tick extraction stops, normally or with an Error.
                    if (plan.prefixInfo().getPrefix() == '$'
                            && "ENABLED".equals(prefixModeName(plan.prefixInfo()))) {
                        SearchWarmup.registerTooltipCollection(tickBuild.collectionDone);
                    }
                    // The deferred storage is published now. The tick build later submits the
                    // shard builds itself and completes the future added to buildFutures.
                    storageByIndex[plan.index()] = tickBuild.deferred();
                    buildFutures.add(tickBuild.completion());
                    ClientTickSearchBuildQueue.enqueue(tickBuildGeneration, tickBuild);
                    continue;
                }
            }

            // Snapshot path for prefixes whose strings workers can read directly. Worker-safe
            // infos are extracted inside buildShard; only the rest is extracted here, into
            // per-shard fallback data that travels with each shard.
            if (safeSourceInfos != null
                    && (supportsImmutableSourcePrefix(plan.prefixInfo().getPrefix()) || isSafeTagPrefix)) {
                ArrayList<ShardInput> inputs = new ArrayList<>(shardsPerPrefix);
                String[][] fallbackKeys = new String[shardsPerPrefix][];
                Object[][] fallbackValues = new Object[shardsPerPrefix][];
                int[] fallbackSizes = new int[shardsPerPrefix];
                stageStarted = metrics == null ? 0L : System.nanoTime();
                // For '@', the lookup table comes from snapshotModNameStrings, which returns null,
                // so every shard input carries a null table.
                Map<ModSearchKey, List<String>> modNameStrings = plan.prefixInfo().getPrefix() == '@'
                        ? snapshotModNameStrings(plan.prefixInfo(), safeSourceInfos)
                        : null;
                if (metrics != null && plan.prefixInfo().getPrefix() == '@') {
                    modNameSnapshotNanos += System.nanoTime() - stageStarted;
                }
                // Recorded per prefix so that buildShard picks LimitedGramSearchStorage for
                // LimitedStringStorageBuilder prefixes and BakedGramSearchStorage otherwise.
                boolean limitDuplicateStrings = limitsDuplicateStrings(plan.primaryBuilder());
                stageStarted = metrics == null ? 0L : System.nanoTime();
                for (int shard = 0; shard < shardsPerPrefix; shard++) {
                    // When tags are classified, workers get only the ItemStack infos for '#'.
                    // Worker-safe infos that are not ItemStacks are extracted in the loop below
                    // instead.
                    List<IListElementInfo<?>> shardInfos = isSafeTagPrefix && itemStackTagHelper != null && !trustImmutableBenchmarkInfos
                            ? shardedSourceInfos.itemStackTagInfos().get(shard)
                            : shardedSourceInfos.workerSafeInfos().get(shard);
                    ShardBuffer fallbackBuffer = new ShardBuffer();
                    // Infos that are not plain ListElementInfo are read on this thread. In the
                    // all-worker-safe case these shard lists are empty.
                    for (IListElementInfo<?> info : shardedSourceInfos.nonWorkerSafeInfos().get(shard)) {
                        addStrings(fallbackBuffer, plan.prefixInfo().getStrings(info), info.getElement());
                    }
                    if (isSafeTagPrefix && itemStackTagHelper != null && !trustImmutableBenchmarkInfos) {
                        for (IListElementInfo<?> info : shardedSourceInfos.nonItemStackTagInfos().get(shard)) {
                            addStrings(fallbackBuffer, plan.prefixInfo().getStrings(info), info.getElement());
                        }
                    }
                    // An empty fallback becomes null, and the matching slots in the fallback
                    // arrays stay null with size 0.
                    ShardData fallbackData = fallbackBuffer.size == 0
                            ? null
                            : new ShardData(shard, fallbackBuffer.keys, fallbackBuffer.values, fallbackBuffer.size);
                    if (fallbackData != null) {
                        fallbackKeys[shard] = fallbackData.keys();
                        fallbackValues[shard] = fallbackData.values();
                        fallbackSizes[shard] = fallbackData.size();
                        if (metrics != null) {
                            // Counted here only as foreground entries. The total and per-prefix
                            // counts are added when buildShard extracts the shard, because the
                            // fallback is copied into the extracted data.
                            metrics.addForegroundEntries(fallbackData.size());
                        }
                    }
                    // The shard input always carries the prefix as sourcePrefix, so buildShard
                    // takes the extraction path even when shardInfos is empty.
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

                // The overlay becomes the mutable part of the finished ShardedSearchStorage. If it
                // cannot be built async, the whole prefix is built serially before any shard task
                // exists, so the primary builder is still empty.
                ISearchStorageBuilder<IListElement<?>> overlayBuilder = plan.prefixInfo().createStorageBuilder();
                if (!supportsAsyncBuilder(overlayBuilder)) {
                    storageByIndex[plan.index()] = buildPlanSerial(plan, infos, metrics);
                    continue;
                }
                // The deferred storage receives the same source shards, mod table, helper and
                // fallback arrays that the shard inputs use.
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
                // The work is added before its tasks are checked, and is removed again below if
                // any shard builder is not async-capable.
                PrefixBuildWork work = new PrefixBuildWork(plan, deferred, overlayBuilder.build(), List.copyOf(inputs), metrics);
                works.add(work);
                ArrayList<ShardBuild> prefixTasks = new ArrayList<>(inputs.size());
                boolean primaryUsed = false;
                // The first shard reuses the primary builder and later shards get fresh ones, so
                // no builder is shared between shards built concurrently.
                for (ShardInput input : inputs) {
                    ISearchStorageBuilder<IListElement<?>> builder;
                    if (!primaryUsed) {
                        builder = plan.primaryBuilder();
                        primaryUsed = true;
                    } else {
                        builder = plan.prefixInfo().createStorageBuilder();
                    }
                    // One unsupported builder drops all tasks for this prefix; the size check
                    // below then routes the prefix to buildPlanSerial.
                    if (!supportsAsyncBuilder(builder)) {
                        prefixTasks.clear();
                        break;
                    }
                    prefixTasks.add(new ShardBuild(
                            plan.index(),
                            input,
                            builder,
                            limitDuplicateStrings,
                            metrics
                    ));
                }
                // inputs has one entry per shard, including shards with no infos, so a full task
                // list has exactly shardsPerPrefix entries.
                if (prefixTasks.size() != inputs.size()) {
                    // The tasks were never submitted, so the primary builder is still empty and
                    // can be filled serially.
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

            // A snapshot exists, but this prefix needs its own getStrings. buildSnapshotPrefix
            // extracts its strings on this thread from the snapshot and shards them by key hash.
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
            // No snapshot: the same hash-sharded extraction runs directly over the caller's infos.
            long prefixStarted = metrics == null ? 0L : System.nanoTime();
            ShardBuffer[] buffers = new ShardBuffer[shardsPerPrefix];
            int initialShardCapacity = shardInitialCapacity(infos.size(), shardsPerPrefix);
            for (int i = 0; i < shardsPerPrefix; i++) {
                buffers[i] = new ShardBuffer(initialShardCapacity);
            }
            int totalEntries = 0;
            // Extract the strings on this thread and distribute them over the shards by key hash.
            for (IListElementInfo<?> info : infos) {
                Collection<String> strings = plan.prefixInfo().getStrings(info);
                IListElement<?> element = info.getElement();
                for (String string : strings) {
                    String trimmed = string.trim();
                    if (!trimmed.isEmpty()) {
                        // Sharding by the hash of the trimmed string keeps equal keys in the same
                        // shard. Example with 4 shards: a key whose hashCode is 0x40000000 lands
                        // in shard 2.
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
            // Nothing to index: the primary builder is built empty and no deferred storage is
            // created.
            if (totalEntries == 0) {
                storageByIndex[plan.index()] = plan.primaryBuilder().build();
            } else {
                ArrayList<ShardBuild> prefixTasks = new ArrayList<>(data.size());
                ArrayList<ShardInput> inputs = new ArrayList<>(data.size());
                boolean safe = true;
                boolean primaryUsed = false;
                // Only non-empty shards get a task. Each keeps its original shard index, so
                // completeWorks and the deferred storage line up with the keys, values and sizes
                // arrays.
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
                    prefixTasks.add(new ShardBuild(plan.index(), input, builder, limitsDuplicateStrings(plan.primaryBuilder()), metrics));
                }
                // When a builder is not async-capable, the already extracted shard data is
                // replayed into the primary builder in shard order and built here.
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
                // This deferred storage is built from the raw shard arrays, including the empty
                // shards, rather than from source infos.
                DeferredSearchStorage<IListElement<?>> deferred =
                        new DeferredSearchStorage<>(keys, values, sizes);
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
            // Stage time here covers only calling-thread work. buildShard adds no time for these
            // shards because their inputs have no source prefix.
            if (metrics != null) {
                metrics.addStage(plan.index(), System.nanoTime() - prefixStarted);
            }
        }

        if (metrics != null) {
            // Setup time ends here; background builds may still be running.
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
            // The readiness callback runs once every per-prefix future is done. If any future
            // completes exceptionally or is cancelled, as a cancelled tick build's does, neither
            // readiness nor prefix timings are reported for this build. usedFallback is true when
            // any prefix ended through the serial retry or a failed tick extraction. join cannot
            // block here, because all the futures are complete.
            if (!buildFutures.isEmpty()) {
                CompletableFuture.allOf(buildFutures.toArray(CompletableFuture[]::new))
                        .whenComplete((ignored, failure) -> {
                            if (failure == null) {
                                boolean usedFallback = buildFutures.stream().anyMatch(CompletableFuture::join);
                                reportIndexReady(metrics, overallStarted, usedFallback, warmupGeneration);
                                logPlanPrefixStages(plans, metrics);
                            }
                        });
            } else {
                // Nothing ran in the background, so readiness is reported immediately.
                reportIndexReady(metrics, overallStarted, false, warmupGeneration);
                logPlanPrefixStages(plans, metrics);
            }
        } else if (!shardBuilds.isEmpty()) {
            // Non-pipelined: one request carries every shard task across all prefixes. Every work
            // is passed along so that completeWorks can complete each deferred storage.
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
        // Returned before the background builds finish; the deferred storages complete later.
        return assemble(plans, storageByIndex);
    }

    /**
     * Prepares a tick-driven build with one async-capable builder per shard, the primary builder
     * first, plus an overlay. It returns null as soon as any builder is unsupported, before any
     * deferred storage or future is created.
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
        // The deferred storage gets the same contiguous ranges that runSlice uses through
        // sourceInfoShard, so info i falls in the same shard in both.
        DeferredSearchStorage<IListElement<?>> deferred = new DeferredSearchStorage<>(
                plan.prefixInfo(),
                splitInfos(infos, shardCount)
        );
        CompletableFuture<Boolean> completion = new CompletableFuture<>();
        // Timing starts now, so the prefix's stage time includes the wait for client ticks.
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
     * Splits the infos into contiguous ranges with shardBoundary. Example: 10 infos in 3 shards
     * give [0,4), [4,7) and [7,10). The ranges are subList views of infos.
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
     * Extracts one prefix's strings a slice at a time on client ticks, then hands the filled
     * buffers to submitAsyncBuild. nextInfo is the only progress state, and only runSlice changes
     * it.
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
         * Completed when extraction stops, so tooltip warmup can wait on collection separately
         * from the index build.
         */
        private final CompletableFuture<Void> collectionDone = new CompletableFuture<>();
        private final BuildMetrics metrics;
        private final long prefixStarted;
        /**
         * One buffer per shard, filled by runSlice and read by finishBuild. The same shard index
         * selects the builder in builders.
         */
        private final ShardBuffer[] buffers;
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
            return this.deferred;
        }

        private CompletableFuture<Boolean> completion() {
            return this.completion;
        }

        /**
         * Processes infos until the deadline passes, but always at least one per call, so progress
         * is made even when the deadline has already expired. Returns false while infos remain,
         * and true once the build is finished, handed off, failed or cancelled.
         */
        @Override
        public boolean runSlice(long deadlineNanos) {
            // A newer build has started, so this one is abandoned before doing any work.
            if (!ClientTickSearchBuildQueue.isCurrentGeneration(this.generation)) {
                cancel();
                return true;
            }
            try {
                boolean processed = false;
                while (this.nextInfo < this.infos.size() && (!processed || System.nanoTime() < deadlineNanos)) {
                    int infoIndex = this.nextInfo++;
                    IListElementInfo<?> info = this.infos.get(infoIndex);
                    IListElement<?> element = info.getElement();
                    // Choosing the buffer by position matches the contiguous ranges given to the
                    // deferred storage through splitInfos.
                    ShardBuffer buffer = this.buffers[sourceInfoShard(infoIndex, this.infos.size(), this.buffers.length)];
                    for (String string : this.deferred.sourceStrings(info)) {
                        String trimmed = string.trim();
                        if (!trimmed.isEmpty()) {
                            buffer.add(trimmed, element);
                        }
                    }
                    processed = true;
                }
                if (this.nextInfo < this.infos.size()) {
                    return false;
                }
                // The generation is checked again after the last slice, so a build superseded
                // during collection is not submitted.
                if (!ClientTickSearchBuildQueue.isCurrentGeneration(this.generation)) {
                    cancel();
                    return true;
                }
                this.collectionDone.complete(null);
                finishBuild();
            } catch (RuntimeException | LinkageError exception) {
                this.collectionDone.complete(null);
                this.deferred.finishWithoutIndex();
                SearchDiagnostics.indexClientBuildFailure(this.plan.prefixInfo().toString(), exception);
                this.completion.complete(true);
            } catch (Error error) {
                this.collectionDone.completeExceptionally(error);
                throw error;
            }
            return true;
        }

        /**
         * Turns the collected buffers into shard tasks. The shard inputs carry no source prefix,
         * so buildShard does not count these entries again; they are recorded here instead.
         */
        private void finishBuild() {
            ArrayList<ShardBuild> shardBuilds = new ArrayList<>(this.buffers.length);
            ArrayList<ShardInput> inputs = new ArrayList<>(this.buffers.length);
            int entries = 0;
            boolean limitDuplicateStrings = SearchIndexBuilder.limitsDuplicateStrings(this.plan.primaryBuilder());
            for (int shard = 0; shard < this.buffers.length; shard++) {
                ShardBuffer buffer = this.buffers[shard];
                if (buffer.size == 0) continue;
                entries += buffer.size;
                ShardData data = new ShardData(shard, buffer.keys, buffer.values, buffer.size);
                ShardInput input = new ShardInput(shard, data, null, null, null, null);
                inputs.add(input);
                shardBuilds.add(new ShardBuild(this.plan.index(), input, this.builders.get(shard),
                        limitDuplicateStrings, this.metrics));
            }
            if (this.metrics != null) {
                this.metrics.addEntries(this.plan.index(), entries);
                this.metrics.addStage(this.plan.index(), System.nanoTime() - this.prefixStarted);
            }
            // Every buffer was empty, so the deferred storage is completed with an empty storage
            // from the first builder and no background work runs.
            if (shardBuilds.isEmpty()) {
                this.deferred.complete(this.builders.get(0).build());
                this.completion.complete(false);
                return;
            }
            PrefixBuildWork work = new PrefixBuildWork(this.plan, this.deferred, this.overlay,
                    List.copyOf(inputs), this.metrics);
            // The prefix completion follows the async build. On success it takes the build's
            // fallback flag; on failure the deferred storage is first finished without an index
            // and the failure is passed on.
            SearchIndexBuilder.submitAsyncBuild(shardBuilds, List.of(work), this.prefixCount, this.workers,
                    "jei-search-index-" + this.plan.index())
                    .whenComplete((fallback, failure) -> {
                        if (failure == null) {
                            this.completion.complete(fallback);
                        } else {
                            this.deferred.finishWithoutIndex();
                            this.completion.completeExceptionally(failure);
                        }
                    });
        }

        /**
         * Stops the build at any point. Cancelling completion makes the allOf in buildAsync fail,
         * so no readiness is reported for the superseded build.
         */
        @Override
        public void cancel() {
            this.collectionDone.complete(null);
            this.deferred.finishWithoutIndex();
            this.completion.cancel(false);
        }
    }

    /**
     * Fills the plan's primary builder with every trimmed, non-blank string and builds it on the
     * calling thread. Callers use it only while the primary builder is still empty.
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
     * Runs the shard builds through a QuantifiedAPI parallel request. The returned future
     * completes with false on success, or with true when the serial retry had to be used. A
     * failure to start the request, a failed request, or a failure while completing the works all
     * lead to scheduleFallback; the future fails only if that retry fails too.
     */
    private static CompletableFuture<Boolean> submitAsyncBuild(
            List<ShardBuild> shardBuilds,
            List<PrefixBuildWork> works,
            int prefixCount,
            int workers,
            String taskName
    ) {
        CompletableFuture<Boolean> completion = new CompletableFuture<>();
        // Maps each prefix index to its deferred storage so that every shard can publish its
        // storage as soon as it is built. Every ShardBuild passed in belongs to one of these
        // works.
        Map<Integer, DeferredSearchStorage<IListElement<?>>> deferredByPrefix = new HashMap<>();
        for (PrefixBuildWork work : works) {
            deferredByPrefix.put(work.plan().index(), work.deferred());
        }
        final CompletableFuture<ArrayList<BuiltShard>> future;
        try {
            ParallelRequest request = QuantifiedAPI.parallel("jeirewired", taskName)
                    .maxParallelism(workers);

            // Each shard is built inside the mapping function and wrapped in an already completed
            // future.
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
        // On success, every work's deferred storage receives its ShardedSearchStorage before the
        // future completes with false.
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
     * Logs the failure, then rebuilds every shard of every work with fresh builders, leaving the
     * builders of the failed attempt untouched. The retry is submitted as CPU work and falls back
     * to the common pool if that submission throws. If both submissions fail, every deferred
     * storage is finished without an index.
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
                        built.add(buildShard(new ShardBuild(
                                work.plan().index(),
                                shard,
                                builder,
                                limitsDuplicateStrings(work.plan().primaryBuilder()),
                                work.metrics()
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
            QapiCpuWork.submit("jei-index-retry", retry).whenComplete((ignored, fallbackFailure) -> {
                // Handles failures that escape the runnable's own catch, such as Errors.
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
     * Places each built shard by prefix and shard index, then completes every work's deferred
     * storage with its shards in input order plus the overlay. The table is workers wide, which
     * holds because shard indices stay below shardsPerPrefix, which is itself at most workers. A
     * missing shard throws, and submitAsyncBuild turns that into a fallback.
     */
    private static void completeWorks(List<BuiltShard> built, List<PrefixBuildWork> works, int prefixCount, int workers) {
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
     * Builds one shard on whichever thread runs it, and publishes it to the deferred storage
     * before returning.
     */
    private static BuiltShard buildShard(ShardBuild shard, DeferredSearchStorage<IListElement<?>> deferred) {
        ShardInput input = shard.input();
        // Metrics are taken only for shards extracted here; shards with carried data were already
        // counted by the thread that extracted them.
        long started = shard.metrics() != null && input.sourcePrefix() != null ? System.nanoTime() : 0L;
        // A shard with a source prefix is extracted here from its source infos, together with
        // any data it carries; a shard without one uses its carried data as is.
        ShardData data = input.sourcePrefix() != null
                ? extractSourceShard(input)
                : input.data();
        ISearchStorage<IListElement<?>> storage;
        // With the custom gram index on, which is the default, the builder is not used at all and
        // the storage is built straight from the arrays. Otherwise the entries are replayed into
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
        deferred.publishShard(input.shardIndex(), storage);
        if (started != 0L) {
            shard.metrics().addEntries(shard.prefixIndex(), data.size());
            shard.metrics().addStage(shard.prefixIndex(), System.nanoTime() - started);
        }
        return new BuiltShard(shard.prefixIndex(), input.shardIndex(), storage);
    }

    /**
     * Fallback entries come first, then the strings from the shard's source infos. The initial
     * capacity allows one entry per info plus the fallback size, and the buffer grows if an info
     * yields several strings.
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
     * Trims each string and keeps only non-empty ones, matching putIfNotBlank.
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
     * The values arrays are filled only by ShardBuffer.add with IListElement values, so this cast
     * holds.
     */
    private static IListElement<?> elementAt(Object[] values, int index) {
        return (IListElement<?>) values[index];
    }

    /**
     * Gives the collected results as a mutable ArrayList of their own.
     */
    private static ArrayList<BuiltShard> copyResults(List<BuiltShard> results) {
        return new ArrayList<>(results);
    }

    /**
     * Returns whether an entry was added; callers use the result to count entries.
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
     * Maps a hash into [0, workers) by scaling the non-negative 31-bit hash: (hash & 0x7fffffff) *
     * workers >>> 31. Example with 4: hash 0x40000000 gives 2, and hash -1 becomes 0x7fffffff and
     * gives 3. The long arithmetic keeps the product from overflowing.
     */
    private static int shardFor(String key, int workers) {
        return (int) ((((long) key.hashCode() & 0x7fff_ffffL) * workers) >>> 31);
    }

    /**
     * Twice the rounded-up share of infos per shard, clamped to [64, 65,536]. Example: 10,000
     * infos over 4 shards give 2,500 * 2 = 5,000, while 100 infos give 50, which is raised to 64.
     */
    private static int shardInitialCapacity(int infoCount, int shardCount) {
        long perShard = ((long) infoCount + shardCount - 1L) / shardCount;
        return (int) Math.min(65_536L, Math.max(64L, perShard * 2L));
    }

    /**
     * Caps parallelism at one less than the processor count, and never below 1. Example: 8
     * processors and a request of 8 give 7.
     */
    private static int workerCount(int maxParallelism) {
        return Math.min(maxParallelism, Math.max(1, Runtime.getRuntime().availableProcessors() - 1));
    }

    /**
     * A positive jeirewired.indexWorkers system property replaces the size-based default, but is
     * still capped by workerCount.
     */
    static int effectiveWorkerCount(int itemCount) {
        int requested = Integer.getInteger("jeirewired.indexWorkers", 0);
        if (requested > 0) {
            return workerCount(requested);
        }
        return workerCount(itemCount < LARGE_INDEX_CUTOFF ? SMALL_INDEX_PARALLELISM : MAX_PARALLELISM);
    }

    /**
     * Default shards follow the same size split as workers. jeirewired.indexShardsPerPrefix can
     * override the default, clamped to [1, workers]. Example: 6 workers and 10,000 items give
     * min(4, 6) = 4, and a request of 12 gives 6.
     */
    static int shardCount(int workers, int itemCount) {
        int defaultShards = itemCount < LARGE_INDEX_CUTOFF
                ? Math.min(SMALL_INDEX_PARALLELISM, workers)
                : Math.min(MAX_PARALLELISM, workers);
        int requested = Integer.getInteger("jeirewired.indexShardsPerPrefix", defaultShards);
        return Math.min(workers, Math.max(1, requested));
    }

    /**
     * Copies the infos into an array once, so later stages work on a fixed, unmodifiable list.
     * When every info is worker-safe, the same list serves as both views and no per-index flags
     * are kept; otherwise a flag array marks each position. Returns null when no info is
     * worker-safe.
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
     * Assigns info i to shard floor(i * shardCount / size), the same contiguous split as
     * sourceInfoShard, and sorts it into that shard's worker-safe or other list. Worker-safe infos
     * are further split into ItemStack and non-ItemStack lists only when a tag helper exists and
     * trust is off; otherwise those lists stay empty. Every returned list has one entry per shard.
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
            // Example: 10 infos in 3 shards put indices 0-3, 4-6 and 7-9 into shards 0, 1 and 2.
            int shard = (int) ((long) index * shardCount / infos.size());
            IListElementInfo<?> info = infos.get(index);
            if (!source.workerSafe()[index]) {
                unsafe.get(shard).add(info);
                continue;
            }
            safe.get(shard).add(info);
            if (classifyItemStacks) {
                (isSafeItemStackTagInfo(info, itemStackTagHelper) ? itemStacks : nonItemStacks).get(shard).add(info);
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
     * All-safe variant: the shards are subList views of the snapshot, and there are no other
     * infos. The leading run of ItemStack infos is found first. If that run covers everything, the
     * ItemStack lists are the worker-safe lists themselves and the non-ItemStack lists are empty.
     * Otherwise each shard is classified, reusing the run's result for its first indices.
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
                // Counts the leading infos already confirmed, so the per-shard pass below does not
                // test them again.
                itemStackPrefixCount = index + 1;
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
        // When tags are not classified, both ItemStack lists are the empty per-shard lists;
        // buildAsync reads them only when classifying.
        List<List<IListElementInfo<?>>> itemStacks = allItemStacks
                ? safe
                : itemStackTagShards == null ? empty : List.copyOf(itemStackTagShards);
        List<List<IListElementInfo<?>>> nonItemStacks = allItemStacks || nonItemStackTagShards == null
                ? empty
                : List.copyOf(nonItemStackTagShards);
        return new ShardedSourceInfoSnapshot(safe, empty, itemStacks, nonItemStacks);
    }

    /**
     * Rounded-up start of a shard's range: ceil(shard * size / shardCount). Example: size 10 in 3
     * shards gives 0, 4, 7 and 10.
     */
    private static int shardBoundary(int shard, int size, int shardCount) {
        return (int) ((((long) shard * size) + shardCount - 1) / shardCount);
    }

    /**
     * Inverse of shardBoundary: floor(index * shardCount / size) is the shard whose range holds
     * index. Out-of-range indices and shard counts below 1 are rejected, which also rules out size
     * 0.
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
    private static List<List<IListElementInfo<?>>> immutableShards(List<? extends List<IListElementInfo<?>>> shards) {
        ArrayList<List<IListElementInfo<?>>> result = new ArrayList<>(shards.size());
        for (List<IListElementInfo<?>> shard : shards) {
            result.add(List.copyOf(shard));
        }
        return List.copyOf(result);
    }

    /**
     * Only the exact ListElementInfo class counts, not its subclasses, unless benchmark trust is
     * on.
     */
    static boolean isWorkerSafeInfoClass(Class<?> infoClass, boolean trustImmutableBenchmarkInfos) {
        return trustImmutableBenchmarkInfos || infoClass == ListElementInfo.class;
    }

    /**
     * The snapshot path sends these prefixes to workers regardless of tag support. sourceStrings
     * reads '\0' and '&' straight from ListElementInfo, and reads '@' through the prefix's
     * getStrings.
     */
    private static boolean supportsImmutableSourcePrefix(char prefix) {
        return prefix == '\0'
                || prefix == '&'
                || prefix == '@';
    }

    /**
     * Consulted only for plans that already qualify for client-tick extraction; a true result
     * sends the plan to the tick queue.
     */
    static boolean deferClientExtraction(PrefixInfo<?, ?> prefix) {
        // The tooltip prefix and any prefix not in ENABLED mode are extracted on client ticks.
        return prefix.getPrefix() == '$' || !"ENABLED".equals(prefixModeName(prefix));
    }

    /**
     * Returns the ItemStack helper only when its class is exactly ItemStackHelper. Any other
     * class, a null manager or an exception gives null, which disables worker-side tag extraction.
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
     * type is ItemStack.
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
     * Worker-side string source for a prefix. For exact ListElementInfo values it reads the
     * unprefixed names, the resource location string or the ItemStack tags directly; every other
     * case uses the prefix's own getStrings.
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
                return List.of(jeiInfo.getResourceLocation().toString());
            }
            if (prefix.getPrefix() == '#' && isSafeItemStackTagInfo(info, itemStackTagHelper)) {
                ItemStack itemStack = (ItemStack) jeiInfo.getTypedIngredient().getIngredient();
                return itemStackTagHelper.getTagStream(itemStack).map(ResourceLocation::toString).toList();
            }
        }
        return prefix.getStrings(info);
    }

    private static Map<ModSearchKey, List<String>> snapshotModNameStrings(
            PrefixInfo<IListElementInfo<?>, IListElement<?>> prefix,
            List<IListElementInfo<?>> infos
    ) {
        // No mod name table is precomputed.
        return null;
    }

    /**
     * Async-capable builders are the two native index builders, matched by exact class name, or a
     * LimitedStringStorageBuilder whose wrapped builder is one of them. Reflection failures count
     * as unsupported.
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

    private static boolean isNativeIndexBuilder(ISearchStorageBuilder<?> builder) {
        String name = builder.getClass().getName();
        return name.equals("mezz.jei.common.search.BakedSubstringIndexBuilder")
                || name.equals("mezz.jei.common.search.LuceneSearchStorageBuilder");
    }

    /**
     * Exact-class check; buildShard uses it to choose between LimitedGramSearchStorage and
     * BakedGramSearchStorage.
     */
    private static boolean limitsDuplicateStrings(ISearchStorageBuilder<?> builder) {
        return builder.getClass() == LimitedStringStorageBuilder.class;
    }

    /**
     * Any mode other than DISABLED, ENABLED included, counts as enabled.
     */
    private static boolean isDisabled(PrefixInfo<?, ?> prefixInfo) {
        return "DISABLED".equals(prefixModeName(prefixInfo));
    }

    /**
     * Reads the mode reflectively and returns the name of its enum constant. A missing method, a
     * non-enum result or an invocation failure throws IllegalStateException.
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
     * setAccessible can throw a RuntimeException when access is refused; that and a missing field
     * both yield null.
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
     * Per-prefix diagnostics for the serial paths; metrics must be non-null.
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
     * Per-prefix diagnostics for the async path, in the original prefix order. It does nothing
     * without metrics.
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
     * Warmup always learns that the index is ready. Diagnostics also receive the total entry
     * count, the time elapsed since the build started, and whether a fallback was used.
     */
    private static void reportIndexReady(BuildMetrics metrics, long started, boolean fallback, long warmupGeneration) {
        SearchWarmup.indexReady(warmupGeneration);
        if (metrics != null) {
            SearchDiagnostics.indexBuildReady(metrics.entries(), System.nanoTime() - started, fallback);
        }
    }

    /**
     * Pairs each plan with its storage in plan order, which is the prefixInfos order.
     */
    private static List<PrefixedSearchable<IListElementInfo<?>, IListElement<?>>> assemble(
            List<PrefixPlan> plans,
            ISearchStorage<?>[] storageByIndex
    ) {
        ArrayList<PrefixedSearchable<IListElementInfo<?>, IListElement<?>>> result = new ArrayList<>(plans.size());
        for (PrefixPlan plan : plans) {
            @SuppressWarnings("unchecked")
            ISearchStorage<IListElement<?>> storage =
                    (ISearchStorage<IListElement<?>>) storageByIndex[plan.index()];
            result.add(new PrefixedSearchable<>(storage, plan.prefixInfo()));
        }
        return result;
    }

    /**
     * Extracts the prefix's strings on the calling thread inside a TooltipSearchTokens batch,
     * which the try block closes even if extraction throws, and shards them by key hash. It
     * returns a finished storage when nothing was extracted or a builder is not async-capable.
     * Otherwise it registers a work and its shard tasks and returns the deferred storage. Each
     * return reports timing details through indexPrefixSetupDetail when metrics are on.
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
     * index is the position in prefixInfos. primaryBuilder is created once per plan and is used by
     * at most one consumer.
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
     * workerSafe holds per-index flags and is null when allWorkerSafe is true; in that case
     * workerSafeInfos equals allInfos.
     */
    private record SourceInfoSnapshot(
            List<IListElementInfo<?>> allInfos,
            List<IListElementInfo<?>> workerSafeInfos,
            boolean[] workerSafe,
            boolean allWorkerSafe
    ) {
    }

    /**
     * Each list holds one entry per shard. The ItemStack lists carry infos only when tags are
     * classified.
     */
    private record ShardedSourceInfoSnapshot(
            List<List<IListElementInfo<?>>> workerSafeInfos,
            List<List<IListElementInfo<?>>> nonWorkerSafeInfos,
            List<List<IListElementInfo<?>>> itemStackTagInfos,
            List<List<IListElementInfo<?>>> nonItemStackTagInfos
    ) {
    }

    /**
     * One background-built prefix: its deferred storage, the overlay that becomes the mutable
     * part, and the shard inputs used both by the first attempt and by the serial retry.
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
     * The arrays can be longer than size; only the first size entries are valid.
     */
    private record ShardData(int shardIndex, String[] keys, Object[] values, int size) {
    }

    /**
     * With a null sourcePrefix, data is the shard's full content. Otherwise buildShard extracts
     * sourceInfos with that prefix and places data, which may be null, in front.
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
     * Each shard task holds a builder of its own, and limitDuplicateStrings chooses which gram
     * storage buildShard creates.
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
     * Growable parallel key and value arrays that stay aligned index by index. The arrays are
     * handed out directly to ShardData and to deferred storages, so a buffer is not added to after
     * that.
     */
    private static final class ShardBuffer {
        private String[] keys;
        private Object[] values;
        private int size;

        private ShardBuffer() {
            this(64);
        }

        private ShardBuffer(int initialCapacity) {
            // The floor of 16 keeps growth working: with a capacity of 1, size + size/2 would
            // equal size and the array would never grow.
            int capacity = Math.max(16, initialCapacity);
            this.keys = new String[capacity];
            this.values = new Object[capacity];
        }

        private void add(String key, IListElement<?> value) {
            if (this.size == this.keys.length) {
                // Grows by half. Example: a full buffer of 64 becomes 96.
                int nextSize = this.size + (this.size >> 1);
                this.keys = Arrays.copyOf(this.keys, nextSize);
                this.values = Arrays.copyOf(this.values, nextSize);
            }
            this.keys[this.size] = key;
            this.values[this.size] = value;
            this.size++;
        }
    }

    /**
     * The counters are LongAdders because worker threads add shard entries and stage times
     * concurrently. setupNanos and buildNanos are plain fields written on the calling thread.
     */
    private static final class BuildMetrics {
        private final java.util.concurrent.atomic.LongAdder entries = new java.util.concurrent.atomic.LongAdder();
        private final java.util.concurrent.atomic.LongAdder foregroundEntries = new java.util.concurrent.atomic.LongAdder();
        private long setupNanos;
        private long buildNanos;
        private final java.util.concurrent.atomic.LongAdder[] prefixEntries;
        private final java.util.concurrent.atomic.LongAdder[] prefixStageNanos;

        private BuildMetrics(int prefixCount) {
            this.prefixEntries = new java.util.concurrent.atomic.LongAdder[prefixCount];
            this.prefixStageNanos = new java.util.concurrent.atomic.LongAdder[prefixCount];
            for (int i = 0; i < prefixCount; i++) {
                this.prefixEntries[i] = new java.util.concurrent.atomic.LongAdder();
                this.prefixStageNanos[i] = new java.util.concurrent.atomic.LongAdder();
            }
        }

        /**
         * Entries extracted on the calling thread count in the total, foreground and per-prefix
         * counters at once.
         */
        private void addEntry(int prefixIndex) {
            this.entries.increment();
            this.foregroundEntries.increment();
            this.prefixEntries[prefixIndex].increment();
        }

        private void addForegroundEntries(int count) {
            if (count > 0) {
                this.foregroundEntries.add(count);
            }
        }

        /**
         * Entries counted by background extraction or by tick builds go into the total and
         * per-prefix counters only.
         */
        private void addEntries(int prefixIndex, int count) {
            if (count > 0) {
                this.entries.add(count);
                this.prefixEntries[prefixIndex].add(count);
            }
        }

        private void addStage(int prefixIndex, long nanos) {
            this.prefixStageNanos[prefixIndex].add(nanos);
        }

        /**
         * Throws ArithmeticException if the sum exceeds the int range.
         */
        private int entries() {
            return Math.toIntExact(this.entries.sum());
        }

        private int foregroundEntries() {
            return Math.toIntExact(this.foregroundEntries.sum());
        }
    }

    /**
     * Search storage made of built shards plus a mutable storage that receives later puts. Queries
     * and element listings go to every shard, then to the mutable storage.
     */
    private static final class ShardedSearchStorage<T> implements ISearchStorage<T> {
        private final List<ISearchStorage<T>> shards;
        private final ISearchStorage<T> mutableStorage;
        /**
         * Cached result of getAllElements; each put clears it.
         */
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
            this.mutableStorage.getSearchResults(query, consumer);
        }

        @Override
        public void getAllElements(Consumer<Collection<T>> consumer) {
            List<Collection<T>> snapshot = this.allElementsSnapshot;
            if (snapshot != null) {
                for (Collection<T> elements : snapshot) {
                    consumer.accept(elements);
                }
                return;
            }

            // putCount is read before collecting, and the snapshot is cached only if no put
            // happened in the meantime. A listing that missed a concurrent put is therefore not
            // kept.
            int seenPutCount = this.putCount;
            ArrayList<Collection<T>> collected = new ArrayList<>(shards.size() + 1);
            for (ISearchStorage<T> shard : shards) {
                shard.getAllElements(collected::add);
            }
            this.mutableStorage.getAllElements(collected::add);
            snapshot = List.copyOf(collected);
            synchronized (this) {
                if (this.putCount == seenPutCount) {
                    this.allElementsSnapshot = snapshot;
                }
            }
            for (Collection<T> elements : snapshot) {
                consumer.accept(elements);
            }
        }

        /**
         * Synchronized with the cache check in getAllElements, so a put cannot slip in between the
         * count check and the storing of the cache.
         */
        @Override
        public synchronized void put(String key, T value) {
            this.mutableStorage.put(key, value);
            this.putCount++;
            this.allElementsSnapshot = null;
        }

        /**
         * Output takes the shape 'shards=2 [0] ... [1] ... mutable=...', with each part taken from
         * the inner storage's statistics.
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
