package org.galderen.jeirewired.fabric1201.shared.jeirewired;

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

/**
 * Builds JEI search storages, one per prefix, in the order of the prefix list. Small inputs are
 * built serially; larger ones are split into shards built off-thread. Off-thread storages are
 * DeferredSearchStorage instances that fill in later.
 */
public final class SearchIndexBuilder {
    private static final int MIN_PARALLEL_ELEMENTS = 8_000;
    private static final int MAX_PARALLELISM = 8;
    private static final int SMALL_INDEX_PARALLELISM = 4;
    private static final int LARGE_INDEX_CUTOFF = 32_000;
    private static final Field LIMITED_STORAGE_BUILDER_FIELD = findLimitedStorageBuilderField();
    private static final Method PREFIX_MODE_METHOD = findPrefixModeMethod();

    private SearchIndexBuilder() {}

    /**
     * The public overloads never trust benchmark infos. Without an ingredient manager, tags are
     * not read on workers.
     */
    public static List<PrefixedSearchable<IListElementInfo<?>, IListElement<?>>> build(
            List<PrefixInfo<IListElementInfo<?>, IListElement<?>>> prefixInfos, Collection<IListElementInfo<?>> infos) {
        return build(prefixInfos, infos, null, false);
    }

    public static List<PrefixedSearchable<IListElementInfo<?>, IListElement<?>>> build(
            List<PrefixInfo<IListElementInfo<?>, IListElement<?>>> prefixInfos,
            Collection<IListElementInfo<?>> infos, IIngredientManager ingredientManager) {
        return build(prefixInfos, infos, ingredientManager, false);
    }

    private static List<PrefixedSearchable<IListElementInfo<?>, IListElement<?>>> build(
            List<PrefixInfo<IListElementInfo<?>, IListElement<?>>> prefixInfos, Collection<IListElementInfo<?>> infos,
            IIngredientManager ingredientManager, boolean trustImmutableBenchmarkInfos) {
        boolean profile = SearchDiagnostics.enabled();
        long started = profile ? System.nanoTime() : 0L;
        int workers = effectiveWorkerCount(infos.size());
        // Stays serial when parallel indexing is switched off, or with fewer than 8,000 infos,
        // fewer than two prefixes, or fewer than two workers.
        if (!SearchDiagnostics.indexParallelEnabled() || infos.size() < MIN_PARALLEL_ELEMENTS
                || prefixInfos.size() < 2 || workers < 2) {
            // metrics stays null unless diagnostics are on; every metrics use below checks for
            // that.
            BuildMetrics metrics = profile ? new BuildMetrics(prefixInfos.size()) : null;
            List<PrefixedSearchable<IListElementInfo<?>, IListElement<?>>> result =
                    buildSerialDirect(prefixInfos, infos, metrics);
            if (profile) {
                SearchDiagnostics.indexBuild(metrics.foregroundEntries(), prefixInfos.size(), 0L,
                        System.nanoTime() - started, "serial");
                logPrefixStages(prefixInfos, metrics);
            }
            return result;
        }

        // Each plan keeps its original position in index(). That position decides where its
        // storage lands in the result, whatever the build order.
        ArrayList<PrefixPlan> plans = new ArrayList<>(prefixInfos.size());
        boolean hasSafePrefix = false;
        for (int i = 0; i < prefixInfos.size(); i++) {
            PrefixInfo<IListElementInfo<?>, IListElement<?>> prefixInfo = prefixInfos.get(i);
            ISearchStorageBuilder<IListElement<?>> builder = prefixInfo.createStorageBuilder();
            boolean enabled = !isDisabled(prefixInfo);
            // asyncSafe is only true for enabled prefixes whose builder passes
            // supportsAsyncBuilder.
            boolean asyncSafe = enabled && supportsAsyncBuilder(builder);
            hasSafePrefix |= asyncSafe;
            plans.add(new PrefixPlan(i, prefixInfo, builder, enabled, asyncSafe));
        }
        // When no prefix passes supportsAsyncBuilder, everything is built serially.
        if (!hasSafePrefix) {
            BuildMetrics metrics = profile ? new BuildMetrics(prefixInfos.size()) : null;
            List<PrefixedSearchable<IListElementInfo<?>, IListElement<?>>> result =
                    buildSerialDirect(prefixInfos, infos, metrics);
            if (profile) {
                SearchDiagnostics.indexBuild(metrics.foregroundEntries(), prefixInfos.size(), 0L,
                        System.nanoTime() - started, "serial-unsupported-builder");
                logPrefixStages(prefixInfos, metrics);
            }
            return result;
        }

        // On this path storages may still be filling. The ready time is reported later by
        // reportIndexReady, so only setup time is recorded here.
        BuildMetrics metrics = profile ? new BuildMetrics(prefixInfos.size()) : null;
        List<PrefixedSearchable<IListElementInfo<?>, IListElement<?>>> result =
                buildAsync(plans, infos, workers, metrics, started, trustImmutableBenchmarkInfos, ingredientManager);
        if (profile) {
            SearchDiagnostics.indexBuild(metrics.foregroundEntries(), prefixInfos.size(), metrics.setupNanos, 0L,
                    "QAPI-async");
        }
        return result;
    }

    static List<PrefixedSearchable<IListElementInfo<?>, IListElement<?>>> buildForBenchmark(
            List<PrefixInfo<IListElementInfo<?>, IListElement<?>>> prefixInfos, Collection<IListElementInfo<?>> infos) {
        return build(prefixInfos, infos, null, false);
    }

    static List<PrefixedSearchable<IListElementInfo<?>, IListElement<?>>> buildForSearchBenchmark(
            List<PrefixInfo<IListElementInfo<?>, IListElement<?>>> prefixInfos, Collection<IListElementInfo<?>> infos) {
        return build(prefixInfos, infos, null, true);
    }

