/*
 * Answers JEI search queries while the full search index is still being built, and forwards
 * everything to the finished storage once it is installed. Before complete, each query copies the
 * current state under the lock into a Snapshot and scans that copy outside the lock, shard by
 * shard: a published shard index if one exists, otherwise the element source strings plus the
 * snapshot key arrays, and then the late put entries. complete replays those entries, installs the
 * finished storage, drops the interim data and releases awaitReady; finishWithoutIndex releases
 * waiters without installing anything. Identity sets collect results, so an element object reached
 * along several paths is reported once.
 */
package org.galderen.jeirewired;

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

import org.galderen.shared.jeirewired.SearchIndexBuilder;

/**
 * Search storage that answers queries from snapshot arrays, published shard
 * indexes and source strings until the complete storage is installed. Entries
 * put before then are replayed into the complete storage.
 */
final class DeferredSearchStorage<T> implements ISearchStorage<T> {
    /**
     * Guards pendingEntries, the installation of readyStorage and the interim fields, so that
     * snapshots and complete see a consistent state.
     */
    private final Object lock = new Object();
    /**
     * Opened once, either by complete after the storage is installed or by finishWithoutIndex.
     */
    private final CountDownLatch readyLatch = new CountDownLatch(1);
    private final List<PendingEntry<T>> pendingEntries = new ArrayList<>();

    /**
     * Volatile so the query methods can take a lock-free fast path once it is set.
     */
    private volatile ISearchStorage<T> readyStorage;
    /**
     * Each publish replaces this array with a modified copy instead of changing it in place, so a
     * snapshot that holds the old array never sees it change.
     */
    private volatile ISearchStorage<?>[] partialShards;
    private PrefixInfo<IListElementInfo<?>, IListElement<?>> sourcePrefix;
    private List<List<IListElementInfo<?>>> sourceInfosByShard;
    private Map<SearchIndexBuilder.ModSearchKey, List<String>> modNameStrings;
    private IIngredientHelper<ItemStack> itemStackTagHelper;
    private String[][] snapshotKeys;
    private Object[][] snapshotValues;
    private int[] snapshotSizes;
    /**
     * Per-element source strings, shared by reference with every snapshot; identity keys give
     * equal but distinct infos separate entries.
     */
    private Map<IListElementInfo<?>, List<String>> extractedStrings = Collections.synchronizedMap(new IdentityHashMap<>());

    /**
     * Snapshot-only form: sourcePrefix stays null, so queries read only the key arrays, published
     * shards and pending entries.
     */
    DeferredSearchStorage(String[][] keys, Object[][] values, int[] sizes) {
        this.snapshotKeys = keys;
        this.snapshotValues = values;
        this.snapshotSizes = sizes;
        this.partialShards = new ISearchStorage<?>[keys.length];
    }

    DeferredSearchStorage(PrefixInfo<IListElementInfo<?>, IListElement<?>> sourcePrefix, List<List<IListElementInfo<?>>> sourceInfosByShard) {
        this(sourcePrefix, sourceInfosByShard, null);
    }

    DeferredSearchStorage(PrefixInfo<IListElementInfo<?>, IListElement<?>> sourcePrefix, List<List<IListElementInfo<?>>> sourceInfosByShard,
                          Map<SearchIndexBuilder.ModSearchKey, List<String>> modNameStrings) {
        this(sourcePrefix, sourceInfosByShard, modNameStrings, null);
    }

    DeferredSearchStorage(PrefixInfo<IListElementInfo<?>, IListElement<?>> sourcePrefix, List<List<IListElementInfo<?>>> sourceInfosByShard,
                          Map<SearchIndexBuilder.ModSearchKey, List<String>> modNameStrings, IIngredientHelper<ItemStack> itemStackTagHelper) {
        // Gives each source shard a null inner array and a size of zero, so the key loop runs zero
        // times and only source strings and published shards answer queries.
        this(sourcePrefix, sourceInfosByShard, modNameStrings, itemStackTagHelper,
                new String[sourceInfosByShard.size()][],
                new Object[sourceInfosByShard.size()][],
                new int[sourceInfosByShard.size()]);
    }

