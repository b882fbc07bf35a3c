/*
 * Turns a list of search prefixes and a collection of ingredient list infos into one search
 * storage per prefix, returned in the same order as the prefixes. Small inputs, or inputs whose
 * builders cannot be handed to other threads, are indexed serially on the calling thread.
 * Otherwise each prefix's strings are split into shards that worker tasks index, and the caller
 * gets DeferredSearchStorage placeholders at once; these are usually completed with a
 * ShardedSearchStorage when every shard is built. Strings are extracted in one of three places: up
 * front on the caller, on workers for info classes treated as immutable, or in time-budgeted
 * slices queued to the client tick. A failure while building shards triggers one serial retry
 * task, and readiness and optional metrics are reported once the asynchronous work succeeds.
 */
package org.galderen.shared.jeirewired;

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

/**
 * Static-only entry point; the private constructor prevents instances. The two reflective lookups
 * below run once when the class loads and may yield null, which later checks treat either as an
 * unsupported builder or as an error.
 */
public final class SearchIndexBuilder {
    /**
     * Below this many infos the parallel path is skipped and build goes serial.
     */
    private static final int MIN_PARALLEL_ELEMENTS = 8_000;
    /**
     * Worker and shard ceilings for indexes of at least LARGE_INDEX_CUTOFF infos, with
     * SMALL_INDEX_PARALLELISM used below it. Without overrides, 20,000 infos allow at most 4
     * workers and 4 shards per prefix, and 50,000 allow up to 8.
     */
    private static final int MAX_PARALLELISM = 8;
    private static final int SMALL_INDEX_PARALLELISM = 4;
    private static final int LARGE_INDEX_CUTOFF = 32_000;

    /**
     * Private field of LimitedStringStorageBuilder that holds the wrapped builder. It is null if
     * the field is absent or cannot be made accessible, and then limited builders are never
     * treated as async-capable.
     */
    private static final Field LIMITED_STORAGE_BUILDER_FIELD = findLimitedStorageBuilderField();
    /**
     * Public getMode of PrefixInfo, read reflectively; when it is null, isDisabled throws, so
     * every build route fails.
     */
    private static final Method PREFIX_MODE_METHOD = findPrefixModeMethod();

    private SearchIndexBuilder() {
    }

    /**
     * Production entry without an ingredient manager, so the tag prefix cannot read tags through
     * the item stack helper and infos are not trusted as immutable.
     */
    public static List<PrefixedSearchable<IListElementInfo<?>, IListElement<?>>> build(
            List<PrefixInfo<IListElementInfo<?>, IListElement<?>>> prefixInfos,
            Collection<IListElementInfo<?>> infos
    ) {
        return build(prefixInfos, infos, null, false);
    }

    /**
     * Same as the two-argument form, but the manager lets the '#' prefix read item tags on workers
     * when its item stack helper is exactly the ItemStackHelper class.
     */
    public static List<PrefixedSearchable<IListElementInfo<?>, IListElement<?>>> build(
            List<PrefixInfo<IListElementInfo<?>, IListElement<?>>> prefixInfos,
            Collection<IListElementInfo<?>> infos,
            IIngredientManager ingredientManager
    ) {
        return build(prefixInfos, infos, ingredientManager, false);
    }

    /**
     * Picks one of three routes in order. It goes serial when parallel indexing is off, there are
     * fewer than 8,000 infos, fewer than two prefixes or fewer than two workers. It also goes
     * serial when no enabled prefix has an async-capable builder. Otherwise it calls buildAsync.
     * The serial routes report full build time here, while the async route reports only setup time
     * because it returns before its shards are built.
     */
    private static List<PrefixedSearchable<IListElementInfo<?>, IListElement<?>>> build(
            List<PrefixInfo<IListElementInfo<?>, IListElement<?>>> prefixInfos,
            Collection<IListElementInfo<?>> infos,
            IIngredientManager ingredientManager,
            boolean trustImmutableBenchmarkInfos
    ) {
        boolean profile = SearchDiagnostics.enabled();
        // Timestamps are taken only when diagnostics are on, so the non-profiling path makes no
        // nanoTime calls.
        long started = profile ? System.nanoTime() : 0L;
        // Worker count depends on the info count: with 6 processors and 10,000 infos it is min(4,
        // 5) = 4.
        int workers = effectiveWorkerCount(infos.size());
        if (!SearchDiagnostics.indexParallelEnabled()
                || infos.size() < MIN_PARALLEL_ELEMENTS
                || prefixInfos.size() < 2
                || workers < 2) {
            BuildMetrics metrics = profile ? new BuildMetrics(prefixInfos.size()) : null;
            List<PrefixedSearchable<IListElementInfo<?>, IListElement<?>>> result =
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
            return result;
        }

        // Each prefix gets its primary builder now. The plan index keeps the prefix's position in
        // prefixInfos, so results can be put back in input order after buildAsync reorders the
        // plans.
        ArrayList<PrefixPlan> plans = new ArrayList<>(prefixInfos.size());
        boolean hasSafePrefix = false;
        for (int i = 0; i < prefixInfos.size(); i++) {
            PrefixInfo<IListElementInfo<?>, IListElement<?>> prefixInfo = prefixInfos.get(i);
            ISearchStorageBuilder<IListElement<?>> builder = prefixInfo.createStorageBuilder();
            // isDisabled throws IllegalStateException when getMode is missing or returns a
            // non-enum, which aborts the whole build.
            boolean enabled = !isDisabled(prefixInfo);
            boolean asyncSafe = enabled && supportsAsyncBuilder(builder);
            hasSafePrefix |= asyncSafe;
            plans.add(new PrefixPlan(i, prefixInfo, builder, enabled, asyncSafe));
        }
        // With no async-capable enabled prefix, the plans and the builders they created are
        // dropped, and buildSerialDirect creates fresh builders.
        if (!hasSafePrefix) {
            BuildMetrics metrics = profile ? new BuildMetrics(prefixInfos.size()) : null;
            List<PrefixedSearchable<IListElementInfo<?>, IListElement<?>>> result =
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
            return result;
        }

        // The same metrics object is updated later by worker tasks. Here foregroundEntries covers
        // only the strings extracted before buildAsync returns.
        BuildMetrics metrics = profile ? new BuildMetrics(prefixInfos.size()) : null;
        List<PrefixedSearchable<IListElementInfo<?>, IListElement<?>>> result =
                buildAsync(plans, infos, workers, metrics, started, trustImmutableBenchmarkInfos, ingredientManager);
        if (profile) {
            SearchDiagnostics.indexBuild(metrics.foregroundEntries(), prefixInfos.size(), metrics.setupNanos, 0L, "QAPI-async");
        }
        return result;
    }

