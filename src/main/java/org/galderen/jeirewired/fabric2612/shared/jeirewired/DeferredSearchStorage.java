/*
 * Answers searches while the real search index is still being built, then hands every call over to
 * that index once `complete` installs it. Until then, each query takes a `Snapshot` of the
 * build-time state under `lock` and searches it outside the lock. For each shard, it uses either a
 * published per-shard index or a scan of the source element infos plus that shard's key/value
 * fallback arrays. `put` calls made before completion are buffered and matched on every query, and
 * `complete` replays them into the finished storage. `awaitReady` blocks until `complete` or
 * `finishWithoutIndex` releases the latch.
 */
package org.galderen.jeirewired.fabric2612.shared.jeirewired;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.function.Consumer;

import mezz.jei.api.ingredients.IIngredientHelper;
import mezz.jei.api.search.ISearchStorage;
import mezz.jei.common.search.PrefixInfo;
import mezz.jei.gui.ingredients.IListElement;
import mezz.jei.gui.ingredients.IListElementInfo;

import net.minecraft.world.item.ItemStack;

import org.galderen.shared.jeirewired.IdentityArraySet;

final class DeferredSearchStorage<T> implements ISearchStorage<T> {
	/**
	 * Guards `pendingEntries` and the switch from build-time state to `readyStorage`, so a `put`
	 * is either buffered before the switch or delegated after it.
	 */
	private final Object lock = new Object();
	/**
	 * Opened once, either by `complete` after a storage is installed or by `finishWithoutIndex`.
	 */
	private final CountDownLatch readyLatch = new CountDownLatch(1);
	private final List<PendingEntry<T>> pendingEntries = new ArrayList<>();
	/**
	 * Read without the lock as a fast path; it stays null until `complete` succeeds.
	 */
	private volatile ISearchStorage<T> readyStorage;
	/**
	 * One slot per shard, where null means no index has been published for that shard yet. The
	 * array is replaced rather than written in place, so a snapshot holding the old array never
	 * sees it change.
	 */
	private volatile ISearchStorage<?>[] partialShards;
	private PrefixInfo<IListElementInfo<?>, IListElement<?>> sourcePrefix;
	private List<List<IListElementInfo<?>>> sourceInfosByShard;
	private Map<SearchIndexBuilder.ModSearchKey, List<String>> modNameStrings;
	private IIngredientHelper<ItemStack> itemStackTagHelper;
	/**
	 * For each shard, `snapshotKeys[s][i]` pairs with `snapshotValues[s][i]`, and only the first
	 * `snapshotSizes[s]` entries are read.
	 */
	private String[][] snapshotKeys;
	private Object[][] snapshotValues;
	private int[] snapshotSizes;
	/**
	 * Identity-keyed cache of the strings extracted from each source info, shared by concurrent
	 * searches.
	 */
	private Map<IListElementInfo<?>, List<String>> extractedStrings =
		Collections.synchronizedMap(new IdentityHashMap<>());

	/**
	 * With no source prefix, searches use only these arrays, published shards and buffered
	 * entries.
	 */
	DeferredSearchStorage(String[][] snapshotKeys, Object[][] snapshotValues, int[] snapshotSizes) {
		this.snapshotKeys = snapshotKeys;
		this.snapshotValues = snapshotValues;
		this.snapshotSizes = snapshotSizes;
		this.partialShards = new ISearchStorage<?>[snapshotKeys.length];
	}

	DeferredSearchStorage(
		PrefixInfo<IListElementInfo<?>, IListElement<?>> sourcePrefix,
		List<List<IListElementInfo<?>>> sourceInfosByShard
	) {
		this(sourcePrefix, sourceInfosByShard, null);
	}

	DeferredSearchStorage(
		PrefixInfo<IListElementInfo<?>, IListElement<?>> sourcePrefix,
		List<List<IListElementInfo<?>>> sourceInfosByShard,
		Map<SearchIndexBuilder.ModSearchKey, List<String>> modNameStrings
	) {
		this(sourcePrefix, sourceInfosByShard, modNameStrings, null);
	}

	/**
	 * Allocates fallback arrays with every size zero, so an unpublished shard is answered by the
	 * source scan alone and its null key arrays are never read.
	 */
	DeferredSearchStorage(
		PrefixInfo<IListElementInfo<?>, IListElement<?>> sourcePrefix,
		List<List<IListElementInfo<?>>> sourceInfosByShard,
		Map<SearchIndexBuilder.ModSearchKey, List<String>> modNameStrings,
		IIngredientHelper<ItemStack> itemStackTagHelper
	) {
		this(
			sourcePrefix,
			sourceInfosByShard,
			modNameStrings,
			itemStackTagHelper,
			new String[sourceInfosByShard.size()][],
			new Object[sourceInfosByShard.size()][],
			new int[sourceInfosByShard.size()]
		);
	}

