/*
 * Answers searches before the real search index exists, then forwards every call to it once
 * complete() hands it over. Until then a query checks each shard: it uses the shard's published
 * partial index if there is one, and otherwise scans both strings extracted on demand from the
 * source infos and the fallback key/value arrays, plus any entries added late through put. One
 * lock guards all mutable build state. readyStorage and partialShards are volatile so the ready
 * path and shard counting can read them without locking. Threads blocked in awaitReady are
 * released by complete() or finishWithoutIndex().
 */
package org.galderen.shared.jeirewired;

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

final class DeferredSearchStorage<T> implements ISearchStorage<T> {
    private final Object lock = new Object();
    /**
     * Opens at most once, either when complete installs a storage or when finishWithoutIndex is
     * called, and never closes again.
     */
    private final CountDownLatch readyLatch = new CountDownLatch(1);
    /**
     * Entries put before the index is ready; queries scan them meanwhile and complete replays them
     * into the built storage before publishing it.
     */
    private final List<PendingEntry<T>> pendingEntries = new ArrayList<>();

    private volatile ISearchStorage<T> readyStorage;
    /**
     * Copy-on-write: publishShard swaps in a new array instead of writing a slot, so a reader
     * holding the old reference without the lock sees a stable array.
     */
    private volatile ISearchStorage<?>[] partialShards;
    private PrefixInfo<IListElementInfo<?>, IListElement<?>> sourcePrefix;
    private List<List<IListElementInfo<?>>> sourceInfosByShard;
    private Map<SearchIndexBuilder.ModSearchKey, List<String>> modNameStrings;
    private IIngredientHelper<net.minecraft.world.item.ItemStack> itemStackTagHelper;
    /**
     * Parallel per-shard arrays: key i of a shard matches to value i, and only the first
     * sizes[shard] pairs are scanned.
     */
    private String[][] snapshotKeys;
    private Object[][] snapshotValues;
    private int[] snapshotSizes;
    /**
     * Identity-keyed cache of each source info's extracted strings, shared by all queries so an
     * info's strings are built once and reused.
     */
    private Map<IListElementInfo<?>, List<String>> extractedStrings = Collections.synchronizedMap(new IdentityHashMap<>());

    /**
     * With no source prefix, queries scan only the fallback arrays; keys.length fixes the shard
     * count for partialShards.
     */
    DeferredSearchStorage(String[][] keys, Object[][] values, int[] sizes) {
        this.snapshotKeys = keys;
        this.snapshotValues = values;
        this.snapshotSizes = sizes;
        this.partialShards = new ISearchStorage[keys.length];
    }

    DeferredSearchStorage(PrefixInfo<IListElementInfo<?>, IListElement<?>> sourcePrefix,
                          List<List<IListElementInfo<?>>> sourceInfosByShard) {
        this(sourcePrefix, sourceInfosByShard, null);
    }

    DeferredSearchStorage(PrefixInfo<IListElementInfo<?>, IListElement<?>> sourcePrefix,
                          List<List<IListElementInfo<?>>> sourceInfosByShard,
                          Map<SearchIndexBuilder.ModSearchKey, List<String>> modNameStrings) {
        this(sourcePrefix, sourceInfosByShard, modNameStrings, null);
    }

    DeferredSearchStorage(PrefixInfo<IListElementInfo<?>, IListElement<?>> sourcePrefix,
                          List<List<IListElementInfo<?>>> sourceInfosByShard,
                          Map<SearchIndexBuilder.ModSearchKey, List<String>> modNameStrings,
                          IIngredientHelper<net.minecraft.world.item.ItemStack> itemStackTagHelper) {
        // Empty fallbacks: each shard row is null and each size is 0, so the scan loop never runs
        // and the null rows are never dereferenced.
        this(sourcePrefix,
                sourceInfosByShard,
                modNameStrings,
                itemStackTagHelper,
                new String[sourceInfosByShard.size()][],
                new Object[sourceInfosByShard.size()][],
                new int[sourceInfosByShard.size()]);
    }

