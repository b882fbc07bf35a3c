/*
 * Builds one search storage per prefix for an ingredient list, either serially on the calling
 * thread or as a sharded background build. build decides the path; buildAsync turns each prefix
 * into a PrefixPlan, extracts or snapshots its strings, splits them into shards and hands
 * ShardBuild tasks to a parallel request, while the caller at once receives DeferredSearchStorage
 * placeholders stored by prefix position. Each built shard is published into its deferred storage.
 * Once a prefix has all its shards, completeWorks wraps them in a ShardedSearchStorage together
 * with an overlay storage for later puts. Prefixes whose strings must be read on the client thread
 * are collected a slice at a time through the client tick queue before their shards are submitted.
 * A failure in the parallel path reruns every shard of the affected prefixes once through
 * scheduleFallback, and SearchWarmup hears that the index is ready either directly on serial
 * returns or after the background futures complete without failure.
 */
package org.galderen.jeirewired.neo2612.shared.jeirewired;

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

public final class SearchIndexBuilder {
    /**
     * The parallel path is tried only from this many infos upward; smaller lists always take the
     * serial path in build.
     */
    private static final int MIN_PARALLEL_ELEMENTS = 2048;
    private static final int MAX_PARALLELISM = 8;
    private static final int SMALL_INDEX_PARALLELISM = 4;
    /**
     * Below 32,000 infos the default worker and shard caps are SMALL_INDEX_PARALLELISM (4), from
     * 32,000 upward MAX_PARALLELISM (8); see effectiveWorkerCount and shardCount.
     */
    private static final int LARGE_INDEX_CUTOFF = 32_000;
    /**
     * Resolved once at class load and null when the reflective lookup fails, in which case
     * supportsAsyncBuilder answers false for every LimitedStringStorageBuilder.
     */
    private static final Field LIMITED_STORAGE_BUILDER_FIELD = findLimitedStorageBuilderField();
    /**
     * Null when PrefixInfo has no public getMode; prefixModeName then throws, so any build with at
     * least one prefix fails as soon as a mode is read.
     */
    private static final Method PREFIX_MODE_METHOD = findPrefixModeMethod();

    private SearchIndexBuilder() {
    }

    /**
     * Entry point without an ingredient manager: safeItemStackTagHelper yields null and benchmark
     * trust is off, so '#' tag prefixes never take the snapshot route and are built through the
     * other routes.
     */
    public static List<PrefixedSearchable<IListElementInfo<?>, IListElement<?>>> build(
        final List<PrefixInfo<IListElementInfo<?>, IListElement<?>>> prefixInfos,
        final Collection<IListElementInfo<?>> infos
    ) {
        return build(prefixInfos, infos, null, false);
    }

    /**
     * Same as the two-argument form, but the manager lets '#' tag strings be read on workers when
     * its item stack helper is exactly JEI's ItemStackHelper.
     */
    public static List<PrefixedSearchable<IListElementInfo<?>, IListElement<?>>> build(
        final List<PrefixInfo<IListElementInfo<?>, IListElement<?>>> prefixInfos,
        final Collection<IListElementInfo<?>> infos,
        final IIngredientManager ingredientManager
    ) {
        return build(prefixInfos, infos, ingredientManager, false);
    }

