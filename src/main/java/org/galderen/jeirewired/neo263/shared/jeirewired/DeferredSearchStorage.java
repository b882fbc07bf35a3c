/*
 * Provides a search storage that answers queries while a full index is still being built, then
 * hands over to that index. Until complete succeeds, each shard is searched through its published
 * storage when one exists, otherwise through its source element strings and its snapshot key/value
 * arrays, and entries put late are checked too. State is read under one lock into an immutable
 * Snapshot, and the matching runs outside the lock. After complete, every call goes straight to
 * the ready storage and the fallback data is dropped. The latch lets other threads wait for either
 * complete or finishWithoutIndex.
 */
package org.galderen.jeirewired.neo263.shared.jeirewired;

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
     * Guards pendingEntries, the fallback fields and the switch to readyStorage; put and complete
     * both hold it, so no late entry can fall between replay and handover.
     */
    private final Object lock = new Object();
    /**
     * Released once, by a successful complete or by finishWithoutIndex; awaitReady blocks on it.
     */
    private final CountDownLatch readyLatch = new CountDownLatch(1);
    /**
     * Entries put before the ready storage exists; complete replays them into it.
     */
    private final List<PendingEntry<T>> pendingEntries = new ArrayList<>();

    /**
     * Volatile so readers can take a fast path without the lock; null until complete succeeds.
     */
    private volatile ISearchStorage<T> readyStorage;
    /**
     * Replaced wholesale by publishShard rather than written in place, so a Snapshot that captured
     * the old array sees a fixed set of shards.
     */
    private volatile ISearchStorage<?>[] partialShards;
    private PrefixInfo<IListElementInfo<?>, IListElement<?>> sourcePrefix;
    private List<List<IListElementInfo<?>>> sourceInfosByShard;
    private Map<SearchIndexBuilder.ModSearchKey, List<String>> modNameStrings;
    private IIngredientHelper<ItemStack> itemStackTagHelper;
    /**
     * Per shard, parallel key and value arrays of which only the first snapshotSizes[shard] slots
     * are read.
     */
    private String[][] snapshotKeys;
    private Object[][] snapshotValues;
    private int[] snapshotSizes;
    /**
     * Caches the strings built for each source info, keyed by identity; snapshots share it, so
     * strings computed by one search serve later ones.
     */
    private Map<IListElementInfo<?>, List<String>> extractedStrings = Collections.synchronizedMap(new IdentityHashMap<>());

    /**
     * Snapshot-only form: sourcePrefix stays null, so fallback searches scan keys and values
     * alone, and the shard count is snapshotKeys.length.
     */
    DeferredSearchStorage(
            String[][] snapshotKeys,
            Object[][] snapshotValues,
            int[] snapshotSizes
    ) {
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

    DeferredSearchStorage(
            PrefixInfo<IListElementInfo<?>, IListElement<?>> sourcePrefix,
            List<List<IListElementInfo<?>>> sourceInfosByShard,
            Map<SearchIndexBuilder.ModSearchKey, List<String>> modNameStrings,
            IIngredientHelper<ItemStack> itemStackTagHelper
    ) {
        // The inner fallback arrays stay null but every size is zero, so the key scan loops never
        // touch them and only source strings and published shards are searched.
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

    DeferredSearchStorage(
            PrefixInfo<IListElementInfo<?>, IListElement<?>> sourcePrefix,
            List<List<IListElementInfo<?>>> sourceInfosByShard,
            Map<SearchIndexBuilder.ModSearchKey, List<String>> modNameStrings,
            IIngredientHelper<ItemStack> itemStackTagHelper,
            String[][] fallbackKeys,
            Object[][] fallbackValues,
            int[] fallbackSizes
    ) {
        // The shard count comes from sourceInfosByShard and every fallback array must match it;
        // for example 4 source shards with 3 key arrays throws here.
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
        // List.copyOf takes a fixed copy of the outer shard list and rejects null shards.
        this.sourceInfosByShard = List.copyOf(sourceInfosByShard);
        this.modNameStrings = modNameStrings;
        this.itemStackTagHelper = itemStackTagHelper;
    }

    /**
     * Hands over to the finished storage: replays late entries into it, publishes it, drops all
     * fallback data and releases waiting threads. Repeat calls, and calls after
     * finishWithoutIndex, are ignored.
     */
    void complete(ISearchStorage<T> storage) {
        Objects.requireNonNull(storage, "storage");
        synchronized (lock) {
            // The latch check makes complete a no-op once finishWithoutIndex has run, even though
            // readyStorage is still null then.
            if (readyStorage != null || readyLatch.getCount() == 0L) {
                return;
            }
            try {
                // Replay happens before readyStorage is set, so a search that sees the ready
                // storage also sees every earlier put.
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
                partialShards = new ISearchStorage<?>[0];
                pendingEntries.clear();
                extractedStrings = null;
            } finally {
                // If a replayed put throws, readyStorage stays null, the exception propagates and
                // the latch stays closed.
                if (readyStorage != null) {
                    readyLatch.countDown();
                }
            }
        }
    }

    /**
     * Makes one shard's finished storage available to fallback searches; ignored after complete,
     * and an index outside 0..shardCount-1 throws.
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
            // Copy-on-write, so snapshots holding the previous array are unaffected.
            ISearchStorage<?>[] next = current.clone();
            next[shardIndex] = storage;
            partialShards = next;
        }
    }

    /**
     * Counts non-null slots in the current shard array without locking; after complete the array
     * is empty, so this returns 0.
     */
    int publishedShardCount() {
        int count = 0;
        for (ISearchStorage<?> shard : partialShards) {
            if (shard != null) count++;
        }
        return count;
    }

    /**
     * Releases waiters without a built index; searches keep using fallback data and later complete
     * calls do nothing.
     */
    void finishWithoutIndex() {
        readyLatch.countDown();
    }

    void awaitReady() throws InterruptedException {
        readyLatch.await();
    }

    /**
     * True only after complete succeeded; stays false after finishWithoutIndex.
     */
    boolean hasBuiltIndex() {
        return readyStorage != null;
    }

    @Override
    public void getSearchResults(String query, Consumer<Collection<T>> consumer) {
        getSearchResults(query, consumer, true);
    }

    /**
     * Skips published shards, so each shard is answered from its source strings and snapshot
     * arrays.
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
        // A volatile read avoids the lock once the index is ready; it is checked again under the
        // lock because complete may run in between.
        ISearchStorage<T> storage = readyStorage;
        if (storage != null) {
            storage.getSearchResults(query, consumer);
            return;
        }

        Snapshot<T> snapshot;
        synchronized (lock) {
            storage = readyStorage;
            if (storage != null) {
                snapshot = null;
            } else {
                // Only pendingEntries is copied; the other fields are captured by reference, and
                // the extractedStrings cache is shared, so strings computed here stay cached.
                snapshot = new Snapshot<>(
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
                );
            }
        }
        if (storage != null) {
            storage.getSearchResults(query, consumer);
            return;
        }

        Set<T> results = identitySet();
        // An empty query matches nothing, and since results then stay empty the consumer is not
        // called.
        if (!query.isEmpty()) {
            boolean usePublishedShards = usePartialIndexes;
            for (int shard = 0; shard < snapshot.keys().length; shard++) {
                // A published shard answers for its whole shard, and that shard's fallback data is
                // then skipped.
                ISearchStorage<T> indexed = usePublishedShards ? castStorage(snapshot.partialShards()[shard]) : null;
                if (indexed != null) {
                    indexed.getSearchResults(query, results::addAll);
                    continue;
                }
                // Without a source prefix only the key arrays are searched; with one, both source
                // strings and key arrays are scanned for the same shard.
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
                    // Plain case-sensitive substring test: key "oak_planks" matches query "planks"
                    // but not "Planks".
                    if (keys[i].contains(query)) {
                        addIdentity(results, values[i]);
                    }
                }
            }
            // Late entries are checked after all shards, with the same substring rule.
            for (PendingEntry<T> entry : snapshot.pendingEntries()) {
                if (entry.key().contains(query)) {
                    results.add(entry.value());
                }
            }
        }
        // The consumer is called only with a non-empty result set.
        if (!results.isEmpty()) {
            consumer.accept(results);
        }
    }

    /**
     * Gathers every element known so far shard by shard, like a search without a query; unlike
     * searches, the consumer is called even when the set is empty.
     */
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
            if (storage != null) {
                snapshot = null;
            } else {
                snapshot = new Snapshot<>(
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
                );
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
            // A source element counts only if at least one of its strings is non-blank.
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
        for (PendingEntry<T> entry : snapshot.pendingEntries()) {
            elements.add(entry.value());
        }
        consumer.accept(elements);
    }

    /**
     * Buffers entries until the index is ready, then writes through; the lock keeps a put from
     * landing in pendingEntries after complete has replayed them.
     */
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

    /**
     * While building, reports the shard count and number of late entries, for example "building
     * shards=4 lateEntries=2".
     */
    @Override
    public String statistics() {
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
     * Adds an info's element on the first cached string that, trimmed, contains the query; the
     * break keeps it from being added once per matching string. Example: strings " iron ingot "
     * and "ingot" with query "ingot" add the element once.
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
            IIngredientHelper<ItemStack> itemStackTagHelper,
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
     * Returns the cached source strings for one info, computing them on first request from the
     * current source settings.
     */
    Collection<String> sourceStrings(IListElementInfo<?> info) {
        return cachedStrings(sourcePrefix, info, modNameStrings, itemStackTagHelper, extractedStrings);
    }

    private static List<String> cachedStrings(
            PrefixInfo<IListElementInfo<?>, IListElement<?>> prefix,
            IListElementInfo<?> info,
            Map<SearchIndexBuilder.ModSearchKey, List<String>> modNames,
            IIngredientHelper<ItemStack> tagHelper,
            Map<IListElementInfo<?>, List<String>> cache
    ) {
        // Holding the map's own lock, which Collections.synchronizedMap uses, while computing
        // means each info's strings are built at most once even under concurrent searches; the
        // stored list is an immutable copy.
        synchronized (cache) {
            return cache.computeIfAbsent(
                    info,
                    key -> List.copyOf(SearchIndexBuilder.sourceStrings(prefix, key, modNames, tagHelper))
            );
        }
    }

    /**
     * The cast checks nothing at runtime, so published shard storages and snapshot values must
     * hold elements of type T.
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
     * A put received before the ready storage existed.
     */
    private record PendingEntry<T>(String key, T value) {
    }

    /**
     * Fallback state taken under the lock, so matching can run without holding it.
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
            IIngredientHelper<ItemStack> itemStackTagHelper,
            Map<IListElementInfo<?>, List<String>> extractedStrings
    ) {
    }
}
