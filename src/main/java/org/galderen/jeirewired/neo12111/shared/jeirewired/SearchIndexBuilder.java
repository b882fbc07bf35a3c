/*
 * Builds the per-prefix search storages for an ingredient list, either serially on the calling
 * thread or by splitting each prefix's entries into shards that a parallel request turns into gram
 * indexes. build picks the path. buildAsync sets up each prefix in one of three ways: it extracts
 * strings up front, leaves extraction to the shard tasks, or queues extraction as tick-budgeted
 * ClientTickPrefixBuild work; it returns DeferredSearchStorage placeholders at once.
 * submitAsyncBuild runs the ShardBuild tasks, and completeWorks joins each prefix's shards with an
 * overlay into a ShardedSearchStorage. If the parallel run fails, scheduleFallback rebuilds every
 * shard of that submission in one task, while a shared BuildMetrics collects optional diagnostics.
 */
package org.galderen.jeirewired.neo12111.shared.jeirewired;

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
import org.galderen.shared.jeirewired.LimitedGramSearchStorage;

/**
 * Holds only static members; the constants below choose between serial and sharded builds, and the
 * two reflective handles are resolved once at class load and left null when the lookup fails.
 */
public final class SearchIndexBuilder {
    /**
     * Below this many infos, build always takes the serial path, whatever the worker count.
     */
    private static final int MIN_PARALLEL_ELEMENTS = 2048;
    /**
     * Parallelism caps are 4 for indexes under LARGE_INDEX_CUTOFF infos and 8 at or above it;
     * workerCount further limits both to one less than the available processors.
     */
    private static final int MAX_PARALLELISM = 8;
    private static final int SMALL_INDEX_PARALLELISM = 4;
    private static final int LARGE_INDEX_CUTOFF = 32000;
    /**
     * Field read from a LimitedStringStorageBuilder to find the builder it wraps; when null, such
     * builders are never accepted by supportsAsyncBuilder.
     */
    private static final Field LIMITED_STORAGE_BUILDER_FIELD = findLimitedStorageBuilderField();
    /**
     * Reflective getMode handle; when it is null every prefixModeName call throws, so build fails
     * at its first mode check.
     */
    private static final Method PREFIX_MODE_METHOD = findPrefixModeMethod();

    private SearchIndexBuilder() {
    }

    /**
     * Without an ingredient manager there is no item stack helper, so '#' tag prefixes cannot use
     * worker-side extraction and go through the other branches of buildAsync.
     */
    public static List<PrefixedSearchable<IListElementInfo<?>, IListElement<?>>> build(List<PrefixInfo<IListElementInfo<?>, IListElement<?>>> prefixInfos, Collection<IListElementInfo<?>> infos) {
        return build(prefixInfos, infos, null, false);
    }

    /**
     * Passing a manager lets '#' tags be read by shard tasks, but only when the manager's item
     * stack helper is exactly ItemStackHelper.
     */
    public static List<PrefixedSearchable<IListElementInfo<?>, IListElement<?>>> build(List<PrefixInfo<IListElementInfo<?>, IListElement<?>>> prefixInfos, Collection<IListElementInfo<?>> infos, IIngredientManager ingredientManager) {
        return build(prefixInfos, infos, ingredientManager, false);
    }

    /**
     * Goes serial when parallel indexing is switched off, there are fewer than 2048 infos, fewer
     * than two prefixes or fewer than two workers, and also when no enabled prefix has a builder
     * that supportsAsyncBuilder accepts; otherwise it calls buildAsync. The serial paths mark the
     * warmup generation ready before returning, and the async path leaves that to reportIndexReady
     * once background builds end. Example: 5000 infos on a 2-core machine give workerCount 1, so
     * the serial path runs.
     */
    private static List<PrefixedSearchable<IListElementInfo<?>, IListElement<?>>> build(List<PrefixInfo<IListElementInfo<?>, IListElement<?>>> prefixInfos, Collection<IListElementInfo<?>> infos, IIngredientManager ingredientManager, boolean trustImmutableBenchmarkInfos) {
        boolean profile = SearchDiagnostics.enabled();
        long started = profile ? System.nanoTime() : 0L;
        // Started before any work, so indexReady on every path refers to this build's generation.
        long warmupGeneration = SearchWarmup.beginGeneration();
        // Depends on the info count, so lists under 32000 infos get at most 4 workers unless a
        // property overrides it.
        int workers = effectiveWorkerCount(infos.size());
        if (!SearchDiagnostics.indexParallelEnabled()
                || infos.size() < MIN_PARALLEL_ELEMENTS
                || prefixInfos.size() < 2
                || workers < 2) {
            BuildMetrics metrics = profile ? new BuildMetrics(prefixInfos.size()) : null;
            List<PrefixedSearchable<IListElementInfo<?>, IListElement<?>>> result = buildSerialDirect(prefixInfos, infos, metrics);
            if (profile) {
                SearchDiagnostics.indexBuild(metrics.foregroundEntries(), prefixInfos.size(), 0L, System.nanoTime() - started, "serial");
                logPrefixStages(prefixInfos, metrics);
            }
            SearchWarmup.indexReady(warmupGeneration);
            return result;
        }

        // Each plan keeps the builder created here as its primaryBuilder, which is later used for
        // the first shard or for a synchronous build of that prefix.
        ArrayList<PrefixPlan> plans = new ArrayList<>(prefixInfos.size());
        boolean hasSafePrefix = false;
        for (int i = 0; i < prefixInfos.size(); i++) {
            PrefixInfo<IListElementInfo<?>, IListElement<?>> prefixInfo = prefixInfos.get(i);
            ISearchStorageBuilder<IListElement<?>> builder = prefixInfo.createStorageBuilder();
            // A DISABLED prefix still gets a plan; its storage is just its builder built empty.
            boolean enabled = !isDisabled(prefixInfo);
            boolean asyncSafe = enabled && supportsAsyncBuilder(builder);
            hasSafePrefix |= asyncSafe;
            plans.add(new PrefixPlan(i, prefixInfo, builder, enabled, asyncSafe));
        }
        // buildSerialDirect creates its own builders, so the plans made above play no part on this
        // path.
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
        // Reports setupNanos and 0 for elapsed time, because the full time is only known later
        // when reportIndexReady runs.
        List<PrefixedSearchable<IListElementInfo<?>, IListElement<?>>> result = buildAsync(plans, infos, workers, metrics, started, trustImmutableBenchmarkInfos, ingredientManager, warmupGeneration);
        if (profile) {
            SearchDiagnostics.indexBuild(metrics.foregroundEntries(), prefixInfos.size(), metrics.setupNanos, 0L, "QAPI-async");
        }
        return result;
    }