    DeferredSearchStorage(PrefixInfo<IListElementInfo<?>, IListElement<?>> sourcePrefix, List<List<IListElementInfo<?>>> sourceInfosByShard,
                          Map<SearchIndexBuilder.ModSearchKey, List<String>> modNameStrings, IIngredientHelper<ItemStack> itemStackTagHelper,
                          String[][] keys, Object[][] values, int[] sizes) {
        // Every per-shard array is indexed by the same shard number as sourceInfosByShard, and the
        // query loops use that number across all of them.
        if (keys.length != sourceInfosByShard.size() || values.length != sourceInfosByShard.size() || sizes.length != sourceInfosByShard.size()) {
            throw new IllegalArgumentException("Fallback index shards must match the source shard count");
        }
        this.snapshotKeys = keys;
        this.snapshotValues = values;
        this.snapshotSizes = sizes;
        this.partialShards = new ISearchStorage<?>[sourceInfosByShard.size()];
        this.sourcePrefix = Objects.requireNonNull(sourcePrefix, "sourcePrefix");
        // Only the outer list is copied, so the shard count is fixed while the inner lists are
        // shared.
        this.sourceInfosByShard = List.copyOf(sourceInfosByShard);
        this.modNameStrings = modNameStrings;
        this.itemStackTagHelper = itemStackTagHelper;
    }

    /**
     * Installs the finished storage at most once; any later call, or a call made after
     * finishWithoutIndex opened the latch, is ignored.
     */
    void complete(ISearchStorage<T> storage) {
        Objects.requireNonNull(storage, "storage");
        synchronized (lock) {
            if (readyStorage != null || readyLatch.getCount() == 0L) {
                return;
            }
            try {
                // Late entries are replayed before readyStorage is set, so the finished storage
                // already holds them when queries first reach it.
                for (PendingEntry<T> pending : pendingEntries) {
                    storage.put(pending.key(), pending.value());
                }
                readyStorage = storage;
                snapshotKeys = null;
                snapshotValues = null;
                snapshotSizes = null;
                sourcePrefix = null;
                sourceInfosByShard = null;
                modNameStrings = null;
                itemStackTagHelper = null;
                // An empty array instead of null, so publishedShardCount still returns 0 after
                // completion.
                partialShards = new ISearchStorage<?>[0];
                pendingEntries.clear();
                extractedStrings = null;
            } finally {
                // If a replayed put throws, readyStorage stays null and the latch stays closed:
                // waiters keep waiting, queries keep using interim data, and the exception reaches
                // the caller.
                if (readyStorage != null) {
                    readyLatch.countDown();
                }
            }
        }
    }

