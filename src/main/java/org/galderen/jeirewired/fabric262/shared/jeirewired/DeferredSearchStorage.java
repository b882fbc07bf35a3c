/*
 * Implements a search storage that can answer queries while a full index is still being built.
 * Until complete() is called, queries scan a Snapshot of the current state: per-shard fallback
 * key/value arrays, shards published so far, strings extracted lazily from source list infos, and
 * entries put late. After complete(), every call is delegated to the finished storage. One lock
 * guards the mutable fields and the switch to the finished storage. Readers copy the state under
 * that lock and then scan outside it. complete() replays the late entries into the finished
 * storage and releases the latch that awaitReady() waits on.
 */
package org.galderen.jeirewired.fabric262.shared.jeirewired;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.function.Consumer;

import mezz.jei.api.search.ISearchStorage;
import mezz.jei.common.search.PrefixInfo;
import mezz.jei.gui.ingredients.IListElement;
import mezz.jei.gui.ingredients.IListElementInfo;

import net.minecraft.world.item.ItemStack;

import org.galderen.shared.jeirewired.IdentityArraySet;

final class DeferredSearchStorage<T> implements ISearchStorage<T> {
    /**
     * Guards pendingEntries, the fallback and source fields, and the switch of readyStorage from
     * null to set. readyStorage and partialShards are volatile so that fast paths can read them
     * without taking the lock.
     */
    private final Object lock = new Object();
    /**
     * Counted down once, either by complete() after a storage is set or by finishWithoutIndex().
     */
    private final CountDownLatch readyLatch = new CountDownLatch(1);
    /**
     * Entries passed to put() before completion. complete() replays them into the finished storage
     * in insertion order and then clears the list.
     */
    private final List<PendingEntry<T>> pendingEntries = new ArrayList<>();
    private volatile ISearchStorage<T> readyStorage;
    /**
     * Has one slot per shard, and a slot stays null until that shard is published. The array is
     * replaced with a modified clone rather than written in place, so a Snapshot holding the old
     * array never sees it change.
     */
    private volatile ISearchStorage<?>[] partialShards;
    private PrefixInfo<IListElementInfo<?>, IListElement<?>> sourcePrefix;
    private List<List<IListElementInfo<?>>> sourceInfosByShard;
    private java.util.Map<SearchIndexBuilder.ModSearchKey, List<String>> modNameStrings;
    private mezz.jei.api.ingredients.IIngredientHelper<ItemStack> itemStackTagHelper;
    /**
     * These three arrays run in parallel and have one row per shard. Only the first
     * snapshotSizes[shard] entries of a row are scanned, and keys are matched by substring.
     */
    private String[][] snapshotKeys;
    private Object[][] snapshotValues;
    private int[] snapshotSizes;
    /**
     * Caches the extracted strings for each info so that each info is extracted at most once.
     * Every Snapshot shares this map, and complete() sets it to null.
     */
    private java.util.Map<IListElementInfo<?>, java.util.List<String>> extractedStrings = java.util.Collections.synchronizedMap(new java.util.IdentityHashMap<>());

    /**
     * Creates a storage with fallback arrays only. sourcePrefix stays null, so queries never scan
     * source infos.
     */
    DeferredSearchStorage(String[][] keys, Object[][] values, int[] sizes) {
        snapshotKeys = keys;
        snapshotValues = values;
        snapshotSizes = sizes;
        this.partialShards = new ISearchStorage<?>[keys.length];
    }

    DeferredSearchStorage(PrefixInfo<IListElementInfo<?>, IListElement<?>> sourcePrefix, List<List<IListElementInfo<?>>> sourceInfosByShard) {
        this(sourcePrefix, sourceInfosByShard, null);
    }

    DeferredSearchStorage(PrefixInfo<IListElementInfo<?>, IListElement<?>> sourcePrefix, List<List<IListElementInfo<?>>> sourceInfosByShard, java.util.Map<SearchIndexBuilder.ModSearchKey, List<String>> modNameStrings) {
        this(sourcePrefix, sourceInfosByShard, modNameStrings, null);
    }

    /**
     * Supplies empty fallback rows: the key and value rows are null and every size is 0. For
     * example, with 3 shards the sizes are [0,0,0], so the scan loops run zero times and never
     * dereference the null rows.
     */
    DeferredSearchStorage(PrefixInfo<IListElementInfo<?>, IListElement<?>> sourcePrefix, List<List<IListElementInfo<?>>> sourceInfosByShard, java.util.Map<SearchIndexBuilder.ModSearchKey, List<String>> modNameStrings, mezz.jei.api.ingredients.IIngredientHelper<ItemStack> itemStackTagHelper) {
        this(sourcePrefix, sourceInfosByShard, modNameStrings, itemStackTagHelper, new String[sourceInfosByShard.size()][], new Object[sourceInfosByShard.size()][], new int[sourceInfosByShard.size()]);
    }