	// The fallback arrays hold one key/value snapshot per source shard; they are searched until
	// that shard's index is published or the full storage completes.
	DeferredSearchStorage(
		PrefixInfo<IListElementInfo<?>, IListElement<?>> sourcePrefix,
		List<List<IListElementInfo<?>>> sourceInfosByShard,
		Map<SearchIndexBuilder.ModSearchKey, List<String>> modNameStrings,
		IIngredientHelper<ItemStack> itemStackTagHelper,
		String[][] fallbackKeys,
		Object[][] fallbackValues,
		int[] fallbackSizes
	) {
		if (fallbackKeys.length != sourceInfosByShard.size()
			|| fallbackValues.length != sourceInfosByShard.size()
			|| fallbackSizes.length != sourceInfosByShard.size()) {
			throw new IllegalArgumentException(
				"Fallback index shards must match the source shard count"
			);
		}
		this.snapshotKeys = fallbackKeys;
		this.snapshotValues = fallbackValues;
		this.snapshotSizes = fallbackSizes;
		this.partialShards = new ISearchStorage<?>[sourceInfosByShard.size()];
		this.sourcePrefix = Objects.requireNonNull(sourcePrefix, "sourcePrefix");
		// Copies the outer list only; the per-shard lists are shared with the caller.
		this.sourceInfosByShard = List.copyOf(sourceInfosByShard);
		this.modNameStrings = modNameStrings;
		this.itemStackTagHelper = itemStackTagHelper;
	}

	/**
	 * Replays buffered entries into `storage` before publishing it, so no `put` made during the
	 * build is lost. A second call, or a call after `finishWithoutIndex`, returns without touching
	 * `storage`. If a replayed `put` throws, the latch stays closed and the entries stay buffered.
	 */
	void complete(ISearchStorage<T> storage) {
		storage = Objects.requireNonNull(storage, "storage");
		synchronized (lock) {
			if (readyStorage != null || readyLatch.getCount() == 0) {
				return;
			}
			try {
				for (PendingEntry<T> entry : pendingEntries) {
					storage.put(entry.key(), entry.value());
				}
				readyStorage = storage;
				snapshotKeys = null;
				snapshotValues = null;
				snapshotSizes = null;
				sourcePrefix = null;
				sourceInfosByShard = null;
				modNameStrings = null;
				itemStackTagHelper = null;
				// After completion the shard array is empty, so `publishedShardCount` returns 0.
				partialShards = new ISearchStorage<?>[0];
				pendingEntries.clear();
				extractedStrings = null;
			} catch (RuntimeException e) {
				throw e;
			} finally {
				if (readyStorage != null) {
					readyLatch.countDown();
				}
			}
		}
	}

	/**
	 * Ignored after completion. Publishing the same index again replaces the earlier storage.
	 */
	void publishShard(int shardIndex, ISearchStorage<T> storage) {
		storage = Objects.requireNonNull(storage, "storage");
		synchronized (lock) {
			if (readyStorage != null) {
				return;
			}
			ISearchStorage<?>[] current = partialShards;
			if (shardIndex < 0 || shardIndex >= current.length) {
				throw new IndexOutOfBoundsException("Invalid search index shard " + shardIndex);
			}
			ISearchStorage<?>[] next = current.clone();
			next[shardIndex] = storage;
			partialShards = next;
		}
	}

