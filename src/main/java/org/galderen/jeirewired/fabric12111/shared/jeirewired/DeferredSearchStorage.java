/*
 * Answers search queries for an ingredient list while its full search index is still being built,
 * then forwards all work to the finished index. Until complete installs the built storage, each
 * query takes a snapshot of the shard state under the lock. For each shard it either asks an index
 * already published through publishShard, or scans that shard's source elements and fallback
 * key/value arrays itself. Entries put before completion are queued and replayed into the built
 * storage inside complete, which then drops all building state and opens the latch that awaitReady
 * waits on.
 */
package org.galderen.jeirewired.fabric12111.shared.jeirewired;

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

import net.minecraft.class_1799;

import org.galderen.shared.jeirewired.IdentityArraySet;

final class DeferredSearchStorage<T> implements ISearchStorage<T> {
    /**
     * Guards pendingEntries and every non-volatile building field; snapshots, put, publishShard
     * and complete all take it.
     */
    private final Object lock = new Object();
    /**
     * Reaches zero once complete installs a storage or finishWithoutIndex is called; awaitReady
     * blocks until then.
     */
    private final CountDownLatch readyLatch = new CountDownLatch(1);
    /**
     * Entries put before completion, in arrival order and with duplicates kept; complete replays
     * them into the built storage and clears this list.
     */
    private final List<PendingEntry<T>> pendingEntries = new ArrayList<>();
    private volatile ISearchStorage<T> readyStorage;
    /**
     * Replaced copy-on-write by publishShard, so unlocked readers such as publishedShardCount
     * always see a whole array; a null slot means that shard has no published index yet.
     */
    private volatile ISearchStorage<?>[] partialShards;

    private PrefixInfo<IListElementInfo<?>, IListElement<?>> sourcePrefix;
    private List<List<IListElementInfo<?>>> sourceInfosByShard;
    private Map<SearchIndexBuilder.ModSearchKey, List<String>> modNameStrings;
    private IIngredientHelper<class_1799> itemStackTagHelper;
    private String[][] snapshotKeys;
    private Object[][] snapshotValues;
    private int[] snapshotSizes;
    /**
     * Per-element search strings, computed on demand and shared by every snapshot, so each
     * element's strings are extracted at most once; complete sets it to null.
     */
    private Map<IListElementInfo<?>, List<String>> extractedStrings =
            Collections.synchronizedMap(new IdentityHashMap<>());

    /**
     * With no source prefix, shards without a published index are searched only through these
     * arrays, reading the first sizes[shard] entries of each.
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
     * The fallback arrays created here have null inner arrays but zero sizes, so the key/value
     * loops never index them and only the source scan answers for unpublished shards.
     */
    DeferredSearchStorage(
            PrefixInfo<IListElementInfo<?>, IListElement<?>> sourcePrefix,
            List<List<IListElementInfo<?>>> sourceInfosByShard,
            Map<SearchIndexBuilder.ModSearchKey, List<String>> modNameStrings,
            IIngredientHelper<class_1799> itemStackTagHelper
    ) {
        this(sourcePrefix, sourceInfosByShard, modNameStrings, itemStackTagHelper,
                new String[sourceInfosByShard.size()][],
                new Object[sourceInfosByShard.size()][],
                new int[sourceInfosByShard.size()]);
    }

    DeferredSearchStorage(
            PrefixInfo<IListElementInfo<?>, IListElement<?>> sourcePrefix,
            List<List<IListElementInfo<?>>> sourceInfosByShard,
            Map<SearchIndexBuilder.ModSearchKey, List<String>> modNameStrings,
            IIngredientHelper<class_1799> itemStackTagHelper,
            String[][] fallbackKeys,
            Object[][] fallbackValues,
            int[] fallbackSizes
    ) {
        // All three fallback arrays are indexed by shard alongside the source list, so their
        // lengths must equal the shard count.
        if (fallbackKeys.length != sourceInfosByShard.size()
                || fallbackValues.length != sourceInfosByShard.size()
                || fallbackSizes.length != sourceInfosByShard.size()) {
            throw new IllegalArgumentException("Fallback index shards must match the source shard count");
        }
        this.snapshotKeys = fallbackKeys;
        this.snapshotValues = fallbackValues;
        this.snapshotSizes = fallbackSizes;
        this.partialShards = new ISearchStorage<?>[sourceInfosByShard.size()];
        this.sourcePrefix = Objects.requireNonNull(sourcePrefix, "sourcePrefix");
        // List.copyOf fixes the shard count and order against later changes by the caller; the
        // inner per-shard lists are not copied.
        this.sourceInfosByShard = List.copyOf(sourceInfosByShard);
        this.modNameStrings = modNameStrings;
        this.itemStackTagHelper = itemStackTagHelper;
    }