    /**
     * Package-level benchmark hook; it takes the same route as the two-argument build.
     */
    static List<PrefixedSearchable<IListElementInfo<?>, IListElement<?>>> buildForBenchmark(
            List<PrefixInfo<IListElementInfo<?>, IListElement<?>>> prefixInfos,
            Collection<IListElementInfo<?>> infos
    ) {
        return build(prefixInfos, infos, null, false);
    }

    /**
     * Benchmark entry that treats every info as worker-safe and lets the tag prefix go to workers
     * even without an item stack helper.
     */
    public static List<PrefixedSearchable<IListElementInfo<?>, IListElement<?>>> buildForSearchBenchmark(
            List<PrefixInfo<IListElementInfo<?>, IListElement<?>>> prefixInfos,
            Collection<IListElementInfo<?>> infos
    ) {
        return build(prefixInfos, infos, null, true);
    }

    /**
     * Blocks until each deferred storage in the list has finished and ignores storages that were
     * built serially. An interrupt is flagged on the thread again before it is wrapped, and a
     * storage that finished without an index is reported as an error.
     */
    public static void awaitReadyForBenchmark(List<PrefixedSearchable<IListElementInfo<?>, IListElement<?>>> searchables) {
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
     * Non-blocking check. It is true when every deferred storage has a built index, and also when
     * the list holds no deferred storage at all.
     */
    public static boolean hasBuiltIndexesForBenchmark(List<PrefixedSearchable<IListElementInfo<?>, IListElement<?>>> searchables) {
        for (PrefixedSearchable<IListElementInfo<?>, IListElement<?>> searchable : searchables) {
            if (searchable.getSearchStorage() instanceof DeferredSearchStorage<?> deferred && !deferred.hasBuiltIndex()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Indexes every prefix in turn on the calling thread, with one fresh builder per prefix.
     * Disabled prefixes still yield an empty built storage, so the result has exactly one entry
     * per prefix. When metrics are present, they count each stored string and the time spent per
     * prefix.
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
                        // Strings are trimmed and blank ones dropped; only strings that were
                        // stored are counted.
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
     * Runs on the caller and returns at once with one storage per plan; storages for async
     * prefixes are placeholders that workers complete later. Plans are visited in buildOrder but
     * written by plan index into storageByIndex, and assemble restores input order. Each enabled,
     * async-safe plan takes the first route that fits: client-tick extraction, worker extraction
     * from the snapshot, caller extraction from the snapshot, or caller extraction straight from
     * infos.
     */
    private static List<PrefixedSearchable<IListElementInfo<?>, IListElement<?>>> buildAsync(
            List<PrefixPlan> plans,
            Collection<IListElementInfo<?>> infos,
            int maxParallelism,
            BuildMetrics metrics,
            long overallStarted,
            boolean trustImmutableBenchmarkInfos,
            IIngredientManager ingredientManager
    ) {
        // The shard count never exceeds the worker count: 5 workers and 40,000 infos give min(8,
        // 5) = 5 shards.
        int workers = workerCount(maxParallelism);
        int shardsPerPrefix = shardCount(workers, infos.size());
        // With pipelining, each prefix is submitted as its own task as soon as it is planned.
        // Without it, all shard builds are collected and submitted once after the loop.
        boolean pipelineBuilds = Boolean.parseBoolean(System.getProperty("jeirewired.indexPipeline", "true"));
        // Starting a new generation makes client-tick builds from earlier generations cancel
        // themselves at their next slice.
        long tickBuildGeneration = ClientTickSearchBuildQueue.beginGeneration();
        // Client-tick extraction is used only on the client thread with pipelining on, which also
        // ensures buildFutures is non-null whenever that branch runs.
        boolean deferUnsafeExtraction = pipelineBuilds && ClientTickSearchBuildQueue.isClientThread();
        ISearchStorage<?>[] storageByIndex = new ISearchStorage<?>[plans.size()];
        ArrayList<PrefixBuildWork> works = new ArrayList<>(plans.size());
        ArrayList<ShardBuild> shardBuilds = new ArrayList<>(plans.size() * workers);
        ArrayList<CompletableFuture<Boolean>> buildFutures = pipelineBuilds ? new ArrayList<>(plans.size()) : null;
        long setupStarted = metrics == null ? 0L : System.nanoTime();
        IIngredientHelper<ItemStack> itemStackTagHelper = safeItemStackTagHelper(ingredientManager);
        // Tags can be extracted on workers either when the benchmark marks infos as trusted or
        // when the stock item stack helper was found.
        boolean canBuildTagsAsync = trustImmutableBenchmarkInfos || itemStackTagHelper != null;
        boolean needsSourceSnapshot = plans.stream().anyMatch(plan -> plan.enabled() && plan.asyncSafe());
        // The snapshot is null when no info is worker-safe; then safeSourceInfos is null and every
        // later route based on the snapshot is skipped.
        SourceInfoSnapshot sourceInfoSnapshot = needsSourceSnapshot ? snapshotBuiltInInfos(infos, trustImmutableBenchmarkInfos) : null;
        List<IListElementInfo<?>> allSourceInfos = sourceInfoSnapshot == null ? null : sourceInfoSnapshot.allInfos();
        List<IListElementInfo<?>> safeSourceInfos = sourceInfoSnapshot == null ? null : sourceInfoSnapshot.workerSafeInfos();
        // shardedSourceInfos is non-null exactly when safeSourceInfos is, so the routes below that
        // test safeSourceInfos can read it.
        ShardedSourceInfoSnapshot shardedSourceInfos = sourceInfoSnapshot == null
                ? null
                : shardSourceInfos(sourceInfoSnapshot, shardsPerPrefix, itemStackTagHelper, trustImmutableBenchmarkInfos);
        List<PrefixPlan> buildOrder = plans;
        if (safeSourceInfos != null) {
            // Name prefix first, then the other worker-extractable prefixes, then tooltips before the remaining ones.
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
            // The final pass walks the plans twice, adding '$' prefixes first and the others
            // second. Together the three passes place every plan exactly once.
            for (boolean tooltips : new boolean[]{true, false}) {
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

        for (PrefixPlan plan : buildOrder) {
            // Disabled prefixes get an empty storage from their primary builder.
            if (!plan.enabled()) {
                storageByIndex[plan.index()] = plan.primaryBuilder().build();
                continue;
            }
            // Prefixes whose builder cannot be used off the calling thread are indexed serially
            // right here.
            if (!plan.asyncSafe()) {
                storageByIndex[plan.index()] = buildPlanSerial(plan, infos, metrics);
                continue;
            }
            // A tag prefix counts as safe for workers only when tag extraction was allowed above.
            boolean isSafeTagPrefix = plan.prefixInfo().getPrefix() == '#' && canBuildTagsAsync;
            // Client-tick extraction is chosen when deferral is allowed and the strings cannot all
            // be read off-thread. That is the case when there is no snapshot, when some info is of
            // an untrusted class, or when the prefix's strings can only come from getStrings.
            boolean requiresClientExtraction = deferUnsafeExtraction
                    && (sourceInfoSnapshot == null
                    || !sourceInfoSnapshot.allWorkerSafe()
                    || (!supportsImmutableSourcePrefix(plan.prefixInfo().getPrefix()) && !isSafeTagPrefix));
            if (requiresClientExtraction) {
                // Without a snapshot, the infos are copied here so that later slices see a fixed
                // list.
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
                // A null build means some needed builder is not async-capable, and control falls
                // through to the remaining routes.
                if (tickBuild != null) {
                    storageByIndex[plan.index()] = tickBuild.deferred();
                    buildFutures.add(tickBuild.completion());
                    ClientTickSearchBuildQueue.enqueue(tickBuildGeneration, tickBuild);
                    continue;
                }
            }
            // Worker extraction route for '\0', '&', '@' and a safe '#'. Workers read these
            // strings directly from immutable infos, while the strings of infos that workers may
            // not touch are extracted here and passed along as fallback data.
            if (safeSourceInfos != null
                    && (supportsImmutableSourcePrefix(plan.prefixInfo().getPrefix()) || isSafeTagPrefix)) {
                ArrayList<ShardInput> inputs = new ArrayList<>(shardsPerPrefix);
                String[][] fallbackKeys = new String[shardsPerPrefix][];
                Object[][] fallbackValues = new Object[shardsPerPrefix][];
                int[] fallbackSizes = new int[shardsPerPrefix];
                // For the '@' prefix, getStrings runs now once per distinct mod name and id pair,
                // so workers only look results up. The map is null if any snapshot info is of
                // another class.
                Map<ModSearchKey, List<String>> modNameStrings = plan.prefixInfo().getPrefix() == '@'
                        ? snapshotModNameStrings(plan.prefixInfo(), safeSourceInfos)
                        : null;
                // Whether shard storages must keep LimitedStringStorageBuilder's duplicate
                // handling; this is decided from the primary builder's exact class.
                boolean limitDuplicateStrings = limitsDuplicateStrings(plan.primaryBuilder());
                for (int shard = 0; shard < shardsPerPrefix; shard++) {
                    // When tags are classified, workers get only this shard's item-stack infos,
                    // and all other infos fall back to extraction on the caller below.
                    List<IListElementInfo<?>> shardInfos = isSafeTagPrefix && itemStackTagHelper != null && !trustImmutableBenchmarkInfos
                            ? shardedSourceInfos.itemStackTagInfos().get(shard)
                            : shardedSourceInfos.workerSafeInfos().get(shard);
                    // The fallback buffer starts at 64 slots and grows by half each time it fills.
                    ShardBuffer fallbackBuffer = new ShardBuffer();
                    for (IListElementInfo<?> info : shardedSourceInfos.nonWorkerSafeInfos().get(shard)) {
                        addStrings(fallbackBuffer, plan.prefixInfo().getStrings(info), info.getElement());
                    }
                    if (isSafeTagPrefix && itemStackTagHelper != null && !trustImmutableBenchmarkInfos) {
                        for (IListElementInfo<?> info : shardedSourceInfos.nonItemStackTagInfos().get(shard)) {
                            addStrings(fallbackBuffer, plan.prefixInfo().getStrings(info), info.getElement());
                        }
                    }
                    // An empty fallback shard passes null, and its slots in the fallback arrays
                    // stay null with size zero.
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
                    // Every shard gets an input, even one with no fallback data and no source
                    // infos, so inputs always holds shardsPerPrefix entries.
                    inputs.add(new ShardInput(
                            shard,
                            fallbackData,
                            plan.prefixInfo(),
                            shardInfos,
                            modNameStrings,
                            isSafeTagPrefix ? itemStackTagHelper : null
                    ));
                }
                // The overlay is an empty storage that receives later put calls once the sharded
                // storage is in place.
                ISearchStorageBuilder<IListElement<?>> overlayBuilder = plan.prefixInfo().createStorageBuilder();
                // If even the overlay builder cannot go off-thread, the fallback data extracted so
                // far is dropped and the prefix is rebuilt serially from infos.
                if (!supportsAsyncBuilder(overlayBuilder)) {
                    storageByIndex[plan.index()] = buildPlanSerial(plan, infos, metrics);
                    continue;
                }
                // The placeholder gets the same per-shard info lists, mod lookup, tag helper and
                // fallback arrays that the workers use.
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
                // The work record links the placeholder, the overlay and the inputs, so
                // completeWorks can assemble the final storage.
                PrefixBuildWork work = new PrefixBuildWork(plan, deferred, overlayBuilder.build(), List.copyOf(inputs), metrics);
                works.add(work);
                ArrayList<ShardBuild> prefixTasks = new ArrayList<>(inputs.size());
                boolean primaryUsed = false;
                // The first shard reuses the plan's primary builder and the others get fresh ones.
                // A single builder that is not async-capable empties prefixTasks.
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
                    prefixTasks.add(new ShardBuild(
                            plan.index(),
                            input,
                            builder,
                            limitDuplicateStrings,
                            metrics
                    ));
                }
                // A short task list means a builder was rejected, so the registered work is
                // withdrawn and the prefix falls back to a serial build.
                if (prefixTasks.size() != inputs.size()) {
                    works.remove(work);
                    storageByIndex[plan.index()] = buildPlanSerial(plan, infos, metrics);
                    continue;
                }
                if (pipelineBuilds) {
                    // Each pipelined prefix gets its own task name, such as jei-search-index-2 for
                    // the third prefix in input order.
                    buildFutures.add(submitAsyncBuild(prefixTasks, List.of(work), plans.size(), workers, "jei-search-index-" + plan.index()));
                } else {
                    shardBuilds.addAll(prefixTasks);
                }
                continue;
            }

            // Caller extraction route for prefixes that workers cannot read. The strings come from
            // getStrings on this thread and are hashed into shards; only the indexing happens on
            // workers.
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

            // Last route, used when there is no snapshot. It matches buildSnapshotPrefix but works
            // over the original infos collection.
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
                        // Sharding by the hash of the trimmed string sends equal strings to the
                        // same shard.
                        buffers[shardFor(trimmed, shardsPerPrefix)].add(trimmed, element);
                        totalEntries++;
                        if (metrics != null) {
                            metrics.addEntry(plan.index());
                        }
                    }
                }
            }

            // The raw buffer arrays are shared, not copied, and may be longer than their contents;
            // sizes holds the used length of each shard.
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

            // With no strings at all, the primary builder yields an empty storage and nothing is
            // submitted.
            if (totalEntries == 0) {
                storageByIndex[plan.index()] = plan.primaryBuilder().build();
            } else {
                ArrayList<ShardBuild> prefixTasks = new ArrayList<>(data.size());
                ArrayList<ShardInput> inputs = new ArrayList<>(data.size());
                boolean safe = true;
                boolean primaryUsed = false;
                for (ShardData shard : data) {
                    // sourcePrefix is null, so buildShard indexes this precomputed data without
                    // any extraction.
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
                // If a shard builder is rejected, all data extracted so far goes into the primary
                // builder on this thread instead of being extracted again.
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
                // This placeholder is built from the extracted arrays rather than from info lists.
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
            if (metrics != null) {
                metrics.addStage(plan.index(), System.nanoTime() - prefixStarted);
            }
        }
        if (metrics != null) {
            metrics.setupNanos = System.nanoTime() - setupStarted;
        }

        // Readiness is reported only after every pipelined future succeeds, and usedFallback is
        // true when any prefix needed the serial retry. If any future fails, nothing is reported.
        if (pipelineBuilds) {
            if (buildFutures.isEmpty()) {
                reportIndexReady(metrics, overallStarted, false);
                logPlanPrefixStages(plans, metrics);
            } else {
                CompletableFuture.allOf(buildFutures.toArray(CompletableFuture[]::new)).whenComplete((ignored, failure) -> {
                    if (failure == null) {
                        boolean usedFallback = buildFutures.stream().anyMatch(CompletableFuture::join);
                        reportIndexReady(metrics, overallStarted, usedFallback);
                        logPlanPrefixStages(plans, metrics);
                    }
                });
            }
        } else if (!shardBuilds.isEmpty()) {
            // Without pipelining, the shards of all prefixes share one task and one completion
            // callback.
            submitAsyncBuild(shardBuilds, works, plans.size(), workers, "jei-search-index").whenComplete((fallback, failure) -> {
                if (failure == null) {
                    reportIndexReady(metrics, overallStarted, fallback);
                    logPlanPrefixStages(plans, metrics);
                }
            });
        } else {
            reportIndexReady(metrics, overallStarted, false);
            logPlanPrefixStages(plans, metrics);
        }
        // Returned before the async work finishes; the deferred storages are filled in later.
        return assemble(plans, storageByIndex);
    }

    /**
     * Prepares one builder per shard, primary first, plus an overlay builder. It returns null if
     * any of them is not async-capable, so the caller can choose another route. The placeholder
     * gets the infos split by splitInfos, whose boundaries match the shard that runSlice picks for
     * each info index.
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
     * Cuts infos into contiguous subList views using ceiling boundaries. For example, 10 infos in
     * 4 shards give the ranges 0–3, 3–5, 5–8 and 8–10. Ranges may be empty when there are fewer
     * infos than shards.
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
     * Extracts search strings on the client thread in time-budgeted slices, then hands the shards to workers.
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
        private final BuildMetrics metrics;
        private final long prefixStarted;
        /**
         * One buffer per shard, filled across slices. nextInfo only advances, so each slice
         * resumes where the previous one stopped.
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
            return deferred;
        }

        private CompletableFuture<Boolean> completion() {
            return completion;
        }

        /**
         * Returns false while infos remain, so the queue calls it again, and true once the build
         * is handed off, cancelled or failed. The generation is checked both before and after
         * extraction, so a build superseded by a newer generation never submits its shards.
         */
        @Override
        public boolean runSlice(long deadlineNanos) {
            if (!ClientTickSearchBuildQueue.isCurrentGeneration(generation)) {
                cancel();
                return true;
            }
            try {
                // Always process at least one info per slice, even past the deadline.
                for (boolean processed = false; nextInfo < infos.size() && (!processed || System.nanoTime() < deadlineNanos); processed = true) {
                    int infoIndex = nextInfo++;
                    IListElementInfo<?> info = infos.get(infoIndex);
                    IListElement<?> element = info.getElement();
                    // sourceInfoShard computes floor(index × shards ÷ size), which matches the
                    // splitInfos boundaries: with 10 infos and 4 shards, index 7 gives 28 ÷ 10 = 2
                    // and index 8 gives 3.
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
                if (!ClientTickSearchBuildQueue.isCurrentGeneration(generation)) {
                    cancel();
                    return true;
                }
                finishBuild();
            } catch (RuntimeException | LinkageError exception) {
                deferred.finishWithoutIndex();
                SearchDiagnostics.indexClientBuildFailure(plan.prefixInfo().toString(), exception);
                completion.complete(true);
            }
            return true;
        }

        /**
         * Turns each non-empty buffer into a shard input, indexed by the builder at the same shard
         * position, and submits them all as one task. The extracted entries are counted here in
         * one step as worker entries, not foreground ones.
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
            // If no info produced any string, the primary builder's empty storage completes the
            // placeholder directly.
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
         * Leaves the placeholder without an index and cancels completion. The cancellation makes
         * the pipelined allOf fail, so readiness is not reported for that build.
         */
        @Override
        public void cancel() {
            deferred.finishWithoutIndex();
            completion.cancel(false);
        }
    }

    /**
     * Indexes one prefix on the caller with its primary builder and records the stored entries and
     * the elapsed time.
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
     * Builds the given shards through a QuantifiedAPI parallel request with at most workers items
     * at once, then assembles each work's storage. The returned future completes false on
     * first-try success, true when the serial retry succeeded instead, and exceptionally only if
     * that retry also failed. Failures while creating the request, in the shard future or in
     * completeWorks all lead to the same retry.
     */
    private static CompletableFuture<Boolean> submitAsyncBuild(
            List<ShardBuild> shardBuilds,
            List<PrefixBuildWork> works,
            int prefixCount,
            int workers,
            String taskName
    ) {
        CompletableFuture<Boolean> completion = new CompletableFuture<>();
        // Lets each shard publish itself to its own prefix's placeholder as soon as it is built.
        Map<Integer, DeferredSearchStorage<IListElement<?>>> deferredByPrefix = new HashMap<>();
        for (PrefixBuildWork work : works) {
            deferredByPrefix.put(work.plan().index(), work.deferred());
        }
        CompletableFuture<ArrayList<BuiltShard>> future;
        try {
            ParallelRequest request = QuantifiedAPI.parallel("jeirewired", taskName)
                    .maxParallelism(workers);
            // The mapper runs buildShard itself and wraps the finished result, so each shard's
            // work happens inside the mapping call.
            future = request.items(shardBuilds)
                    .mapAsync(shard -> CompletableFuture.completedFuture(
                            buildShard(shard, deferredByPrefix.get(shard.prefixIndex()))
                    )).collect(SearchIndexBuilder::copyResults);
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
        // The success path must still assemble; a missing shard there throws and takes the same
        // retry path.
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
     * Logs the failure and rebuilds every shard of every work in one task, one after another, with
     * fresh builders from each prefix. The task goes to QapiCpuWork, or to CompletableFuture's
     * default async executor if that submission throws. If both submissions throw, all
     * placeholders are finished without an index at once.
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
                for (PrefixBuildWork prefixWork : works) {
                    for (ShardInput shard : prefixWork.shards()) {
                        // Each shard gets a fresh builder rather than the one from the failed
                        // attempt.
                        ISearchStorageBuilder<IListElement<?>> builder = prefixWork.plan().prefixInfo().createStorageBuilder();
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
            // This handler covers only failures of the submitted task itself; on success the
            // runnable has already completed completion.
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
     * Places built shards in a prefix × worker grid, which is large enough because shard indices
     * stay below shardsPerPrefix, and that is at most workers. Each work's shards are then
     * wrapped, in input order, together with its overlay. A shard missing from the results throws,
     * which callers turn into the serial retry.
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
     * Indexes one shard, extracting strings on this thread when sourcePrefix is set and using the
     * precomputed data otherwise. By default the property jeirewired.customGramIndex selects
     * LimitedGramSearchStorage or BakedGramSearchStorage over the raw arrays; set to false, it
     * fills and builds the shard's own builder instead. The shard is published to its placeholder
     * before the method returns.
     */
    private static BuiltShard buildShard(ShardBuild shard, DeferredSearchStorage<IListElement<?>> deferred) {
        ShardInput input = shard.input();
        // Timing and counting happen here only for shards extracted on a worker; entries extracted
        // on the caller were counted there.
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
     * Combines the fallback entries extracted on the caller with strings read on this thread from
     * the shard's immutable infos, fallback first. The initial capacity assumes about one string
     * per info, and the buffer grows if there are more.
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
     * Trims each string and keeps only non-blank ones, the same rule as putIfNotBlank.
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
     * Values are stored untyped in Object arrays shared with the gram storages; this casts them
     * back to the element type.
     */
    private static IListElement<?> elementAt(Object[] values, int index) {
        return (IListElement<?>) values[index];
    }

    /**
     * Collector for the parallel request that copies the results into the ArrayList type the
     * future expects.
     */
    private static ArrayList<BuiltShard> copyResults(List<BuiltShard> results) {
        return new ArrayList<>(results);
    }

    /**
     * Returns true only when a trimmed, non-empty string was stored, which callers use to count
     * entries.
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
        // The masked hash h lies in [0, 2^31), so h × workers >>> 31 equals floor(h × workers ÷
        // 2^31); with h = 2^30 and 4 shards the result is 2. The long product cannot overflow.
        return (int) (((long) (key.hashCode() & Integer.MAX_VALUE) * workers) >>> 31);
    }

    /**
     * Ceiling division followed by doubling, clamped to 64–65,536. For example, 10,000 infos over
     * 4 shards give 5,000, and 100 infos over 8 shards give 13 × 2 = 26, raised to 64.
     */
    private static int shardInitialCapacity(int infoCount, int shardCount) {
        long perShard = (infoCount + (long) shardCount - 1L) / shardCount;
        return (int) Math.min(1 << 16, Math.max(64L, perShard * 2L));
    }

    /**
     * Leaves one processor free: 6 processors and a limit of 8 give 5 workers, and a single
     * processor still gives 1.
     */
    private static int workerCount(int maxParallelism) {
        return Math.min(maxParallelism, Math.max(1, Runtime.getRuntime().availableProcessors() - 1));
    }

    /**
     * A positive jeirewired.indexWorkers property overrides the size-based limit but is still
     * capped at processors minus one.
     */
    public static int effectiveWorkerCount(int itemCount) {
        int requested = Integer.getInteger("jeirewired.indexWorkers", 0);
        if (requested > 0) {
            return workerCount(requested);
        }
        return workerCount(itemCount < LARGE_INDEX_CUTOFF ? SMALL_INDEX_PARALLELISM : MAX_PARALLELISM);
    }

    /**
     * The default is the size-based ceiling capped by workers. The property
     * jeirewired.indexShardsPerPrefix may override it, and the result is clamped to [1, workers],
     * so a request of 16 with 5 workers gives 5.
     */
    public static int shardCount(int workers, int itemCount) {
        int defaultShards = itemCount < LARGE_INDEX_CUTOFF
                ? Math.min(SMALL_INDEX_PARALLELISM, workers)
                : Math.min(MAX_PARALLELISM, workers);
        int requested = Integer.getInteger("jeirewired.indexShardsPerPrefix", defaultShards);
        return Math.min(workers, Math.max(1, requested));
    }

    /**
     * Copies infos into an array once, so later passes and workers see a fixed list. A first pass
     * checks whether every info is worker-safe; if so, the same list serves both roles and no
     * per-index flags are kept. Otherwise the flags record each info's safety, and null is
     * returned when no info is safe.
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
     * Assigns each info index to shard floor(index × shards ÷ size), the same mapping as
     * sourceInfoShard, and files it as worker-safe or not. Worker-safe infos are further split
     * into item-stack and other infos only when tags are classified; otherwise those two lists
     * stay empty for every shard.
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
            int shard = (int) (((long) index * shardCount) / infos.size());
            IListElementInfo<?> info = infos.get(index);
            if (!source.workerSafe()[index]) {
                unsafe.get(shard).add(info);
                continue;
            }
            safe.get(shard).add(info);
            if (classifyItemStacks) {
                (isSafeItemStackTagInfo(info, itemStackTagHelper) ? itemStacks : nonItemStacks)
                        .get(shard).add(info);
            }
        }
        return new ShardedSourceInfoSnapshot(immutableShards(safe), immutableShards(unsafe), immutableShards(itemStacks), immutableShards(nonItemStacks));
    }

    /**
     * Fast path used when every info is worker-safe: the safe shards are subList views and the
     * non-worker-safe shards are empty lists. When tags are classified, a leading scan counts
     * item-stack infos up to the first other info. If every info is an item stack, the item-stack
     * shards are the safe shards themselves; otherwise each shard is split.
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
                    // sourceIndex + index is the info's position in the full list, so infos inside
                    // the leading run, already known to be item stacks, skip
                    // isSafeItemStackTagInfo.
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
        // When tags are not classified, both tag lists hold an empty list per shard; buildAsync
        // reads them only when classifying.
        List<List<IListElementInfo<?>>> itemStacks = allItemStacks ? safe
                : itemStackTagShards == null ? empty : List.copyOf(itemStackTagShards);
        List<List<IListElementInfo<?>>> nonItemStacks = !allItemStacks && nonItemStackTagShards != null
                ? List.copyOf(nonItemStackTagShards) : empty;
        return new ShardedSourceInfoSnapshot(safe, empty, itemStacks, nonItemStacks);
    }

    /**
     * Ceiling of shard × size ÷ shardCount in long arithmetic. Shard 0 gives 0 and shardCount
     * gives size, so consecutive boundaries cover the list with no gaps or overlaps.
     */
    private static int shardBoundary(int shard, int size, int shardCount) {
        return (int) (((long) shard * size + shardCount - 1L) / shardCount);
    }

    /**
     * Inverse of shardBoundary: the floor mapping puts index i in shard s exactly when boundary(s)
     * ≤ i < boundary(s + 1). Coordinates out of range throw rather than produce a wrong shard.
     */
    static int sourceInfoShard(int index, int size, int shardCount) {
        if (index < 0 || index >= size || shardCount < 1) {
            throw new IllegalArgumentException("Invalid source-info shard coordinates");
        }
        return (int) (((long) index * shardCount) / size);
    }

    private static List<List<IListElementInfo<?>>> immutableShards(List<? extends List<IListElementInfo<?>>> shards) {
        ArrayList<List<IListElementInfo<?>>> result = new ArrayList<>(shards.size());
        for (List<IListElementInfo<?>> shard : shards) {
            result.add(List.copyOf(shard));
        }
        return List.copyOf(result);
    }

    /**
     * Only the exact ListElementInfo class counts, not subclasses, unless the benchmark trust flag
     * is set.
     */
    static boolean isWorkerSafeInfoClass(Class<?> infoClass, boolean trustImmutableBenchmarkInfos) {
        return trustImmutableBenchmarkInfos || infoClass == ListElementInfo.class;
    }

    /**
     * Prefixes whose strings sourceStrings reads straight from a ListElementInfo: names, resource
     * location and mod names.
     */
    private static boolean supportsImmutableSourcePrefix(char prefix) {
        return prefix == '\0' || prefix == '&' || prefix == '@';
    }

    /**
     * Accepts only the exact ItemStackHelper class. Any other helper, a missing manager or an
     * exception during lookup yields null, which turns off worker tag extraction unless infos are
     * trusted.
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
     * True only for an exact ListElementInfo whose ingredient class is ItemStack, and only when a
     * helper exists.
     */
    private static boolean isSafeItemStackTagInfo(
            IListElementInfo<?> info,
            IIngredientHelper<ItemStack> itemStackTagHelper
    ) {
        if (itemStackTagHelper != null && info.getClass() == ListElementInfo.class) {
            return info.getTypedIngredient().getType().getIngredientClass() == ItemStack.class;
        }
        return false;
    }

    /**
     * Reads a prefix's strings from an exact ListElementInfo without going through the prefix
     * where it can. '\0' returns getNames, '&' the resource location, '#' the item's tag ids
     * through the helper, and '@' the precomputed mod strings. Every other case, including a null
     * map or a mod key missing from it, uses prefix.getStrings.
     */
    public static Collection<String> sourceStrings(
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
     * Runs getStrings once per distinct pair of mod names and ids, using the first info seen for
     * each pair, and returns an unmodifiable copy. It returns null as soon as an info is of
     * another class, which sends '@' lookups back to getStrings.
     */
    private static Map<ModSearchKey, List<String>> snapshotModNameStrings(
            PrefixInfo<IListElementInfo<?>, IListElement<?>> prefix,
            List<IListElementInfo<?>> infos
    ) {
        HashMap<ModSearchKey, List<String>> stringsByMod = new HashMap<>();
        for (IListElementInfo<?> info : infos) {
            if (info.getClass() != ListElementInfo.class) {
                return null;
            }
            ListElementInfo<?> jeiInfo = (ListElementInfo<?>) info;
            ModSearchKey key = new ModSearchKey(jeiInfo.getModNames(), jeiInfo.getModIds());
            stringsByMod.computeIfAbsent(key, ignored -> List.copyOf(prefix.getStrings(info)));
        }
        return Map.copyOf(stringsByMod);
    }

    /**
     * Accepts the two builder classes matched by name, or a LimitedStringStorageBuilder whose
     * wrapped builder, read through the reflected field, is one of them. Any reflection problem
     * counts as unsupported.
     */
    private static boolean supportsAsyncBuilder(ISearchStorageBuilder<?> builder) {
        if (isNativeIndexBuilder(builder)) {
            return true;
        }
        if (builder.getClass() == LimitedStringStorageBuilder.class && LIMITED_STORAGE_BUILDER_FIELD != null) {
            try {
                Object backingBuilder = LIMITED_STORAGE_BUILDER_FIELD.get(builder);
                return backingBuilder instanceof ISearchStorageBuilder<?> storageBuilder && isNativeIndexBuilder(storageBuilder);
            } catch (IllegalAccessException | RuntimeException exception) {
                return false;
            }
        }
        return false;
    }

    /**
     * Compares class names as strings, so only those exact classes match, not subclasses.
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
     * Reads the prefix's mode reflectively and compares its enum constant name with DISABLED. A
     * missing method, a non-enum result or a failed invocation throws IllegalStateException
     * instead of guessing.
     */
    private static boolean isDisabled(PrefixInfo<?, ?> prefixInfo) {
        if (PREFIX_MODE_METHOD == null) {
            throw new IllegalStateException("JEI PrefixInfo has no public getMode method");
        }
        try {
            Object mode = PREFIX_MODE_METHOD.invoke(prefixInfo);
            if (!(mode instanceof Enum<?> enumMode)) {
                throw new IllegalStateException("JEI returned an unsupported prefix search mode: " + mode);
            }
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
            Field field = LimitedStringStorageBuilder.class.getDeclaredField("storageBuilder");
            // setAccessible can throw a runtime exception when the package is not open; that case
            // also yields null.
            field.setAccessible(true);
            return field;
        } catch (ReflectiveOperationException | RuntimeException exception) {
            return null;
        }
    }

    /**
     * Requires non-null metrics; it is called only while profiling.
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
     * Uses plan indices, so the log follows input order whatever the build order was.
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
     * SearchWarmup is notified on every completion, whether or not profiling is on; metrics only
     * add the log line.
     */
    private static void reportIndexReady(BuildMetrics metrics, long started, boolean fallback) {
        SearchWarmup.indexReady();
        if (metrics != null) {
            SearchDiagnostics.indexBuildReady(metrics.entries(), System.nanoTime() - started, fallback);
        }
    }

    /**
     * Pairs each plan's storage with its prefix in input order; storages may still be
     * placeholders.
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
     * Extraction on the caller for one prefix over the snapshot list: strings are hashed into
     * shards here and only the indexing is left to workers. It returns an empty storage when no
     * string was found, and a serially built storage when any builder cannot go off-thread.
     * Otherwise it returns a placeholder whose work is either submitted now or appended to
     * shardBuilds.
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
        // Reuses the extracted data for the serial build rather than extracting it again.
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
            buildFutures.add(submitAsyncBuild(prefixTasks, List.of(work), prefixCount, workers, "jei-search-index-" + plan.index()));
        } else {
            shardBuilds.addAll(prefixTasks);
        }
        if (metrics != null) {
            metrics.addStage(plan.index(), System.nanoTime() - prefixStarted);
        }
        return deferred;
    }

    /**
     * index is the prefix's position in the input list. primaryBuilder is created once and serves
     * either the first shard or the serial build, and asyncSafe is true only for enabled prefixes.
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
     * workerSafe holds one flag per index and is null when allWorkerSafe is true; in that case
     * workerSafeInfos is allInfos itself.
     */
    private record SourceInfoSnapshot(
            List<IListElementInfo<?>> allInfos,
            List<IListElementInfo<?>> workerSafeInfos,
            boolean[] workerSafe,
            boolean allWorkerSafe
    ) {
    }

    /**
     * Each list has one entry per shard; the tag lists are empty unless item stack tags are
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
     * shards lists the inputs in the order completeWorks uses to assemble the final storage.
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
     * keys and values may be longer than size; only the first size pairs are valid.
     */
    private record ShardData(
            int shardIndex,
            String[] keys,
            Object[] values,
            int size
    ) {
    }

    /**
     * With sourcePrefix null, data is the whole shard. Otherwise data holds fallback entries
     * extracted on the caller, possibly null, and the rest comes from sourceInfos on the worker.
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
     * Record equality over both lists lets infos with the same mod names and ids share one string
     * list.
     */
    public record ModSearchKey(List<String> names, List<String> ids) {
    }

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
     * Growable parallel arrays of keys and elements. Capacity starts at no less than 16 and grows
     * by half when full, for example 16, 24, 36, 54.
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
            if (this.size == this.keys.length) {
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
     * entries counts every indexed string, while foregroundEntries counts only those extracted
     * before build returns. The LongAdder counters accept concurrent updates from workers, and
     * setupNanos and buildNanos are written only by the building thread.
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
         * Counts a string extracted on the caller toward both totals and toward its prefix.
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

        private void addEntries(int prefixIndex, int count) {
            if (count > 0) {
                entries.add(count);
                prefixEntries[prefixIndex].add(count);
            }
        }

        private void addStage(int prefixIndex, long nanos) {
            this.prefixStageNanos[prefixIndex].add(nanos);
        }

        /**
         * toIntExact throws if a count exceeds the int range.
         */
        private int entries() {
            return Math.toIntExact(this.entries.sum());
        }

        private int foregroundEntries() {
            return Math.toIntExact(this.foregroundEntries.sum());
        }
    }

    /**
     * Final storage for an async prefix. Queries go to every immutable shard and then to the
     * overlay, so a consumer can receive several collections per query. Writes go only to the
     * overlay.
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
            for (ISearchStorage<T> shard : this.shards) {
                shard.getSearchResults(query, consumer);
            }
            this.mutableStorage.getSearchResults(query, consumer);
        }

        @Override
        public void getAllElements(Consumer<Collection<T>> consumer) {
            // A cached snapshot of all element collections is reused until a put clears it.
            List<Collection<T>> snapshot = allElementsSnapshot;
            if (snapshot != null) {
                for (Collection<T> elements : snapshot) {
                    consumer.accept(elements);
                }
                return;
            }
            // The put count read before collecting keeps a snapshot from being cached if a put
            // happened during collection; this caller still receives the result.
            int seenPutCount = this.putCount;
            ArrayList<Collection<T>> collected = new ArrayList<>(this.shards.size() + 1);
            for (ISearchStorage<T> shard : this.shards) {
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
         * Synchronized like the snapshot check, so a put cannot slip in between comparing putCount
         * and storing the snapshot.
         */
        @Override
        public synchronized void put(String key, T value) {
            this.mutableStorage.put(key, value);
            this.putCount++;
            this.allElementsSnapshot = null;
        }

        /**
         * Lists each shard's statistics by position, followed by the overlay's.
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