    static void awaitReadyForBenchmark(List<PrefixedSearchable<IListElementInfo<?>, IListElement<?>>> searchables) {
        for (PrefixedSearchable<IListElementInfo<?>, IListElement<?>> searchable : searchables) {
            // Only deferred storages need waiting; any other storage was built before build
            // returned.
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

    static boolean hasBuiltIndexesForBenchmark(List<PrefixedSearchable<IListElementInfo<?>, IListElement<?>>> searchables) {
        for (PrefixedSearchable<IListElementInfo<?>, IListElement<?>> searchable : searchables) {
            // Storages that are not deferred count as built.
            if (searchable.getSearchStorage() instanceof DeferredSearchStorage<?> deferred && !deferred.hasBuiltIndex()) {
                return false;
            }
        }
        return true;
    }

    private static List<PrefixedSearchable<IListElementInfo<?>, IListElement<?>>> buildSerialDirect(
            List<PrefixInfo<IListElementInfo<?>, IListElement<?>>> prefixInfos, Collection<IListElementInfo<?>> infos,
            BuildMetrics metrics) {
        long started = metrics == null ? 0L : System.nanoTime();
        ArrayList<PrefixedSearchable<IListElementInfo<?>, IListElement<?>>> searchables =
                new ArrayList<>(prefixInfos.size());
        for (int prefixIndex = 0; prefixIndex < prefixInfos.size(); prefixIndex++) {
            PrefixInfo<IListElementInfo<?>, IListElement<?>> prefixInfo = prefixInfos.get(prefixIndex);
            long prefixStarted = metrics == null ? 0L : System.nanoTime();
            ISearchStorageBuilder<IListElement<?>> builder = prefixInfo.createStorageBuilder();
            // Disabled prefixes still get an empty storage, so the result lines up with
            // prefixInfos.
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

    private static List<PrefixedSearchable<IListElementInfo<?>, IListElement<?>>> buildAsync(
            List<PrefixPlan> plans, Collection<IListElementInfo<?>> infos, int maxParallelism, BuildMetrics metrics,
            long overallStarted, boolean trustImmutableBenchmarkInfos, IIngredientManager ingredientManager) {
        int workers = workerCount(maxParallelism);
        int shardsPerPrefix = shardCount(workers, infos.size());
        // jeirewired.indexPipeline defaults to true, and each prefix is then submitted as its own
        // task. When it is false, all shard tasks go out in one batch after the loop.
        boolean pipelineBuilds = Boolean.parseBoolean(System.getProperty("jeirewired.indexPipeline", "true"));
        long tickBuildGeneration = ClientTickSearchBuildQueue.beginGeneration();
        // Extraction is spread across client ticks only when pipelining is on and this is the
        // client thread. This also ensures buildFutures is non-null wherever a tick build's future
        // is added.
        boolean deferUnsafeExtraction = pipelineBuilds && ClientTickSearchBuildQueue.isClientThread();
        ISearchStorage<?>[] storageByIndex = new ISearchStorage[plans.size()];
        ArrayList<PrefixBuildWork> works = new ArrayList<>(plans.size());
        ArrayList<ShardBuild> shardBuilds = new ArrayList<>(plans.size() * workers);
        ArrayList<CompletableFuture<Boolean>> buildFutures = pipelineBuilds ? new ArrayList<>(plans.size()) : null;
        long setupStarted = metrics == null ? 0L : System.nanoTime();
        IIngredientHelper<class_1799> itemStackTagHelper = safeItemStackTagHelper(ingredientManager);
        // Tags can be read on workers when benchmark infos are trusted, or when the item-stack
        // helper's class is exactly ItemStackHelper.
        boolean canBuildTagsAsync = trustImmutableBenchmarkInfos || itemStackTagHelper != null;
        boolean needsSourceSnapshot = plans.stream().anyMatch(candidate -> candidate.enabled() && candidate.asyncSafe());
        SourceInfoSnapshot sourceInfoSnapshot = needsSourceSnapshot
                ? snapshotBuiltInInfos(infos, trustImmutableBenchmarkInfos)
                : null;
        List<IListElementInfo<?>> allSourceInfos = sourceInfoSnapshot == null ? null : sourceInfoSnapshot.allInfos();
        List<IListElementInfo<?>> safeSourceInfos =
                sourceInfoSnapshot == null ? null : sourceInfoSnapshot.workerSafeInfos();
        ShardedSourceInfoSnapshot shardedSourceInfos = sourceInfoSnapshot == null
                ? null
                : shardSourceInfos(sourceInfoSnapshot, shardsPerPrefix, itemStackTagHelper,
                trustImmutableBenchmarkInfos);
        // Sets the submission order: the '\0' prefix first, then other prefixes whose strings
        // workers extract themselves, then the remaining ones with '$' before the rest. Each plan
        // appears exactly once. The returned list still follows plans, not this order.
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
            // A disabled prefix gets an empty storage from its primary builder.
            if (!plan.enabled()) {
                storageByIndex[plan.index()] = plan.primaryBuilder().build();
                continue;
            }
            if (!plan.asyncSafe()) {
                storageByIndex[plan.index()] = buildPlanSerial(plan, infos, metrics);
                continue;
            }
            boolean isSafeTagPrefix = plan.prefixInfo().getPrefix() == '#' && canBuildTagsAsync;
            boolean requiresClientExtraction = deferUnsafeExtraction && (
                    sourceInfoSnapshot == null || !sourceInfoSnapshot.allWorkerSafe()
                            || (!supportsImmutableSourcePrefix(plan.prefixInfo().getPrefix()) && !isSafeTagPrefix));
            // createClientTickPrefixBuild returns null when any builder is not async-capable; the
            // prefix then falls through to the paths below.
            if (requiresClientExtraction) {
                List<IListElementInfo<?>> sourceInfos =
                        allSourceInfos == null ? List.copyOf(infos) : allSourceInfos;
                ClientTickPrefixBuild tickBuild = createClientTickPrefixBuild(
                        plan, tickBuildGeneration, sourceInfos, shardsPerPrefix, plans.size(), workers, metrics);
                if (tickBuild != null) {
                    storageByIndex[plan.index()] = tickBuild.deferred();
                    buildFutures.add(tickBuild.completion());
                    ClientTickSearchBuildQueue.enqueue(tickBuildGeneration, tickBuild);
                    continue;
                }
            }
            if (safeSourceInfos != null
                    && (supportsImmutableSourcePrefix(plan.prefixInfo().getPrefix()) || isSafeTagPrefix)) {
                ArrayList<ShardInput> inputs = new ArrayList<>(shardsPerPrefix);
                // Infos that workers cannot read are extracted here and handed to the shards as fallback data.
                String[][] fallbackKeys = new String[shardsPerPrefix][];
                Object[][] fallbackValues = new Object[shardsPerPrefix][];
                int[] fallbackSizes = new int[shardsPerPrefix];
                Map<ModSearchKey, List<String>> modNameStrings = plan.prefixInfo().getPrefix() == '@'
                        ? snapshotModNameStrings(plan.prefixInfo(), safeSourceInfos)
                        : null;
                boolean limitDuplicateStrings = limitsDuplicateStrings(plan.primaryBuilder());
                for (int shard = 0; shard < shardsPerPrefix; shard++) {
                    // For the tag prefix with the ItemStackHelper, workers read only item-stack
                    // infos. The other infos accepted by isWorkerSafeInfoClass are extracted here
                    // into the fallback data.
                    List<IListElementInfo<?>> shardInfos = isSafeTagPrefix && itemStackTagHelper != null
                            && !trustImmutableBenchmarkInfos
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
                    // Shards without fallback strings keep null here and in the fallback arrays.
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
                    inputs.add(new ShardInput(shard, fallbackData, plan.prefixInfo(), shardInfos,
                            modNameStrings, isSafeTagPrefix ? itemStackTagHelper : null));
                }
                // This fresh builder becomes the overlay that receives later put calls. If it is
                // not async-capable, the whole prefix is built serially.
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
                        modNameStrings, isSafeTagPrefix ? itemStackTagHelper : null,
                        fallbackKeys, fallbackValues, fallbackSizes);
                storageByIndex[plan.index()] = deferred;
                PrefixBuildWork work =
                        new PrefixBuildWork(plan, deferred, overlayBuilder.build(), List.copyOf(inputs), metrics);
                works.add(work);
                ArrayList<ShardBuild> prefixTasks = new ArrayList<>(inputs.size());
                // The plan's primary builder serves the first shard and fresh builders serve the
                // rest. If any one is not async-capable, no shard task is kept.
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
                // A rejected builder drops this prefix's work and rebuilds it serially. The
                // primary builder has not been written to at this point.
                if (prefixTasks.size() != inputs.size()) {
                    works.remove(work);
                    storageByIndex[plan.index()] = buildPlanSerial(plan, infos, metrics);
                } else if (pipelineBuilds) {
                    buildFutures.add(submitAsyncBuild(
                            prefixTasks,
                            List.of(work),
                            plans.size(),
                            workers,
                            "jei-search-index-" + plan.index()));
                } else {
                    shardBuilds.addAll(prefixTasks);
                }
                continue;
            }

            // A snapshot exists, but workers do not extract this prefix's strings. They are
            // extracted here in snapshot order instead.
            if (safeSourceInfos != null) {
                storageByIndex[plan.index()] = buildSnapshotPrefix(plan, allSourceInfos, shardsPerPrefix, plans.size(),
                        workers, metrics, pipelineBuilds, works, shardBuilds, buildFutures);
                continue;
            }

            // No snapshot: strings are extracted here from the live collection and sharded by key
            // hash.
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
            // A prefix with no strings needs no workers.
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
            // When any shard builder is not async-capable, all extracted entries are replayed into
            // the primary builder on this thread.
            if (!safe) {
                for (ShardData shard : data) {
                    for (int i = 0; i < shard.size(); i++) {
                        plan.primaryBuilder().put(shard.keys()[i], elementAt(shard.values(), i));
                    }
                }
                storageByIndex[plan.index()] = plan.primaryBuilder().build();
                if (metrics != null) {
                    metrics.addStage(plan.index(), System.nanoTime() - prefixStarted);
                }
                continue;
            }

            ISearchStorageBuilder<IListElement<?>> overlayBuilder = plan.prefixInfo().createStorageBuilder();
            if (!supportsAsyncBuilder(overlayBuilder)) {
                for (ShardData shard : data) {
                    for (int i = 0; i < shard.size(); i++) {
                        plan.primaryBuilder().put(shard.keys()[i], elementAt(shard.values(), i));
                    }
                }
                storageByIndex[plan.index()] = plan.primaryBuilder().build();
                if (metrics != null) {
                    metrics.addStage(plan.index(), System.nanoTime() - prefixStarted);
                }
                continue;
            }
            ISearchStorage<IListElement<?>> overlay = overlayBuilder.build();
            // The deferred storage receives the raw buffers. sizes gives the filled length of
            // each, since the arrays are usually larger.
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
                        "jei-search-index-" + plan.index()));
            } else {
                shardBuilds.addAll(prefixTasks);
            }
            if (metrics != null) {
                metrics.addStage(plan.index(), System.nanoTime() - prefixStarted);
            }
        }
        if (metrics != null) {
            metrics.setupNanos = System.nanoTime() - setupStarted;
        }