    /**
     * Makes one shard's finished index visible to queries; the call is ignored after complete and
     * throws for a shard number outside the range.
     */
    void publishShard(int shardIndex, ISearchStorage<T> storage) {
        Objects.requireNonNull(storage, "storage");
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
     * Reads the volatile array once; because each publish installs a new array, the count comes
     * from a single version.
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
     * Opens awaitReady without setting readyStorage, so hasBuiltIndex stays false and queries keep
     * answering from interim data.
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
     * Skips published shard indexes, so every shard is answered from source strings and key
     * arrays.
     */
    void getSearchResultsWithoutPartialIndexes(String query, Consumer<Collection<T>> consumer) {
        getSearchResults(query, consumer, false);
    }

    private void getSearchResults(String query, Consumer<Collection<T>> consumer, boolean usePartialIndexes) {
        Objects.requireNonNull(query, "query");
        Objects.requireNonNull(consumer, "consumer");
        // Lock-free fast path; the second check under the lock covers a complete that runs in
        // between.
        ISearchStorage<T> storage = readyStorage;
        if (storage != null) {
            storage.getSearchResults(query, consumer);
            return;
        }

        Snapshot<T> snapshot;
        synchronized (lock) {
            storage = readyStorage;
            if (storage == null) {
                // pendingEntries is copied; the arrays and the strings cache are shared by
                // reference, and complete only drops its own references to them.
                snapshot = new Snapshot<>(snapshotKeys, snapshotValues, snapshotSizes, partialShards,
                    List.copyOf(pendingEntries), sourcePrefix, sourceInfosByShard, modNameStrings,
                    itemStackTagHelper, extractedStrings);
            } else {
                snapshot = null;
            }
        }
        if (storage != null) {
            storage.getSearchResults(query, consumer);
            return;
        }

        Set<T> results = identitySet();
        // An empty query gathers nothing, and with no results the consumer is not called at all.
        if (!query.isEmpty()) {
            boolean usePublishedShards = usePartialIndexes;
            for (int shard = 0; shard < snapshot.keys().length; shard++) {
                // A published shard index takes the place of both source scanning and key scanning
                // for that shard.
                ISearchStorage<T> indexed = usePublishedShards ? castStorage(snapshot.partialShards()[shard]) : null;
                if (indexed != null) {
                    indexed.getSearchResults(query, results::addAll);
                    continue;
                }
                // With sourcePrefix set, a shard's source strings and its key arrays are both
                // scanned, and the identity set removes the overlap.
                if (snapshot.sourcePrefix() != null) {
                    searchSource(snapshot.sourcePrefix(), snapshot.sourceInfosByShard().get(shard),
                        snapshot.modNameStrings(), snapshot.itemStackTagHelper(), snapshot.extractedStrings(), query, results);
                }
                String[] keys = snapshot.keys()[shard];
                Object[] values = snapshot.values()[shard];
                for (int i = 0; i < snapshot.sizes()[shard]; i++) {
                    // Plain case-sensitive substring matching, reading only indexes below
                    // sizes[shard]: the query "st" matches the key "stone" but not "Stone".
                    if (keys[i].contains(query)) {
                        addIdentity(results, values[i]);
                    }
                }
            }
            for (PendingEntry<T> pending : snapshot.pendingEntries()) {
                if (pending.key().contains(query)) {
                    results.add(pending.value());
                }
            }
        }
        // With no matches the consumer is not called.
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
            if (storage == null) {
                snapshot = new Snapshot<>(snapshotKeys, snapshotValues, snapshotSizes, partialShards,
                    List.copyOf(pendingEntries), sourcePrefix, sourceInfosByShard, modNameStrings,
                    itemStackTagHelper, extractedStrings);
            } else {
                snapshot = null;
            }
        }
        if (storage != null) {
            storage.getAllElements(consumer);
            return;
        }

        Set<T> results = identitySet();
        // Always true here: getAllElements has no variant that skips published shards.
        boolean usePartialIndexes = true;
        for (int shard = 0; shard < snapshot.values().length; shard++) {
            ISearchStorage<T> indexed = usePartialIndexes ? castStorage(snapshot.partialShards()[shard]) : null;
            if (indexed != null) {
                indexed.getAllElements(results::addAll);
                continue;
            }
            if (snapshot.sourcePrefix() != null) {
                addSourceElements(snapshot.sourcePrefix(), snapshot.sourceInfosByShard().get(shard),
                    snapshot.modNameStrings(), snapshot.itemStackTagHelper(), snapshot.extractedStrings(), results);
            }
            Object[] values = snapshot.values()[shard];
            for (int i = 0; i < snapshot.sizes()[shard]; i++) {
                addIdentity(results, values[i]);
            }
        }
        for (PendingEntry<T> pending : snapshot.pendingEntries()) {
            results.add(pending.value());
        }
        // Unlike getSearchResults, the consumer is called even when the set is empty.
        consumer.accept(results);
    }