    DeferredSearchStorage(PrefixInfo<IListElementInfo<?>, IListElement<?>> sourcePrefix,
                          List<List<IListElementInfo<?>>> sourceInfosByShard,
                          Map<SearchIndexBuilder.ModSearchKey, List<String>> modNameStrings,
                          IIngredientHelper<net.minecraft.world.item.ItemStack> itemStackTagHelper,
                          String[][] fallbackKeys,
                          Object[][] fallbackValues,
                          int[] fallbackSizes) {
        // Every shard index a query walks must be valid in all three fallback arrays as well as in
        // the source list.
        if (fallbackKeys.length != sourceInfosByShard.size()
                || fallbackValues.length != sourceInfosByShard.size()
                || fallbackSizes.length != sourceInfosByShard.size()) {
            throw new IllegalArgumentException("Fallback index shards must match the source shard count");
        }
        this.snapshotKeys = fallbackKeys;
        this.snapshotValues = fallbackValues;
        this.snapshotSizes = fallbackSizes;
        this.partialShards = new ISearchStorage[sourceInfosByShard.size()];
        this.sourcePrefix = Objects.requireNonNull(sourcePrefix, "sourcePrefix");
        // Copies the outer list, so later changes to the caller's list do not change which infos
        // belong to which shard.
        this.sourceInfosByShard = List.copyOf(sourceInfosByShard);
        this.modNameStrings = modNameStrings;
        this.itemStackTagHelper = itemStackTagHelper;
    }