        if (pipelineBuilds) {
            if (!buildFutures.isEmpty()) {
                // Readiness is reported only once every per-prefix future completes without
                // failure. A true result from any of them means some prefix used the fallback
                // rebuild.
                CompletableFuture.allOf(buildFutures.toArray(CompletableFuture[]::new)).whenComplete((ignored, failure) -> {
                    if (failure == null) {
                        boolean usedFallback = buildFutures.stream().anyMatch(CompletableFuture::join);
                        reportIndexReady(metrics, overallStarted, usedFallback);
                        logPlanPrefixStages(plans, metrics);
                    }
                });
            } else {
                reportIndexReady(metrics, overallStarted, false);
                logPlanPrefixStages(plans, metrics);
            }
        } else if (!shardBuilds.isEmpty()) {
            submitAsyncBuild(shardBuilds, works, plans.size(), workers, "jei-search-index")
                    .whenComplete((fallback, failure) -> {
                        if (failure == null) {
                            reportIndexReady(metrics, overallStarted, fallback);
                            logPlanPrefixStages(plans, metrics);
                        }
                    });
        } else {
            reportIndexReady(metrics, overallStarted, false);
            logPlanPrefixStages(plans, metrics);
        }
        // Storages in the result may still be deferred and complete later.
        return assemble(plans, storageByIndex);
    }

    private static ClientTickPrefixBuild createClientTickPrefixBuild(
            PrefixPlan plan, long generation, List<IListElementInfo<?>> infos, int shardCount, int prefixCount,
            int workers, BuildMetrics metrics) {
        // The primary builder is added before it is checked, but any rejection drops the whole
        // tick build by returning null.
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
        // The deferred storage gets the same split of infos that runSlice fills through
        // sourceInfoShard.
        DeferredSearchStorage<IListElement<?>> deferred = new DeferredSearchStorage<>(
                plan.prefixInfo(), splitInfos(infos, shardCount));
        CompletableFuture<Boolean> completion = new CompletableFuture<>();
        long prefixStarted = metrics == null ? 0L : System.nanoTime();
        return new ClientTickPrefixBuild(plan, generation, infos, shardCount, prefixCount, workers,
                List.copyOf(builders), deferred, overlayBuilder.build(), completion, metrics, prefixStarted);
    }

    /**
     * Returns contiguous subList views of infos, split by shardBoundary.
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
        private final BuildMetrics metrics;
        private final long prefixStarted;
        private final ShardBuffer[] buffers;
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

        @Override
        public boolean runSlice(long deadlineNanos) {
            // A build whose generation is no longer current is abandoned: the deferred storage
            // finishes without an index and the completion is cancelled. Returning true ends this
            // work item.
            if (!ClientTickSearchBuildQueue.isCurrentGeneration(generation)) {
                cancel();
                return true;
            }
            try {
                boolean processed = false;
                // At least one info is processed per slice even if the deadline has already
                // passed, so the build always advances. After that, processing stops once the
                // deadline is reached.
                while (nextInfo < infos.size() && (!processed || System.nanoTime() < deadlineNanos)) {
                    processed = true;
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
                // Returning false keeps the work queued for another slice.
                if (nextInfo < infos.size()) {
                    return false;
                }
                // The generation is checked again because it can change between slices.
                if (!ClientTickSearchBuildQueue.isCurrentGeneration(generation)) {
                    cancel();
                    return true;
                }

                ArrayList<ShardBuild> shardBuilds = new ArrayList<>(buffers.length);
                ArrayList<ShardInput> inputs = new ArrayList<>(buffers.length);
                int entries = 0;
                boolean limitDuplicateStrings = limitsDuplicateStrings(plan.primaryBuilder());
                for (int shard = 0; shard < buffers.length; shard++) {
                    ShardBuffer buffer = buffers[shard];
                    // Empty shards get no task. completeWorks only looks up the shards listed in
                    // the work's inputs.
                    if (buffer.size == 0) {
                        continue;
                    }
                    entries += buffer.size;
                    ShardData data = new ShardData(shard, buffer.keys, buffer.values, buffer.size);
                    ShardInput input = new ShardInput(shard, data, null, null, null, null);
                    inputs.add(input);
                    // builders.get(shard) matches the buffer index, and the builder at index 0 is
                    // the plan's primary builder.
                    shardBuilds.add(new ShardBuild(plan.index(), input, builders.get(shard), limitDuplicateStrings, metrics));
                }
                if (metrics != null) {
                    metrics.addEntries(plan.index(), entries);
                    metrics.addStage(plan.index(), System.nanoTime() - prefixStarted);
                }
                // With no strings at all, the primary builder yields an empty storage directly and
                // nothing is submitted. false means no fallback was used.
                if (shardBuilds.isEmpty()) {
                    deferred.complete(builders.get(0).build());
                    completion.complete(false);
                    return true;
                }
                PrefixBuildWork work = new PrefixBuildWork(plan, deferred, overlay, List.copyOf(inputs), metrics);
                submitAsyncBuild(shardBuilds, List.of(work), prefixCount, workers,
                        "jei-search-index-" + plan.index()).whenComplete((fallback, failure) -> {
                    if (failure == null) {
                        completion.complete(fallback);
                    } else {
                        // A failed worker build completes this prefix exceptionally, which keeps
                        // the allOf callback in buildAsync from reporting readiness.
                        deferred.finishWithoutIndex();
                        completion.completeExceptionally(failure);
                    }
                });
                return true;
            } catch (RuntimeException | LinkageError exception) {
                deferred.finishWithoutIndex();
                SearchDiagnostics.indexClientBuildFailure(plan.prefixInfo().toString(), exception);
                completion.complete(true);
                return true;
            }
        }

        @Override
        public void cancel() {
            deferred.finishWithoutIndex();
            completion.cancel(false);
        }
    }

    private static ISearchStorage<IListElement<?>> buildPlanSerial(
            PrefixPlan plan, Collection<IListElementInfo<?>> infos, BuildMetrics metrics) {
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

    private static CompletableFuture<Boolean> submitAsyncBuild(
            List<ShardBuild> shardBuilds, List<PrefixBuildWork> works, int prefixCount, int workers, String taskName) {
        // Completes with false when the parallel build succeeded and with true when the fallback
        // rebuild was used. It fails only if the fallback itself fails.
        CompletableFuture<Boolean> completion = new CompletableFuture<>();
        Map<Integer, DeferredSearchStorage<IListElement<?>>> deferredByPrefix = new HashMap<>();
        for (PrefixBuildWork work : works) {
            deferredByPrefix.put(work.plan().index(), work.deferred());
        }
        CompletableFuture<ArrayList<BuiltShard>> future;
        try {
            // If the parallel request cannot even be started, the build goes straight to the
            // fallback.
            ParallelRequest request = QuantifiedAPI.parallel("jeirewired", taskName).maxParallelism(workers);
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
        // A failed parallel build and a failure while assembling its results both lead to a full
        // rebuild.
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
     * Rebuilds every shard of every work on one background task, without reusing any parallel
     * results. If the rebuild or its scheduling fails, every deferred storage finishes without an
     * index.
     */
    private static CompletableFuture<Void> scheduleFallback(
            List<PrefixBuildWork> works, int prefixCount, int workers, Throwable failure) {
        CompletableFuture<Void> completion = new CompletableFuture<>();
        SearchDiagnostics.indexBuildFallback(failure);
        Runnable retry = () -> {
            try {
                ArrayList<BuiltShard> built = new ArrayList<>();
                for (PrefixBuildWork work : works) {
                    for (ShardInput shard : work.shards()) {
                        // Each shard gets a fresh builder; buildShard ignores it when the custom
                        // gram index is on.
                        ISearchStorageBuilder<IListElement<?>> builder = work.plan().prefixInfo().createStorageBuilder();
                        built.add(buildShard(
                                new ShardBuild(work.plan().index(), shard, builder,
                                        limitsDuplicateStrings(work.plan().primaryBuilder()), work.metrics()),
                                work.deferred()));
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
        // Tries QapiCpuWork first, then CompletableFuture's default async executor, and fails at
        // once if both reject the task. Success is signalled by retry itself; these callbacks
        // handle only failures.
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

    private static void completeWorks(
            List<BuiltShard> built, List<PrefixBuildWork> works, int prefixCount, int workers) {
        @SuppressWarnings({"unchecked", "rawtypes"})
        ISearchStorage<?>[][] storageByPrefixAndShard = new ISearchStorage[prefixCount][workers];
        for (BuiltShard shard : built) {
            storageByPrefixAndShard[shard.prefixIndex()][shard.shardIndex()] = shard.storage();
        }
        for (PrefixBuildWork work : works) {
            ArrayList<ISearchStorage<IListElement<?>>> shards = new ArrayList<>(work.shards().size());
            ISearchStorage<?>[] prefixShards = storageByPrefixAndShard[work.plan().index()];
            for (ShardInput shard : work.shards()) {
                @SuppressWarnings({"unchecked", "rawtypes"})
                ISearchStorage<IListElement<?>> storage = (ISearchStorage) prefixShards[shard.shardIndex()];
                // A shard that produced no storage throws here. submitAsyncBuild catches this and
                // switches to the fallback rebuild.
                if (storage == null) {
                    throw new IllegalStateException("Missing JEI index shard " + shard.shardIndex());
                }
                shards.add(storage);
            }
            // The overlay takes later put calls; the built shards are only read from.
            work.deferred().complete(new ShardedSearchStorage<>(shards, work.overlay()));
        }
    }

    private static BuiltShard buildShard(ShardBuild shard, DeferredSearchStorage<IListElement<?>> deferred) {
        ShardInput input = shard.input();
        // Timing and entry counts are taken here only for shards extracted on the worker
        // (sourcePrefix set). Shards built from pre-extracted data were already counted on the
        // calling thread, so they are not counted twice. Fallback entries inside a
        // worker-extracted shard reach the total here, having been counted earlier only as
        // foreground entries.
        long started = shard.metrics() == null || input.sourcePrefix() == null ? 0L : System.nanoTime();
        ShardData data = input.sourcePrefix() == null ? input.data() : extractSourceShard(input);
        ISearchStorage<IListElement<?>> storage;
        // With jeirewired.customGramIndex at its default true, the storage is built straight from
        // the arrays and shard.builder() is not used. LimitedGramSearchStorage is chosen when the
        // prefix builder is a LimitedStringStorageBuilder.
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
        // Each shard is handed to the deferred storage as soon as it is built, before
        // completeWorks sets the combined storage.
        deferred.publishShard(input.shardIndex(), storage);
        if (started != 0L) {
            shard.metrics().addEntries(shard.prefixIndex(), data.size());
            shard.metrics().addStage(shard.prefixIndex(), System.nanoTime() - started);
        }
        return new BuiltShard(shard.prefixIndex(), input.shardIndex(), storage);
    }

    private static ShardData extractSourceShard(ShardInput input) {
        // The starting capacity assumes one string per info plus the fallback entries; ShardBuffer
        // grows if more strings appear.
        int initialCapacity = input.sourceInfos().size();
        if (input.data() != null) {
            initialCapacity += input.data().size();
        }
        ShardBuffer buffer = new ShardBuffer(initialCapacity);
        ShardData fallback = input.data();
        // Fallback entries, extracted earlier on the calling thread, go first, ahead of the
        // strings extracted here.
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
                    input.itemStackTagHelper());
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

    @SuppressWarnings("unchecked")
    private static IListElement<?> elementAt(Object[] values, int index) {
        return (IListElement<?>) values[index];
    }

    private static ArrayList<BuiltShard> copyResults(List<BuiltShard> results) {
        return new ArrayList<>(results);
    }

    private static boolean putIfNotBlank(
            ISearchStorageBuilder<IListElement<?>> builder, String string, IListElement<?> element) {
        String trimmed = string.trim();
        // Blank strings are skipped and keys are stored trimmed. The return value lets callers
        // count only entries actually added.
        if (trimmed.isEmpty()) {
            return false;
        }
        builder.put(trimmed, element);
        return true;
    }

    /**
     * Picks the shard for an extracted key. The same string always lands in the same shard because
     * String.hashCode is deterministic. Any split works for searching, since ShardedSearchStorage
     * queries every shard.
     */
    private static int shardFor(String key, int workers) {
        // Maps the masked 31-bit hash onto [0, workers) by multiplying and keeping the top bits.
        // The math is done in long so the product cannot overflow. Example: masked hash 2^30 with
        // 4 workers gives (2^30 * 4) >>> 31 = 2, and the largest masked hash still yields workers
        // - 1.
        return (int) (((key.hashCode() & 0x7fff_ffffL) * workers) >>> 31);
    }

    private static int shardInitialCapacity(int infoCount, int shardCount) {
        // Takes the rounded-up infos per shard, doubles it and clamps the result to [64, 65536].
        // Example: 10,000 infos over 4 shards gives 2,500 * 2 = 5,000 slots.
        long perShard = ((long) infoCount + shardCount - 1L) / shardCount;
        return (int) Math.min(65_536L, Math.max(64L, perShard * 2L));
    }

    private static int workerCount(int maxParallelism) {
        // Leaves one processor free and never returns less than 1. Example: 8 processors with a
        // cap of 8 gives 7.
        return Math.min(maxParallelism, Math.max(1, Runtime.getRuntime().availableProcessors() - 1));
    }

    static int effectiveWorkerCount(int itemCount) {
        // A positive jeirewired.indexWorkers replaces the cap. Otherwise the cap is 4 below 32,000
        // items and 8 from there on, both still limited by workerCount.
        int requested = Integer.getInteger("jeirewired.indexWorkers", 0);
        if (requested > 0) {
            return workerCount(requested);
        }
        return workerCount(itemCount < LARGE_INDEX_CUTOFF ? SMALL_INDEX_PARALLELISM : MAX_PARALLELISM);
    }

    static int shardCount(int workers, int itemCount) {
        // Defaults to 4 shards below 32,000 items and 8 from there on, never above workers. The
        // jeirewired.indexShardsPerPrefix override is also clamped to [1, workers]. completeWorks
        // depends on this because its table has only workers columns.
        int defaultShards = itemCount < LARGE_INDEX_CUTOFF
                ? Math.min(SMALL_INDEX_PARALLELISM, workers)
                : Math.min(MAX_PARALLELISM, workers);
        int requested = Integer.getInteger("jeirewired.indexShardsPerPrefix", defaultShards);
        return Math.min(workers, Math.max(1, requested));
    }

    private static SourceInfoSnapshot snapshotBuiltInInfos(
            Collection<IListElementInfo<?>> infos, boolean trustImmutableBenchmarkInfos) {
        // The collection is copied once, so every prefix and shard sees the same infos in the same
        // order.
        @SuppressWarnings({"unchecked", "rawtypes"})
        IListElementInfo<?>[] snapshot = infos.toArray(IListElementInfo[]::new);
        List<IListElementInfo<?>> allInfos = Collections.unmodifiableList(Arrays.asList(snapshot));
        boolean allWorkerSafe = true;
        for (IListElementInfo<?> info : snapshot) {
            // isWorkerSafeInfoClass accepts only infos of exactly ListElementInfo, unless
            // benchmark infos are trusted.
            if (!isWorkerSafeInfoClass(info.getClass(), trustImmutableBenchmarkInfos)) {
                allWorkerSafe = false;
                break;
            }
        }
        // When every info passes, one list serves as both views and no per-info flags are kept.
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
        // When no info passes and benchmark infos are not trusted, there is no snapshot, and
        // buildAsync extracts everything on the calling thread.
        if (workerSafeInfos.isEmpty() && !trustImmutableBenchmarkInfos) {
            return null;
        }
        return new SourceInfoSnapshot(allInfos, List.copyOf(workerSafeInfos), workerSafe, false);
    }

    private static ShardedSourceInfoSnapshot shardSourceInfos(
            SourceInfoSnapshot source, int shardCount, IIngredientHelper<class_1799> itemStackTagHelper,
            boolean trustImmutableBenchmarkInfos) {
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
        // Item stacks are split out only when tags will be read with ItemStackHelper on workers.
        boolean classifyItemStacks = itemStackTagHelper != null && !trustImmutableBenchmarkInfos;
        for (int index = 0; index < infos.size(); index++) {
            // Uses the same floor mapping as sourceInfoShard, so these shards cover the same index
            // ranges as shardBoundary.
            int shard = (int) ((long) index * shardCount / infos.size());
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

    private static ShardedSourceInfoSnapshot shardAllWorkerSafeInfos(
            List<IListElementInfo<?>> infos, int shardCount, IIngredientHelper<class_1799> itemStackTagHelper,
            boolean trustImmutableBenchmarkInfos) {
        ArrayList<List<IListElementInfo<?>>> workerSafeShards = new ArrayList<>(shardCount);
        ArrayList<List<IListElementInfo<?>>> itemStackTagShards = null;
        ArrayList<List<IListElementInfo<?>>> nonItemStackTagShards = null;
        boolean classifyTags = itemStackTagHelper != null && !trustImmutableBenchmarkInfos;
        boolean allItemStacks = classifyTags;
        int itemStackPrefixCount = 0;
        // Counts the leading run of item-stack infos. If the run covers every info, the shards
        // from isWorkerSafeInfoClass double as tag shards and no split is built.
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
                    // Infos inside the leading run were already checked and skip the second test.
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
        // Without classification the tag lists are empty; buildAsync reads them only when
        // classification applied.
        List<List<IListElementInfo<?>>> itemStacks = allItemStacks
                ? safe
                : itemStackTagShards == null ? empty : List.copyOf(itemStackTagShards);
        List<List<IListElementInfo<?>>> nonItemStacks = !allItemStacks && nonItemStackTagShards != null
                ? List.copyOf(nonItemStackTagShards)
                : empty;
        return new ShardedSourceInfoSnapshot(safe, empty, itemStacks, nonItemStacks);
    }

    private static int shardBoundary(int shard, int size, int shardCount) {
        // Returns the ceiling of shard * size / shardCount. Boundaries run from 0 at shard 0 to
        // size at shardCount, and shard sizes differ by at most one. Example: size 10 with 4
        // shards gives boundaries 0, 3, 5, 8, 10, i.e. shards of 3, 2, 3, 2.
        return (int) (((long) shard * size + shardCount - 1L) / shardCount);
    }

    static int sourceInfoShard(int index, int size, int shardCount) {
        // Rejects an index outside the list and a shard count below one, either of which would
        // give an out-of-range shard.
        if (index < 0 || index >= size || shardCount < 1) {
            throw new IllegalArgumentException("Invalid source-info shard coordinates");
        }
        // Returns the floor of index * shardCount / size, which is the shard whose shardBoundary
        // range holds index. With size 10 and 4 shards, indexes 3 and 4 map to 1 and index 8 maps
        // to 3. runSlice relies on this to fill the same shard that splitInfos gave the deferred
        // storage. Long math keeps index * shardCount from overflowing.
        return (int) ((long) index * shardCount / size);
    }

    private static List<List<IListElementInfo<?>>> immutableShards(List<? extends List<IListElementInfo<?>>> shards) {
        ArrayList<List<IListElementInfo<?>>> result = new ArrayList<>(shards.size());
        for (List<IListElementInfo<?>> shard : shards) {
            result.add(List.copyOf(shard));
        }
        return List.copyOf(result);
    }

    static boolean isWorkerSafeInfoClass(Class<?> infoClass, boolean trustImmutableBenchmarkInfos) {
        // The class must match exactly, so subclasses of ListElementInfo do not pass.
        return trustImmutableBenchmarkInfos || infoClass == ListElementInfo.class;
    }

    private static boolean supportsImmutableSourcePrefix(char prefix) {
        // These are the prefixes whose strings sourceStrings reads straight from a
        // ListElementInfo: names, resource location and mod names.
        return prefix == '\0'
                || prefix == '&'
                || prefix == '@';
    }

    private static IIngredientHelper<class_1799> safeItemStackTagHelper(IIngredientManager ingredientManager) {
        if (ingredientManager == null) {
            return null;
        }
        try {
            IIngredientHelper<class_1799> helper = ingredientManager.getIngredientHelper(VanillaTypes.ITEM_STACK);
            // Only the exact ItemStackHelper class is accepted. Any other helper, or a lookup
            // failure, returns null, which keeps tags off workers unless benchmark infos are
            // trusted.
            return helper.getClass() == ItemStackHelper.class ? helper : null;
        } catch (RuntimeException exception) {
            return null;
        }
    }

    private static boolean isSafeItemStackTagInfo(
            IListElementInfo<?> info, IIngredientHelper<class_1799> itemStackTagHelper) {
        if (itemStackTagHelper == null || info.getClass() != ListElementInfo.class) {
            return false;
        }
        return info.getTypedIngredient().getType().getIngredientClass() == class_1799.class;
    }

    @SuppressWarnings("unchecked")
    static Collection<String> sourceStrings(
            PrefixInfo<IListElementInfo<?>, IListElement<?>> prefix,
            IListElementInfo<?> info,
            Map<ModSearchKey, List<String>> modNameStrings,
            IIngredientHelper<class_1799> itemStackTagHelper) {
        // The fast paths apply only to infos of exactly ListElementInfo. Every other case,
        // including '@' with no cached entry, goes to prefix.getStrings.
        if (info.getClass() == ListElementInfo.class) {
            ListElementInfo<?> jeiInfo = (ListElementInfo<?>) info;
            if (prefix.getPrefix() == '\0') {
                return jeiInfo.getNames();
            }
            if (prefix.getPrefix() == '&') {
                return List.of(jeiInfo.getResourceLocation().toString());
            }
            if (prefix.getPrefix() == '#' && isSafeItemStackTagInfo(info, itemStackTagHelper)) {
                class_1799 itemStack = (class_1799) jeiInfo.getTypedIngredient().getIngredient();
                return itemStackTagHelper.getTagStream(itemStack).map(class_2960::toString).toList();
            }
            if (prefix.getPrefix() == '@' && modNameStrings != null) {
                List<String> strings = modNameStrings.get(new ModSearchKey(jeiInfo.getModNames(), jeiInfo.getModIds()));
                if (strings != null) {
                    return strings;
                }
            }
        }
        return prefix.getStrings(info);
    }

    /**
     * Computes mod strings once per distinct pair of mod names and ids. Returns null if any info
     * is not exactly ListElementInfo; workers then call prefix.getStrings themselves.
     */
    private static Map<ModSearchKey, List<String>> snapshotModNameStrings(
            PrefixInfo<IListElementInfo<?>, IListElement<?>> prefix, List<IListElementInfo<?>> infos) {
        HashMap<ModSearchKey, List<String>> stringsByMod = new HashMap<>();
        for (IListElementInfo<?> info : infos) {
            if (info.getClass() != ListElementInfo.class) {
                return null;
            }
            ListElementInfo<?> jeiInfo = (ListElementInfo<?>) info;
            ModSearchKey key = new ModSearchKey(jeiInfo.getModNames(), jeiInfo.getModIds());
            // List.copyOf throws if prefix.getStrings returns a null string.
            stringsByMod.computeIfAbsent(key, ignored -> List.copyOf(prefix.getStrings(info)));
        }
        return Map.copyOf(stringsByMod);
    }

    /**
     * Off-thread building is allowed for the two builders named in isNativeIndexBuilder, or for a
     * LimitedStringStorageBuilder that wraps one of them. If the wrapped builder cannot be read,
     * the answer is false.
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

    private static boolean limitsDuplicateStrings(ISearchStorageBuilder<?> builder) {
        // The class must match exactly, so subclasses use the unlimited gram storage.
        return builder.getClass() == LimitedStringStorageBuilder.class;
    }

    private static boolean isDisabled(PrefixInfo<?, ?> prefixInfo) {
        // A PrefixInfo without a public getMode makes every build throw here.
        if (PREFIX_MODE_METHOD == null) {
            throw new IllegalStateException("JEI PrefixInfo has no public getMode method");
        }
        try {
            Object mode = PREFIX_MODE_METHOD.invoke(prefixInfo);
            if (!(mode instanceof Enum<?> enumMode)) {
                throw new IllegalStateException("JEI returned an unsupported prefix search mode: " + mode);
            }
            // The mode is compared by constant name, not by enum type.
            return "DISABLED".equals(enumMode.name());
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
            // Any failure here, including setAccessible, leaves the field null, and
            // LimitedStringStorageBuilder instances then fail supportsAsyncBuilder.
            Field field = LimitedStringStorageBuilder.class.getDeclaredField("storageBuilder");
            field.setAccessible(true);
            return field;
        } catch (ReflectiveOperationException | RuntimeException exception) {
            return null;
        }
    }

    private static void logPrefixStages(
            List<PrefixInfo<IListElementInfo<?>, IListElement<?>>> prefixInfos, BuildMetrics metrics) {
        for (int i = 0; i < prefixInfos.size(); i++) {
            // Needs non-null metrics; it is only called while profiling.
            SearchDiagnostics.indexPrefixBuild(prefixInfos.get(i).toString(), metrics.prefixEntries[i].sum(),
                    metrics.prefixStageNanos[i].sum());
        }
    }

    private static void logPlanPrefixStages(List<PrefixPlan> plans, BuildMetrics metrics) {
        if (metrics == null) {
            return;
        }
        for (PrefixPlan plan : plans) {
            SearchDiagnostics.indexPrefixBuild(plan.prefixInfo().toString(),
                    metrics.prefixEntries[plan.index()].sum(), metrics.prefixStageNanos[plan.index()].sum());
        }
    }

    private static void reportIndexReady(BuildMetrics metrics, long started, boolean fallback) {
        // Warmup is told the index is ready even when diagnostics are off.
        SearchWarmup.indexReady();
        if (metrics != null) {
            SearchDiagnostics.indexBuildReady(metrics.entries(), System.nanoTime() - started, fallback);
        }
    }

    private static List<PrefixedSearchable<IListElementInfo<?>, IListElement<?>>> assemble(
            List<PrefixPlan> plans, ISearchStorage<?>[] storageByIndex) {
        ArrayList<PrefixedSearchable<IListElementInfo<?>, IListElement<?>>> result = new ArrayList<>(plans.size());
        // Walks plans in original order, so the result lines up with prefixInfos.
        for (PrefixPlan plan : plans) {
            @SuppressWarnings("unchecked")
            ISearchStorage<IListElement<?>> storage = (ISearchStorage<IListElement<?>>) storageByIndex[plan.index()];
            result.add(new PrefixedSearchable<>(storage, plan.prefixInfo()));
        }
        return result;
    }

    /**
     * Handles a prefix whose strings workers do not extract. Strings are extracted here, sharded
     * by key hash, and the method returns a finished or a deferred storage. For a deferred one,
     * its work is added to works plus either buildFutures or shardBuilds.
     */
    private static ISearchStorage<IListElement<?>> buildSnapshotPrefix(
            PrefixPlan plan, List<IListElementInfo<?>> infos, int shardsPerPrefix, int prefixCount, int workers,
            BuildMetrics metrics, boolean pipelineBuilds, ArrayList<PrefixBuildWork> works,
            ArrayList<ShardBuild> shardBuilds, ArrayList<CompletableFuture<Boolean>> buildFutures) {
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
        if (totalEntries == 0) {
            if (metrics != null) {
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
                    "jei-search-index-" + plan.index()));
        } else {
            shardBuilds.addAll(prefixTasks);
        }
        if (metrics != null) {
            metrics.addStage(plan.index(), System.nanoTime() - prefixStarted);
        }
        return deferred;
    }

    /**
     * index is the prefix's position in the input list. primaryBuilder is created once and used
     * either for the first shard or for a serial build.
     */
    private record PrefixPlan(
            int index,
            PrefixInfo<IListElementInfo<?>, IListElement<?>> prefixInfo,
            ISearchStorageBuilder<IListElement<?>> primaryBuilder,
            boolean enabled,
            boolean asyncSafe
    ) {}

    /**
     * workerSafe is null when allWorkerSafe is true.
     */
    private record SourceInfoSnapshot(
            List<IListElementInfo<?>> allInfos,
            List<IListElementInfo<?>> workerSafeInfos,
            boolean[] workerSafe,
            boolean allWorkerSafe
    ) {}

    /**
     * Each list holds one entry per shard.
     */
    private record ShardedSourceInfoSnapshot(
            List<List<IListElementInfo<?>>> workerSafeInfos,
            List<List<IListElementInfo<?>>> nonWorkerSafeInfos,
            List<List<IListElementInfo<?>>> itemStackTagInfos,
            List<List<IListElementInfo<?>>> nonItemStackTagInfos
    ) {}

    private record PrefixBuildWork(
            PrefixPlan plan,
            DeferredSearchStorage<IListElement<?>> deferred,
            ISearchStorage<IListElement<?>> overlay,
            List<ShardInput> shards,
            BuildMetrics metrics
    ) {}

    private record ShardData(int shardIndex, String[] keys, Object[] values, int size) {}

    /**
     * Either data holds pre-extracted entries, or sourcePrefix and sourceInfos tell a worker what
     * to extract, with data then holding fallback entries.
     */
    private record ShardInput(
            int shardIndex,
            ShardData data,
            PrefixInfo<IListElementInfo<?>, IListElement<?>> sourcePrefix,
            List<IListElementInfo<?>> sourceInfos,
            Map<ModSearchKey, List<String>> modNameStrings,
            IIngredientHelper<class_1799> itemStackTagHelper
    ) {}

    record ModSearchKey(List<String> names, List<String> ids) {}

    private record ShardBuild(
            int prefixIndex,
            ShardInput input,
            ISearchStorageBuilder<IListElement<?>> builder,
            boolean limitDuplicateStrings,
            BuildMetrics metrics
    ) {}

    private record BuiltShard(int prefixIndex, int shardIndex, ISearchStorage<IListElement<?>> storage) {}

    /**
     * A pair of growable parallel arrays; only the first size slots are valid.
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
                // Grows by half: 16, 24, 36, and so on. The constructor's minimum capacity of 16
                // ensures this always adds room; a capacity of 1 would compute 1 + 0 and never
                // grow.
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
     * entries counts every indexed string, while foregroundEntries counts only those extracted on
     * the calling thread. The LongAdder counters take concurrent adds from worker shards.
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

        private int entries() {
            // toIntExact throws once the total passes Integer.MAX_VALUE.
            return Math.toIntExact(entries.sum());
        }

        private int foregroundEntries() {
            return Math.toIntExact(foregroundEntries.sum());
        }
    }

    /**
     * A search queries every built shard first and then the overlay.
     */
    private static final class ShardedSearchStorage<T> implements ISearchStorage<T> {
        private final List<ISearchStorage<T>> shards;
        private final ISearchStorage<T> mutableStorage;
        /**
         * Caches the getAllElements result; put clears it. It is volatile so a cleared or newly
         * built cache is seen across threads.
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
            // The cache is cleared after the write, so the next getAllElements includes the new
            // value.
            allElementsSnapshot = null;
        }

        @Override
        public String statistics() {
            // Output reads like "shards=2 [0] ... [1] ... mutable=...".
            StringBuilder result = new StringBuilder("shards=").append(shards.size());
            for (int i = 0; i < shards.size(); i++) {
                result.append(" [").append(i).append("] ").append(shards.get(i).statistics());
            }
            return result.append(" mutable=").append(mutableStorage.statistics()).toString();
        }
    }
}