    DeferredSearchStorage(
            PrefixInfo<IListElementInfo<?>, IListElement<?>> sourcePrefix,
            List<List<IListElementInfo<?>>> sourceInfosByShard,
            java.util.Map<SearchIndexBuilder.ModSearchKey, List<String>> modNameStrings,
            mezz.jei.api.ingredients.IIngredientHelper<ItemStack> itemStackTagHelper,
            String[][] fallbackKeys,
            Object[][] fallbackValues,
            int[] fallbackSizes
    ) {
        // Queries index all three arrays by source shard index, so each array must have exactly
        // one entry per shard.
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
        // Stores an unmodifiable list of the shards. List.copyOf also rejects null shard lists.
        this.sourceInfosByShard = List.copyOf(sourceInfosByShard);
        this.modNameStrings = modNameStrings;
        this.itemStackTagHelper = itemStackTagHelper;
    }

    /**
     * Does nothing on a second call, and also after finishWithoutIndex() has already released the
     * latch. The pending entries are replayed before readyStorage is set, so a lock-free reader
     * never sees a finished storage that lacks a late put.
     */
    void complete(ISearchStorage<T> storage) {
        Objects.requireNonNull(storage, "storage");
        synchronized (lock) {
            if (this.readyStorage != null || this.readyLatch.getCount() == 0) {
                return;
            }
            try {
                for (PendingEntry<T> entry : this.pendingEntries) {
                    storage.put(entry.key(), entry.value());
                }
                this.readyStorage = storage;
                // Drops all fallback and source data so it can be collected. From here on, queries
                // take the fast path.
                this.snapshotKeys = null;
                this.snapshotValues = null;
                this.snapshotSizes = null;
                this.sourcePrefix = null;
                this.sourceInfosByShard = null;
                this.modNameStrings = null;
                this.itemStackTagHelper = null;
                this.partialShards = new ISearchStorage<?>[0];
                this.pendingEntries.clear();
                this.extractedStrings = null;
            } finally {
                // If a replayed put throws, readyStorage stays null and the latch is not released,
                // so the object stays in its building state.
                if (this.readyStorage != null) {
                    this.readyLatch.countDown();
                }
            }
        }
    }

    /**
     * Has no effect once the index is complete. An index outside 0 to shardCount-1 throws an
     * IndexOutOfBoundsException.
     */
    void publishShard(int shard, ISearchStorage<T> storage) {
        Objects.requireNonNull(storage, "storage");
        synchronized (lock) {
            if (readyStorage != null) {
                return;
            }
            ISearchStorage<?>[] current = partialShards;
            if (shard < 0 || shard >= current.length) {
                throw new IndexOutOfBoundsException("Invalid search index shard " + shard);
            }
            // The array is cloned before the write so that snapshots already taken keep the array
            // they captured.
            ISearchStorage<?>[] next = current.clone();
            next[shard] = storage;
            partialShards = next;
        }
    }

    /**
     * Reads the volatile array without taking the lock. After complete() the array is empty, so
     * this returns 0.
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
     * Releases waiters without setting a storage, so queries keep using the fallback data. Any
     * later complete() call is then ignored.
     */
    void finishWithoutIndex() {
        this.readyLatch.countDown();
    }

    void awaitReady() throws InterruptedException {
        this.readyLatch.await();
    }

    boolean hasBuiltIndex() {
        return this.readyStorage != null;
    }

    @Override
    public void getSearchResults(String searchText, Consumer<Collection<T>> results) {
        getSearchResults(searchText, results, true);
    }

    /**
     * Ignores published shards and answers only from source strings, fallback arrays and late
     * entries.
     */
    void getSearchResultsWithoutPartialIndexes(String searchText, Consumer<Collection<T>> results) {
        getSearchResults(searchText, results, false);
    }

