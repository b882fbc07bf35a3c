/*
 * Builds one search storage per JEI prefix for a collection of ingredient infos, either serially
 * on the calling thread or as sharded builds run on worker threads through QuantifiedAPI. build
 * picks the route. buildAsync then plans each prefix: its strings are extracted up front, left to
 * worker shards, or spread over client ticks. For prefixes built off-thread it hands back
 * DeferredSearchStorage placeholders at once. Each shard becomes its own storage, and
 * completeWorks joins a prefix's shards with a mutable overlay into a ShardedSearchStorage. A
 * failed worker submission or shard build triggers a rebuild of that submission's prefixes in one
 * background task, and readiness is reported to SearchWarmup and SearchDiagnostics once the builds
 * finish.
 */
package org.galderen.jeirewired.fabric262.shared.jeirewired;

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
	 * Below this many infos, build always takes the serial route, whatever the worker count.
	 */
	private static final int MIN_PARALLEL_ELEMENTS = 2_048;
	/**
	 * Shard and worker cap for indexes of LARGE_INDEX_CUTOFF infos or more; smaller indexes are
	 * capped at SMALL_INDEX_PARALLELISM, so 31,999 infos use at most 4 and 32,000 use at most 8.
	 */
	private static final int MAX_PARALLELISM = 8;
	private static final int SMALL_INDEX_PARALLELISM = 4;
	private static final int LARGE_INDEX_CUTOFF = 32_000;
	/**
	 * Looked up once at class load; null when the private field is absent or cannot be made
	 * accessible, and then supportsAsyncBuilder rejects every LimitedStringStorageBuilder.
	 */
	private static final Field LIMITED_STORAGE_BUILDER_FIELD = findLimitedStorageBuilderField();
	/**
	 * Null when PrefixInfo has no public getMode; prefixModeName then throws, so any build that
	 * checks a prefix mode fails with IllegalStateException.
	 */
	private static final Method PREFIX_MODE_METHOD = findPrefixModeMethod();

	private SearchIndexBuilder() {
	}

	/**
	 * Without an ingredient manager no item-stack tag helper can be found, so the '#' prefix is
	 * never treated as worker-extractable on this route.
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
	 * Takes the serial route when parallel indexing is switched off in diagnostics, there are
	 * under 2,048 infos, there are fewer than two prefixes, or fewer than two workers are
	 * available. It also goes serial when no enabled prefix has an async-capable builder, and
	 * otherwise takes buildAsync. Both serial routes report readiness to SearchWarmup before
	 * returning. The async route returns before its storages are complete, and reportIndexReady
	 * signals readiness later.
	 */
	private static List<PrefixedSearchable<IListElementInfo<?>, IListElement<?>>> build(
		List<PrefixInfo<IListElementInfo<?>, IListElement<?>>> prefixInfos,
		Collection<IListElementInfo<?>> infos,
		IIngredientManager ingredientManager,
		boolean trustImmutableBenchmarkInfos
	) {
		boolean profile = SearchDiagnostics.enabled();
		long started = profile ? System.nanoTime() : 0L;
		// The generation is opened before any route is chosen, so each return path must pass it
		// back to SearchWarmup, directly or through reportIndexReady.
		long warmupGeneration = SearchWarmup.beginGeneration();
		// Computed before the serial check because a single usable worker forces the serial route;
		// on a 3-core machine with 10,000 infos this is min(4, 3 - 1) = 2, which still allows
		// parallel work.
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
			SearchWarmup.indexReady(warmupGeneration);
			return result;
		}

		// Each plan creates its primary builder exactly once; later steps reuse it as the first
		// shard's builder, the serial builder, or the empty storage of a disabled prefix.
		ArrayList<PrefixPlan> plans = new ArrayList<>(prefixInfos.size());
		boolean hasSafePrefix = false;
		for (int i = 0; i < prefixInfos.size(); i++) {
			PrefixInfo<IListElementInfo<?>, IListElement<?>> prefixInfo = prefixInfos.get(i);
			ISearchStorageBuilder<IListElement<?>> builder = prefixInfo.createStorageBuilder();
			boolean enabled = !isDisabled(prefixInfo);
			boolean asyncSafe = enabled && supportsAsyncBuilder(builder);
			hasSafePrefix |= asyncSafe;
			plans.add(new PrefixPlan(i, prefixInfo, builder, enabled, asyncSafe));
		}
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
			SearchWarmup.indexReady(warmupGeneration);
			return result;
		}

		// The async diagnostics line carries setup time and a zero build time, since the shards
		// are still running when buildAsync returns; their completion is logged by
		// reportIndexReady.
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

	/**
	 * Benchmark entry that runs the normal production checks, with no ingredient manager and no
	 * trust override.
	 */
	static List<PrefixedSearchable<IListElementInfo<?>, IListElement<?>>> buildForBenchmark(
		List<PrefixInfo<IListElementInfo<?>, IListElement<?>>> prefixInfos,
		Collection<IListElementInfo<?>> infos
	) {
		return build(prefixInfos, infos, null, false);
	}

	/**
	 * Passing true makes every info class count as worker-safe and lets '#' count as async-capable
	 * even without a tag helper, so the benchmark exercises the widest parallel route.
	 */
	static List<PrefixedSearchable<IListElementInfo<?>, IListElement<?>>> buildForSearchBenchmark(
		List<PrefixInfo<IListElementInfo<?>, IListElement<?>>> prefixInfos,
		Collection<IListElementInfo<?>> infos
	) {
		return build(prefixInfos, infos, null, true);
	}

	/**
	 * Blocks until every deferred storage has settled; storages built synchronously are skipped.
	 * An interrupt restores the thread's interrupt flag before rethrowing. A deferred storage that
	 * settled without an index is treated as a failed benchmark rather than silently measured.
	 */
	static void awaitReadyForBenchmark(List<PrefixedSearchable<IListElementInfo<?>, IListElement<?>>> searchables) {
		for (PrefixedSearchable<IListElementInfo<?>, IListElement<?>> searchable : searchables) {
			if (!(searchable.getSearchStorage() instanceof DeferredSearchStorage<?> deferred)) continue;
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
	 * Non-blocking counterpart of awaitReadyForBenchmark; storages that are not deferred count as
	 * built, so a fully serial build returns true.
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
	 * Builds each prefix in list order on the calling thread, so the result lines up index for
	 * index with prefixInfos. Disabled prefixes still contribute a storage, built from an empty
	 * builder. Strings are trimmed and blank ones dropped, and only stored entries are counted in
	 * metrics.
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
			PrefixInfo<IListElementInfo<?>, IListElement<?>> prefixInfo =
				prefixInfos.get(prefixIndex);
			long prefixStarted = metrics == null ? 0L : System.nanoTime();
			var builder = prefixInfo.createStorageBuilder();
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
	 * Dispatches every prefix to one of several paths in this order: disabled, not async-capable,
	 * client-tick extraction, worker-side extraction from immutable infos, snapshot extraction on
	 * this thread, and inline extraction with hash sharding. storageByIndex receives either a
	 * finished storage or a DeferredSearchStorage for each plan. With pipelining, each prefix is
	 * submitted as soon as it is planned. Without it, all shard tasks are collected into works and
	 * shardBuilds and submitted together after the loop.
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
		int workers = workerCount(maxParallelism);
		int shardsPerPrefix = shardCount(workers, infos.size());
		// jeirewired.indexPipeline defaults to true; buildFutures exists only then, and every path
		// that adds to it is reachable only when pipelining is on.
		boolean pipelineBuilds = Boolean.parseBoolean(
			System.getProperty("jeirewired.indexPipeline", "true")
		);
		long tickBuildGeneration = ClientTickSearchBuildQueue.beginGeneration();
		// Client-tick extraction needs both pipelining and a call from the client thread, so a
		// build started elsewhere never queues tick work and extracts inline instead.
		boolean deferUnsafeExtraction =
			pipelineBuilds && ClientTickSearchBuildQueue.isClientThread();
		ISearchStorage<?>[] storageByIndex = new ISearchStorage[plans.size()];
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
		boolean canBuildTagsAsync = trustImmutableBenchmarkInfos || itemStackTagHelper != null;
		// When called from build this is always true, because build only reaches buildAsync after
		// finding at least one enabled, async-safe plan.
		boolean needsSourceSnapshot = plans.stream().anyMatch(
			plan -> plan.enabled() && plan.asyncSafe()
		);
		long stageStarted = metrics == null ? 0L : System.nanoTime();
		// Null when no info is worker-safe and infos are not trusted; every later step then skips
		// the snapshot-based paths and reads infos directly.
		SourceInfoSnapshot sourceInfoSnapshot = needsSourceSnapshot
			? snapshotBuiltInInfos(infos, trustImmutableBenchmarkInfos) : null;
		if (metrics != null) {
			sourceSnapshotNanos = System.nanoTime() - stageStarted;
		}
		List<IListElementInfo<?>> allSourceInfos = sourceInfoSnapshot == null
			? null : sourceInfoSnapshot.allInfos();
		List<IListElementInfo<?>> safeSourceInfos = sourceInfoSnapshot == null
			? null : sourceInfoSnapshot.workerSafeInfos();
		stageStarted = metrics == null ? 0L : System.nanoTime();
		ShardedSourceInfoSnapshot shardedSourceInfos = sourceInfoSnapshot == null
			? null : shardSourceInfos(sourceInfoSnapshot, shardsPerPrefix, itemStackTagHelper, trustImmutableBenchmarkInfos);
		if (metrics != null) {
			sourceShardingNanos = System.nanoTime() - stageStarted;
		}
		// Reordering only changes submission order. Plain names come first, then prefixes whose
		// strings workers can extract themselves, then the rest, with the '$' prefix ahead of the
		// others. Each plan is added exactly once, because the three filters are disjoint and
		// together cover every prefix. The returned list still follows plans, since assemble
		// indexes storageByIndex by plan index.
		List<PrefixPlan> buildOrder = plans;
		if (safeSourceInfos != null) {
			ArrayList<PrefixPlan> reordered = new ArrayList<>(plans.size());
			for (PrefixPlan plan : plans) {
				if (plan.prefixInfo().getPrefix() == '\0') reordered.add(plan);
			}
			for (PrefixPlan plan : plans) {
				if (plan.prefixInfo().getPrefix() != '\0'
					&& (supportsImmutableSourcePrefix(plan.prefixInfo().getPrefix())
						|| plan.prefixInfo().getPrefix() == '#' && canBuildTagsAsync)) {
					reordered.add(plan);
				}
			}
			for (boolean tooltips : new boolean[] {true, false}) {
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
		for (PrefixPlan plan : buildOrder) {
			if (!plan.enabled()) {
				storageByIndex[plan.index()] = plan.primaryBuilder().build();
				continue;
			}
			if (!plan.asyncSafe()) {
				storageByIndex[plan.index()] = buildPlanSerial(plan, infos, metrics);
				continue;
			}

			// A '#' prefix counts as worker-extractable only when a tag helper was found or infos
			// are trusted.
			boolean isSafeTagPrefix =
				plan.prefixInfo().getPrefix() == '#' && canBuildTagsAsync;
			// Extraction must stay on the client thread when the snapshot is missing, contains
			// infos that are not worker-safe, or the prefix cannot be extracted from immutable
			// fields.
			boolean requiresClientExtraction = deferUnsafeExtraction
				&& (sourceInfoSnapshot == null
					|| !sourceInfoSnapshot.allWorkerSafe()
					|| (!supportsImmutableSourcePrefix(plan.prefixInfo().getPrefix())
						&& !isSafeTagPrefix));
			// Only '$' prefixes and prefixes whose mode is not ENABLED are spread over ticks. If
			// createClientTickPrefixBuild returns null because a builder is not async-capable,
			// control falls through to the later paths.
			if (requiresClientExtraction
				&& deferClientExtraction(plan.prefixInfo())) {
				List<IListElementInfo<?>> sourceInfos = allSourceInfos == null
					? List.copyOf(infos) : allSourceInfos;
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
					// The warmup waits on collectionDone for the tooltip prefix, which completes
					// when tick extraction ends, before the shard builds run.
					if (plan.prefixInfo().getPrefix() == '$'
						&& "ENABLED".equals(prefixModeName(plan.prefixInfo()))) {
						SearchWarmup.registerTooltipCollection(tickBuild.collectionDone);
					}
					storageByIndex[plan.index()] = tickBuild.deferred();
					buildFutures.add(tickBuild.completion());
					ClientTickSearchBuildQueue.enqueue(tickBuildGeneration, tickBuild);
					continue;
				}
			}

			// Worker shards read strings from contiguous ranges of worker-safe infos. Infos that
			// are not worker-safe, and non-item-stack infos for the tag prefix, are extracted here
			// on the calling thread into per-shard fallback buffers. Each ShardInput then carries
			// both its fallback entries and its info range.
			if (safeSourceInfos != null
				&& (supportsImmutableSourcePrefix(plan.prefixInfo().getPrefix()) || isSafeTagPrefix)) {
				ArrayList<ShardInput> inputs = new ArrayList<>(shardsPerPrefix);
				String[][] fallbackKeys = new String[shardsPerPrefix][];
				Object[][] fallbackValues = new Object[shardsPerPrefix][];
				int[] fallbackSizes = new int[shardsPerPrefix];
				stageStarted = metrics == null ? 0L : System.nanoTime();
				Map<ModSearchKey, List<String>> modNameStrings =
					plan.prefixInfo().getPrefix() == '@'
						? snapshotModNameStrings(plan.prefixInfo(), safeSourceInfos) : null;
				if (metrics != null && plan.prefixInfo().getPrefix() == '@') {
					modNameSnapshotNanos += System.nanoTime() - stageStarted;
				}
				boolean limitDuplicateStrings =
					limitsDuplicateStrings(plan.primaryBuilder());
				stageStarted = metrics == null ? 0L : System.nanoTime();
				for (int shard = 0; shard < shardsPerPrefix; shard++) {
					// The tag prefix takes only item-stack infos for worker extraction; everything
					// else reaches its shard through the fallback buffer.
					List<IListElementInfo<?>> shardInfos =
						isSafeTagPrefix && itemStackTagHelper != null && !trustImmutableBenchmarkInfos
							? shardedSourceInfos.itemStackTagInfos().get(shard)
							: shardedSourceInfos.workerSafeInfos().get(shard);
					ShardBuffer fallbackBuffer = new ShardBuffer();
					for (IListElementInfo<?> info
						: shardedSourceInfos.nonWorkerSafeInfos().get(shard)) {
						addStrings(fallbackBuffer, plan.prefixInfo().getStrings(info), info.getElement());
					}
					if (isSafeTagPrefix && itemStackTagHelper != null && !trustImmutableBenchmarkInfos) {
						for (IListElementInfo<?> info
							: shardedSourceInfos.nonItemStackTagInfos().get(shard)) {
							addStrings(fallbackBuffer, plan.prefixInfo().getStrings(info), info.getElement());
						}
					}
					// Empty fallback buffers become null, so the shard input carries no data and
					// fallbackSizes keeps its zero entry for that shard.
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
					inputs.add(new ShardInput(
						shard,
						fallbackData,
						plan.prefixInfo(),
						shardInfos,
						modNameStrings,
						isSafeTagPrefix ? itemStackTagHelper : null
					));
				}
				if (metrics != null && isSafeTagPrefix && itemStackTagHelper != null
					&& !trustImmutableBenchmarkInfos) {
					tagFallbackNanos += System.nanoTime() - stageStarted;
				}
				// The overlay is the mutable tail of the finished ShardedSearchStorage. If its
				// builder is not async-capable, the whole prefix is rebuilt serially and the
				// extracted buffers are discarded.
				ISearchStorageBuilder<IListElement<?>> overlayBuilder =
					plan.prefixInfo().createStorageBuilder();
				if (!supportsAsyncBuilder(overlayBuilder)) {
					storageByIndex[plan.index()] =
						buildPlanSerial(plan, infos, metrics);
					continue;
				}
				DeferredSearchStorage<IListElement<?>> deferred = new DeferredSearchStorage<>(
					plan.prefixInfo(),
					isSafeTagPrefix && itemStackTagHelper != null && !trustImmutableBenchmarkInfos
						? shardedSourceInfos.itemStackTagInfos() : shardedSourceInfos.workerSafeInfos(),
					modNameStrings,
					isSafeTagPrefix ? itemStackTagHelper : null,
					fallbackKeys,
					fallbackValues,
					fallbackSizes
				);
				storageByIndex[plan.index()] = deferred;
				PrefixBuildWork work = new PrefixBuildWork(
					plan,
					deferred,
					overlayBuilder.build(),
					List.copyOf(inputs),
					metrics
				);
				works.add(work);
				ArrayList<ShardBuild> prefixTasks = new ArrayList<>(inputs.size());
				// The first shard reuses the plan's primary builder and every later shard gets a
				// fresh one. A single builder that is not async-capable drops all of this prefix's
				// tasks.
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
					prefixTasks.add(new ShardBuild(
						plan.index(),
						input,
						builder,
						limitDuplicateStrings,
						metrics
					));
				}
				// The work must leave the shared works list before the serial rebuild; otherwise a
				// non-pipelined submission would wait for shards that were never scheduled, and
				// completeWorks would throw.
				if (prefixTasks.size() != inputs.size()) {
					works.remove(work);
					storageByIndex[plan.index()] =
						buildPlanSerial(plan, infos, metrics);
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

			// The snapshot exists but this prefix's strings must come from PrefixInfo.getStrings,
			// so buildSnapshotPrefix extracts them on this thread over all snapshot infos.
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

			// Reached only without any snapshot. Strings are extracted from infos on this thread
			// and spread over shards by key hash, so every occurrence of a key lands in the same
			// shard.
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
					if (trimmed.isEmpty()) continue;
					buffers[shardFor(trimmed, shardsPerPrefix)].add(trimmed, element);
					totalEntries++;
					if (metrics != null) {
						metrics.addEntry(plan.index());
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

			// With no entries at all the primary builder is built empty, and no deferred storage
			// or task is created.
			if (totalEntries == 0) {
				storageByIndex[plan.index()] = plan.primaryBuilder().build();
			} else {
				ArrayList<ShardBuild> prefixTasks = new ArrayList<>(data.size());
				ArrayList<ShardInput> inputs = new ArrayList<>(data.size());
				boolean safe = true;
				boolean primaryUsed = false;
				for (ShardData shard : data) {
					// These inputs carry complete data and no source prefix, so buildShard indexes
					// them as given without extracting anything.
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
				// Reached when a later shard's builder is not async-capable; all buffered entries
				// are then replayed into the primary builder, which none of the dropped tasks has
				// touched.
				if (!safe) {
					for (ShardData shard : data) {
						for (int i = 0; i < shard.size(); i++) {
							plan.primaryBuilder().put(shard.keys()[i], elementAt(shard.values(), i));
						}
					}
					storageByIndex[plan.index()] = plan.primaryBuilder().build();
				} else {
					ISearchStorageBuilder<IListElement<?>> overlayBuilder =
						plan.prefixInfo().createStorageBuilder();
					if (!supportsAsyncBuilder(overlayBuilder)) {
						for (ShardData shard : data) {
							for (int i = 0; i < shard.size(); i++) {
								plan.primaryBuilder().put(shard.keys()[i], elementAt(shard.values(), i));
							}
						}
						storageByIndex[plan.index()] =
							plan.primaryBuilder().build();
					} else {
						ISearchStorage<IListElement<?>> overlay = overlayBuilder.build();
						// The deferred storage receives every shard's raw arrays, including empty
						// ones, indexed by shard number.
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
			metrics.setupNanos = System.nanoTime() - setupStarted;
			SearchDiagnostics.indexSetupDetails(
				sourceSnapshotNanos,
				sourceShardingNanos,
				modNameSnapshotNanos,
				tagFallbackNanos,
				metrics.setupNanos
			);
		}
		// With pipelining, readiness waits for every per-prefix future; usedFallback is true if
		// any prefix was rebuilt through scheduleFallback or failed on the client tick. When the
		// combined future fails, no readiness is reported.
		if (pipelineBuilds) {
			if (!buildFutures.isEmpty()) {
				CompletableFuture.allOf(
					buildFutures.toArray(CompletableFuture[]::new)
				).whenComplete((ignored, failure) -> {
					if (failure == null) {
						boolean usedFallback = buildFutures.stream()
							.anyMatch(CompletableFuture::join);
						reportIndexReady(
							metrics,
							overallStarted,
							usedFallback,
							warmupGeneration
						);
						logPlanPrefixStages(plans, metrics);
					}
				});
			} else {
				reportIndexReady(
					metrics,
					overallStarted,
					false,
					warmupGeneration
				);
				logPlanPrefixStages(plans, metrics);
			}
		} else if (!shardBuilds.isEmpty()) {
			submitAsyncBuild(
				shardBuilds,
				works,
				plans.size(),
				workers,
				"jei-search-index"
			).whenComplete((fallback, failure) -> {
				if (failure == null) {
					reportIndexReady(
						metrics,
						overallStarted,
						fallback,
						warmupGeneration
					);
					logPlanPrefixStages(plans, metrics);
				}
			});
		} else {
			reportIndexReady(metrics, overallStarted, false, warmupGeneration);
			logPlanPrefixStages(plans, metrics);
		}

		// Returns straight away; deferred entries are completed later by completeWorks or
		// finishWithoutIndex.
		return assemble(plans, storageByIndex);
	}

	/**
	 * Requires an async-capable builder for every shard plus the overlay, with the primary builder
	 * serving shard 0; returns null otherwise so the caller can try another path. The deferred
	 * storage receives the infos split into the same ranges that runSlice fills.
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
		if (!supportsAsyncBuilder(plan.primaryBuilder())) return null;
		for (int shard = 1; shard < shardCount; shard++) {
			var builder = plan.prefixInfo().createStorageBuilder();
			if (!supportsAsyncBuilder(builder)) return null;
			builders.add(builder);
		}
		var overlayBuilder = plan.prefixInfo().createStorageBuilder();
		if (!supportsAsyncBuilder(overlayBuilder)) return null;
		DeferredSearchStorage<IListElement<?>> deferred =
			new DeferredSearchStorage<>(plan.prefixInfo(), splitInfos(infos, shardCount));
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
	 * Splits into contiguous ranges with ceiling boundaries: 10 infos over 4 shards give
	 * boundaries 0, 3, 5, 8 and 10, so the shards hold 3, 2, 3 and 2 infos. The ranges are subList
	 * views over infos.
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
	 * Extracts one prefix's strings on the client thread in deadline-bounded slices, then hands
	 * the filled buffers to the worker build. nextInfo is the cursor across slices, and buffers
	 * holds one ShardBuffer per shard range.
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
		 * Returns false to ask for another slice and true once finished, failed or cancelled. Each
		 * slice processes at least one info even when the deadline has already passed, so progress
		 * is guaranteed, and then continues while time remains. A stale generation cancels the
		 * work both before the slice and after the last info.
		 */
		@Override
		public boolean runSlice(long deadlineNanos) {
			if (!ClientTickSearchBuildQueue.isCurrentGeneration(generation)) {
				cancel();
				return true;
			}
			try {
				boolean processed = false;
				while (nextInfo < infos.size()
					&& (!processed || System.nanoTime() < deadlineNanos)) {
					int infoIndex = nextInfo++;
					IListElementInfo<?> info = infos.get(infoIndex);
					IListElement<?> element = info.getElement();
					// sourceInfoShard uses floor(index * shards / size), which picks the same
					// ranges as splitInfos; for 10 infos and 4 shards, index 4 maps to floor(16 /
					// 10) = 1, the range covering indexes 3 to 4.
					ShardBuffer buffer = buffers[sourceInfoShard(
						infoIndex,
						infos.size(),
						buffers.length
					)];
					for (String string : deferred.sourceStrings(info)) {
						String trimmed = string.trim();
						if (!trimmed.isEmpty()) buffer.add(trimmed, element);
					}
					processed = true;
				}
				if (nextInfo < infos.size()) return false;
				if (!ClientTickSearchBuildQueue.isCurrentGeneration(generation)) {
					cancel();
					return true;
				}
				collectionDone.complete(null);
				finishBuild();
				return true;
			} catch (RuntimeException | LinkageError exception) {
				collectionDone.complete(null);
				deferred.finishWithoutIndex();
				SearchDiagnostics.indexClientBuildFailure(
					plan.prefixInfo().toString(),
					exception
				);
				completion.complete(true);
				return true;
			} catch (Error error) {
				collectionDone.completeExceptionally(error);
				throw error;
			}
		}

		/**
		 * Builds one ShardBuild per non-empty buffer, using the builder with the same shard index.
		 * If every buffer is empty, the deferred storage is completed with an empty storage from
		 * builder 0 and nothing is submitted.
		 */
		private void finishBuild() {
			ArrayList<ShardBuild> shardBuilds = new ArrayList<>(buffers.length);
			ArrayList<ShardInput> inputs = new ArrayList<>(buffers.length);
			int entries = 0;
			boolean limitDuplicateStrings = limitsDuplicateStrings(plan.primaryBuilder());
			for (int shard = 0; shard < buffers.length; shard++) {
				ShardBuffer buffer = buffers[shard];
				if (buffer.size == 0) continue;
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
			PrefixBuildWork work = new PrefixBuildWork(
				plan,
				deferred,
				overlay,
				List.copyOf(inputs),
				metrics
			);
			SearchIndexBuilder.submitAsyncBuild(
				shardBuilds,
				List.of(work),
				prefixCount,
				workers,
				"jei-search-index-" + plan.index()
			).whenComplete((fallback, failure) -> {
				if (failure == null) {
					completion.complete(fallback);
				} else {
					deferred.finishWithoutIndex();
					completion.completeExceptionally(failure);
				}
			});
		}

		/**
		 * Settles all three outcomes, so waiters on collectionDone, the deferred storage and
		 * completion are never left pending.
		 */
		@Override
		public void cancel() {
			collectionDone.complete(null);
			deferred.finishWithoutIndex();
			completion.cancel(false);
		}
	}

	/**
	 * Feeds every info's trimmed, non-blank strings into the plan's primary builder on the calling
	 * thread; because that builder is reused, this must run at most once per plan and only after
	 * no shard task holds it.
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
	 * Each shard is built inside the mapping function and wrapped in an already completed future,
	 * publishing into its prefix's deferred storage found through deferredByPrefix. The returned
	 * future completes false after a normal build and true after a successful fallback rebuild. It
	 * fails only when the fallback itself fails. A submission error, a failed shard future and an
	 * assembly error all lead to the same scheduleFallback call.
	 */
	private static CompletableFuture<Boolean> submitAsyncBuild(
		List<ShardBuild> shardBuilds,
		List<PrefixBuildWork> works,
		int prefixCount,
		int workers,
		String taskName
	) {
		CompletableFuture<Boolean> completion = new CompletableFuture<>();
		Map<Integer, DeferredSearchStorage<IListElement<?>>> deferredByPrefix =
			new HashMap<>();
		for (PrefixBuildWork work : works) {
			deferredByPrefix.put(work.plan().index(), work.deferred());
		}
		CompletableFuture<ArrayList<BuiltShard>> future;
		try {
			ParallelRequest request =
				QuantifiedAPI.parallel("jeirewired", taskName).maxParallelism(workers);
			future = request.items(shardBuilds)
				.mapAsync(shard ->
					CompletableFuture.completedFuture(buildShard(
						shard,
						deferredByPrefix.get(shard.prefixIndex())
					)))
				.collect(SearchIndexBuilder::copyResults);
		} catch (RuntimeException exception) {
			scheduleFallback(works, prefixCount, workers, exception)
				.whenComplete((ignored, fallbackFailure) -> {
					if (fallbackFailure == null) completion.complete(true);
					else completion.completeExceptionally(fallbackFailure);
				});
			return completion;
		}
		future.whenComplete((built, failure) -> {
			if (failure != null) {
				scheduleFallback(works, prefixCount, workers, failure)
					.whenComplete((ignored, fallbackFailure) -> {
						if (fallbackFailure == null) completion.complete(true);
						else completion.completeExceptionally(fallbackFailure);
					});
				return;
			}
			try {
				completeWorks(built, works, prefixCount, workers);
				completion.complete(false);
			} catch (RuntimeException exception) {
				scheduleFallback(works, prefixCount, workers, exception)
					.whenComplete((ignored, fallbackFailure) -> {
						if (fallbackFailure == null) completion.complete(true);
						else completion.completeExceptionally(fallbackFailure);
					});
			}
		});
		return completion;
	}

	/**
	 * Rebuilds every shard of the given works in one task with fresh builders, then assembles them
	 * as before. The task goes to QapiCpuWork, or to CompletableFuture.runAsync if that submission
	 * throws; if both are rejected, every deferred storage finishes without an index. Retry
	 * failures are caught inside the task, while the whenComplete handlers cover failures of the
	 * submission future itself.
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
						var builder = work.plan().prefixInfo().createStorageBuilder();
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
	 * Shards are placed in a prefixCount by workers grid, which fits because a shard index is
	 * always below shardsPerPrefix and that never exceeds workers. A missing shard throws, which
	 * sends the caller into the fallback rebuild. Shard order in the final storage follows each
	 * work's input order.
	 */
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
				@SuppressWarnings("unchecked")
				ISearchStorage<IListElement<?>> storage =
					(ISearchStorage<IListElement<?>>) prefixShards[shard.shardIndex()];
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
	 * Inputs with a source prefix are extracted here on the worker. Only those are counted in
	 * metrics, because inline inputs were already counted during setup.
	 * jeirewired.customGramIndex, true by default, bypasses the shard's builder and bakes a gram
	 * storage from the raw arrays directly. The limited variant is chosen when the prefix builder
	 * is a LimitedStringStorageBuilder.
	 */
	private static BuiltShard buildShard(
		ShardBuild shard,
		DeferredSearchStorage<IListElement<?>> deferred
	) {
		ShardInput input = shard.input();
		long started = shard.metrics() != null && input.sourcePrefix() != null
			? System.nanoTime()
			: 0L;
		ShardData data = input.sourcePrefix() != null ? extractSourceShard(input) : input.data();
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
	 * Fallback entries extracted on the client thread are copied first, then each info's strings
	 * are extracted; capacity starts at one slot per info plus the fallback size and grows as
	 * needed.
	 */
	private static ShardData extractSourceShard(ShardInput input) {
		int initialCapacity = input.sourceInfos().size();
		if (input.data() != null) initialCapacity += input.data().size();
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

	@SuppressWarnings("unchecked")
	private static IListElement<?> elementAt(Object[] values, int index) {
		return (IListElement<?>) values[index];
	}

	private static ArrayList<BuiltShard> copyResults(List<BuiltShard> results) {
		return new ArrayList<>(results);
	}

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
	 * Maps the hash onto [0, workers) by multiply-and-shift: the masked hash is below 2^31, so the
	 * product shifted right by 31 is below workers. For example, a masked hash of 2^30 with 4
	 * shards gives (2^30 * 4) >>> 31 = 2.
	 */
	private static int shardFor(String key, int workers) {
		return (int) (((key.hashCode() & 0x7FFFFFFFL) * workers) >>> 31);
	}

	/**
	 * Allows about two entries per info: 10,000 infos over 4 shards give ceil(10,000 / 4) * 2 =
	 * 5,000, clamped to the range 64 to 65,536.
	 */
	private static int shardInitialCapacity(int infoCount, int shardCount) {
		long perShard = ((long) infoCount + shardCount - 1L) / shardCount;
		return (int) Math.min(65_536L, Math.max(64L, perShard * 2L));
	}

	/**
	 * Leaves one processor for the calling thread, but never drops below 1: with 16 processors and
	 * a cap of 8 this is 8, and with 1 processor it is 1.
	 */
	private static int workerCount(int maxParallelism) {
		return Math.min(
			maxParallelism,
			Math.max(1, Runtime.getRuntime().availableProcessors() - 1)
		);
	}

	/**
	 * A positive jeirewired.indexWorkers replaces the size-based cap but is still limited by
	 * processors minus one.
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
	 * jeirewired.indexShardsPerPrefix overrides the default shard count, but the result is always
	 * clamped to at least 1 and at most workers, so a requested 0 becomes 1 and 20 with 8 workers
	 * becomes 8.
	 */
	static int shardCount(int workers, int itemCount) {
		int defaultShards = itemCount < LARGE_INDEX_CUTOFF
			? Math.min(SMALL_INDEX_PARALLELISM, workers)
			: Math.min(MAX_PARALLELISM, workers);
		int requested = Integer.getInteger(
			"jeirewired.indexShardsPerPrefix",
			defaultShards
		);
		return Math.min(workers, Math.max(1, requested));
	}

	/**
	 * The infos are copied into a fresh array so later sharding works on a fixed order. When every
	 * info is worker-safe, both lists are the same list and no per-index flags are kept. Otherwise
	 * workerSafe holds one flag per snapshot index, and null is returned when no info is
	 * worker-safe.
	 */
	private static SourceInfoSnapshot snapshotBuiltInInfos(
		Collection<IListElementInfo<?>> infos,
		boolean trustImmutableBenchmarkInfos
	) {
		IListElementInfo<?>[] snapshot = infos.toArray(IListElementInfo[]::new);
		List<IListElementInfo<?>> allInfos =
			Collections.unmodifiableList(Arrays.asList(snapshot));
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
		return new SourceInfoSnapshot(
			allInfos,
			List.copyOf(workerSafeInfos),
			workerSafe,
			false
		);
	}

	/**
	 * In the mixed case each info goes to shard floor(index * shardCount / size), the same ranges
	 * shardBoundary gives. Unsafe infos and, when tags are classified, item-stack and other infos
	 * are split into separate per-shard lists that stay index-aligned.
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
			} else {
				safe.get(shard).add(info);
				if (classifyItemStacks) {
					(isSafeItemStackTagInfo(info, itemStackTagHelper)
						? itemStacks
						: nonItemStacks).get(shard).add(info);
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
	 * Scans for the leading run of item-stack infos; if the whole list qualifies, the tag shards
	 * simply reuse the worker-safe shards. Otherwise each shard is split, skipping the check for
	 * indexes inside the already-verified run. The non-worker-safe lists are always empty shards
	 * here.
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
				// Equal to the shard's start, so sourceIndex + index is the info's position in the
				// full list, which is what the verified-run comparison needs.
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
		List<List<IListElementInfo<?>>> itemStacks = allItemStacks
			? safe
			: itemStackTagShards == null ? empty : List.copyOf(itemStackTagShards);
		List<List<IListElementInfo<?>>> nonItemStacks =
			!allItemStacks && nonItemStackTagShards != null
				? List.copyOf(nonItemStackTagShards) : empty;
		return new ShardedSourceInfoSnapshot(
			safe,
			empty,
			itemStacks,
			nonItemStacks
		);
	}

	/**
	 * Ceiling of shard * size / shardCount, computed in long so that large sizes times shard
	 * counts cannot overflow int.
	 */
	private static int shardBoundary(int shard, int size, int shardCount) {
		return (int) (((long) shard * size + shardCount - 1L) / shardCount);
	}

	/**
	 * Rejects out-of-range coordinates, since a zero size or shard count would otherwise divide by
	 * zero or produce a shard outside the buffers.
	 */
	static int sourceInfoShard(int index, int size, int shardCount) {
		if (index < 0 || index >= size || shardCount < 1) {
			throw new IllegalArgumentException("Invalid source-info shard coordinates");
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
	 * Only the exact ListElementInfo class qualifies, so subclasses are handled as unsafe unless
	 * the benchmark trust flag is set.
	 */
	static boolean isWorkerSafeInfoClass(
		Class<?> infoClass,
		boolean trustImmutableBenchmarkInfos
	) {
		return trustImmutableBenchmarkInfos || infoClass == ListElementInfo.class;
	}

	/**
	 * Prefixes that go through the worker-side extraction path without a tag helper: the
	 * plain-name prefix and the '&' and '@' prefixes.
	 */
	private static boolean supportsImmutableSourcePrefix(char prefix) {
		return prefix == '\0' || prefix == '&' || prefix == '@';
	}

	/**
	 * The '$' prefix is always extracted over client ticks, and so is any prefix whose mode is not
	 * ENABLED; disabled prefixes never reach this check.
	 */
	static boolean deferClientExtraction(PrefixInfo<?, ?> prefix) {
		return prefix.getPrefix() == '$'
			|| !"ENABLED".equals(prefixModeName(prefix));
	}

	/**
	 * Accepts only JEI's own ItemStackHelper class; a missing manager, a lookup that throws, or
	 * any other helper class yields null and turns off worker-side tag extraction.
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
			return helper.getClass() == ItemStackHelper.class ? helper : null;
		} catch (RuntimeException exception) {
			return null;
		}
	}

	private static boolean isSafeItemStackTagInfo(
		IListElementInfo<?> info,
		IIngredientHelper<ItemStack> itemStackTagHelper
	) {
		if (itemStackTagHelper == null
			|| info.getClass() != ListElementInfo.class) {
			return false;
		}
		return info.getTypedIngredient().getType().getIngredientClass() == ItemStack.class;
	}

	/**
	 * For exact ListElementInfo instances, plain names, the identifier and item-stack tags are
	 * read directly from the info or the tag helper, with tags mapped to their identifier strings.
	 * Every other info or prefix falls back to PrefixInfo.getStrings.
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
				@SuppressWarnings("unchecked")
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
	 * Builders whose class name matches a known JEI index builder qualify directly. A
	 * LimitedStringStorageBuilder qualifies only when its wrapped storage builder, read by
	 * reflection, is one of those. Anything else, including reflection failure, returns false.
	 */
	private static boolean supportsAsyncBuilder(ISearchStorageBuilder<?> builder) {
		if (isNativeIndexBuilder(builder)) {
			return true;
		}
		if (builder.getClass() != LimitedStringStorageBuilder.class
			|| LIMITED_STORAGE_BUILDER_FIELD == null) {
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
	 * Compared by fully qualified class name, so subclasses of these builders do not qualify.
	 */
	private static boolean isNativeIndexBuilder(ISearchStorageBuilder<?> builder) {
		String name = builder.getClass().getName();
		return name.equals("mezz.jei.common.search.BakedSubstringIndexBuilder")
			|| name.equals("mezz.jei.common.search.LuceneSearchStorageBuilder");
	}

	/**
	 * Decides, in buildShard, whether a shard is baked with LimitedGramSearchStorage instead of
	 * BakedGramSearchStorage.
	 */
	private static boolean limitsDuplicateStrings(ISearchStorageBuilder<?> builder) {
		return builder.getClass() == LimitedStringStorageBuilder.class;
	}

	private static boolean isDisabled(PrefixInfo<?, ?> prefixInfo) {
		return "DISABLED".equals(prefixModeName(prefixInfo));
	}

	/**
	 * Returns the enum constant name of the prefix mode; a non-enum mode or a reflection failure
	 * throws IllegalStateException, which propagates out of build.
	 */
	private static String prefixModeName(PrefixInfo<?, ?> prefixInfo) {
		if (PREFIX_MODE_METHOD == null) {
			throw new IllegalStateException("JEI PrefixInfo has no public getMode method");
		}
		try {
			Object mode = PREFIX_MODE_METHOD.invoke(prefixInfo);
			if (!(mode instanceof Enum<?> enumMode)) {
				throw new IllegalStateException(
					"JEI returned an unsupported prefix search mode: " + mode
				);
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
	 * setAccessible can throw at runtime when access is refused; that case is caught, and the
	 * field stays null.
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
		if (metrics == null) return;
		for (PrefixPlan plan : plans) {
			SearchDiagnostics.indexPrefixBuild(
				plan.prefixInfo().toString(),
				metrics.prefixEntries[plan.index()].sum(),
				metrics.prefixStageNanos[plan.index()].sum()
			);
		}
	}

	/**
	 * SearchWarmup is notified even when metrics are off, so readiness does not depend on
	 * diagnostics.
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
	 * Iterates plans in their original order, so the result matches prefixInfos even though the
	 * build order was shuffled.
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
	 * Hash-shards a prefix's extracted strings like the inline path in buildAsync, but runs
	 * getStrings inside a tooltip token batch that try-with-resources closes even if extraction
	 * throws. Setup timings are logged on every exit path. The result is either a finished
	 * storage, when there are no entries or a builder is not async-capable, or the
	 * DeferredSearchStorage registered in works.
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
					if (trimmed.isEmpty()) continue;
					buffers[shardFor(trimmed, shardsPerPrefix)].add(trimmed, element);
					totalEntries++;
					if (metrics != null) metrics.addEntry(plan.index());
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
			prefixTasks.add(new ShardBuild(
				plan.index(),
				input,
				builder,
				limitDuplicateStrings,
				metrics
			));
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
		DeferredSearchStorage<IListElement<?>> deferred =
			new DeferredSearchStorage<>(keys, values, sizes);
		PrefixBuildWork work = new PrefixBuildWork(
			plan,
			deferred,
			overlayBuilder.build(),
			List.copyOf(inputs),
			metrics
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
	 * index is the plan's position in prefixInfos and keys storageByIndex and the metrics arrays.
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
	 * workerSafe is null when allWorkerSafe is true; otherwise it has one flag per entry of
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
	 * Each field holds exactly one list per shard, so all four can be read with the same shard
	 * index.
	 */
	private record ShardedSourceInfoSnapshot(
		List<List<IListElementInfo<?>>> workerSafeInfos,
		List<List<IListElementInfo<?>>> nonWorkerSafeInfos,
		List<List<IListElementInfo<?>>> itemStackTagInfos,
		List<List<IListElementInfo<?>>> nonItemStackTagInfos
	) {
	}

	/**
	 * Keeps the shard inputs so scheduleFallback can rebuild the same shards with fresh builders.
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
	 * keys and values may be longer than size; only the first size entries are valid.
	 */
	private record ShardData(int shardIndex, String[] keys, Object[] values, int size) {
	}

	/**
	 * A null sourcePrefix means data is the complete shard; otherwise data holds only the
	 * client-extracted fallback entries, or is null, and sourceInfos supplies the rest.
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
	 * Parallel key and value arrays that grow by half when full, for example 64 to 96 to 144. The
	 * 16-slot minimum guarantees each growth step adds room.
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
				keys = java.util.Arrays.copyOf(keys, nextSize);
				values = java.util.Arrays.copyOf(values, nextSize);
			}
			keys[size] = key;
			values[size] = value;
			size++;
		}
	}

	/**
	 * The counters are LongAdders because worker shards update them concurrently.
	 * foregroundEntries counts only entries extracted on the calling thread. The setupNanos and
	 * buildNanos fields are plain longs written by the building thread. The int accessors throw
	 * ArithmeticException if a sum exceeds the int range.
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
			if (count > 0) foregroundEntries.add(count);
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
			return Math.toIntExact(entries.sum());
		}

		private int foregroundEntries() {
			return Math.toIntExact(foregroundEntries.sum());
		}
	}

	/**
	 * Queries fan out to each baked shard in order and then to the mutable overlay, where put
	 * sends all new entries. getAllElements caches the collected element groups. put clears that
	 * cache and bumps putCount, so a snapshot gathered while a put ran is not installed.
	 */
	private static final class ShardedSearchStorage<T> implements ISearchStorage<T> {
		private final List<ISearchStorage<T>> shards;
		private final ISearchStorage<T> mutableStorage;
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
			// Installs the snapshot only if no put happened since seenPutCount was read. Otherwise
			// it is still returned to this caller but not cached.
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
			StringBuilder result = new StringBuilder("shards=").append(shards.size());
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