    /**
     * Installs the built storage only once: a later call, or any call after finishWithoutIndex,
     * returns without effect. Queued entries are replayed first, so values put during the build
     * reach the new storage.
     */
    void complete(ISearchStorage<T> storage) {
        Objects.requireNonNull(storage, "storage");
        synchronized (lock) {
            if (readyStorage != null || readyLatch.getCount() == 0) {
                return;
            }
            // If a replayed put throws, readyStorage stays null, the building state and queue
            // remain, and the finally block leaves the latch closed, so searches keep using the
            // snapshot path.
            try {
                for (PendingEntry<T> entry : pendingEntries) {
                    storage.put(entry.key(), entry.value());
                }
                // Storage and cleared fields change together under the lock, and snapshot takers
                // recheck readyStorage under that same lock, so no snapshot sees the cleared
                // fields without the storage.
                readyStorage = storage;
                snapshotKeys = null;
                snapshotValues = null;
                snapshotSizes = null;
                sourcePrefix = null;
                sourceInfosByShard = null;
                modNameStrings = null;
                itemStackTagHelper = null;
                // An empty array makes publishedShardCount return 0 after completion.
                partialShards = new ISearchStorage<?>[0];
                pendingEntries.clear();
                extractedStrings = null;
            } finally {
                if (readyStorage != null) {
                    readyLatch.countDown();
                }
            }
        }
    }

    /**
     * Exposes one completed shard to searches while the full index is still building.
     */
    void publishShard(int shardIndex, ISearchStorage<T> storage) {
        Objects.requireNonNull(storage, "storage");
        synchronized (lock) {
            if (readyStorage != null) {
                return;
            }
            ISearchStorage<?>[] current = partialShards;
            // A shard index outside 0 to shardCount-1 throws IndexOutOfBoundsException.
            if (shardIndex < 0 || shardIndex >= current.length) {
                throw new IndexOutOfBoundsException("Invalid search index shard " + shardIndex);
            }
            // Clone-then-assign leaves arrays already captured in snapshots unchanged.
            ISearchStorage<?>[] next = current.clone();
            next[shardIndex] = storage;
            partialShards = next;
        }
    }

    /**
     * Counts non-null slots without locking; the volatile array is only ever replaced whole, never
     * written in place.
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
     * Opens the latch without installing a storage: awaitReady returns, searches keep using the
     * snapshot path, and a later complete is ignored.
     */
    void finishWithoutIndex() {
        readyLatch.countDown();
    }

    void awaitReady() throws InterruptedException {
        readyLatch.await();
    }

    /**
     * True only after complete succeeded; finishWithoutIndex leaves it false.
     */
    boolean hasBuiltIndex() {
        return readyStorage != null;
    }

    @Override
    public void getSearchResults(String query, Consumer<Collection<T>> consumer) {
        getSearchResults(query, consumer, true);
    }

    /**
     * Skips published shard indexes, so every shard is answered from its source scan and fallback
     * arrays.
     */
    void getSearchResultsWithoutPartialIndexes(String query, Consumer<Collection<T>> consumer) {
        getSearchResults(query, consumer, false);
    }