    /**
     * Replays pending entries into the storage, publishes it, then drops all build state so
     * queries take the forwarding path. The call does nothing when a storage is already installed
     * or the latch is already open, so a complete after finishWithoutIndex is ignored.
     */
    void complete(ISearchStorage<T> storage) {
        storage = Objects.requireNonNull(storage, "storage");
        synchronized (lock) {
            if (readyStorage != null || readyLatch.getCount() == 0L) {
                return;
            }
            // If a replayed put throws, readyStorage stays null and the latch stays closed, so
            // queries keep using the build state and the exception reaches the caller.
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
                // An empty array instead of null lets publishedShardCount keep iterating; it then
                // returns 0.
                partialShards = new ISearchStorage[0];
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
     * Ignored once the full index is ready. An out-of-range id throws before any state changes.
     */
    void publishShard(int shardId, ISearchStorage<T> storage) {
        storage = Objects.requireNonNull(storage, "storage");
        synchronized (lock) {
            if (readyStorage != null) {
                return;
            }
            ISearchStorage<?>[] current = partialShards;
            if (shardId < 0 || shardId >= current.length) {
                throw new IndexOutOfBoundsException("Invalid search index shard " + shardId);
            }
            ISearchStorage<?>[] next = current.clone();
            next[shardId] = storage;
            partialShards = next;
        }
    }

    /**
     * Reads the volatile array once without the lock; because slots are never written in place,
     * the count reflects one consistent array.
     */
    int publishedShardCount() {
        int count = 0;
        ISearchStorage<?>[] current = partialShards;
        for (ISearchStorage<?> shard : current) {
            if (shard != null) {
                count++;
            }
        }
        return count;
    }

    /**
     * Releases waiters without installing a storage, so queries keep scanning the fallback state
     * indefinitely.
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

    void getSearchResultsWithoutPartialIndexes(String query, Consumer<Collection<T>> consumer) {
        getSearchResults(query, consumer, false);
    }

    /**
     * Double-checked read: the volatile fast path covers the ready case, and otherwise the state
     * is captured under the lock and searched outside it. Only pendingEntries is copied; the
     * arrays are captured by reference, which is enough for partialShards because it is replaced
     * rather than mutated.
     */
    private void getSearchResults(String query, Consumer<Collection<T>> consumer, boolean allowPartialIndexes) {
        Objects.requireNonNull(query, "query");
        Objects.requireNonNull(consumer, "consumer");
        ISearchStorage<T> ready = readyStorage;
        if (ready != null) {
            ready.getSearchResults(query, consumer);
            return;
        }

        Snapshot<T> snapshot;
        synchronized (lock) {
            ready = readyStorage;
            if (ready != null) {
                snapshot = null;
            } else {
                snapshot = new Snapshot<>(snapshotKeys,
                        snapshotValues,
                        snapshotSizes,
                        partialShards,
                        List.copyOf(pendingEntries),
                        sourcePrefix,
                        sourceInfosByShard,
                        modNameStrings,
                        itemStackTagHelper,
                        extractedStrings);
            }
        }
        if (ready != null) {
            ready.getSearchResults(query, consumer);
            return;
        }

        // Identity set: the same element object found in the source strings, the fallback arrays
        // and the pending entries is reported once.
        Set<T> results = identitySet();
        // An empty query collects nothing, and the consumer is then not called at all.
        if (!query.isEmpty()) {
            boolean partialIndexUsable = allowPartialIndexes;
            for (int shard = 0; shard < snapshot.keys().length; shard++) {
                // A published partial index stands in for both the source scan and the fallback
                // arrays of that shard.
                ISearchStorage<T> partial = partialIndexUsable ? castStorage(snapshot.partialShards()[shard]) : null;
                if (partial != null) {
                    partial.getSearchResults(query, results::addAll);
                    continue;
                }
                if (snapshot.sourcePrefix() != null) {
                    searchSource(snapshot.sourcePrefix(),
                            snapshot.sourceInfosByShard().get(shard),
                            snapshot.modNameStrings(),
                            snapshot.itemStackTagHelper(),
                            snapshot.extractedStrings(),
                            query,
                            results);
                }

                String[] keys = snapshot.keys()[shard];
                Object[] values = snapshot.values()[shard];
                for (int i = 0; i < snapshot.sizes()[shard]; i++) {
                    // Plain case-sensitive substring test, e.g. query "ron" matches key
                    // "iron_ingot" but query "Iron" does not.
                    if (keys[i].contains(query)) {
                        addIdentity(results, values[i]);
                    }
                }
            }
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

    /**
     * Uses the same snapshot pattern as the search, but always uses partial indexes and calls the
     * consumer even when the set is empty.
     */
    @Override
    public void getAllElements(Consumer<Collection<T>> consumer) {
        Objects.requireNonNull(consumer, "consumer");
        ISearchStorage<T> ready = readyStorage;
        if (ready != null) {
            ready.getAllElements(consumer);
            return;
        }

        Snapshot<T> snapshot;
        synchronized (lock) {
            ready = readyStorage;
            if (ready != null) {
                snapshot = null;
            } else {
                snapshot = new Snapshot<>(snapshotKeys,
                        snapshotValues,
                        snapshotSizes,
                        partialShards,
                        List.copyOf(pendingEntries),
                        sourcePrefix,
                        sourceInfosByShard,
                        modNameStrings,
                        itemStackTagHelper,
                        extractedStrings);
            }
        }
        if (ready != null) {
            ready.getAllElements(consumer);
            return;
        }

        Set<T> results = identitySet();
        boolean partialIndexUsable = true;
        for (int shard = 0; shard < snapshot.values().length; shard++) {
            ISearchStorage<T> partial = partialIndexUsable ? castStorage(snapshot.partialShards()[shard]) : null;
            if (partial != null) {
                partial.getAllElements(results::addAll);
                continue;
            }
            if (snapshot.sourcePrefix() != null) {
                addSourceElements(snapshot.sourcePrefix(),
                        snapshot.sourceInfosByShard().get(shard),
                        snapshot.modNameStrings(),
                        snapshot.itemStackTagHelper(),
                        snapshot.extractedStrings(),
                        results);
            }
            Object[] values = snapshot.values()[shard];
            for (int i = 0; i < snapshot.sizes()[shard]; i++) {
                addIdentity(results, values[i]);
            }
        }
        for (PendingEntry<T> entry : snapshot.pendingEntries()) {
            results.add(entry.value());
        }
        consumer.accept(results);
    }

    /**
     * Runs under the lock so an entry cannot land in pendingEntries after complete has replayed
     * and cleared it; it goes either to the pending list or straight to the built storage.
     */
    @Override
    public void put(String key, T value) {
        Objects.requireNonNull(key, "key");
        Objects.requireNonNull(value, "value");
        synchronized (lock) {
            ISearchStorage<T> ready = readyStorage;
            if (ready == null) {
                pendingEntries.add(new PendingEntry<>(key, value));
            } else {
                ready.put(key, value);
            }
        }
    }

    @Override
    public String statistics() {
        ISearchStorage<T> ready = readyStorage;
        if (ready != null) {
            return ready.statistics();
        }
        synchronized (lock) {
            ready = readyStorage;
            return ready == null
                    ? "building shards=" + snapshotKeys.length + " lateEntries=" + pendingEntries.size()
                    : ready.statistics();
        }
    }

    private static <T> Set<T> identitySet() {
        return Collections.newSetFromMap(new IdentityHashMap<>());
    }

    /**
     * An info matches when any of its cached strings, trimmed, contains the query; the break stops
     * after the first hit. Because values are trimmed, "iron " does not match a stored "  iron  ".
     */
    private static <T> void searchSource(
            PrefixInfo<IListElementInfo<?>, IListElement<?>> sourcePrefix,
            List<IListElementInfo<?>> source,
            Map<SearchIndexBuilder.ModSearchKey, List<String>> modNameStrings,
            IIngredientHelper<net.minecraft.world.item.ItemStack> stackHelper,
            Map<IListElementInfo<?>, List<String>> extractedStrings,
            String query,
            Set<T> results
    ) {
        for (IListElementInfo<?> info : source) {
            for (String value : cachedStrings(sourcePrefix, info, modNameStrings, stackHelper, extractedStrings)) {
                if (value.trim().contains(query)) {
                    addIdentity(results, info.getElement());
                    break;
                }
            }
        }
    }

    /**
     * An info is included only if at least one of its strings is non-blank after trimming.
     */
    private static <T> void addSourceElements(
            PrefixInfo<IListElementInfo<?>, IListElement<?>> sourcePrefix,
            List<IListElementInfo<?>> source,
            Map<SearchIndexBuilder.ModSearchKey, List<String>> modNameStrings,
            IIngredientHelper<net.minecraft.world.item.ItemStack> stackHelper,
            Map<IListElementInfo<?>, List<String>> extractedStrings,
            Set<T> results
    ) {
        for (IListElementInfo<?> info : source) {
            for (String value : cachedStrings(sourcePrefix, info, modNameStrings, stackHelper, extractedStrings)) {
                if (!value.trim().isEmpty()) {
                    addIdentity(results, info.getElement());
                    break;
                }
            }
        }
    }

    /**
     * Reads the instance fields without the lock and goes through the same cache as the query
     * scans.
     */
    Collection<String> sourceStrings(IListElementInfo<?> info) {
        return cachedStrings(sourcePrefix, info, modNameStrings, itemStackTagHelper, extractedStrings);
    }

    private static List<String> cachedStrings(
            PrefixInfo<IListElementInfo<?>, IListElement<?>> sourcePrefix,
            IListElementInfo<?> info,
            Map<SearchIndexBuilder.ModSearchKey, List<String>> modNameStrings,
            IIngredientHelper<net.minecraft.world.item.ItemStack> stackHelper,
            Map<IListElementInfo<?>, List<String>> extractedStrings
    ) {
        // A synchronized map uses itself as its monitor, so holding it makes extraction and
        // insertion one step: concurrent queries wait instead of extracting the same info twice.
        // The cached list is an unmodifiable copy.
        synchronized (extractedStrings) {
            return extractedStrings.computeIfAbsent(
                    info,
                    key -> List.copyOf(SearchIndexBuilder.sourceStrings(
                            sourcePrefix,
                            key,
                            modNameStrings,
                            stackHelper))
            );
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> ISearchStorage<T> castStorage(ISearchStorage<?> storage) {
        return (ISearchStorage<T>) storage;
    }

    @SuppressWarnings("unchecked")
    private static <T> void addIdentity(Set<T> target, Object element) {
        target.add((T) element);
    }

    private record PendingEntry<T>(String key, T value) {
    }

    /**
     * Captures, under the lock, one consistent set of references for a query to work from after
     * the lock is released.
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
            IIngredientHelper<net.minecraft.world.item.ItemStack> itemStackTagHelper,
            Map<IListElementInfo<?>, List<String>> extractedStrings
    ) {
    }
}