    /**
     * Reads the volatile field first as a fast path, then checks again under the lock and copies
     * the state into a Snapshot. The scan runs outside the lock, so puts and shard publishing are
     * not blocked during a query.
     */
    private void getSearchResults(String searchText, Consumer<Collection<T>> results, boolean includePublishedShards) {
        Objects.requireNonNull(searchText, "query");
        Objects.requireNonNull(results, "consumer");
        ISearchStorage<T> ready = this.readyStorage;
        if (ready != null) {
            ready.getSearchResults(searchText, results);
            return;
        }
        Snapshot<T> snapshot;
        synchronized (lock) {
            ready = readyStorage;
            if (ready != null) {
                snapshot = null;
            } else {
                snapshot = new Snapshot<>(snapshotKeys, snapshotValues, snapshotSizes, partialShards, List.copyOf(pendingEntries), sourcePrefix, sourceInfosByShard, modNameStrings, itemStackTagHelper, extractedStrings);
            }
        }
        if (ready != null) {
            ready.getSearchResults(searchText, results);
            return;
        }
        Set<T> matches = identitySet();
        // An empty query finds nothing, and because of the check further down, the consumer is not
        // called at all.
        if (!searchText.isEmpty()) {
            for (int shardIndex = 0; shardIndex < snapshot.keys().length; shardIndex++) {
                ISearchStorage<T> publishedShard = includePublishedShards
                        ? castStorage(snapshot.partialShards()[shardIndex])
                        : null;
                // Once a shard is published, it replaces both the source scan and the fallback
                // scan for that shard.
                if (publishedShard != null) {
                    publishedShard.getSearchResults(searchText, matches::addAll);
                    continue;
                }
                // Both the source strings and the fallback arrays are scanned for an unpublished
                // shard. Matches go into one set, so an element found by both is added only once.
                if (snapshot.sourcePrefix() != null) {
                    searchSource(snapshot.sourcePrefix(), snapshot.sourceInfosByShard().get(shardIndex), snapshot.modNameStrings(), snapshot.itemStackTagHelper(), snapshot.extractedStrings(), searchText, matches);
                }
                String[] shardKeys = snapshot.keys()[shardIndex];
                Object[] shardValues = snapshot.values()[shardIndex];
                for (int i = 0; i < snapshot.sizes()[shardIndex]; i++) {
                    // The match is a plain substring test; for example, the query "ron" matches
                    // the key "iron ingot".
                    if (shardKeys[i].contains(searchText)) {
                        addIdentity(matches, shardValues[i]);
                    }
                }
            }
            for (PendingEntry<T> entry : snapshot.pendingEntries()) {
                if (entry.key().contains(searchText)) {
                    matches.add(entry.value());
                }
            }
        }
        // The consumer is called only when there is at least one match, unlike getAllElements,
        // which always calls it.
        if (!matches.isEmpty()) {
            results.accept(matches);
        }
    }

    @Override
    public void getAllElements(Consumer<Collection<T>> results) {
        Objects.requireNonNull(results, "consumer");
        ISearchStorage<T> ready = this.readyStorage;
        if (ready != null) {
            ready.getAllElements(results);
            return;
        }
        Snapshot<T> snapshot;
        synchronized (lock) {
            ready = this.readyStorage;
            if (ready != null) {
                snapshot = null;
            } else {
                snapshot = new Snapshot<>(snapshotKeys, snapshotValues, snapshotSizes, partialShards, List.copyOf(pendingEntries), sourcePrefix, sourceInfosByShard, modNameStrings, itemStackTagHelper, extractedStrings);
            }
        }
        if (ready != null) {
            ready.getAllElements(results);
            return;
        }
        Set<T> elements = identitySet();
        for (int shardIndex = 0; shardIndex < snapshot.values().length; shardIndex++) {
            // Published shards are always used here; no variant of this method skips them.
            ISearchStorage<T> partialShard = castStorage(snapshot.partialShards()[shardIndex]);
            if (partialShard != null) {
                partialShard.getAllElements(elements::addAll);
                continue;
            }
            if (snapshot.sourcePrefix() != null) {
                addSourceElements(snapshot.sourcePrefix(), snapshot.sourceInfosByShard().get(shardIndex), snapshot.modNameStrings(), snapshot.itemStackTagHelper(), snapshot.extractedStrings(), elements);
            }
            Object[] shardValues = snapshot.values()[shardIndex];
            for (int i = 0; i < snapshot.sizes()[shardIndex]; i++) {
                addIdentity(elements, shardValues[i]);
            }
        }
        for (PendingEntry<T> entry : snapshot.pendingEntries()) {
            elements.add(entry.value());
        }
        // The consumer is called even when the set is empty.
        results.accept(elements);
    }

    @Override
    public void put(String searchText, T element) {
        Objects.requireNonNull(searchText, "key");
        Objects.requireNonNull(element, "value");
        // The put runs under the lock so that it cannot fall between the replay in complete() and
        // the setting of readyStorage and be lost.
        synchronized (lock) {
            ISearchStorage<T> ready = this.readyStorage;
            if (ready == null) {
                this.pendingEntries.add(new PendingEntry<>(searchText, element));
            } else {
                ready.put(searchText, element);
            }
        }
    }