	/**
	 * Reads the volatile array without the lock, so the count may lag a publish that is running
	 * concurrently.
	 */
	int publishedShardCount() {
		int count = 0;
		for (ISearchStorage<?> shard : partialShards) {
			if (shard != null) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Releases waiters without installing a storage: `hasBuiltIndex` stays false, searches keep
	 * using the snapshot path, and a later `complete` does nothing.
	 */
	void finishWithoutIndex() {
		readyLatch.countDown();
	}

	void awaitReady() throws InterruptedException {
		readyLatch.await();
	}

	boolean hasBuiltIndex() {
		return readyStorage != null;
	}

	@Override
	public void getSearchResults(String query, Consumer<Collection<T>> consumer) {
		getSearchResults(query, consumer, true);
	}

	/**
	 * Answers every shard from the source scan and fallback arrays, even when an index has been
	 * published for it.
	 */
	void getSearchResultsWithoutPartialIndexes(String query, Consumer<Collection<T>> consumer) {
		getSearchResults(query, consumer, false);
	}

	private void getSearchResults(
		String query,
		Consumer<Collection<T>> consumer,
		boolean usePartialIndexes
	) {
		Objects.requireNonNull(query, "query");
		Objects.requireNonNull(consumer, "consumer");
		ISearchStorage<T> storage = readyStorage;
		if (storage != null) {
			storage.getSearchResults(query, consumer);
			return;
		}
		Snapshot<T> snapshot;
		synchronized (lock) {
			// Rechecks under the lock because `complete` may have run since the unlocked read. The
			// snapshot keeps references to the fields that `complete` later nulls, so the search
			// below stays consistent.
			storage = readyStorage;
			snapshot = storage == null
				? new Snapshot<>(
					snapshotKeys,
					snapshotValues,
					snapshotSizes,
					partialShards,
					List.copyOf(pendingEntries),
					sourcePrefix,
					sourceInfosByShard,
					modNameStrings,
					itemStackTagHelper,
					extractedStrings
				)
				: null;
		}
		if (storage != null) {
			storage.getSearchResults(query, consumer);
			return;
		}
		// Identity set: an element reached through both the source scan and the fallback arrays is
		// added only once.
		Set<T> results = identitySet();
		// An empty query matches nothing, and the consumer is then not called.
		if (!query.isEmpty()) {
			boolean usePublishedShards = usePartialIndexes;
			for (int shard = 0; shard < snapshot.keys().length; shard++) {
				ISearchStorage<T> indexed =
					usePublishedShards ? castStorage(snapshot.partialShards()[shard]) : null;
				if (indexed != null) {
					indexed.getSearchResults(query, results::addAll);
				} else {
					if (snapshot.sourcePrefix() != null) {
						searchSource(
							snapshot.sourcePrefix(),
							snapshot.sourceInfosByShard().get(shard),
							snapshot.modNameStrings(),
							snapshot.itemStackTagHelper(),
							snapshot.extractedStrings(),
							query,
							results
						);
					}
					String[] keys = snapshot.keys()[shard];
					Object[] values = snapshot.values()[shard];
					for (int i = 0; i < snapshot.sizes()[shard]; i++) {
						// Plain case-sensitive substring test: query "ingot" matches key "iron
						// ingot" but not "Ingot".
						if (keys[i].contains(query)) {
							addIdentity(results, values[i]);
						}
					}
				}
			}
			// Buffered entries are checked for every query, whatever the shard state.
			for (PendingEntry<T> entry : snapshot.pendingEntries()) {
				if (entry.key().contains(query)) {
					results.add(entry.value());
				}
			}
		}
		// The consumer is called only when something matched.
		if (!results.isEmpty()) {
			consumer.accept(results);
		}
	}

	@Override
	public void getAllElements(Consumer<Collection<T>> consumer) {
		Objects.requireNonNull(consumer, "consumer");
		ISearchStorage<T> storage = readyStorage;
		if (storage != null) {
			storage.getAllElements(consumer);
			return;
		}
		Snapshot<T> snapshot;
		synchronized (lock) {
			storage = readyStorage;
			snapshot = storage == null
				? new Snapshot<>(
					snapshotKeys,
					snapshotValues,
					snapshotSizes,
					partialShards,
					List.copyOf(pendingEntries),
					sourcePrefix,
					sourceInfosByShard,
					modNameStrings,
					itemStackTagHelper,
					extractedStrings
				)
				: null;
		}
		if (storage != null) {
			storage.getAllElements(consumer);
			return;
		}
		Set<T> elements = identitySet();
		boolean usePublishedShards = true;
		for (int shard = 0; shard < snapshot.values().length; shard++) {
			ISearchStorage<T> indexed =
				usePublishedShards ? castStorage(snapshot.partialShards()[shard]) : null;
			if (indexed != null) {
				indexed.getAllElements(elements::addAll);
			} else {
				// Adds only infos that have at least one non-blank extracted string.
				if (snapshot.sourcePrefix() != null) {
					addSourceElements(
						snapshot.sourcePrefix(),
						snapshot.sourceInfosByShard().get(shard),
						snapshot.modNameStrings(),
						snapshot.itemStackTagHelper(),
						snapshot.extractedStrings(),
						elements
					);
				}
				Object[] values = snapshot.values()[shard];
				for (int i = 0; i < snapshot.sizes()[shard]; i++) {
					addIdentity(elements, values[i]);
				}
			}
		}
		for (PendingEntry<T> entry : snapshot.pendingEntries()) {
			elements.add(entry.value());
		}
		// Unlike a search, this calls the consumer even when the set is empty.
		consumer.accept(elements);
	}

	@Override
	public void put(String key, T value) {
		Objects.requireNonNull(key, "key");
		Objects.requireNonNull(value, "value");
		synchronized (lock) {
			ISearchStorage<T> storage = readyStorage;
			if (storage == null) {
				pendingEntries.add(new PendingEntry<>(key, value));
			} else {
				storage.put(key, value);
			}
		}
	}

	@Override
	public String statistics() {
		// While building, reports the shard count and the number of buffered entries, for example
		// "building shards=4 lateEntries=2". This also holds after `finishWithoutIndex`.
		ISearchStorage<T> storage = readyStorage;
		if (storage != null) {
			return storage.statistics();
		}
		synchronized (lock) {
			storage = readyStorage;
			return storage == null
				? "building shards=" + snapshotKeys.length + " lateEntries=" + pendingEntries.size()
				: storage.statistics();
		}
	}

	private static <T> Set<T> identitySet() {
		return new IdentityArraySet<>();
	}

	/**
	 * For each info, the first trimmed string that contains the query adds the element and stops
	 * that info's scan.
	 */
	private static <T> void searchSource(
		PrefixInfo<IListElementInfo<?>, IListElement<?>> prefix,
		List<IListElementInfo<?>> source,
		Map<SearchIndexBuilder.ModSearchKey, List<String>> modNameStrings,
		IIngredientHelper<ItemStack> itemStackTagHelper,
		Map<IListElementInfo<?>, List<String>> extractedStrings,
		String query,
		Set<T> results
	) {
		for (IListElementInfo<?> info : source) {
			for (String key : cachedStrings(
				prefix,
				info,
				modNameStrings,
				itemStackTagHelper,
				extractedStrings
			)) {
				if (key.trim().contains(query)) {
					addIdentity(results, info.getElement());
					break;
				}
			}
		}
	}

	private static <T> void addSourceElements(
		PrefixInfo<IListElementInfo<?>, IListElement<?>> prefix,
		List<IListElementInfo<?>> source,
		Map<SearchIndexBuilder.ModSearchKey, List<String>> modNameStrings,
		IIngredientHelper<ItemStack> itemStackTagHelper,
		Map<IListElementInfo<?>, List<String>> extractedStrings,
		Set<T> elements
	) {
		for (IListElementInfo<?> info : source) {
			for (String key : cachedStrings(
				prefix,
				info,
				modNameStrings,
				itemStackTagHelper,
				extractedStrings
			)) {
				if (!key.trim().isEmpty()) {
					addIdentity(elements, info.getElement());
					break;
				}
			}
		}
	}

	/**
	 * Shares the search cache, so strings extracted here are reused by later searches.
	 */
	Collection<String> sourceStrings(IListElementInfo<?> info) {
		return cachedStrings(
			sourcePrefix,
			info,
			modNameStrings,
			itemStackTagHelper,
			extractedStrings
		);
	}

	/**
	 * Extracts each info's strings once, per identity, into an immutable list. Holding the map's
	 * own monitor makes the lookup and the extraction a single step, so concurrent searches do not
	 * extract the same info twice.
	 */
	private static List<String> cachedStrings(
		PrefixInfo<IListElementInfo<?>, IListElement<?>> prefix,
		IListElementInfo<?> info,
		Map<SearchIndexBuilder.ModSearchKey, List<String>> modNames,
		IIngredientHelper<ItemStack> tagHelper,
		Map<IListElementInfo<?>, List<String>> cache
	) {
		synchronized (cache) {
			return cache.computeIfAbsent(
				info,
				key -> List.copyOf(SearchIndexBuilder.sourceStrings(prefix, key, modNames, tagHelper))
			);
		}
	}

	/**
	 * Shard storages are held as `ISearchStorage<?>` because a generic array cannot be created.
	 */
	@SuppressWarnings("unchecked")
	private static <T> ISearchStorage<T> castStorage(ISearchStorage<?> storage) {
		return (ISearchStorage<T>) storage;
	}

	@SuppressWarnings("unchecked")
	private static <T> void addIdentity(Set<T> target, Object value) {
		target.add((T) value);
	}

	/**
	 * A `put` received before completion.
	 */
	private record PendingEntry<T>(String key, T value) {
	}

	private record Snapshot<T>(
		String[][] keys,
		Object[][] values,
		int[] sizes,
		ISearchStorage<?>[] partialShards,
		List<PendingEntry<T>> pendingEntries,
		PrefixInfo<IListElementInfo<?>, IListElement<?>> sourcePrefix,
		List<List<IListElementInfo<?>>> sourceInfosByShard,
		Map<SearchIndexBuilder.ModSearchKey, List<String>> modNameStrings,
		IIngredientHelper<ItemStack> itemStackTagHelper,
		Map<IListElementInfo<?>, List<String>> extractedStrings
	) {
	}
}