    @Override
    public void put(String key, T value) {
        Objects.requireNonNull(key, "key");
        Objects.requireNonNull(value, "value");
        // Holding the lock places each entry either in the pending list, where complete will
        // replay it, or directly in the finished storage, so no entry falls between the two.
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
        ISearchStorage<T> storage = readyStorage;
        if (storage != null) {
            return storage.statistics();
        }
        synchronized (lock) {
            storage = readyStorage;
            // While building, snapshotKeys.length is the shard count.
            return storage == null
                ? "building shards=" + snapshotKeys.length + " lateEntries=" + pendingEntries.size()
                : storage.statistics();
        }
    }

    private static <T> Set<T> identitySet() {
        return Collections.newSetFromMap(new IdentityHashMap<>());
    }

    @SuppressWarnings("unchecked")
    private static <T> void searchSource(PrefixInfo<IListElementInfo<?>, IListElement<?>> prefix, List<IListElementInfo<?>> source,
                                         Map<SearchIndexBuilder.ModSearchKey, List<String>> modNameStrings,
                                         IIngredientHelper<ItemStack> itemStackTagHelper,
                                         Map<IListElementInfo<?>, List<String>> extractedStrings,
                                         String query, Set<T> results) {
        // An element matches when any of its trimmed source strings contains the query; break
        // stops after the first hit, so each element is added once per scan.
        for (IListElementInfo<?> info : source) {
            for (String value : cachedStrings(prefix, info, modNameStrings, itemStackTagHelper, extractedStrings)) {
                if (value.trim().contains(query)) {
                    addIdentity(results, info.getElement());
                    break;
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> void addSourceElements(PrefixInfo<IListElementInfo<?>, IListElement<?>> prefix, List<IListElementInfo<?>> source,
                                              Map<SearchIndexBuilder.ModSearchKey, List<String>> modNameStrings,
                                              IIngredientHelper<ItemStack> itemStackTagHelper,
                                              Map<IListElementInfo<?>, List<String>> extractedStrings,
                                              Set<T> results) {
        // An element is included only if at least one of its source strings is non-blank, so
        // elements with nothing searchable are left out of the all-elements result.
        for (IListElementInfo<?> info : source) {
            for (String value : cachedStrings(prefix, info, modNameStrings, itemStackTagHelper, extractedStrings)) {
                if (!value.trim().isEmpty()) {
                    addIdentity(results, info.getElement());
                    break;
                }
            }
        }
    }

    /**
     * Reads the live fields rather than a snapshot.
     */
    Collection<String> sourceStrings(IListElementInfo<?> info) {
        return cachedStrings(sourcePrefix, info, modNameStrings, itemStackTagHelper, extractedStrings);
    }

    private static List<String> cachedStrings(PrefixInfo<IListElementInfo<?>, IListElement<?>> prefix,
                                              IListElementInfo<?> info,
                                              Map<SearchIndexBuilder.ModSearchKey, List<String>> modNameStrings,
                                              IIngredientHelper<ItemStack> itemStackTagHelper,
                                              Map<IListElementInfo<?>, List<String>> extractedStrings) {
        // Synchronizing on the synchronized map's own monitor makes the lookup and the build one
        // step, so each info's strings are built once and then reused from the cache.
        synchronized (extractedStrings) {
            return extractedStrings.computeIfAbsent(info,
                key -> List.copyOf(SearchIndexBuilder.sourceStrings(prefix, key, modNameStrings, itemStackTagHelper)));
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

    /**
     * A key and value put before complete, kept both for replay and for substring matching.
     */
    private record PendingEntry<T>(String key, T value) {
    }

    /**
     * Copy of the interim state taken under the lock, so scanning can run without holding it.
     */
    private record Snapshot<T>(String[][] keys, Object[][] values, int[] sizes, ISearchStorage<?>[] partialShards,
                               List<PendingEntry<T>> pendingEntries, PrefixInfo<IListElementInfo<?>, IListElement<?>> sourcePrefix,
                               List<List<IListElementInfo<?>>> sourceInfosByShard,
                               Map<SearchIndexBuilder.ModSearchKey, List<String>> modNameStrings,
                               IIngredientHelper<ItemStack> itemStackTagHelper,
                               Map<IListElementInfo<?>, List<String>> extractedStrings) {
    }
}