    @Override
    public String statistics() {
        ISearchStorage<T> ready = this.readyStorage;
        if (ready != null) {
            return ready.statistics();
        }
        // While building, the result reports the shard count and the number of late entries.
        synchronized (lock) {
            ready = readyStorage;
            return ready == null
                    ? "building shards=" + snapshotKeys.length + " lateEntries=" + pendingEntries.size()
                    : ready.statistics();
        }
    }

    private static <T> Set<T> identitySet() {
        return new IdentityArraySet<>();
    }

    /**
     * An info matches when any one of its cached strings, after trimming, contains the query. The
     * break stops at the first hit, so each info is added at most once per shard.
     */
    private static <T> void searchSource(PrefixInfo<IListElementInfo<?>, IListElement<?>> sourcePrefix, List<IListElementInfo<?>> sourceInfos, java.util.Map<SearchIndexBuilder.ModSearchKey, List<String>> modNameStrings, mezz.jei.api.ingredients.IIngredientHelper<ItemStack> itemStackTagHelper, java.util.Map<IListElementInfo<?>, java.util.List<String>> extractedStrings, String searchText, Set<T> matches) {
        for (IListElementInfo<?> info : sourceInfos) {
            for (String string : cachedStrings(sourcePrefix, info, modNameStrings, itemStackTagHelper, extractedStrings)) {
                if (string.trim().contains(searchText)) {
                    addIdentity(matches, info.getElement());
                    break;
                }
            }
        }
    }

    /**
     * An info is counted as an element only if at least one of its strings is non-blank.
     */
    private static <T> void addSourceElements(PrefixInfo<IListElementInfo<?>, IListElement<?>> sourcePrefix, List<IListElementInfo<?>> sourceInfos, java.util.Map<SearchIndexBuilder.ModSearchKey, List<String>> modNameStrings, mezz.jei.api.ingredients.IIngredientHelper<ItemStack> itemStackTagHelper, java.util.Map<IListElementInfo<?>, java.util.List<String>> extractedStrings, Set<T> elements) {
        for (IListElementInfo<?> info : sourceInfos) {
            for (String string : cachedStrings(sourcePrefix, info, modNameStrings, itemStackTagHelper, extractedStrings)) {
                if (!string.trim().isEmpty()) {
                    addIdentity(elements, info.getElement());
                    break;
                }
            }
        }
    }

    /**
     * Reads the live fields rather than a Snapshot.
     */
    java.util.Collection<String> sourceStrings(IListElementInfo<?> info) {
        return cachedStrings(sourcePrefix, info, modNameStrings, itemStackTagHelper, extractedStrings);
    }

    private static java.util.List<String> cachedStrings(PrefixInfo<IListElementInfo<?>, IListElement<?>> sourcePrefix, IListElementInfo<?> info, java.util.Map<SearchIndexBuilder.ModSearchKey, List<String>> modNameStrings, mezz.jei.api.ingredients.IIngredientHelper<net.minecraft.world.item.ItemStack> itemStackTagHelper, java.util.Map<IListElementInfo<?>, java.util.List<String>> extractedStrings) {
        // computeIfAbsent runs under the map's own monitor, so an info's strings are extracted at
        // most once even across threads. Concurrent lookups wait while an extraction is running.
        synchronized (extractedStrings) {
            return extractedStrings.computeIfAbsent(info, entry -> java.util.List.copyOf(org.galderen.jeirewired.fabric262.shared.jeirewired.SearchIndexBuilder.sourceStrings(sourcePrefix, entry, modNameStrings, itemStackTagHelper)));
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> ISearchStorage<T> castStorage(ISearchStorage<?> storage) {
        // Shards are stored as wildcard storages. This cast restores the element type that
        // publishShard received.
        return (ISearchStorage<T>) storage;
    }

    @SuppressWarnings("unchecked")
    private static <T> void addIdentity(Set<T> matches, Object element) {
        matches.add((T) element);
    }

    private record PendingEntry<T>(String key, T value) {
    }

    /**
     * Holds the references read under the lock. Only pendingEntries is copied; the arrays are
     * shared with the storage.
     */
    private record Snapshot<T>(
            String[][] keys,
            Object[][] values,
            int[] sizes,
            ISearchStorage<?>[] partialShards,
            List<PendingEntry<T>> pendingEntries,
            PrefixInfo<IListElementInfo<?>, IListElement<?>> sourcePrefix,
            List<List<IListElementInfo<?>>> sourceInfosByShard,
            java.util.Map<SearchIndexBuilder.ModSearchKey, List<String>> modNameStrings,
            mezz.jei.api.ingredients.IIngredientHelper<ItemStack> itemStackTagHelper,
            java.util.Map<IListElementInfo<?>, java.util.List<String>> extractedStrings
    ) {
    }
}