    /**
     * The volatile read is a fast path; otherwise readyStorage is rechecked under the lock, and a
     * snapshot is captured so the scan below runs outside the lock while put and publishShard
     * proceed.
     */
    private void getSearchResults(String query, Consumer<Collection<T>> consumer, boolean usePartialIndexes) {
        Objects.requireNonNull(query, "query");
        Objects.requireNonNull(consumer, "consumer");
        ISearchStorage<T> storage = this.readyStorage;
        if (storage != null) {
            storage.getSearchResults(query, consumer);
            return;
        }
        Snapshot<T> snapshot;
        synchronized (lock) {
            storage = this.readyStorage;
            if (storage != null) {
                snapshot = null;
            } else {
                snapshot = new Snapshot<>(snapshotKeys, snapshotValues, snapshotSizes,
                        partialShards, List.copyOf(pendingEntries), sourcePrefix,
                        sourceInfosByShard, modNameStrings, itemStackTagHelper, extractedStrings);
            }
        }
        if (storage != null) {
            storage.getSearchResults(query, consumer);
            return;
        }
        Set<T> results = identitySet();
        // An empty query matches nothing, and because results then stay empty the consumer is not
        // called at all.
        if (!query.isEmpty()) {
            boolean usePublishedShards = usePartialIndexes;
            for (int shard = 0; shard < snapshot.keys().length; shard++) {
                // Example: with three shards where only shard 1 is published, shard 1 is queried
                // through its index and shards 0 and 2 are scanned, all into one result set.
                ISearchStorage<T> indexed = usePublishedShards ? castStorage(snapshot.partialShards()[shard]) : null;
                if (indexed != null) {
                    indexed.getSearchResults(query, results::addAll);
                    continue;
                }
                // When a source is present, both the source scan and the fallback arrays are
                // checked for the same shard.
                if (snapshot.sourcePrefix() != null) {
                    searchSource(snapshot.sourcePrefix(), snapshot.sourceInfosByShard().get(shard),
                            snapshot.modNameStrings(), snapshot.itemStackTagHelper(),
                            snapshot.extractedStrings(), query, results);
                }
                String[] keys = snapshot.keys()[shard];
                Object[] values = snapshot.values()[shard];
                // Matching is case-sensitive substring containment, so a query "ore" matches a key
                // "iron_ore".
                for (int i = 0; i < snapshot.sizes()[shard]; i++) {
                    if (keys[i].contains(query)) {
                        addIdentity(results, values[i]);
                    }
                }
            }
            // Late entries are matched the same way, against the copy of the queue taken in the
            // snapshot.
            for (PendingEntry<T> entry : snapshot.pendingEntries()) {
                if (entry.key().contains(query)) {
                    results.add(entry.value());
                }
            }
        }
        if (!results.isEmpty()) {
            consumer.accept(results);
        }
    }

    @Override
    public void getAllElements(Consumer<Collection<T>> consumer) {
        // Unlike search, the consumer here is always called, even with an empty set.
        Objects.requireNonNull(consumer, "consumer");
        ISearchStorage<T> storage = this.readyStorage;
        if (storage != null) {
            storage.getAllElements(consumer);
            return;
        }
        Snapshot<T> snapshot;
        synchronized (lock) {
            storage = this.readyStorage;
            if (storage != null) {
                snapshot = null;
            } else {
                snapshot = new Snapshot<>(snapshotKeys, snapshotValues, snapshotSizes,
                        partialShards, List.copyOf(pendingEntries), sourcePrefix,
                        sourceInfosByShard, modNameStrings, itemStackTagHelper, extractedStrings);
            }
        }
        if (storage != null) {
            storage.getAllElements(consumer);
            return;
        }
        Set<T> elements = identitySet();
        boolean usePublishedShards = true;
        for (int shard = 0; shard < snapshot.values().length; shard++) {
            ISearchStorage<T> indexed = usePublishedShards ? castStorage(snapshot.partialShards()[shard]) : null;
            if (indexed != null) {
                indexed.getAllElements(elements::addAll);
                continue;
            }
            // A source element counts only if at least one of its strings is non-blank after
            // trimming.
            if (snapshot.sourcePrefix() != null) {
                addSourceElements(snapshot.sourcePrefix(), snapshot.sourceInfosByShard().get(shard),
                        snapshot.modNameStrings(), snapshot.itemStackTagHelper(),
                        snapshot.extractedStrings(), elements);
            }
            Object[] values = snapshot.values()[shard];
            for (int i = 0; i < snapshot.sizes()[shard]; i++) {
                addIdentity(elements, values[i]);
            }
        }
        for (PendingEntry<T> entry : snapshot.pendingEntries()) {
            elements.add(entry.value());
        }
        consumer.accept(elements);
    }