    /**
     * Core dispatcher. The parallel path needs the diagnostics switch, at least 2048 infos, at
     * least two prefixes and at least two workers; otherwise every prefix is built serially.
     * Example: 1,000 infos with five prefixes always go serial, while 40,000 infos on a
     * six-processor machine give workers = min(8, 6 - 1) = 5 and go parallel.
     */
    private static List<PrefixedSearchable<IListElementInfo<?>, IListElement<?>>> build(
        final List<PrefixInfo<IListElementInfo<?>, IListElement<?>>> prefixInfos,
        final Collection<IListElementInfo<?>> infos,
        final IIngredientManager ingredientManager,
        final boolean trustImmutableBenchmarkInfos
    ) {
        final boolean profile = SearchDiagnostics.enabled();
        final long started = profile ? System.nanoTime() : 0L;
        // Opened before any work so the same generation can be closed by indexReady on every
        // serial return, or later by reportIndexReady once the background shards finish.
        final long warmupGeneration = SearchWarmup.beginGeneration();
        // Derived from the info count, so it also decides between the 4 and 8 caps.
        final int workers = effectiveWorkerCount(infos.size());
        if (SearchDiagnostics.indexParallelEnabled()
            && infos.size() >= MIN_PARALLEL_ELEMENTS
            && prefixInfos.size() >= 2
            && workers >= 2) {
            final List<PrefixPlan> plans = new ArrayList<>(prefixInfos.size());
            boolean hasSafePrefix = false;
            // Each prefix gets its builder created here; it becomes the plan's primary builder,
            // used alone for serial routes or as the builder of the first shard.
            for (int index = 0; index < prefixInfos.size(); index++) {
                final PrefixInfo<IListElementInfo<?>, IListElement<?>> prefixInfo = prefixInfos.get(index);
                final ISearchStorageBuilder<IListElement<?>> builder = prefixInfo.createStorageBuilder();
                final boolean enabled = !isDisabled(prefixInfo);
                // A prefix counts as asyncSafe only when it is enabled and its builder is one of
                // the recognised native builders, directly or wrapped in
                // LimitedStringStorageBuilder.
                final boolean asyncSafe = enabled && supportsAsyncBuilder(builder);
                hasSafePrefix |= asyncSafe;
                plans.add(new PrefixPlan(index, prefixInfo, builder, enabled, asyncSafe));
            }
            // With no enabled async-capable prefix, sharding brings nothing, so the plans are
            // dropped and buildSerialDirect creates fresh builders from prefixInfos.
            if (!hasSafePrefix) {
                final BuildMetrics metrics = profile ? new BuildMetrics(prefixInfos.size()) : null;
                final List<PrefixedSearchable<IListElementInfo<?>, IListElement<?>>> result =
                    buildSerialDirect(prefixInfos, infos, metrics);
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
            // The async path returns immediately with deferred storages; readiness is signalled
            // later from buildAsync's completion callbacks, not here.
            final BuildMetrics metrics = profile ? new BuildMetrics(prefixInfos.size()) : null;
            final List<PrefixedSearchable<IListElementInfo<?>, IListElement<?>>> result =
                buildAsync(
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
                // Passes 0 as the build time because the background work is still running; the
                // full duration goes out through reportIndexReady.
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
        // Serial path whenever any of the parallel conditions above fails.
        final BuildMetrics metrics = profile ? new BuildMetrics(prefixInfos.size()) : null;
        final List<PrefixedSearchable<IListElementInfo<?>, IListElement<?>>> result =
            buildSerialDirect(prefixInfos, infos, metrics);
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

    /**
     * Package-level equivalent of the public two-argument build.
     */
    static List<PrefixedSearchable<IListElementInfo<?>, IListElement<?>>> buildForBenchmark(
        final List<PrefixInfo<IListElementInfo<?>, IListElement<?>>> prefixInfos,
        final Collection<IListElementInfo<?>> infos
    ) {
        return build(prefixInfos, infos, null, false);
    }

    /**
     * Passes true for trustImmutableBenchmarkInfos, which makes isWorkerSafeInfoClass accept every
     * info class and lets '#' go down the snapshot route without an ingredient manager; with no
     * helper, sourceStrings then reads tags through the prefix's own getStrings on the workers.
     */
    static List<PrefixedSearchable<IListElementInfo<?>, IListElement<?>>> buildForSearchBenchmark(
        final List<PrefixInfo<IListElementInfo<?>, IListElement<?>>> prefixInfos,
        final Collection<IListElementInfo<?>> infos
    ) {
        return build(prefixInfos, infos, null, true);
    }

    /**
     * Calls awaitReady on each deferred storage and then requires hasBuiltIndex; storages that are
     * not deferred were built synchronously and are skipped.
     */
    static void awaitReadyForBenchmark(final List<PrefixedSearchable<IListElementInfo<?>, IListElement<?>>> searchables) {
        for (final PrefixedSearchable<IListElementInfo<?>, IListElement<?>> searchable : searchables) {
            if (searchable.getSearchStorage() instanceof DeferredSearchStorage<?> deferred) {
                try {
                    deferred.awaitReady();
                } catch (final InterruptedException exception) {
                    // Restores the interrupt flag before converting the InterruptedException, so
                    // callers further up still see the interruption.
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
     * Non-blocking check: false as soon as one deferred storage has no built index; an empty list,
     * or one without deferred storages, gives true.
     */
    static boolean hasBuiltIndexesForBenchmark(
        final List<PrefixedSearchable<IListElementInfo<?>, IListElement<?>>> searchables
    ) {
        for (final PrefixedSearchable<IListElementInfo<?>, IListElement<?>> searchable : searchables) {
            if (searchable.getSearchStorage() instanceof DeferredSearchStorage<?> deferred && !deferred.hasBuiltIndex()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds every prefix on the calling thread with a fresh builder, trimming strings and
     * skipping blanks through putIfNotBlank. Disabled prefixes still get their empty built
     * storage, so the result always holds one searchable per prefix, in input order.
     */
    private static List<PrefixedSearchable<IListElementInfo<?>, IListElement<?>>> buildSerialDirect(
        final List<PrefixInfo<IListElementInfo<?>, IListElement<?>>> prefixInfos,
        final Collection<IListElementInfo<?>> infos,
        final BuildMetrics metrics
    ) {
        final long started = metrics == null ? 0L : System.nanoTime();
        final ArrayList<PrefixedSearchable<IListElementInfo<?>, IListElement<?>>> searchables = new ArrayList<>(prefixInfos.size());
        for (int prefixIndex = 0; prefixIndex < prefixInfos.size(); prefixIndex++) {
            final PrefixInfo<IListElementInfo<?>, IListElement<?>> prefixInfo = prefixInfos.get(prefixIndex);
            final long prefixStarted = metrics == null ? 0L : System.nanoTime();
            final ISearchStorageBuilder<IListElement<?>> builder = prefixInfo.createStorageBuilder();
            if (!isDisabled(prefixInfo)) {
                for (final IListElementInfo<?> info : infos) {
                    final Collection<String> strings = prefixInfo.getStrings(info);
                    final IListElement<?> element = info.getElement();
                    for (final String string : strings) {
                        if (putIfNotBlank(builder, string, element) && metrics != null) {
                            metrics.addEntry(prefixIndex);
                        }
                    }
                }
            }
            // Built immediately after filling, so every returned storage is complete when this
            // method returns.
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
     * Walks the plans in a reordered sequence and picks one of six routes per prefix: an empty
     * storage for disabled prefixes, a serial build when the builder is not async-capable,
     * client-tick collection, worker-side extraction from the snapshot, foreground extraction
     * through buildSnapshotPrefix, or foreground extraction without a snapshot. Storages are kept
     * by plan index, so assemble returns them in the original prefix order whatever the build
     * order.
     */
    private static List<PrefixedSearchable<IListElementInfo<?>, IListElement<?>>> buildAsync(
        final List<PrefixPlan> plans,
        final Collection<IListElementInfo<?>> infos,
        final int maxParallelism,
        final BuildMetrics metrics,
        final long overallStarted,
        final boolean trustImmutableBenchmarkInfos,
        final IIngredientManager ingredientManager,
        final long warmupGeneration
    ) {
        // maxParallelism already came from workerCount, so this gives the same value;
        // shardsPerPrefix never exceeds it, which completeWorks relies on when it sizes its table
        // by workers.
        final int workers = workerCount(maxParallelism);
        final int shardsPerPrefix = shardCount(workers, infos.size());
        // Pipelining is on by default: each prefix is submitted as its own parallel request as
        // soon as its setup is done. With the property set to false, all shard tasks wait in
        // shardBuilds and go out in one request after the loop, and client-tick collection is
        // never used.
        final boolean pipelineBuilds = Boolean.parseBoolean(
            System.getProperty("jeirewired.indexPipeline", "true")
        );
        // Starting a new tick generation makes any client-tick build still queued from an earlier
        // call cancel itself on its next slice.
        final long tickBuildGeneration = ClientTickSearchBuildQueue.beginGeneration();
        // Client-thread extraction is deferred only when pipelining and running on the client
        // thread; this also guarantees buildFutures is non-null wherever a tick build is added to
        // it.
        final boolean deferUnsafeExtraction =
            pipelineBuilds && ClientTickSearchBuildQueue.isClientThread();
        final ISearchStorage<?>[] storageByIndex = new ISearchStorage<?>[plans.size()];
        final ArrayList<PrefixBuildWork> works = new ArrayList<>(plans.size());
        final ArrayList<ShardBuild> shardBuilds = new ArrayList<>(plans.size() * workers);
        final ArrayList<CompletableFuture<Boolean>> buildFutures =
            pipelineBuilds ? new ArrayList<>(plans.size()) : null;
        final long setupStarted = metrics == null ? 0L : System.nanoTime();
        long sourceSnapshotNanos = 0L;
        long sourceShardingNanos = 0L;
        long modNameSnapshotNanos = 0L;
        long tagFallbackNanos = 0L;
        final IIngredientHelper<ItemStack> itemStackTagHelper =
            safeItemStackTagHelper(ingredientManager);
        // Tag strings can be read away from the client thread either under benchmark trust or when
        // the exact JEI item stack helper is available.
        final boolean canBuildTagsAsync = trustImmutableBenchmarkInfos || itemStackTagHelper != null;
        // The snapshot is taken only if some prefix can go async; snapshotBuiltInInfos can still
        // return null when no info passes the class check.
        final boolean needsSourceSnapshot = plans.stream()
            .anyMatch(plan -> plan.enabled() && plan.asyncSafe());
        long stageStarted = metrics == null ? 0L : System.nanoTime();
        final SourceInfoSnapshot sourceInfoSnapshot = needsSourceSnapshot
            ? snapshotBuiltInInfos(infos, trustImmutableBenchmarkInfos)
            : null;
        if (metrics != null) {
            sourceSnapshotNanos = System.nanoTime() - stageStarted;
        }
        // allSourceInfos holds every info in snapshot order and safeSourceInfos only those passing
        // isWorkerSafeInfoClass; both are null exactly when the snapshot is null.
        final List<IListElementInfo<?>> allSourceInfos =
            sourceInfoSnapshot == null ? null : sourceInfoSnapshot.allInfos();
        final List<IListElementInfo<?>> safeSourceInfos =
            sourceInfoSnapshot == null ? null : sourceInfoSnapshot.workerSafeInfos();
        stageStarted = metrics == null ? 0L : System.nanoTime();
        final ShardedSourceInfoSnapshot shardedSourceInfos =
            sourceInfoSnapshot == null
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
        // Reorders as '\0' prefixes first, then prefixes workers can read from the snapshot ('&',
        // '@', and '#' when tags go async), then the rest with '$' ahead of the others. Each plan
        // lands in exactly one pass, and the order only changes submission timing because results
        // are stored by plan.index(). Without a snapshot the original order is kept.
        List<PrefixPlan> buildOrder = plans;
        if (safeSourceInfos != null) {
            final ArrayList<PrefixPlan> reordered = new ArrayList<>(plans.size());
            for (final PrefixPlan plan : plans) {
                if (plan.prefixInfo().getPrefix() == '\0') {
                    reordered.add(plan);
                }
            }
            for (final PrefixPlan plan : plans) {
                if (plan.prefixInfo().getPrefix() != '\0'
                    && (supportsImmutableSourcePrefix(plan.prefixInfo().getPrefix())
                        || (plan.prefixInfo().getPrefix() == '#' && canBuildTagsAsync))) {
                    reordered.add(plan);
                }
            }
            // tooltips = true takes the '$' plans and false every other remaining plan; the first
            // condition excludes '\0' and snapshot-readable prefixes so no plan is added twice.
            for (final boolean tooltips : new boolean[] {true, false}) {
                for (final PrefixPlan plan : plans) {
                    final char prefix = plan.prefixInfo().getPrefix();
                    if (!supportsImmutableSourcePrefix(prefix)
                        && !(prefix == '#' && canBuildTagsAsync)
                        && (prefix == '$') == tooltips
                    ) {
                        reordered.add(plan);
                    }
                }
            }
            buildOrder = reordered;
        }
        for (final PrefixPlan plan : buildOrder) {
            // A disabled prefix gets the empty storage of its untouched primary builder.
            if (!plan.enabled()) {
                storageByIndex[plan.index()] = plan.primaryBuilder().build();
                continue;
            }
            if (!plan.asyncSafe()) {
                storageByIndex[plan.index()] = buildPlanSerial(plan, infos, metrics);
                continue;
            }
            final boolean isSafeTagPrefix =
                plan.prefixInfo().getPrefix() == '#' && canBuildTagsAsync;
            // Client extraction applies on the client thread when the snapshot is missing, holds
            // any info failing the class check, or cannot serve this prefix on workers;
            // deferClientExtraction then narrows this to '$' prefixes and prefixes whose mode is
            // not ENABLED.
            final boolean requiresClientExtraction =
                deferUnsafeExtraction
                    && (sourceInfoSnapshot == null
                        || !sourceInfoSnapshot.allWorkerSafe()
                        || (!supportsImmutableSourcePrefix(plan.prefixInfo().getPrefix())
                            && !isSafeTagPrefix));
            if (requiresClientExtraction && deferClientExtraction(plan.prefixInfo())) {
                // The tick build reads every info, not just those passing the class check, because
                // its strings are read on the client thread; List.copyOf fixes an order when no
                // snapshot exists.
                final List<IListElementInfo<?>> sourceInfos =
                    allSourceInfos == null ? List.copyOf(infos) : allSourceInfos;
                final ClientTickPrefixBuild tickBuild = createClientTickPrefixBuild(
                    plan,
                    tickBuildGeneration,
                    sourceInfos,
                    shardsPerPrefix,
                    plans.size(),
                    workers,
                    metrics
                );
                // A null tick build means some builder was not async-capable, and the prefix falls
                // through to the routes below.
                if (tickBuild != null) {
                    // For an enabled tooltip prefix, SearchWarmup is handed collectionDone so it
                    // learns when tooltip collection has ended.
                    if (plan.prefixInfo().getPrefix() == '$'
                        && "ENABLED".equals(prefixModeName(plan.prefixInfo()))
                    ) {
                        SearchWarmup.registerTooltipCollection(tickBuild.collectionDone);
                    }
                    storageByIndex[plan.index()] = tickBuild.deferred();
                    buildFutures.add(tickBuild.completion());
                    ClientTickSearchBuildQueue.enqueue(tickBuildGeneration, tickBuild);
                    continue;
                }
            }
            // Route for '\0', '&', '@' and async '#' with a snapshot: infos passing the class
            // check are left to the workers, while the strings of the others, and for tags of
            // non-item-stack infos, are read here into per-shard fallback buffers that each shard
            // merges later.
            if (safeSourceInfos != null
                && (supportsImmutableSourcePrefix(plan.prefixInfo().getPrefix()) || isSafeTagPrefix)
            ) {
                final ArrayList<ShardInput> inputs = new ArrayList<>(shardsPerPrefix);
                final String[][] fallbackKeys = new String[shardsPerPrefix][];
                final Object[][] fallbackValues = new Object[shardsPerPrefix][];
                final int[] fallbackSizes = new int[shardsPerPrefix];
                stageStarted = metrics == null ? 0L : System.nanoTime();
                final Map<ModSearchKey, List<String>> modNameStrings =
                    plan.prefixInfo().getPrefix() == '@'
                        ? snapshotModNameStrings(plan.prefixInfo(), safeSourceInfos)
                        : null;
                if (metrics != null && plan.prefixInfo().getPrefix() == '@') {
                    modNameSnapshotNanos += System.nanoTime() - stageStarted;
                }
                final boolean limitDuplicateStrings = limitsDuplicateStrings(plan.primaryBuilder());
                stageStarted = metrics == null ? 0L : System.nanoTime();
                for (int shard = 0; shard < shardsPerPrefix; shard++) {
                    // With the exact item stack helper and no benchmark trust, tag shards read
                    // only infos classified as plain item stacks; otherwise a shard reads all of
                    // its infos that pass the class check.
                    final List<IListElementInfo<?>> shardInfos =
                        isSafeTagPrefix
                            && itemStackTagHelper != null
                            && !trustImmutableBenchmarkInfos
                        ? shardedSourceInfos.itemStackTagInfos().get(shard)
                        : shardedSourceInfos.workerSafeInfos().get(shard);
                    final ShardBuffer fallbackBuffer = new ShardBuffer();
                    // Infos that fail the class check are read on this thread; their strings
                    // travel in the shard's fallback data instead of being read on a worker.
                    for (final IListElementInfo<?> info : shardedSourceInfos.nonWorkerSafeInfos().get(shard)) {
                        addStrings(fallbackBuffer, plan.prefixInfo().getStrings(info), info.getElement());
                    }
                    if (isSafeTagPrefix
                        && itemStackTagHelper != null
                        && !trustImmutableBenchmarkInfos
                    ) {
                        for (final IListElementInfo<?> info : shardedSourceInfos.nonItemStackTagInfos().get(shard)) {
                            addStrings(fallbackBuffer, plan.prefixInfo().getStrings(info), info.getElement());
                        }
                    }
                    // An empty fallback buffer becomes null, so extractSourceShard skips it and
                    // that shard's fallback arrays stay null.
                    final ShardData fallbackData = fallbackBuffer.size == 0
                        ? null
                        : new ShardData(shard, fallbackBuffer.keys, fallbackBuffer.values, fallbackBuffer.size);
                    if (fallbackData != null) {
                        fallbackKeys[shard] = fallbackData.keys();
                        fallbackValues[shard] = fallbackData.values();
                        fallbackSizes[shard] = fallbackData.size();
                        if (metrics != null) {
                            // Counted only as foreground entries; the total is added later by
                            // buildShard, whose data.size() already includes these fallback
                            // entries.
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
                if (metrics != null && isSafeTagPrefix
                    && itemStackTagHelper != null && !trustImmutableBenchmarkInfos
                ) {
                    tagFallbackNanos += System.nanoTime() - stageStarted;
                }
                // The overlay builder becomes the mutable part of the final ShardedSearchStorage;
                // if it is not async-capable, the whole prefix is built serially instead.
                final ISearchStorageBuilder<IListElement<?>> overlayBuilder = plan.prefixInfo().createStorageBuilder();
                if (!supportsAsyncBuilder(overlayBuilder)) {
                    storageByIndex[plan.index()] = buildPlanSerial(plan, infos, metrics);
                    continue;
                }
                // Receives the same per-shard info lists, mod-name strings, tag helper and
                // fallback arrays that the shard inputs carry.
                final DeferredSearchStorage<IListElement<?>> deferred =
                    new DeferredSearchStorage<>(
                        plan.prefixInfo(),
                        isSafeTagPrefix
                        && itemStackTagHelper != null
                        && !trustImmutableBenchmarkInfos
                        ? shardedSourceInfos.itemStackTagInfos()
                        : shardedSourceInfos.workerSafeInfos(),
                        modNameStrings,
                        isSafeTagPrefix ? itemStackTagHelper : null,
                        fallbackKeys,
                        fallbackValues,
                        fallbackSizes
                    );
                storageByIndex[plan.index()] = deferred;
                final PrefixBuildWork work = new PrefixBuildWork(
                    plan,
                    deferred,
                    overlayBuilder.build(),
                    List.copyOf(inputs),
                    metrics
                );
                works.add(work);
                final ArrayList<ShardBuild> prefixTasks = new ArrayList<>(inputs.size());
                boolean primaryUsed = false;
                // The plan's primary builder serves the first shard and each further shard gets a
                // fresh builder; one builder that is not async-capable discards every task of this
                // prefix.
                for (final ShardInput input : inputs) {
                    final ISearchStorageBuilder<IListElement<?>> builder;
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
                // A partial task list is never submitted: the work registered above is removed and
                // the prefix is rebuilt serially from infos, replacing the deferred storage in
                // storageByIndex.
                if (prefixTasks.size() != inputs.size()) {
                    works.remove(work);
                    storageByIndex[plan.index()] = buildPlanSerial(plan, infos, metrics);
                    continue;
                }
                // Pipelined prefixes are submitted now and their future recorded; otherwise the
                // tasks are pooled for the single request after the loop.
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
            // With a snapshot but a prefix workers cannot read from it, extraction happens on this
            // thread in buildSnapshotPrefix, which also registers any async work and returns the
            // storage to use.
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
            // No snapshot at all: strings are read here and routed by key hash, so equal keys
            // always land in the same shard; only building each shard's storage runs in parallel.
            final long prefixStarted = metrics == null ? 0L : System.nanoTime();
            final ShardBuffer[] buffers = new ShardBuffer[shardsPerPrefix];
            final int initialShardCapacity = shardInitialCapacity(infos.size(), shardsPerPrefix);
            for (int index = 0; index < shardsPerPrefix; index++) {
                buffers[index] = new ShardBuffer(initialShardCapacity);
            }
            int totalEntries = 0;
            for (final IListElementInfo<?> info : infos) {
                final Collection<String> strings = plan.prefixInfo().getStrings(info);
                final IListElement<?> element = info.getElement();
                for (final String string : strings) {
                    final String trimmed = string.trim();
                    if (!trimmed.isEmpty()) {
                        // Uses shardFor, unlike the snapshot routes, which split by info position.
                        buffers[shardFor(trimmed, shardsPerPrefix)].add(trimmed, element);
                        totalEntries++;
                        if (metrics != null) {
                            metrics.addEntry(plan.index());
                        }
                    }
                }
            }
            final String[][] keys = new String[shardsPerPrefix][];
            final Object[][] values = new Object[shardsPerPrefix][];
            final int[] sizes = new int[shardsPerPrefix];
            final ArrayList<ShardData> data = new ArrayList<>(shardsPerPrefix);
            for (int shard = 0; shard < shardsPerPrefix; shard++) {
                final ShardBuffer buffer = buffers[shard];
                keys[shard] = buffer.keys;
                values[shard] = buffer.values;
                sizes[shard] = buffer.size;
                if (buffer.size > 0) {
                    data.add(new ShardData(shard, buffer.keys, buffer.values, buffer.size));
                }
            }
            // A prefix without any non-blank string skips the parallel machinery and gets the
            // primary builder's empty storage.
            if (totalEntries == 0) {
                storageByIndex[plan.index()] = plan.primaryBuilder().build();
                if (metrics != null) {
                    metrics.addStage(plan.index(), System.nanoTime() - prefixStarted);
                }
                continue;
            }
            final ArrayList<ShardBuild> prefixTasks = new ArrayList<>(data.size());
            final ArrayList<ShardInput> inputs = new ArrayList<>(data.size());
            boolean safe = true;
            boolean primaryUsed = false;
            for (final ShardData shard : data) {
                final ShardInput input = new ShardInput(shard.shardIndex(), shard, null, null, null, null);
                inputs.add(input);
                final ISearchStorageBuilder<IListElement<?>> builder;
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
                // limitsDuplicateStrings is checked on the primary builder, so every shard follows
                // the primary builder's duplicate handling.
                prefixTasks.add(new ShardBuild(
                    plan.index(), input, builder, limitsDuplicateStrings(plan.primaryBuilder()), metrics
                ));
            }
            // If any shard builder is not async-capable, every extracted entry goes into the
            // primary builder and the prefix is built here.
            if (!safe) {
                for (final ShardData shard : data) {
                    for (int index = 0; index < shard.size(); index++) {
                        plan.primaryBuilder().put(shard.keys()[index], elementAt(shard.values(), index));
                    }
                }
                storageByIndex[plan.index()] = plan.primaryBuilder().build();
                if (metrics != null) {
                    metrics.addStage(plan.index(), System.nanoTime() - prefixStarted);
                }
                continue;
            }
            final ISearchStorageBuilder<IListElement<?>> overlayBuilder = plan.prefixInfo().createStorageBuilder();
            if (!supportsAsyncBuilder(overlayBuilder)) {
                for (final ShardData shard : data) {
                    for (int index = 0; index < shard.size(); index++) {
                        plan.primaryBuilder().put(shard.keys()[index], elementAt(shard.values(), index));
                    }
                }
                storageByIndex[plan.index()] = plan.primaryBuilder().build();
                if (metrics != null) {
                    metrics.addStage(plan.index(), System.nanoTime() - prefixStarted);
                }
                continue;
            }
            final ISearchStorage<IListElement<?>> overlay = overlayBuilder.build();
            // The deferred storage gets the full shard arrays, including empty shards with size 0.
            final DeferredSearchStorage<IListElement<?>> deferred =
                new DeferredSearchStorage<>(keys, values, sizes);
            storageByIndex[plan.index()] = deferred;
            final PrefixBuildWork work = new PrefixBuildWork(
                plan, deferred, overlay, List.copyOf(inputs), metrics
            );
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
            if (metrics != null) {
                metrics.addStage(plan.index(), System.nanoTime() - prefixStarted);
            }
        }
        if (metrics != null) {
            // Covers everything this method did on the calling thread; background shard time is
            // not included.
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
            // The ready report waits for all prefix futures, and any future that completed with
            // true marks the build as having used the fallback. If any future fails or is
            // cancelled, allOf fails and neither readiness nor prefix stages are reported.
            if (!buildFutures.isEmpty()) {
                CompletableFuture.allOf(buildFutures.toArray(CompletableFuture[]::new))
                    .whenComplete((ignored, failure) -> {
                        if (failure == null) {
                            // join does not block here because allOf has already completed.
                            final boolean usedFallback = buildFutures.stream()
                                .anyMatch(CompletableFuture::join);
                            reportIndexReady(
                                metrics, overallStarted, usedFallback, warmupGeneration
                            );
                            logPlanPrefixStages(plans, metrics);
                        }
                    });
            } else {
                // No background work was submitted, so the index is ready now.
                reportIndexReady(metrics, overallStarted, false, warmupGeneration);
                logPlanPrefixStages(plans, metrics);
            }
        } else if (!shardBuilds.isEmpty()) {
            // Non-pipelined: all pooled shard tasks of all prefixes run in one request, and works
            // lets completeWorks and the fallback cover every prefix together.
            submitAsyncBuild(shardBuilds, works, plans.size(), workers, "jei-search-index")
                .whenComplete((fallback, failure) -> {
                    if (failure == null) {
                        reportIndexReady(metrics, overallStarted, fallback, warmupGeneration);
                        logPlanPrefixStages(plans, metrics);
                    }
                });
        } else {
            // Nothing async remained, for example when every prefix was disabled, serial or empty.
            reportIndexReady(metrics, overallStarted, false, warmupGeneration);
            logPlanPrefixStages(plans, metrics);
        }
        // Returned before the background work finishes; callers hold deferred storages until they
        // complete.
        return assemble(plans, storageByIndex);
    }

    /**
     * Collects one prefix's strings on the client tick in time-bounded slices, then hands the
     * filled shards to a parallel build. nextInfo is the only mutable progress state.
     * collectionDone completes however collection ends, and completion reports true when
     * collection failed or the build used the fallback.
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
         * Position of the next info; advanced before the read, so an info that throws is not
         * retried.
         */
        private int nextInfo;

        private ClientTickPrefixBuild(
            final PrefixPlan plan,
            final long generation,
            final List<IListElementInfo<?>> infos,
            final int shardCount,
            final int prefixCount,
            final int workers,
            final List<ISearchStorageBuilder<IListElement<?>>> builders,
            final DeferredSearchStorage<IListElement<?>> deferred,
            final ISearchStorage<IListElement<?>> overlay,
            final CompletableFuture<Boolean> completion,
            final BuildMetrics metrics,
            final long prefixStarted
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
            buffers = new ShardBuffer[shardCount];
            for (int index = 0; index < shardCount; index++) {
                buffers[index] = new ShardBuffer();
            }
        }

        private DeferredSearchStorage<IListElement<?>> deferred() {
            return deferred;
        }

        private CompletableFuture<Boolean> completion() {
            return completion;
        }

        /**
         * Reads at least one info per call even if the deadline has already passed, so collection
         * always advances; returns false while infos remain and true once collection has finished,
         * failed or been cancelled.
         */
        @Override
        public boolean runSlice(final long deadlineNanos) {
            // A newer build generation makes this one obsolete, so it cancels instead of
            // collecting.
            if (!ClientTickSearchBuildQueue.isCurrentGeneration(generation)) {
                cancel();
                return true;
            }
            try {
                for (boolean processed = false;
                    nextInfo < infos.size() && (!processed || System.nanoTime() < deadlineNanos);
                    processed = true
                ) {
                    final int infoIndex = nextInfo++;
                    final IListElementInfo<?> info = infos.get(infoIndex);
                    final IListElement<?> element = info.getElement();
                    // Infos go to contiguous shard ranges that match splitInfos, so each shard's
                    // strings come from the same infos the deferred storage holds for that shard.
                    final ShardBuffer buffer =
                        buffers[sourceInfoShard(infoIndex, infos.size(), buffers.length)];
                    for (final String string : deferred.sourceStrings(info)) {
                        final String trimmed = string.trim();
                        if (!trimmed.isEmpty()) {
                            buffer.add(trimmed, element);
                        }
                    }
                }
                if (nextInfo < infos.size()) {
                    return false;
                }
                // Checked again before submitting, so a superseded build never reaches
                // finishBuild.
                if (!ClientTickSearchBuildQueue.isCurrentGeneration(generation)) {
                    cancel();
                    return true;
                }
                collectionDone.complete(null);
                finishBuild();
            } catch (final RuntimeException | LinkageError exception) {
                collectionDone.complete(null);
                deferred.finishWithoutIndex();
                SearchDiagnostics.indexClientBuildFailure(plan.prefixInfo().toString(), exception);
                completion.complete(true);
            } catch (final Error error) {
                collectionDone.completeExceptionally(error);
                throw error;
            }
            return true;
        }

        /**
         * Turns non-empty buffers into shard tasks, using the builder at the same index as the
         * shard, and submits them as one request for this prefix. Entries and stage time are
         * recorded here because these inputs carry data instead of a source prefix, so buildShard
         * does not count them.
         */
        private void finishBuild() {
            final ArrayList<ShardBuild> shardBuilds = new ArrayList<>(buffers.length);
            final ArrayList<ShardInput> inputs = new ArrayList<>(buffers.length);
            int entries = 0;
            final boolean limitDuplicateStrings = limitsDuplicateStrings(plan.primaryBuilder());
            for (int shard = 0; shard < buffers.length; shard++) {
                final ShardBuffer buffer = buffers[shard];
                if (buffer.size == 0) {
                    continue;
                }
                entries += buffer.size;
                final ShardData data =
                    new ShardData(shard, buffer.keys, buffer.values, buffer.size);
                final ShardInput input = new ShardInput(shard, data, null, null, null, null);
                inputs.add(input);
                shardBuilds.add(new ShardBuild(
                    plan.index(), input, builders.get(shard), limitDuplicateStrings, metrics
                ));
            }
            if (metrics != null) {
                metrics.addEntries(plan.index(), entries);
                metrics.addStage(plan.index(), System.nanoTime() - prefixStarted);
            }
            // Nothing collected: the deferred storage completes with the primary builder's empty
            // storage.
            if (shardBuilds.isEmpty()) {
                deferred.complete(builders.get(0).build());
                completion.complete(false);
                return;
            }
            final PrefixBuildWork work = new PrefixBuildWork(
                plan, deferred, overlay, List.copyOf(inputs), metrics
            );
            submitAsyncBuild(
                shardBuilds,
                List.of(work),
                prefixCount,
                workers,
                "jei-search-index-" + plan.index()
            ).whenComplete((fallback, failure) -> {
                // A failure can only arrive here after submitAsyncBuild's own fallback also
                // failed; the deferred storage is then finished without an index.
                if (failure == null) {
                    completion.complete(fallback);
                    return;
                }
                deferred.finishWithoutIndex();
                completion.completeExceptionally(failure);
            });
        }

        /**
         * Ends collection, finishes the deferred storage without an index and cancels completion,
         * which makes allOf in buildAsync fail so no readiness is reported from that call.
         */
        @Override
        public void cancel() {
            collectionDone.complete(null);
            deferred.finishWithoutIndex();
            completion.cancel(false);
        }
    }

    /**
     * Prepares one builder per shard, primary first, plus an overlay builder, returning null as
     * soon as any of them is not async-capable so the caller picks another route. The deferred
     * storage gets the infos split into the same contiguous ranges that runSlice fills.
     */
    private static ClientTickPrefixBuild createClientTickPrefixBuild(
        final PrefixPlan plan,
        final long generation,
        final List<IListElementInfo<?>> infos,
        final int shardCount,
        final int prefixCount,
        final int workers,
        final BuildMetrics metrics
    ) {
        final ArrayList<ISearchStorageBuilder<IListElement<?>>> builders = new ArrayList<>(shardCount);
        builders.add(plan.primaryBuilder());
        if (!supportsAsyncBuilder(plan.primaryBuilder())) {
            return null;
        }
        for (int shard = 1; shard < shardCount; shard++) {
            final ISearchStorageBuilder<IListElement<?>> builder =
                plan.prefixInfo().createStorageBuilder();
            if (!supportsAsyncBuilder(builder)) {
                return null;
            }
            builders.add(builder);
        }
        final ISearchStorageBuilder<IListElement<?>> overlayBuilder =
            plan.prefixInfo().createStorageBuilder();
        if (!supportsAsyncBuilder(overlayBuilder)) {
            return null;
        }
        final DeferredSearchStorage<IListElement<?>> deferred =
            new DeferredSearchStorage<>(plan.prefixInfo(), splitInfos(infos, shardCount));
        final CompletableFuture<Boolean> completion = new CompletableFuture<>();
        final long prefixStarted = metrics == null ? 0L : System.nanoTime();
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
     * Splits infos into shardCount contiguous ranges with shardBoundary; the inner lists are
     * subList views of infos. Example: 10 infos and 4 shards give [0,3), [3,5), [5,8) and [8,10).
     */
    private static List<List<IListElementInfo<?>>> splitInfos(
        final List<IListElementInfo<?>> infos,
        final int shardCount
    ) {
        final ArrayList<List<IListElementInfo<?>>> result = new ArrayList<>(shardCount);
        for (int shard = 0; shard < shardCount; shard++) {
            final int start = shardBoundary(shard, infos.size(), shardCount);
            final int end = shardBoundary(shard + 1, infos.size(), shardCount);
            result.add(infos.subList(start, end));
        }
        return List.copyOf(result);
    }

    /**
     * Serial build of one plan into its primary builder, recording per-prefix entries and stage
     * time.
     */
    private static ISearchStorage<IListElement<?>> buildPlanSerial(
        final PrefixPlan plan,
        final Collection<IListElementInfo<?>> infos,
        final BuildMetrics metrics
    ) {
        final long prefixStarted = metrics == null ? 0L : System.nanoTime();
        for (final IListElementInfo<?> info : infos) {
            final Collection<String> strings = plan.prefixInfo().getStrings(info);
            final IListElement<?> element = info.getElement();
            for (final String string : strings) {
                if (putIfNotBlank(plan.primaryBuilder(), string, element) && metrics != null) {
                    metrics.addEntry(plan.index());
                }
            }
        }
        final ISearchStorage<IListElement<?>> storage = plan.primaryBuilder().build();
        if (metrics != null) {
            metrics.addStage(plan.index(), System.nanoTime() - prefixStarted);
        }
        return storage;
    }

    /**
     * Runs the shard tasks through a parallel request capped at workers and completes with false
     * on success. If the request cannot be created, fails, or completeWorks throws,
     * scheduleFallback rebuilds every shard of the given works; the result is then true when that
     * retry succeeds and exceptional when it fails too.
     */
    private static CompletableFuture<Boolean> submitAsyncBuild(
        final List<ShardBuild> shardBuilds,
        final List<PrefixBuildWork> works,
        final int prefixCount,
        final int workers,
        final String taskName
    ) {
        final CompletableFuture<Boolean> completion = new CompletableFuture<>();
        // Maps prefix index to deferred storage so each task publishes its shard to the right
        // prefix; one entry per work.
        final Map<Integer, DeferredSearchStorage<IListElement<?>>> deferredByPrefix =
            new HashMap<>();
        for (final PrefixBuildWork work : works) {
            deferredByPrefix.put(work.plan().index(), work.deferred());
        }
        final CompletableFuture<ArrayList<BuiltShard>> future;
        try {
            final ParallelRequest request = QuantifiedAPI.parallel("jeirewired", taskName)
                .maxParallelism(workers);
            // Each shard is built synchronously inside mapAsync and wrapped in a completed future;
            // copyResults gathers the results into the ArrayList the future is typed with.
            future = request.items(shardBuilds)
                .mapAsync(shard -> CompletableFuture.completedFuture(
                    buildShard(shard, deferredByPrefix.get(shard.prefixIndex()))
                ))
                .collect(SearchIndexBuilder::copyResults);
        } catch (final RuntimeException exception) {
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
            } catch (final RuntimeException exception) {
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
     * Rebuilds all shards of the given works in one runnable with fresh builders. It is submitted
     * through QapiCpuWork, falling back to CompletableFuture's default async executor when that
     * submission throws. If that also throws, or the retry itself fails, every deferred storage is
     * finished without an index and the returned future fails.
     */
    private static CompletableFuture<Void> scheduleFallback(
        final List<PrefixBuildWork> works,
        final int prefixCount,
        final int workers,
        final Throwable failure
    ) {
        final CompletableFuture<Void> completion = new CompletableFuture<>();
        // Reported once per fallback, with the failure that triggered it.
        SearchDiagnostics.indexBuildFallback(failure);
        final Runnable retry = () -> {
            try {
                final ArrayList<BuiltShard> built = new ArrayList<>();
                for (final PrefixBuildWork work : works) {
                    for (final ShardInput shard : work.shards()) {
                        // A fresh builder per shard keeps the retry independent of whatever the
                        // failed attempt already put into the original shard builders.
                        final ISearchStorageBuilder<IListElement<?>> builder =
                            work.plan().prefixInfo().createStorageBuilder();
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
                completeWorks(built, works, prefixCount, workers);
                completion.complete(null);
            } catch (final RuntimeException retryFailure) {
                for (final PrefixBuildWork work : works) {
                    work.deferred().finishWithoutIndex();
                }
                SearchDiagnostics.indexBuildFallbackFailed(retryFailure);
                completion.completeExceptionally(retryFailure);
            }
        };
        try {
            // Success is signalled inside retry itself; this callback only handles a failed
            // submission or run.
            QapiCpuWork.submit("jei-index-retry", retry).whenComplete((ignored, fallbackFailure) -> {
                if (fallbackFailure != null) {
                    for (final PrefixBuildWork work : works) {
                        work.deferred().finishWithoutIndex();
                    }
                    SearchDiagnostics.indexBuildFallbackFailed(fallbackFailure);
                    completion.completeExceptionally(fallbackFailure);
                }
            });
        } catch (final RuntimeException exception) {
            try {
                CompletableFuture.runAsync(retry).whenComplete((ignored, fallbackFailure) -> {
                    if (fallbackFailure != null) {
                        for (final PrefixBuildWork work : works) {
                            work.deferred().finishWithoutIndex();
                        }
                        SearchDiagnostics.indexBuildFallbackFailed(fallbackFailure);
                        completion.completeExceptionally(fallbackFailure);
                    }
                });
            } catch (final RuntimeException rejected) {
                for (final PrefixBuildWork work : works) {
                    work.deferred().finishWithoutIndex();
                }
                SearchDiagnostics.indexBuildFallbackFailed(rejected);
                completion.completeExceptionally(rejected);
            }
        }
        return completion;
    }

    /**
     * Places each built shard into a prefix-by-shard table, then, for every work, collects its
     * shards in the order of work.shards() and completes the deferred storage with a
     * ShardedSearchStorage plus the overlay. A missing shard throws IllegalStateException, which
     * submitAsyncBuild turns into a fallback; works earlier in the list may already be completed
     * by then.
     */
    private static void completeWorks(
        final List<BuiltShard> built,
        final List<PrefixBuildWork> works,
        final int prefixCount,
        final int workers
    ) {
        @SuppressWarnings("unchecked")
        final ISearchStorage<IListElement<?>>[][] storageByPrefixAndShard =
            (ISearchStorage<IListElement<?>>[][]) new ISearchStorage<?>[prefixCount][workers];
        for (final BuiltShard shard : built) {
            storageByPrefixAndShard[shard.prefixIndex()][shard.shardIndex()] = shard.storage();
        }
        for (final PrefixBuildWork work : works) {
            final ArrayList<ISearchStorage<IListElement<?>>> shards =
                new ArrayList<>(work.shards().size());
            final ISearchStorage<IListElement<?>>[] prefixShards =
                storageByPrefixAndShard[work.plan().index()];
            for (final ShardInput shard : work.shards()) {
                final ISearchStorage<IListElement<?>> storage = prefixShards[shard.shardIndex()];
                if (storage == null) {
                    throw new IllegalStateException("Missing JEI index shard " + shard.shardIndex());
                }
                shards.add(storage);
            }
            work.deferred().complete(new ShardedSearchStorage<>(shards, work.overlay()));
        }
    }

    /**
     * Builds one shard's storage. Inputs with a source prefix read their strings now, others use
     * pre-extracted data. By default the gram storages are built straight from the key and value
     * arrays, taking the limited variant when the primary builder was a
     * LimitedStringStorageBuilder; with jeirewired.customGramIndex=false the entries go through
     * the shard's builder. The storage is published to the deferred storage before it is returned.
     */
    private static BuiltShard buildShard(
        final ShardBuild shard,
        final DeferredSearchStorage<IListElement<?>> deferred
    ) {
        final ShardInput input = shard.input();
        // Timing and entry counting apply only to source-reading shards with metrics;
        // pre-extracted shards were already counted when their strings were read.
        final long started = shard.metrics() == null || input.sourcePrefix() == null
            ? 0L
            : System.nanoTime();
        final ShardData data = input.sourcePrefix() != null ? extractSourceShard(input) : input.data();
        final ISearchStorage<IListElement<?>> storage;
        if (Boolean.parseBoolean(System.getProperty("jeirewired.customGramIndex", "true"))) {
            storage = shard.limitDuplicateStrings()
                ? org.galderen.jeirewired.neo2612.shared.jeirewired.LimitedGramSearchStorage
                    .build(data.keys(), data.values(), data.size())
                : BakedGramSearchStorage.build(data.keys(), data.values(), data.size());
        } else {
            for (int index = 0; index < data.size(); index++) {
                shard.builder().put(data.keys()[index], elementAt(data.values(), index));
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
     * Fills one buffer with the shard's fallback entries first, then the strings of each source
     * info read through sourceStrings, sized for about one string per info plus the fallback.
     */
    private static ShardData extractSourceShard(final ShardInput input) {
        int initialCapacity = input.sourceInfos().size();
        if (input.data() != null) {
            initialCapacity += input.data().size();
        }
        final ShardBuffer buffer = new ShardBuffer(initialCapacity);
        final ShardData fallback = input.data();
        if (fallback != null) {
            for (int i = 0; i < fallback.size(); i++) {
                buffer.add(fallback.keys()[i], elementAt(fallback.values(), i));
            }
        }
        for (final IListElementInfo<?> info : input.sourceInfos()) {
            final Collection<String> strings = sourceStrings(
                input.sourcePrefix(),
                info,
                input.modNameStrings(),
                input.itemStackTagHelper()
            );
            final IListElement<?> element = info.getElement();
            addStrings(buffer, strings, element);
        }
        return new ShardData(input.shardIndex(), buffer.keys, buffer.values, buffer.size);
    }

    private static void addStrings(
        final ShardBuffer buffer,
        final Collection<String> strings,
        final IListElement<?> element
    ) {
        for (final String string : strings) {
            final String trimmed = string.trim();
            if (!trimmed.isEmpty()) {
                buffer.add(trimmed, element);
            }
        }
    }

    /**
     * Unchecked cast; values arrays only receive IListElement instances through ShardBuffer.add.
     */
    private static IListElement<?> elementAt(final Object[] values, final int index) {
        return (IListElement<?>) values[index];
    }

    private static ArrayList<BuiltShard> copyResults(final List<BuiltShard> results) {
        return new ArrayList<>(results);
    }

    /**
     * Returns true only when an entry was added, which lets callers count entries.
     */
    private static boolean putIfNotBlank(
        final ISearchStorageBuilder<IListElement<?>> builder,
        final String string,
        final IListElement<?> element
    ) {
        final String trimmed = string.trim();
        if (trimmed.isEmpty()) {
            return false;
        }
        builder.put(trimmed, element);
        return true;
    }

    private static int shardFor(final String key, final int workers) {
        // Maps a key to [0, workers) by scaling the 31-bit non-negative hash instead of taking a
        // remainder; the mask clears the sign bit first. Example: hash 0x40000000 with 4 workers
        // gives (2^30 × 4) >>> 31 = 2.
        return (int) ((((long) key.hashCode() & 0x7fff_ffffL) * workers) >>> 31);
    }

    private static int shardInitialCapacity(final int infoCount, final int shardCount) {
        // Expected infos per shard, rounded up and doubled, then clamped to 64..65,536. Example:
        // 10,000 infos over 4 shards give 2,500, doubled to 5,000.
        final long perShard = ((long) infoCount + shardCount - 1L) / shardCount;
        return (int) Math.min(65_536L, Math.max(64L, perShard * 2L));
    }

    private static int workerCount(final int maxParallelism) {
        // Leaves one processor free and never goes below one worker. Example: 12 processors with a
        // cap of 8 give 8; 4 processors give 3.
        return Math.min(maxParallelism, Math.max(1, Runtime.getRuntime().availableProcessors() - 1));
    }

    static int effectiveWorkerCount(final int itemCount) {
        // A positive jeirewired.indexWorkers replaces the size-based cap but is still bounded by
        // processors minus one.
        final int requested = Integer.getInteger("jeirewired.indexWorkers", 0);
        if (requested > 0) {
            return workerCount(requested);
        }
        return workerCount(itemCount < LARGE_INDEX_CUTOFF ? SMALL_INDEX_PARALLELISM : MAX_PARALLELISM);
    }

    static int shardCount(final int workers, final int itemCount) {
        // Defaults follow the same 4 or 8 caps as the workers; jeirewired.indexShardsPerPrefix can
        // override them, but the result is always clamped to 1..workers. Example: 3 workers and a
        // request of 16 give 3.
        final int defaultShards = itemCount < LARGE_INDEX_CUTOFF
            ? Math.min(SMALL_INDEX_PARALLELISM, workers)
            : Math.min(MAX_PARALLELISM, workers);
        final int requested = Integer.getInteger("jeirewired.indexShardsPerPrefix", defaultShards);
        return Math.min(workers, Math.max(1, requested));
    }

    private static SourceInfoSnapshot snapshotBuiltInInfos(
        final Collection<IListElementInfo<?>> infos,
        final boolean trustImmutableBenchmarkInfos
    ) {
        // Copies the collection into an array once so every later stage sees the same order.
        final IListElementInfo<?>[] snapshot = infos.toArray(IListElementInfo<?>[]::new);
        final List<IListElementInfo<?>> allInfos =
            Collections.unmodifiableList(Arrays.asList(snapshot));
        boolean allWorkerSafe = true;
        for (final IListElementInfo<?> info : snapshot) {
            if (!isWorkerSafeInfoClass(info.getClass(), trustImmutableBenchmarkInfos)) {
                allWorkerSafe = false;
                break;
            }
        }
        // When every info passes, one list serves as both all and workerSafe infos and no
        // per-index flags are kept.
        if (allWorkerSafe) {
            return new SourceInfoSnapshot(allInfos, allInfos, null, true);
        }
        final boolean[] workerSafe = new boolean[snapshot.length];
        final ArrayList<IListElementInfo<?>> workerSafeInfos = new ArrayList<>(snapshot.length);
        for (int index = 0; index < snapshot.length; index++) {
            final IListElementInfo<?> info = snapshot[index];
            final boolean safe = isWorkerSafeInfoClass(info.getClass(), trustImmutableBenchmarkInfos);
            workerSafe[index] = safe;
            if (safe) {
                workerSafeInfos.add(info);
            }
        }
        // Null when no info passes without benchmark trust, which turns off every snapshot route
        // in buildAsync.
        if (workerSafeInfos.isEmpty() && !trustImmutableBenchmarkInfos) {
            return null;
        }
        return new SourceInfoSnapshot(allInfos, List.copyOf(workerSafeInfos), workerSafe, false);
    }

    /**
     * Assigns infos to shards by floor(index × shardCount / size), the same ranges shardBoundary
     * produces. Infos failing the class check go to their own per-shard lists, and when tags are
     * classified the others are split into item-stack and remaining lists.
     */
    private static ShardedSourceInfoSnapshot shardSourceInfos(
        final SourceInfoSnapshot source,
        final int shardCount,
        final IIngredientHelper<ItemStack> itemStackTagHelper,
        final boolean trustImmutableBenchmarkInfos
    ) {
        if (source.allWorkerSafe()) {
            return shardAllWorkerSafeInfos(
                source.allInfos(), shardCount, itemStackTagHelper, trustImmutableBenchmarkInfos
            );
        }
        final ArrayList<ArrayList<IListElementInfo<?>>> safe = new ArrayList<>(shardCount);
        final ArrayList<ArrayList<IListElementInfo<?>>> unsafe = new ArrayList<>(shardCount);
        final ArrayList<ArrayList<IListElementInfo<?>>> itemStacks = new ArrayList<>(shardCount);
        final ArrayList<ArrayList<IListElementInfo<?>>> nonItemStacks = new ArrayList<>(shardCount);
        for (int shard = 0; shard < shardCount; shard++) {
            safe.add(new ArrayList<>());
            unsafe.add(new ArrayList<>());
            itemStacks.add(new ArrayList<>());
            nonItemStacks.add(new ArrayList<>());
        }
        final List<IListElementInfo<?>> infos = source.allInfos();
        final boolean classifyItemStacks =
            itemStackTagHelper != null && !trustImmutableBenchmarkInfos;
        for (int index = 0; index < infos.size(); index++) {
            final int shard = (int) (((long) index * shardCount) / infos.size());
            final IListElementInfo<?> info = infos.get(index);
            if (!source.workerSafe()[index]) {
                unsafe.get(shard).add(info);
                continue;
            }
            safe.get(shard).add(info);
            if (classifyItemStacks) {
                (isSafeItemStackTagInfo(info, itemStackTagHelper)
                    ? itemStacks
                    : nonItemStacks)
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
     * All-passing variant: shards are subList ranges of the snapshot. For tags it first counts the
     * leading run of item-stack infos; if that run covers every info, the item-stack shards are
     * the safe shards themselves, otherwise each shard is split, skipping the check inside that
     * run. Without classification both tag lists are empty per-shard lists.
     */
    private static ShardedSourceInfoSnapshot shardAllWorkerSafeInfos(
        final List<IListElementInfo<?>> infos,
        final int shardCount,
        final IIngredientHelper<ItemStack> itemStackTagHelper,
        final boolean trustImmutableBenchmarkInfos
    ) {
        final ArrayList<List<IListElementInfo<?>>> workerSafeShards = new ArrayList<>(shardCount);
        ArrayList<List<IListElementInfo<?>>> itemStackTagShards = null;
        ArrayList<List<IListElementInfo<?>>> nonItemStackTagShards = null;
        final boolean classifyTags = itemStackTagHelper != null && !trustImmutableBenchmarkInfos;
        boolean allItemStacks = classifyTags;
        int itemStackPrefixCount = 0;
        if (classifyTags) {
            for (int index = 0; index < infos.size(); index++) {
                final IListElementInfo<?> info = infos.get(index);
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
        final ArrayList<List<IListElementInfo<?>>> emptyShards = new ArrayList<>(shardCount);
        final int size = infos.size();
        for (int shard = 0; shard < shardCount; shard++) {
            final int start = shardBoundary(shard, size, shardCount);
            final int end = shardBoundary(shard + 1, size, shardCount);
            final List<IListElementInfo<?>> workerSafeShard = infos.subList(start, end);
            workerSafeShards.add(workerSafeShard);
            emptyShards.add(List.of());
            if (itemStackTagShards != null) {
                final ArrayList<IListElementInfo<?>> itemStacks = new ArrayList<>();
                final ArrayList<IListElementInfo<?>> nonItemStacks = new ArrayList<>();
                final int sourceIndex = shardBoundary(shard, size, shardCount);
                for (int index = 0; index < workerSafeShard.size(); index++) {
                    final IListElementInfo<?> info = workerSafeShard.get(index);
                    // sourceIndex + index is the position in the full list, compared against the
                    // leading item-stack run counted above.
                    final boolean itemStackTagSafe = sourceIndex + index < itemStackPrefixCount
                        || isSafeItemStackTagInfo(info, itemStackTagHelper);
                    (itemStackTagSafe ? itemStacks : nonItemStacks).add(info);
                }
                itemStackTagShards.add(List.copyOf(itemStacks));
                nonItemStackTagShards.add(List.copyOf(nonItemStacks));
            }
        }
        final List<List<IListElementInfo<?>>> safe = List.copyOf(workerSafeShards);
        final List<List<IListElementInfo<?>>> empty = List.copyOf(emptyShards);
        final List<List<IListElementInfo<?>>> itemStacks = allItemStacks
            ? safe
            : itemStackTagShards == null
                ? empty
                : List.copyOf(itemStackTagShards);
        final List<List<IListElementInfo<?>>> nonItemStacks = allItemStacks
            ? empty
            : nonItemStackTagShards == null
                ? empty
                : List.copyOf(nonItemStackTagShards);
        return new ShardedSourceInfoSnapshot(safe, empty, itemStacks, nonItemStacks);
    }

    private static int shardBoundary(final int shard, final int size, final int shardCount) {
        // Ceiling of shard × size / shardCount in long arithmetic. Example: size 10 with 4 shards
        // gives boundaries 0, 3, 5, 8 and 10.
        return (int) ((((long) shard * size) + shardCount - 1L) / shardCount);
    }

    /**
     * Assigns an info to the exact contiguous range used by direct index shard extraction.
     */
    static int sourceInfoShard(final int index, final int size, final int shardCount) {
        // Floor assignment that matches shardBoundary's ceiling boundaries: with size 10 and 4
        // shards, index 2 maps to 0, index 3 to 1 and index 8 to 3.
        if (index < 0 || index >= size || shardCount < 1) {
            throw new IllegalArgumentException("Invalid source-info shard coordinates");
        }
        return (int) (((long) index * shardCount) / size);
    }

    private static List<List<IListElementInfo<?>>> immutableShards(
        final List<? extends List<IListElementInfo<?>>> shards
    ) {
        // Copies every shard into an unmodifiable list, as well as the outer list.
        final ArrayList<List<IListElementInfo<?>>> result = new ArrayList<>(shards.size());
        for (final List<IListElementInfo<?>> shard : shards) {
            result.add(List.copyOf(shard));
        }
        return List.copyOf(result);
    }

    static boolean isWorkerSafeInfoClass(
        final Class<?> infoClass,
        final boolean trustImmutableBenchmarkInfos
    ) {
        // Only the exact ListElementInfo class passes, not subclasses, unless benchmark trust
        // accepts every class.
        return trustImmutableBenchmarkInfos || infoClass == ListElementInfo.class;
    }

    private static boolean supportsImmutableSourcePrefix(final char prefix) {
        // The prefixes whose shards read strings straight from the snapshot; sourceStrings has
        // direct handling for '\0' and '&' and sends '@' through getStrings.
        return prefix == '\0' || prefix == '&' || prefix == '@';
    }

    static boolean deferClientExtraction(final PrefixInfo<?, ?> prefix) {
        // '$' always defers to the client thread; any other prefix defers when its mode name is
        // anything but ENABLED.
        return prefix.getPrefix() == '$' || !"ENABLED".equals(prefixModeName(prefix));
    }

    /**
     * Returns the item stack helper only when its class is exactly ItemStackHelper; another class,
     * a null manager or a RuntimeException from the lookup gives null.
     */
    @SuppressWarnings("unchecked")
    private static IIngredientHelper<ItemStack> safeItemStackTagHelper(
        final IIngredientManager ingredientManager
    ) {
        if (ingredientManager == null) {
            return null;
        }
        try {
            final IIngredientHelper<ItemStack> helper =
                (IIngredientHelper<ItemStack>) (IIngredientHelper<?>)
                    ingredientManager.getIngredientHelper((IIngredientType<ItemStack>) VanillaTypes.ITEM_STACK);
            return helper.getClass() == ItemStackHelper.class ? helper : null;
        } catch (final RuntimeException exception) {
            return null;
        }
    }

    private static boolean isSafeItemStackTagInfo(
        final IListElementInfo<?> info,
        final IIngredientHelper<ItemStack> itemStackTagHelper
    ) {
        // Requires a helper, the exact ListElementInfo class and an ingredient whose class is
        // ItemStack.
        return itemStackTagHelper != null
            && info.getClass() == ListElementInfo.class
            && info.getTypedIngredient().getType().getIngredientClass() == ItemStack.class;
    }

    /**
     * Reads '\0' names and '&' identifiers directly from ListElementInfo and '#' tags through the
     * helper for qualifying infos; every other case falls back to the prefix's getStrings.
     */
    static Collection<String> sourceStrings(
        final PrefixInfo<IListElementInfo<?>, IListElement<?>> prefix,
        final IListElementInfo<?> info,
        final Map<ModSearchKey, List<String>> modNameStrings,
        final IIngredientHelper<ItemStack> itemStackTagHelper
    ) {
        if (info.getClass() == ListElementInfo.class) {
            final ListElementInfo<?> jeiInfo = (ListElementInfo<?>) info;
            if (prefix.getPrefix() == '\0') {
                return jeiInfo.getNames();
            }
            if (prefix.getPrefix() == '&') {
                return List.of(jeiInfo.getIdentifier().toString());
            }
            if (prefix.getPrefix() == '#' && isSafeItemStackTagInfo(info, itemStackTagHelper)) {
                final ItemStack itemStack = (ItemStack) jeiInfo.getTypedIngredient().getIngredient();
                return itemStackTagHelper.getTagStream(itemStack)
                    .map(Identifier::toString)
                    .toList();
            }
        }
        return prefix.getStrings(info);
    }

    private static Map<ModSearchKey, List<String>> snapshotModNameStrings(
        final PrefixInfo<IListElementInfo<?>, IListElement<?>> prefix,
        final List<IListElementInfo<?>> infos
    ) {
        return null;
    }

    /**
     * Accepts the native builders by class name, or a LimitedStringStorageBuilder whose
     * reflectively read inner builder is native; reflection failures answer false.
     */
    private static boolean supportsAsyncBuilder(final ISearchStorageBuilder<?> builder) {
        if (isNativeIndexBuilder(builder)) {
            return true;
        }
        if (builder.getClass() == LimitedStringStorageBuilder.class && LIMITED_STORAGE_BUILDER_FIELD != null) {
            try {
                final Object backingBuilder = LIMITED_STORAGE_BUILDER_FIELD.get(builder);
                return backingBuilder instanceof ISearchStorageBuilder<?> storageBuilder
                    && isNativeIndexBuilder(storageBuilder);
            } catch (final IllegalAccessException | RuntimeException exception) {
                return false;
            }
        }
        return false;
    }

    private static boolean isNativeIndexBuilder(final ISearchStorageBuilder<?> builder) {
        final String name = builder.getClass().getName();
        return name.equals("mezz.jei.common.search.BakedSubstringIndexBuilder")
            || name.equals("mezz.jei.common.search.LuceneSearchStorageBuilder");
    }

    private static boolean limitsDuplicateStrings(final ISearchStorageBuilder<?> builder) {
        // Exact class check, so a subclass of LimitedStringStorageBuilder counts as not limiting.
        return builder.getClass() == LimitedStringStorageBuilder.class;
    }

    private static boolean isDisabled(final PrefixInfo<?, ?> prefixInfo) {
        // Only the enum name DISABLED counts as disabled.
        return "DISABLED".equals(prefixModeName(prefixInfo));
    }

    /**
     * Invokes getMode reflectively and returns the enum constant's name, throwing
     * IllegalStateException when the method is absent, the result is not an enum, or the call
     * fails.
     */
    private static String prefixModeName(final PrefixInfo<?, ?> prefixInfo) {
        if (PREFIX_MODE_METHOD == null) {
            throw new IllegalStateException("JEI PrefixInfo has no public getMode method");
        }
        try {
            final Object mode = PREFIX_MODE_METHOD.invoke(prefixInfo);
            if (!(mode instanceof Enum<?> enumMode)) {
                throw new IllegalStateException(
                    "JEI returned an unsupported prefix search mode: " + mode
                );
            }
            return enumMode.name();
        } catch (final ReflectiveOperationException exception) {
            throw new IllegalStateException("Could not read the JEI prefix search mode", exception);
        }
    }

    private static Method findPrefixModeMethod() {
        try {
            return PrefixInfo.class.getMethod("getMode");
        } catch (final NoSuchMethodException | SecurityException exception) {
            return null;
        }
    }

    private static Field findLimitedStorageBuilderField() {
        try {
            // Looks up the private storageBuilder field once and makes it accessible; any failure
            // yields null.
            final Field field = LimitedStringStorageBuilder.class.getDeclaredField("storageBuilder");
            field.setAccessible(true);
            return field;
        } catch (final ReflectiveOperationException | RuntimeException exception) {
            return null;
        }
    }

    /**
     * Requires non-null metrics; callers invoke it only when profiling.
     */
    private static void logPrefixStages(
        final List<PrefixInfo<IListElementInfo<?>, IListElement<?>>> prefixInfos,
        final BuildMetrics metrics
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
     * Reports each plan's entries and stage time by plan index; does nothing without metrics.
     */
    private static void logPlanPrefixStages(
        final List<PrefixPlan> plans,
        final BuildMetrics metrics
    ) {
        if (metrics == null) {
            return;
        }
        for (final PrefixPlan plan : plans) {
            SearchDiagnostics.indexPrefixBuild(
                plan.prefixInfo().toString(),
                metrics.prefixEntries[plan.index()].sum(),
                metrics.prefixStageNanos[plan.index()].sum()
            );
        }
    }

    private static void reportIndexReady(
        final BuildMetrics metrics,
        final long started,
        final boolean fallback,
        final long warmupGeneration
    ) {
        // Readiness is signalled whether or not metrics exist; the fallback flag only reaches the
        // diagnostics.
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
     * Builds the result in original plan order from the index-keyed array.
     */
    private static List<PrefixedSearchable<IListElementInfo<?>, IListElement<?>>> assemble(
        final List<PrefixPlan> plans,
        final ISearchStorage<?>[] storageByIndex
    ) {
        final ArrayList<PrefixedSearchable<IListElementInfo<?>, IListElement<?>>> result =
            new ArrayList<>(plans.size());
        for (final PrefixPlan plan : plans) {
            @SuppressWarnings("unchecked")
            final ISearchStorage<IListElement<?>> storage =
                (ISearchStorage<IListElement<?>>) storageByIndex[plan.index()];
            result.add(new PrefixedSearchable<>(storage, plan.prefixInfo()));
        }
        return result;
    }

    /**
     * Reads one prefix's strings on the calling thread inside a TooltipSearchTokens batch and
     * hashes them into shards. When all shard builders and the overlay builder are async-capable
     * it registers a PrefixBuildWork and returns a deferred storage; otherwise, or with no
     * entries, it returns a storage built synchronously from the primary builder. Each exit
     * reports extraction and materialisation timings.
     */
    private static ISearchStorage<IListElement<?>> buildSnapshotPrefix(
        final PrefixPlan plan,
        final List<IListElementInfo<?>> infos,
        final int shardsPerPrefix,
        final int prefixCount,
        final int workers,
        final BuildMetrics metrics,
        final boolean pipelineBuilds,
        final ArrayList<PrefixBuildWork> works,
        final ArrayList<ShardBuild> shardBuilds,
        final ArrayList<CompletableFuture<Boolean>> buildFutures
    ) {
        final long prefixStarted = metrics == null ? 0L : System.nanoTime();
        final ShardBuffer[] buffers = new ShardBuffer[shardsPerPrefix];
        final int initialShardCapacity = shardInitialCapacity(infos.size(), shardsPerPrefix);
        for (int index = 0; index < shardsPerPrefix; index++) {
            buffers[index] = new ShardBuffer(initialShardCapacity);
        }
        int totalEntries = 0;
        final long extractionStarted = metrics == null ? 0L : System.nanoTime();
        // try-with-resources closes the batch even when getStrings throws.
        try (TooltipSearchTokens.Batch batch = TooltipSearchTokens.beginBatch()) {
            for (final IListElementInfo<?> info : infos) {
                final Collection<String> strings = plan.prefixInfo().getStrings(info);
                final IListElement<?> element = info.getElement();
                for (final String string : strings) {
                    final String trimmed = string.trim();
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
        final long extractionNanos = metrics == null ? 0L : System.nanoTime() - extractionStarted;
        final long materializeStarted = metrics == null ? 0L : System.nanoTime();
        final String[][] keys = new String[shardsPerPrefix][];
        final Object[][] values = new Object[shardsPerPrefix][];
        final int[] sizes = new int[shardsPerPrefix];
        final ArrayList<ShardData> data = new ArrayList<>(shardsPerPrefix);
        for (int shard = 0; shard < shardsPerPrefix; shard++) {
            final ShardBuffer buffer = buffers[shard];
            keys[shard] = buffer.keys;
            values[shard] = buffer.values;
            sizes[shard] = buffer.size;
            if (buffer.size > 0) {
                data.add(new ShardData(shard, buffer.keys, buffer.values, buffer.size));
            }
        }
        final long materializeNanos = metrics == null
            ? 0L
            : System.nanoTime() - materializeStarted;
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
        final ArrayList<ShardBuild> prefixTasks = new ArrayList<>(data.size());
        final ArrayList<ShardInput> inputs = new ArrayList<>(data.size());
        boolean safe = true;
        boolean primaryUsed = false;
        final boolean limitDuplicateStrings = limitsDuplicateStrings(plan.primaryBuilder());
        for (final ShardData shard : data) {
            final ShardInput input = new ShardInput(shard.shardIndex(), shard, null, null, null, null);
            inputs.add(input);
            final ISearchStorageBuilder<IListElement<?>> builder;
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
                plan.index(), input, builder, limitDuplicateStrings, metrics
            ));
        }
        if (!safe) {
            for (final ShardData shard : data) {
                for (int index = 0; index < shard.size(); index++) {
                    plan.primaryBuilder().put(shard.keys()[index], elementAt(shard.values(), index));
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
        final ISearchStorageBuilder<IListElement<?>> overlayBuilder = plan.prefixInfo().createStorageBuilder();
        if (!supportsAsyncBuilder(overlayBuilder)) {
            for (final ShardData shard : data) {
                for (int index = 0; index < shard.size(); index++) {
                    plan.primaryBuilder().put(shard.keys()[index], elementAt(shard.values(), index));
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
        final DeferredSearchStorage<IListElement<?>> deferred =
            new DeferredSearchStorage<>(keys, values, sizes);
        final PrefixBuildWork work = new PrefixBuildWork(
            plan, deferred, overlayBuilder.build(), List.copyOf(inputs), metrics
        );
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
     * primaryBuilder is created once per prefix in build and reused by the serial routes or as the
     * first shard's builder.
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
     * workerSafe is null when allWorkerSafe is true; otherwise it lines up with allInfos by index.
     */
    private record SourceInfoSnapshot(
        List<IListElementInfo<?>> allInfos,
        List<IListElementInfo<?>> workerSafeInfos,
        boolean[] workerSafe,
        boolean allWorkerSafe
    ) {
    }

    /**
     * Each field holds one list per shard, indexed by shard number.
     */
    private record ShardedSourceInfoSnapshot(
        List<List<IListElementInfo<?>>> workerSafeInfos,
        List<List<IListElementInfo<?>>> nonWorkerSafeInfos,
        List<List<IListElementInfo<?>>> itemStackTagInfos,
        List<List<IListElementInfo<?>>> nonItemStackTagInfos
    ) {
    }

    /**
     * Holds what completeWorks and scheduleFallback need to finish or rebuild one prefix.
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
     * keys and values can be longer than size; only the first size entries hold data.
     */
    private record ShardData(
        int shardIndex,
        String[] keys,
        Object[] values,
        int size
    ) {
    }

    /**
     * Holds either pre-extracted data alone, or a source prefix with the infos a worker reads plus
     * optional fallback data.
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

    record ModSearchKey(
        List<String> names,
        List<String> ids
    ) {
    }

    /**
     * One task of a parallel request; prefixIndex and the input's shardIndex place its result in
     * completeWorks.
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
     * Growable parallel key and value arrays for one shard; the arrays are handed out as they are,
     * without trimming to size.
     */
    private static final class ShardBuffer {
        private String[] keys;
        private Object[] values;
        private int size;

        private ShardBuffer() {
            this(64);
        }

        private ShardBuffer(final int initialCapacity) {
            // The floor of 16 keeps the 1.5x growth in add positive; 16 grows to 24, then 36.
            final int capacity = Math.max(16, initialCapacity);
            keys = new String[capacity];
            values = new Object[capacity];
        }

        private void add(final String key, final IListElement<?> value) {
            if (size == keys.length) {
                final int nextSize = size + (size >> 1);
                keys = Arrays.copyOf(keys, nextSize);
                values = Arrays.copyOf(values, nextSize);
            }
            keys[size] = key;
            values[size] = value;
            size++;
        }
    }

    /**
     * Counters updated from worker threads use LongAdder. entries counts every indexed string and
     * foregroundEntries only those read on the calling thread; setupNanos and buildNanos are plain
     * fields written by the building thread.
     */
    private static final class BuildMetrics {
        private final LongAdder entries = new LongAdder();
        private final LongAdder foregroundEntries = new LongAdder();
        private long setupNanos;
        private long buildNanos;
        private final LongAdder[] prefixEntries;
        private final LongAdder[] prefixStageNanos;

        private BuildMetrics(final int prefixCount) {
            prefixEntries = new LongAdder[prefixCount];
            prefixStageNanos = new LongAdder[prefixCount];
            for (int i = 0; i < prefixCount; i++) {
                prefixEntries[i] = new LongAdder();
                prefixStageNanos[i] = new LongAdder();
            }
        }

        private void addEntry(final int prefixIndex) {
            entries.increment();
            foregroundEntries.increment();
            prefixEntries[prefixIndex].increment();
        }

        private void addForegroundEntries(final int count) {
            if (count > 0) {
                foregroundEntries.add(count);
            }
        }

        private void addEntries(final int prefixIndex, final int count) {
            if (count > 0) {
                entries.add(count);
                prefixEntries[prefixIndex].add(count);
            }
        }

        private void addStage(final int prefixIndex, final long nanos) {
            prefixStageNanos[prefixIndex].add(nanos);
        }

        private int entries() {
            // toIntExact throws ArithmeticException if the total exceeds the int range.
            return Math.toIntExact(entries.sum());
        }

        private int foregroundEntries() {
            return Math.toIntExact(foregroundEntries.sum());
        }
    }

    /**
     * Final storage of a sharded prefix: the built shards plus a mutable overlay that receives all
     * later puts. Searches and element listings visit the shards in order and then the overlay.
     */
    private static final class ShardedSearchStorage<T> implements ISearchStorage<T> {
        private final List<ISearchStorage<T>> shards;
        private final ISearchStorage<T> mutableStorage;
        private volatile List<Collection<T>> allElementsSnapshot;
        private volatile int putCount;

        private ShardedSearchStorage(
            final List<ISearchStorage<T>> shards,
            final ISearchStorage<T> mutableStorage
        ) {
            this.shards = List.copyOf(shards);
            this.mutableStorage = mutableStorage;
        }

        @Override
        public void getSearchResults(final String query, final Consumer<Collection<T>> consumer) {
            for (final ISearchStorage<T> shard : shards) {
                shard.getSearchResults(query, consumer);
            }
            mutableStorage.getSearchResults(query, consumer);
        }

        /**
         * Caches the combined element collections; a new snapshot is kept only if no put happened
         * while it was being gathered, checked against putCount under the same lock that put
         * holds.
         */
        @Override
        public void getAllElements(final Consumer<Collection<T>> consumer) {
            List<Collection<T>> snapshot = allElementsSnapshot;
            if (snapshot != null) {
                for (final Collection<T> elements : snapshot) {
                    consumer.accept(elements);
                }
                return;
            }

            final int seenPutCount = putCount;
            final ArrayList<Collection<T>> collected = new ArrayList<>(shards.size() + 1);
            for (final ISearchStorage<T> shard : shards) {
                shard.getAllElements(collected::add);
            }
            mutableStorage.getAllElements(collected::add);
            snapshot = List.copyOf(collected);
            synchronized (this) {
                if (putCount == seenPutCount) {
                    allElementsSnapshot = snapshot;
                }
            }
            for (final Collection<T> elements : snapshot) {
                consumer.accept(elements);
            }
        }

        /**
         * Later additions go only to the overlay; clearing the snapshot makes the next
         * getAllElements gather them.
         */
        @Override
        public synchronized void put(final String key, final T value) {
            mutableStorage.put(key, value);
            putCount++;
            allElementsSnapshot = null;
        }

        /**
         * Produces text such as "shards=2 [0] … [1] … mutable=…", with each part filled by the
         * shard's own statistics.
         */
        @Override
        public String statistics() {
            final StringBuilder result = new StringBuilder("shards=").append(shards.size());
            for (int index = 0; index < shards.size(); index++) {
                result.append(" [").append(index).append("] ").append(shards.get(index).statistics());
            }
            return result.append(" mutable=").append(mutableStorage.statistics()).toString();
        }
    }
}