    /**
     * Same as the public entry point without a manager: infos are classified by their exact class.
     */
    static List<PrefixedSearchable<IListElementInfo<?>, IListElement<?>>> buildForBenchmark(List<PrefixInfo<IListElementInfo<?>, IListElement<?>>> prefixInfos, Collection<IListElementInfo<?>> infos) {
        return build(prefixInfos, infos, null, false);
    }

    /**
     * trustImmutableBenchmarkInfos makes every info class pass isWorkerSafeInfoClass and lets '#'
     * use shard extraction even without an item stack helper.
     */
    static List<PrefixedSearchable<IListElementInfo<?>, IListElement<?>>> buildForSearchBenchmark(List<PrefixInfo<IListElementInfo<?>, IListElement<?>>> prefixInfos, Collection<IListElementInfo<?>> infos) {
        return build(prefixInfos, infos, null, true);
    }

    /**
     * Blocks until each DeferredSearchStorage in the result is ready, and throws if one finished
     * without a built index, the state left by cancellation or a failed fallback. Storages built
     * synchronously are skipped. On interruption the interrupt flag is restored before the
     * exception is thrown.
     */
    static void awaitReadyForBenchmark(List<PrefixedSearchable<IListElementInfo<?>, IListElement<?>>> searchables) {
        for (PrefixedSearchable<IListElementInfo<?>, IListElement<?>> searchable : searchables) {
            if (!(searchable.getSearchStorage() instanceof DeferredSearchStorage<?> deferred)) {
                continue;
            }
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

    /**
     * Checks without blocking: returns false as soon as one DeferredSearchStorage lacks its built
     * index; storages of any other type count as built.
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
     * Builds each prefix with a fresh builder fed the trimmed, non-blank strings of every info in
     * collection order, and builds it immediately. Disabled prefixes still yield an empty built
     * storage, so the result has one entry per prefixInfo in the same order.
     */
    private static List<PrefixedSearchable<IListElementInfo<?>, IListElement<?>>> buildSerialDirect(List<PrefixInfo<IListElementInfo<?>, IListElement<?>>> prefixInfos, Collection<IListElementInfo<?>> infos, BuildMetrics metrics) {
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
                        // Only stored strings are counted, so blank strings never appear in the
                        // entry totals.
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
     * Sets up every prefix on the calling thread and returns placeholders, while shard builds
     * finish in the background. With pipelineBuilds, the default, each prefix is submitted as soon
     * as its setup ends and readiness waits on all per-prefix futures. Otherwise all shard tasks
     * go out in one submission after the loop.
     */
    private static List<PrefixedSearchable<IListElementInfo<?>, IListElement<?>>> buildAsync(List<PrefixPlan> plans, Collection<IListElementInfo<?>> infos, int maxParallelism, BuildMetrics metrics, long overallStarted, boolean trustImmutableBenchmarkInfos, IIngredientManager ingredientManager, long warmupGeneration) {
        // build has already capped maxParallelism, so this returns the same value; shardsPerPrefix
        // never exceeds workers, which completeWorks relies on when it sizes its shard table.
        int workers = workerCount(maxParallelism);
        int shardsPerPrefix = shardCount(workers, infos.size());
        boolean pipelineBuilds = Boolean.parseBoolean(System.getProperty("jeirewired.indexPipeline", "true"));
        long tickBuildGeneration = ClientTickSearchBuildQueue.beginGeneration();
        // Tick-budgeted extraction is used only with pipelined builds on the client thread, which
        // also means buildFutures is non-null whenever the tick branch adds to it.
        boolean deferUnsafeExtraction = pipelineBuilds && ClientTickSearchBuildQueue.isClientThread();
        // Indexed by plan.index rather than build order, so assemble can return storages in the
        // original prefix order.
        ISearchStorage<?>[] storageByIndex = new ISearchStorage[plans.size()];
        ArrayList<PrefixBuildWork> works = new ArrayList<>(plans.size());
        ArrayList<ShardBuild> shardBuilds = new ArrayList<>(plans.size() * workers);
        ArrayList<CompletableFuture<Boolean>> buildFutures = pipelineBuilds ? new ArrayList<>(plans.size()) : null;

        long setupStarted = metrics == null ? 0L : System.nanoTime();
        long sourceSnapshotNanos = 0L;
        long sourceShardingNanos = 0L;
        long modNameSnapshotNanos = 0L;
        long tagFallbackNanos = 0L;
        // Non-null only when the manager's item stack helper is exactly ItemStackHelper; any other
        // helper or a failed lookup turns off worker-side tag extraction unless
        // trustImmutableBenchmarkInfos is set.
        IIngredientHelper<ItemStack> itemStackTagHelper = safeItemStackTagHelper(ingredientManager);
        // When trustImmutableBenchmarkInfos is set, '#' can take shard extraction with a null
        // helper; sourceStrings then reads its strings through getStrings.
        boolean canBuildTagsAsync = trustImmutableBenchmarkInfos || itemStackTagHelper != null;
        boolean needsSourceSnapshot = plans.stream().anyMatch(candidate ->
                candidate.enabled() && candidate.asyncSafe());
        long stageStarted = metrics == null ? 0L : System.nanoTime();
        // Copies the infos once, so all shards and later extraction see one fixed order; null when
        // no info passes the class check, which turns off every snapshot-based branch below.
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
        // Changes only the order of setup and submission. The '\0' prefix comes first, then the
        // other prefixes that shard tasks extract themselves ('&', '@', and '#' when
        // canBuildTagsAsync), then the rest with '$' ahead of the others. The group conditions are
        // complementary, so each plan appears exactly once.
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
                        || plan.prefixInfo().getPrefix() == '#' && canBuildTagsAsync)) {
                    reordered.add(plan);
                }
            }
            for (boolean tooltips : new boolean[] { true, false }) {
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
            if (!plan.enabled()) {
                // A disabled prefix stores its primary builder built empty.
                storageByIndex[plan.index()] = plan.primaryBuilder().build();
                continue;
            }
            if (!plan.asyncSafe()) {
                // With no async-capable builder, this prefix is extracted and built right here.
                storageByIndex[plan.index()] = buildPlanSerial(plan, infos, metrics);
                continue;
            }
            boolean isSafeTagPrefix = plan.prefixInfo().getPrefix() == '#' && canBuildTagsAsync;
            // Extraction moves to client ticks when the snapshot cannot feed shard tasks for this
            // prefix: there is no snapshot, some infos fail the class check, or the prefix is
            // neither '\0', '&', '@' nor an eligible '#'.
            boolean requiresClientExtraction = deferUnsafeExtraction
                    && (sourceInfoSnapshot == null
                    || !sourceInfoSnapshot.allWorkerSafe()
                    || (!supportsImmutableSourcePrefix(plan.prefixInfo().getPrefix()) && !isSafeTagPrefix));
            // deferClientExtraction narrows this to '$' or to prefixes whose mode is not ENABLED;
            // a null tick build means some builder was unsupported, and the prefix falls through
            // to the branches below.
            if (requiresClientExtraction && deferClientExtraction(plan.prefixInfo())) {
                // Without a snapshot the collection is copied here, so the tick work reads a fixed
                // list.
                List<IListElementInfo<?>> sourceInfos = allSourceInfos == null ? List.copyOf(infos) : allSourceInfos;
                ClientTickPrefixBuild tickBuild = createClientTickPrefixBuild(plan, tickBuildGeneration, sourceInfos,
                        shardsPerPrefix, plans.size(), workers, metrics);
                if (tickBuild != null) {
                    // Only an ENABLED '$' prefix registers its collection future with the warmup;
                    // that future completes when the tick extraction finishes, is cancelled or
                    // fails.
                    if (plan.prefixInfo().getPrefix() == '$' && "ENABLED".equals(prefixModeName(plan.prefixInfo()))) {
                        SearchWarmup.registerTooltipCollection(tickBuild.collectionDone);
                    }
                    storageByIndex[plan.index()] = tickBuild.deferred();
                    buildFutures.add(tickBuild.completion());
                    ClientTickSearchBuildQueue.enqueue(tickBuildGeneration, tickBuild);
                    continue;
                }
            }
            // Worker-extraction branch. Shard tasks read strings from the snapshot themselves,
            // while infos that fail the class check (and, for '#', infos that are not plain item
            // stacks) are extracted here. Their strings go into per-shard fallback buffers that
            // extractSourceShard puts ahead of the shard's own strings.
            if (safeSourceInfos != null && (supportsImmutableSourcePrefix(plan.prefixInfo().getPrefix()) || isSafeTagPrefix)) {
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
                // Decided once from the primary builder and applied to every shard; it chooses
                // between LimitedGramSearchStorage and BakedGramSearchStorage in buildShard.
                boolean limitDuplicateStrings = limitsDuplicateStrings(plan.primaryBuilder());
                stageStarted = metrics == null ? 0L : System.nanoTime();
                for (int shard = 0; shard < shardsPerPrefix; shard++) {
                    // For '#' with a real helper and no benchmark flag, shard tasks extract only
                    // from plain item stack infos; all other infos went into the fallback buffer.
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
                    // A shard without fallback strings gets null data, so extractSourceShard
                    // copies fallback entries only when there are some.
                    ShardData fallbackData = fallbackBuffer.size == 0
                            ? null
                            : new ShardData(shard, fallbackBuffer.keys, fallbackBuffer.values, fallbackBuffer.size);
                    if (fallbackData != null) {
                        fallbackKeys[shard] = fallbackData.keys();
                        fallbackValues[shard] = fallbackData.values();
                        fallbackSizes[shard] = fallbackData.size();
                        // Fallback strings count only as foreground work here; buildShard later
                        // adds the whole shard, fallback included, to the total entries.
                        if (metrics != null) {
                            metrics.addForegroundEntries(fallbackData.size());
                        }
                    }
                    inputs.add(new ShardInput(shard, fallbackData, plan.prefixInfo(), shardInfos, modNameStrings,
                            isSafeTagPrefix ? itemStackTagHelper : null));
                }
                if (metrics != null && isSafeTagPrefix && itemStackTagHelper != null && !trustImmutableBenchmarkInfos) {
                    tagFallbackNanos += System.nanoTime() - stageStarted;
                }
                // A separate empty storage that takes later put calls once the shards are joined
                // in ShardedSearchStorage.
                ISearchStorageBuilder<IListElement<?>> overlayBuilder = plan.prefixInfo().createStorageBuilder();
                if (!supportsAsyncBuilder(overlayBuilder)) {
                    storageByIndex[plan.index()] = buildPlanSerial(plan, infos, metrics);
                    continue;
                }
                // This placeholder gets the same per-shard info lists, helper and fallback arrays
                // the tasks use, and stands in as the prefix's storage until completeWorks
                // completes it.
                DeferredSearchStorage<IListElement<?>> deferred = new DeferredSearchStorage<>(plan.prefixInfo(),
                        isSafeTagPrefix && itemStackTagHelper != null && !trustImmutableBenchmarkInfos
                                ? shardedSourceInfos.itemStackTagInfos()
                                : shardedSourceInfos.workerSafeInfos(),
                        modNameStrings, isSafeTagPrefix ? itemStackTagHelper : null,
                        fallbackKeys, fallbackValues, fallbackSizes);
                storageByIndex[plan.index()] = deferred;
                // List.copyOf fixes the input order that completeWorks uses to assemble the
                // shards.
                PrefixBuildWork work = new PrefixBuildWork(plan, deferred, overlayBuilder.build(), List.copyOf(inputs), metrics);
                works.add(work);
                ArrayList<ShardBuild> prefixTasks = new ArrayList<>(inputs.size());
                // The first shard reuses the plan's primary builder and the others get fresh ones;
                // a single unsupported builder abandons sharding for the whole prefix.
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
                // The work was already registered, so it is removed before the synchronous build
                // to keep it out of the combined submission.
                if (prefixTasks.size() != inputs.size()) {
                    works.remove(work);
                    storageByIndex[plan.index()] = buildPlanSerial(plan, infos, metrics);
                    continue;
                }
                // When pipelined, the prefix is submitted now under its own task name, so its
                // build overlaps the setup of later prefixes; otherwise its tasks wait for the
                // single submission after the loop.
                if (pipelineBuilds) {
                    buildFutures.add(submitAsyncBuild(prefixTasks, List.of(work), plans.size(), workers,
                            "jei-search-index-" + plan.index()));
                } else {
                    shardBuilds.addAll(prefixTasks);
                }
                continue;
            }
            // A snapshot exists but shard tasks cannot extract this prefix, so buildSnapshotPrefix
            // extracts it here from all infos in snapshot order.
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
            // With no snapshot, the same hashed extraction as buildSnapshotPrefix runs over the
            // original collection, without the tooltip batch or the per-prefix setup detail.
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
                        // Entries are spread by key hash, so every occurrence of one trimmed
                        // string lands in the same shard.
                        buffers[shardFor(trimmed, shardsPerPrefix)].add(trimmed, element);
                        totalEntries++;
                        if (metrics != null) {
                            metrics.addEntry(plan.index());
                        }
                    }
                }
            }
            // These arrays hold every shard, empty ones included, and go to the placeholder; only
            // non-empty shards become ShardData and tasks.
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
            // With nothing to index, the empty primary build is used directly and no placeholder
            // is created.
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
                    prefixTasks.add(new ShardBuild(plan.index(), input, builder, limitsDuplicateStrings(plan.primaryBuilder()), metrics));
                }
                // If any shard builder is unsupported, all collected entries are fed into the
                // primary builder and the prefix is built synchronously.
                if (!safe) {
                    for (ShardData shard : data) {
                        for (int i = 0; i < shard.size(); i++) {
                            plan.primaryBuilder().put(shard.keys()[i], elementAt(shard.values(), i));
                        }
                    }
                    storageByIndex[plan.index()] = plan.primaryBuilder().build();
                } else {
                    // The overlay builder must also pass supportsAsyncBuilder; if it does not, the
                    // collected entries go into the primary builder instead.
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
                        // This placeholder holds only the raw shard arrays, since the strings are
                        // already extracted.
                        DeferredSearchStorage<IListElement<?>> deferred = new DeferredSearchStorage<>(keys, values, sizes);
                        storageByIndex[plan.index()] = deferred;
                        PrefixBuildWork work = new PrefixBuildWork(plan, deferred, overlay, List.copyOf(inputs), metrics);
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
        // setupNanos covers everything on this thread from the snapshot to the last submission;
        // the finer timings cover only snapshotting, sharding, mod name snapshots and tag fallback
        // extraction.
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
        // Readiness is reported once every per-prefix future completes. If one fails or is
        // cancelled, allOf fails and this build reports neither readiness nor prefix stages. A
        // future yielding true means that prefix ended through a fallback or a client extraction
        // failure.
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
        // Returned before background builds end; the deferred storages complete later.
        return assemble(plans, storageByIndex);
    }

    /**
     * Prepares tick-sliced extraction for one prefix: one builder per shard with the primary
     * builder first, an overlay, and a DeferredSearchStorage seeded with contiguous info ranges.
     * Returns null as soon as any builder fails supportsAsyncBuilder, and the caller then tries
     * the other branches.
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
        DeferredSearchStorage<IListElement<?>> deferred = new DeferredSearchStorage<>(plan.prefixInfo(), splitInfos(infos, shardCount));
        CompletableFuture<Boolean> completion = new CompletableFuture<>();
        long prefixStarted = metrics == null ? 0L : System.nanoTime();
        return new ClientTickPrefixBuild(plan, generation, infos, shardCount, prefixCount, workers,
                List.copyOf(builders), deferred, overlayBuilder.build(), completion, metrics, prefixStarted);
    }

    /**
     * Cuts the list into shardCount contiguous subList views using shardBoundary; the views stay
     * tied to infos, which must not change while they are in use. Example: 10 infos in 4 shards
     * give ranges [0,3), [3,5), [5,8) and [8,10).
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
     * Work item for the client tick queue. Each runSlice call extracts strings for a run of infos
     * into per-shard buffers; once all are read, the filled shards go to submitAsyncBuild.
     * completion yields true when extraction failed and the prefix ended without an index, false
     * when there was nothing to index, and the shard build's fallback flag otherwise.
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
         * Completes when extraction ends, whether finished, cancelled or failed; it completes
         * exceptionally only for an Error other than a LinkageError.
         */
        private final CompletableFuture<Void> collectionDone = new CompletableFuture<>();
        private final BuildMetrics metrics;
        private final long prefixStarted;
        /**
         * One buffer per shard, filled in info order; sourceInfoShard picks an info's buffer using
         * the same ranges splitInfos gave the deferred storage.
         */
        private final ShardBuffer[] buffers;
        /**
         * Position of the next info to read; it carries across slices, so each slice resumes where
         * the last one stopped.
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
         * Returns false while infos remain and true once the work has ended by finishing,
         * cancelling or failing. The generation is checked before and after reading, so a build
         * overtaken by a newer generation is cancelled instead of submitted.
         */
        @Override
        public boolean runSlice(long deadlineNanos) {
            if (!ClientTickSearchBuildQueue.isCurrentGeneration(generation)) {
                cancel();
                return true;
            }
            try {
                // processed starts false, so the deadline is checked only after the first info.
                // Example: a slice called after its deadline still reads one info and then returns
                // false if more remain.
                for (boolean processed = false; nextInfo < infos.size() && (!processed || System.nanoTime() < deadlineNanos); processed = true) {
                    int infoIndex = nextInfo++;
                    IListElementInfo<?> info = infos.get(infoIndex);
                    IListElement<?> element = info.getElement();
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
                // Checked again after the last slice, so a generation that changed during reading
                // never submits shard builds.
                if (!ClientTickSearchBuildQueue.isCurrentGeneration(generation)) {
                    cancel();
                    return true;
                }
                // collectionDone completes before finishBuild submits, so waiters on collection
                // are released while shards still build.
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
         * Turns each non-empty buffer into a ShardBuild with the builder at the same shard index
         * and submits them as one work. When no buffer has entries, the primary builder is built
         * empty and completion reports false. A shard build that fails even after its fallback
         * leaves the deferred storage without an index.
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
                shardBuilds.add(new ShardBuild(plan.index(), input, builders.get(shard), limitDuplicateStrings, metrics));
            }
            // Entries are counted here because buildShard counts only what it extracts itself, and
            // these data-only inputs never extract.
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

        /**
         * Ends the prefix without an index and cancels completion, which makes allOf in buildAsync
         * fail, so that build reports no readiness.
         */
        @Override
        public void cancel() {
            collectionDone.complete(null);
            deferred.finishWithoutIndex();
            completion.cancel(false);
        }
    }

    /**
     * Synchronous build of one plan with its primary builder over the original infos; it is also
     * used when shard builders or the overlay builder are unsupported.
     */
    private static ISearchStorage<IListElement<?>> buildPlanSerial(PrefixPlan plan, Collection<IListElementInfo<?>> infos, BuildMetrics metrics) {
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
     * Runs shard tasks through a QuantifiedAPI parallel request capped at workers; each task
     * builds its shard and publishes it to its prefix's deferred storage. The returned future
     * yields false on a normal finish and true when scheduleFallback rebuilt everything, and fails
     * only if that fallback fails too. Errors creating the request, a failed future and failures
     * inside completeWorks all lead to the fallback.
     */
    private static CompletableFuture<Boolean> submitAsyncBuild(
            List<ShardBuild> shardBuilds,
            List<PrefixBuildWork> works,
            int prefixCount,
            int workers,
            String taskName
    ) {
        CompletableFuture<Boolean> completion = new CompletableFuture<>();
        // Lets each task find its deferred storage by prefix index; with pipelined builds the map
        // has a single entry.
        Map<Integer, DeferredSearchStorage<IListElement<?>>> deferredByPrefix = new HashMap<>();
        for (PrefixBuildWork work : works) {
            deferredByPrefix.put(work.plan().index(), work.deferred());
        }
        CompletableFuture<java.util.ArrayList<BuiltShard>> future;
        try {
            ParallelRequest request = QuantifiedAPI.parallel("jeirewired", taskName)
                    .maxParallelism(workers);
            // Each shard is built synchronously inside the mapping function and wrapped in an
            // already completed future.
            future = request.items(shardBuilds)
                    .mapAsync(shard -> CompletableFuture.completedFuture(buildShard(shard, deferredByPrefix.get(shard.prefixIndex()))))
                    .collect(SearchIndexBuilder::copyResults);
        } catch (RuntimeException exception) {
            // If even creating the request throws, the fallback is scheduled straight away.
            scheduleFallback(works, prefixCount, workers, exception).whenComplete((ignored, fallbackFailure) -> {
                if (fallbackFailure == null) {
                    completion.complete(true);
                } else {
                    completion.completeExceptionally(fallbackFailure);
                }
            });
            return completion;
        }
        // completeWorks runs in this callback, on whichever thread completed the future.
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
     * Logs the failure, then in one task rebuilds every shard of every given work in order with
     * fresh builders and completes them through completeWorks. The task goes to QapiCpuWork, or to
     * CompletableFuture.runAsync's default executor if that submission throws. If both submissions
     * throw or the retry fails, every work ends without an index and the returned future fails.
     */
    private static CompletableFuture<Void> scheduleFallback(List<PrefixBuildWork> works, int prefixCount, int workers, Throwable failure) {
        CompletableFuture<Void> completion = new CompletableFuture<>();
        SearchDiagnostics.indexBuildFallback(failure);
        // A successful retry completes the future from inside the task, so the whenComplete
        // handlers below only deal with failures that escape it.
        Runnable retry = () -> {
            try {
                java.util.ArrayList<BuiltShard> built = new java.util.ArrayList<>();
                for (PrefixBuildWork prefixWork : works) {
                    for (ShardInput shard : prefixWork.shards()) {
                        ISearchStorageBuilder<IListElement<?>> builder = prefixWork.plan().prefixInfo().createStorageBuilder();
                        // Passes prefixWork.deferred(), so each shard is published again as it is
                        // rebuilt.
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
            QapiCpuWork.submit("jei-index-retry", retry)
                    .whenComplete((ignored, fallbackFailure) -> {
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
                CompletableFuture.runAsync(retry)
                        .whenComplete((ignored, fallbackFailure) -> {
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
     * Places each built shard in a prefixCount by workers table, then assembles every work from
     * its own inputs in input order. Shard indexes stay below shardsPerPrefix, which shardCount
     * keeps at or below workers, so the table has room for every shard. A missing shard throws,
     * which submitAsyncBuild answers with a fallback.
     */
    private static void completeWorks(List<BuiltShard> built, List<PrefixBuildWork> works, int prefixCount, int workers) {
        ISearchStorage<?>[][] storageByPrefixAndShard = new ISearchStorage[prefixCount][workers];
        for (BuiltShard shard : built) {
            storageByPrefixAndShard[shard.prefixIndex()][shard.shardIndex()] = shard.storage();
        }
        for (PrefixBuildWork work : works) {
            java.util.ArrayList<ISearchStorage<IListElement<?>>> shards = new java.util.ArrayList<>(work.shards().size());
            ISearchStorage<?>[] prefixShards = storageByPrefixAndShard[work.plan().index()];
            for (ShardInput shard : work.shards()) {
                @SuppressWarnings("unchecked")
                ISearchStorage<IListElement<?>> storage = (ISearchStorage<IListElement<?>>) prefixShards[shard.shardIndex()];
                if (storage == null) {
                    throw new IllegalStateException("Missing JEI index shard " + shard.shardIndex());
                }
                shards.add(storage);
            }
            // Each prefix's final storage searches its shards and then the overlay, which takes
            // later put calls.
            work.deferred().complete(new ShardedSearchStorage<>(shards, work.overlay()));
        }
    }

    /**
     * Builds one shard, either from pre-extracted data or by extracting from source infos when the
     * input carries a source prefix. While jeirewired.customGramIndex is unset or true, the
     * storage is a gram index, limited or baked by builder type; otherwise the shard's builder is
     * filled and built. The storage is published to the deferred storage under its shard index
     * before returning.
     */
    private static BuiltShard buildShard(ShardBuild shard, DeferredSearchStorage<IListElement<?>> deferred) {
        ShardInput input = shard.input();
        // Timed and counted only when extraction happens here; pre-extracted shards were counted
        // on the setup thread.
        long started = shard.metrics() == null || input.sourcePrefix() == null ? 0L : System.nanoTime();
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
     * Fallback entries go first, then the strings sourceStrings reads from each source info, and
     * the result keeps the input's shard index.
     */
    private static ShardData extractSourceShard(ShardInput input) {
        // Reserves one slot per info plus the fallback entries, so infos with several strings make
        // the buffer grow.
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
     * Uses the same rule as putIfNotBlank: blank strings are dropped and the rest are stored
     * trimmed.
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
     * values arrays hold only IListElement objects, since ShardBuffer.add accepts nothing else.
     */
    private static IListElement<?> elementAt(Object[] values, int index) {
        return (IListElement<?>) values[index];
    }

    /**
     * Copies the collected results into the ArrayList type the future is declared with.
     */
    private static java.util.ArrayList<BuiltShard> copyResults(List<BuiltShard> results) {
        return new java.util.ArrayList<>(results);
    }

    /**
     * Reports whether the string was stored, so callers count only stored entries.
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
     * Multiplies the non-negative 31-bit hash by the shard count in long arithmetic and keeps the
     * bits above bit 30, giving an index in [0, workers) without division. Example: hash
     * 0x40000000 with 4 shards gives 0x40000000 * 4 >>> 31 = 2.
     */
    private static int shardFor(String key, int workers) {
        return (int) ((key.hashCode() & 0x7fffffffL) * workers >>> 31);
    }

    /**
     * Twice the ceiling of infos per shard, clamped to [64, 65536]. Example: 10000 infos over 4
     * shards give 2500 * 2 = 5000, while 100 infos over 4 give 50, raised to 64.
     */
    private static int shardInitialCapacity(int infoCount, int shardCount) {
        long perShard = (infoCount + (long) shardCount - 1) / shardCount;
        return (int) Math.min(65536L, Math.max(64L, perShard * 2L));
    }

    /**
     * Leaves one processor free and never returns less than 1. Example: 8 processors and
     * maxParallelism 4 give 4; 2 processors give 1, which makes build go serial.
     */
    private static int workerCount(int maxParallelism) {
        return Math.min(maxParallelism, Math.max(1, Runtime.getRuntime().availableProcessors() - 1));
    }

    /**
     * A positive jeirewired.indexWorkers overrides the size-based cap, but the result is still
     * limited by the processor count.
     */
    static int effectiveWorkerCount(int itemCount) {
        int requested = Integer.getInteger("jeirewired.indexWorkers", 0);
        if (requested > 0) {
            return workerCount(requested);
        }
        return workerCount(itemCount < LARGE_INDEX_CUTOFF ? SMALL_INDEX_PARALLELISM : MAX_PARALLELISM);
    }

    /**
     * Defaults to the same size-based cap as the workers, can be overridden by
     * jeirewired.indexShardsPerPrefix, and is always clamped to [1, workers]. Example: 3 workers
     * and 50000 items give a default of 3, a requested 10 gives 3 and a requested 0 gives 1.
     */
    static int shardCount(int workers, int itemCount) {
        int defaultShards = itemCount < LARGE_INDEX_CUTOFF ? Math.min(SMALL_INDEX_PARALLELISM, workers) : Math.min(MAX_PARALLELISM, workers);
        int requested = Integer.getInteger("jeirewired.indexShardsPerPrefix", defaultShards);
        return Math.min(workers, Math.max(1, requested));
    }

    /**
     * Copies the infos into an array, wraps it read-only and classifies each info by exact class.
     * If every info passes, the workerSafe flags stay null and allWorkerSafe is true, so readers
     * must check allWorkerSafe before indexing the flags; an empty collection counts as all
     * passing. Returns null when none pass and trustImmutableBenchmarkInfos is off.
     */
    private static SourceInfoSnapshot snapshotBuiltInInfos(Collection<IListElementInfo<?>> infos, boolean trustImmutableBenchmarkInfos) {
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
        // This second pass records a flag per index, so sharding can route each info without
        // repeating the class check.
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
     * Mixed case: splits the infos into contiguous index ranges and, within each range, sends
     * infos that failed the class check to nonWorkerSafeInfos and the rest to workerSafeInfos.
     * When tags can be classified, the passing infos are also split into plain item stack infos
     * and other infos. Each returned list is immutable and has one entry per shard.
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
            // Same formula as sourceInfoShard, so the ranges match shardBoundary's. Example: 10
            // infos in 4 shards put index 7 in shard 2 and index 8 in shard 3.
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
     * Case where every info passed: shards are subList views of the snapshot, and the
     * nonWorkerSafe lists are all empty. When tags are classified, the leading run of plain item
     * stack infos is measured first. If the run spans the whole list, the item stack shards are
     * the workerSafe shards; otherwise each shard is split, with the check skipped for positions
     * inside the run.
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
            // Stops at the first info that is not a plain item stack; itemStackPrefixCount is the
            // length of the run before it.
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
                    // sourceIndex + index is the info's position in the whole list, so positions
                    // inside the leading run are known item stacks. Example: with a run of 5 and a
                    // shard starting at 3, local indexes 0 and 1 are positions 3 and 4 and skip
                    // the check.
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
        // Without tag classification the item stack lists are empty, and buildAsync reads
        // workerSafeInfos for '#' instead.
        List<List<IListElementInfo<?>>> itemStacks = allItemStacks
                ? safe
                : itemStackTagShards == null ? empty : List.copyOf(itemStackTagShards);
        List<List<IListElementInfo<?>>> nonItemStacks = !allItemStacks && nonItemStackTagShards != null
                ? List.copyOf(nonItemStackTagShards)
                : empty;
        return new ShardedSourceInfoSnapshot(safe, empty, itemStacks, nonItemStacks);
    }

    /**
     * Ceiling of shard * size / shardCount, computed in long so the product cannot overflow.
     * Example: size 10 with 4 shards gives boundaries 0, 3, 5, 8 and 10.
     */
    private static int shardBoundary(int shard, int size, int shardCount) {
        return (int) (((long) shard * size + shardCount - 1) / shardCount);
    }

    /**
     * Inverse of shardBoundary: floor(index * shardCount / size) is the shard whose range holds
     * index. Coordinates out of range, which include any index into an empty list, are rejected.
     */
    static int sourceInfoShard(int index, int size, int shardCount) {
        if (index < 0 || index >= size || shardCount < 1) {
            throw new IllegalArgumentException("Invalid source-info shard coordinates");
        }
        return (int) ((long) index * shardCount / size);
    }

    /**
     * Makes an immutable copy of every shard list and of the outer list.
     */
    private static List<List<IListElementInfo<?>>> immutableShards(List<? extends List<IListElementInfo<?>>> shards) {
        ArrayList<List<IListElementInfo<?>>> result = new ArrayList<>(shards.size());
        for (List<IListElementInfo<?>> shard : shards) {
            result.add(List.copyOf(shard));
        }
        return List.copyOf(result);
    }

    /**
     * Only the exact class ListElementInfo passes, not subclasses, unless the benchmark flag
     * accepts every class.
     */
    static boolean isWorkerSafeInfoClass(Class<?> infoClass, boolean trustImmutableBenchmarkInfos) {
        return trustImmutableBenchmarkInfos || infoClass == ListElementInfo.class;
    }

    /**
     * Prefixes whose strings shard tasks read themselves from the snapshot; '#' joins them only
     * when canBuildTagsAsync holds.
     */
    private static boolean supportsImmutableSourcePrefix(char prefix) {
        return prefix == '\0' || prefix == '&' || prefix == '@';
    }

    /**
     * True for '$' whatever its mode, and for any prefix whose mode is not ENABLED.
     */
    static boolean deferClientExtraction(PrefixInfo<?, ?> prefix) {
        return prefix.getPrefix() == '$' || !"ENABLED".equals(prefixModeName(prefix));
    }

    /**
     * Accepts only a helper whose class is exactly ItemStackHelper; a null manager, another helper
     * class or an exception during the lookup all give null.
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
     * Requires a helper, an info of exactly ListElementInfo and an ingredient class of exactly
     * ItemStack.
     */
    private static boolean isSafeItemStackTagInfo(IListElementInfo<?> info, IIngredientHelper<ItemStack> itemStackTagHelper) {
        if (itemStackTagHelper == null || info.getClass() != ListElementInfo.class) {
            return false;
        }
        return info.getTypedIngredient().getType().getIngredientClass() == ItemStack.class;
    }

    /**
     * Reads strings straight from exact ListElementInfo objects for '\0' (names), '&' (identifier
     * text) and '#' (the item stack's tags through the helper). Every other prefix or info class
     * goes through prefix.getStrings.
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
        return null;
    }

    /**
     * True for the two native index builders matched by class name, and for a
     * LimitedStringStorageBuilder whose reflected storageBuilder field holds one of them. Any
     * other builder, or a failed field read, gives false.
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
     * Matches exact class names, so subclasses are not recognized.
     */
    private static boolean isNativeIndexBuilder(ISearchStorageBuilder<?> builder) {
        String name = builder.getClass().getName();
        return name.equals("mezz.jei.common.search.BakedSubstringIndexBuilder")
                || name.equals("mezz.jei.common.search.LuceneSearchStorageBuilder");
    }

    /**
     * Exact-class test that decides whether buildShard makes a LimitedGramSearchStorage or a
     * BakedGramSearchStorage.
     */
    private static boolean limitsDuplicateStrings(ISearchStorageBuilder<?> builder) {
        return builder.getClass() == LimitedStringStorageBuilder.class;
    }

    /**
     * Any mode other than DISABLED counts as enabled; this throws when the mode cannot be read.
     */
    private static boolean isDisabled(PrefixInfo<?, ?> prefixInfo) {
        return "DISABLED".equals(prefixModeName(prefixInfo));
    }

    /**
     * Reads the mode reflectively and returns its enum constant name; a missing method, a non-enum
     * result or a failed invocation each throw IllegalStateException, which propagates out of
     * build.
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
     * Looks up a public getMode method; null when it is absent or blocked, leaving prefixModeName
     * to throw on use.
     */
    private static Method findPrefixModeMethod() {
        try {
            return PrefixInfo.class.getMethod("getMode");
        } catch (NoSuchMethodException | SecurityException exception) {
            return null;
        }
    }

    /**
     * Opens the private storageBuilder field; any failure, including a refused setAccessible,
     * yields null.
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
     * Needs non-null metrics; the serial paths call it only when profiling.
     */
    private static void logPrefixStages(List<PrefixInfo<IListElementInfo<?>, IListElement<?>>> prefixInfos, BuildMetrics metrics) {
        for (int i = 0; i < prefixInfos.size(); i++) {
            SearchDiagnostics.indexPrefixBuild(prefixInfos.get(i).toString(), metrics.prefixEntries[i].sum(), metrics.prefixStageNanos[i].sum());
        }
    }

    /**
     * Called once the background builds have completed, or at once when none were submitted.
     */
    private static void logPlanPrefixStages(List<PrefixPlan> plans, BuildMetrics metrics) {
        if (metrics == null) {
            return;
        }
        for (PrefixPlan plan : plans) {
            SearchDiagnostics.indexPrefixBuild(plan.prefixInfo().toString(), metrics.prefixEntries[plan.index()].sum(), metrics.prefixStageNanos[plan.index()].sum());
        }
    }

    /**
     * Always marks this warmup generation ready; diagnostics are logged only when profiling.
     */
    private static void reportIndexReady(BuildMetrics metrics, long started, boolean fallback, long warmupGeneration) {
        SearchWarmup.indexReady(warmupGeneration);
        if (metrics != null) {
            SearchDiagnostics.indexBuildReady(metrics.entries(), System.nanoTime() - started, fallback);
        }
    }

    /**
     * Pairs storages with prefixes in the original plan order, whatever order they were built in.
     */
    private static List<PrefixedSearchable<IListElementInfo<?>, IListElement<?>>> assemble(List<PrefixPlan> plans, ISearchStorage<?>[] storageByIndex) {
        ArrayList<PrefixedSearchable<IListElementInfo<?>, IListElement<?>>> result = new ArrayList<>(plans.size());
        for (PrefixPlan plan : plans) {
            @SuppressWarnings("unchecked")
            ISearchStorage<IListElement<?>> storage = (ISearchStorage<IListElement<?>>) storageByIndex[plan.index()];
            result.add(new PrefixedSearchable<>(storage, plan.prefixInfo()));
        }
        return result;
    }

    /**
     * Extracts one prefix on the calling thread from the snapshot and hashes trimmed strings into
     * shards. It then either builds synchronously or registers a deferred sharded build, just as
     * buildAsync's inline branch does, adding work to works and to buildFutures or shardBuilds.
     * Extraction runs inside a TooltipSearchTokens batch that is closed even if getStrings throws,
     * and every exit records the setup detail when profiling.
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
        try (TooltipSearchTokens.Batch tooltipBatch = TooltipSearchTokens.beginBatch()) {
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
        // Timing is split between string extraction and copying buffer arrays into the shard
        // tables.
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
        // With nothing to index, the empty primary build is returned and no placeholder is
        // created.
        if (totalEntries == 0) {
            if (metrics != null) {
                SearchDiagnostics.indexPrefixSetupDetail(plan.prefixInfo().toString(), totalEntries, extractionNanos, materializeNanos, System.nanoTime() - prefixStarted);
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
                SearchDiagnostics.indexPrefixSetupDetail(plan.prefixInfo().toString(), totalEntries, extractionNanos, materializeNanos, System.nanoTime() - prefixStarted);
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
                SearchDiagnostics.indexPrefixSetupDetail(plan.prefixInfo().toString(), totalEntries, extractionNanos, materializeNanos, System.nanoTime() - prefixStarted);
                metrics.addStage(plan.index(), System.nanoTime() - prefixStarted);
            }
            return plan.primaryBuilder().build();
        }
        // Holds only the raw shard arrays, since every string has already been extracted.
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
            SearchDiagnostics.indexPrefixSetupDetail(plan.prefixInfo().toString(), totalEntries, extractionNanos, materializeNanos, System.nanoTime() - prefixStarted);
            metrics.addStage(plan.index(), System.nanoTime() - prefixStarted);
        }
        return deferred;
    }
    /**
     * One per prefix, with index being its position in prefixInfos; asyncSafe is never true for a
     * disabled prefix.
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
     * workerSafe is null when allWorkerSafe is true, and workerSafeInfos is then the same list as
     * allInfos.
     */
    private record SourceInfoSnapshot(
            List<IListElementInfo<?>> allInfos,
            List<IListElementInfo<?>> workerSafeInfos,
            boolean[] workerSafe,
            boolean allWorkerSafe
    ) {
    }

    /**
     * Each of the four outer lists has one inner list per shard, indexed by shard number; lists
     * that do not apply are filled with empty lists.
     */
    private record ShardedSourceInfoSnapshot(
            List<List<IListElementInfo<?>>> workerSafeInfos,
            List<List<IListElementInfo<?>>> nonWorkerSafeInfos,
            List<List<IListElementInfo<?>>> itemStackTagInfos,
            List<List<IListElementInfo<?>>> nonItemStackTagInfos
    ) {
    }

    /**
     * Holds what completeWorks needs to finish one prefix: the placeholder to complete, the
     * overlay storage, and the inputs in the order their shards are assembled.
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
     * The arrays may be longer than size, and only the first size slots are used; they are shared
     * with the buffer that filled them.
     */
    private record ShardData(
            int shardIndex,
            String[] keys,
            Object[] values,
            int size
    ) {
    }

    /**
     * Either pre-extracted, with data set and the source fields null, or source-based, with
     * sourcePrefix and sourceInfos set and data holding optional fallback entries; buildShard
     * tells the two apart by sourcePrefix.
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
     * One task: the prefix and input, the builder used when the custom gram index is switched off,
     * and whether the limited gram index applies.
     */
    private record ShardBuild(
            int prefixIndex,
            ShardInput input,
            ISearchStorageBuilder<IListElement<?>> builder,
            boolean limitDuplicateStrings,
            BuildMetrics metrics
    ) {
    }

    /**
     * Result of one task, which completeWorks places by prefix and shard index.
     */
    private record BuiltShard(
            int prefixIndex,
            int shardIndex,
            ISearchStorage<IListElement<?>> storage
    ) {
    }

    /**
     * Growable parallel key and value arrays; a finished buffer hands its arrays over by
     * reference, so nothing may be added after that.
     */
    private static final class ShardBuffer {
        private String[] keys;
        private Object[] values;
        private int size;

        private ShardBuffer() {
            this(64);
        }

        /**
         * The floor of 16 keeps growth working, because each growth step adds half the current
         * size.
         */
        private ShardBuffer(int initialCapacity) {
            int capacity = Math.max(16, initialCapacity);
            this.keys = new String[capacity];
            this.values = new Object[capacity];
        }

        private void add(String key, IListElement<?> value) {
            if (this.size == this.keys.length) {
                // Grows by half. Example: a full 16-slot buffer grows to 24, then to 36.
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
     * Counters shared by the setup thread and shard tasks, hence LongAdder. entries is the total
     * stored, foregroundEntries counts those extracted on the setup thread, and the per-prefix
     * arrays are indexed by plan index. setupNanos and buildNanos are written only by the thread
     * that runs the build.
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
         * Used where extraction happens on the setup thread, so it advances the total, the
         * foreground count and the prefix count together.
         */
        private void addEntry(int prefixIndex) {
            this.entries.increment();
            this.foregroundEntries.increment();
            this.prefixEntries[prefixIndex].increment();
        }

        /**
         * Adds to the foreground count only; these entries join the total when their shard is
         * built.
         */
        private void addForegroundEntries(int count) {
            if (count > 0) {
                this.foregroundEntries.add(count);
            }
        }

        /**
         * Adds to the total and the prefix but not the foreground count; buildShard and
         * ClientTickPrefixBuild use it.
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
         * toIntExact throws ArithmeticException once the count passes Integer.MAX_VALUE.
         */
        private int entries() {
            return Math.toIntExact(this.entries.sum());
        }

        private int foregroundEntries() {
            return Math.toIntExact(this.foregroundEntries.sum());
        }
    }

    /**
     * Combines built shards with a mutable overlay: searches and element listings visit every
     * shard and then the overlay, while put reaches only the overlay. getAllElements caches the
     * collected list, and put clears that cache.
     */
    private static final class ShardedSearchStorage<T> implements ISearchStorage<T> {
        private final List<ISearchStorage<T>> shards;
        private final ISearchStorage<T> mutableStorage;
        /**
         * volatile so readers outside the lock see the latest cached list or its clearing.
         */
        private volatile List<Collection<T>> allElementsSnapshot;
        private volatile int putCount;

        private ShardedSearchStorage(List<ISearchStorage<T>> shards, ISearchStorage<T> mutableStorage) {
            // Copies the shard list, so changes to the caller's list do not affect this storage.
            this.shards = List.copyOf(shards);
            this.mutableStorage = mutableStorage;
        }

        /**
         * Results arrive storage by storage, shards first and the overlay last.
         */
        @Override
        public void getSearchResults(String query, Consumer<Collection<T>> consumer) {
            for (ISearchStorage<T> shard : this.shards) {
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
            // The put count is read before collecting so a concurrent put can be detected
            // afterwards.
            int seenPutCount = this.putCount;
            ArrayList<Collection<T>> collected = new ArrayList<>(this.shards.size() + 1);
            for (ISearchStorage<T> shard : this.shards) {
                shard.getAllElements(collected::add);
            }
            this.mutableStorage.getAllElements(collected::add);
            snapshot = List.copyOf(collected);
            synchronized (this) {
                // The list is cached only if no put happened while it was being collected;
                // otherwise it is still delivered this time and recomputed on the next call.
                // Example: a reader sees putCount 5, a put raises it to 6, and the reader's list
                // is not cached.
                if (this.putCount == seenPutCount) {
                    this.allElementsSnapshot = snapshot;
                }
            }
            for (Collection<T> elements : snapshot) {
                consumer.accept(elements);
            }
        }

        /**
         * Synchronized with the cache write in getAllElements, so a put cannot fall between the
         * count check and the write.
         */
        @Override
        public synchronized void put(String key, T value) {
            this.mutableStorage.put(key, value);
            this.putCount++;
            this.allElementsSnapshot = null;
        }

        /**
         * Writes shards=N, then each shard's statistics by index, then the overlay's statistics.
         */
        @Override
        public String statistics() {
            StringBuilder result = new StringBuilder("shards=").append(this.shards.size());
            for (int i = 0; i < this.shards.size(); i++) {
                result.append(" [").append(i).append("] ").append(this.shards.get(i).statistics());
            }
            return result.append(" mutable=").append(this.mutableStorage.statistics()).toString();
        }
    }
}