    @Override
    public void put(String key, T value) {
        Objects.requireNonNull(key, "key");
        Objects.requireNonNull(value, "value");
        synchronized (lock) {
            ISearchStorage<T> storage = this.readyStorage;
            if (storage == null) {
                pendingEntries.add(new PendingEntry<>(key, value));
            } else {
                storage.put(key, value);
            }
        }
    }

    @Override
    public String statistics() {
        ISearchStorage<T> storage = this.readyStorage;
        if (storage != null) {
            return storage.statistics();
        }
        synchronized (lock) {
            storage = this.readyStorage;
            return storage == null
                    ? "building shards=" + snapshotKeys.length + " lateEntries=" + pendingEntries.size()
                    : storage.statistics();
        }
    }

    private static <T> Set<T> identitySet() {
        return new IdentityArraySet<>();
    }

    /**
     * Keys are trimmed before matching but the query is not; the inner loop stops at the first
     * matching key, so each info adds its element at most once.
     */
    private static <T> void searchSource(
            PrefixInfo<IListElementInfo<?>, IListElement<?>> prefix,
            List<IListElementInfo<?>> source,
            Map<SearchIndexBuilder.ModSearchKey, List<String>> modNameStrings,
            IIngredientHelper<class_1799> itemStackTagHelper,
            Map<IListElementInfo<?>, List<String>> extractedStrings,
            String query,
            Set<T> results
    ) {
        for (IListElementInfo<?> info : source) {
            for (String key : cachedStrings(prefix, info, modNameStrings, itemStackTagHelper, extractedStrings)) {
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
            IIngredientHelper<class_1799> itemStackTagHelper,
            Map<IListElementInfo<?>, List<String>> extractedStrings,
            Set<T> elements
    ) {
        for (IListElementInfo<?> info : source) {
            for (String key : cachedStrings(prefix, info, modNameStrings, itemStackTagHelper, extractedStrings)) {
                if (!key.trim().isEmpty()) {
                    addIdentity(elements, info.getElement());
                    break;
                }
            }
        }
    }

    /**
     * Uses the same cache as the source scan, so strings computed here are reused by later
     * searches.
     */
    Collection<String> sourceStrings(IListElementInfo<?> info) {
        return cachedStrings(sourcePrefix, info, modNameStrings, itemStackTagHelper, extractedStrings);
    }

    /**
     * Locking the synchronized map itself makes computeIfAbsent atomic, so
     * SearchIndexBuilder.sourceStrings runs at most once per info; results are stored as
     * unmodifiable copies.
     */
    private static List<String> cachedStrings(
            PrefixInfo<IListElementInfo<?>, IListElement<?>> prefix,
            IListElementInfo<?> info,
            Map<SearchIndexBuilder.ModSearchKey, List<String>> modNames,
            IIngredientHelper<class_1799> tagHelper,
            Map<IListElementInfo<?>, List<String>> cache
    ) {
        synchronized (cache) {
            return cache.computeIfAbsent(info,
                    key -> List.copyOf(SearchIndexBuilder.sourceStrings(prefix, key, modNames, tagHelper)));
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> ISearchStorage<T> castStorage(ISearchStorage<?> storage) {
        return (ISearchStorage<T>) storage;
    }

    @SuppressWarnings("unchecked")
    private static <T> void addIdentity(Set<T> target, Object value) {
        target.add((T) value);
    }

    private record PendingEntry<T>(String key, T value) {
    }

    /**
     * Holds the field references captured under the lock; arrays, the shard list and the string
     * cache are shared rather than copied, while pending entries are a copy.
     */
    private record Snapshot<T>(
            String[][] keys,
            Object[][] values,
            int[] sizes,
            ISearchStorage<?>[] partialShards,
            List<PendingEntry<T>> pendingEntries,
            PrefixInfo<IListElementInfo<?>, IListElement<?>> sourcePrefix,
            List<List<IListElementInfo<?>>> sourceInfosByShard,
            Map<SearchIndexBuilder.ModSearchKey, List<String>> modNameStrings,
            IIngredientHelper<class_1799> itemStackTagHelper,
            Map<IListElementInfo<?>, List<String>> extractedStrings
    ) {
    }
}
