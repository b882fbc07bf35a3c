/*
 * Serves searches and element listings for an ingredient list while its full search index is still
 * being built, then passes every call to the finished storage. Until complete runs, a query merges
 * results from per-shard storages published by publishShard, a scan of each other shard's source
 * strings and fallback key/value arrays, and entries queued by put. All of these are read from a
 * Snapshot taken under the lock and searched outside it. complete replays the queued entries into
 * the final storage, drops the building state and releases awaitReady. finishWithoutIndex releases
 * awaitReady while queries keep using the building state.
 */
package org.galderen.jeirewired.neo2612.shared.jeirewired;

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
     * Guards every change to the building state and the switch to readyStorage, so a put either
     * lands in pendingEntries before complete replays them or goes straight to the finished
     * storage.
     */
    private final Object lock = new Object();
    /**
     * Counted down once, by complete or finishWithoutIndex; after that awaitReady returns and
     * complete ignores any further storage.
     */
    private final CountDownLatch readyLatch = new CountDownLatch(1);
    /**
     * Entries put while building, in arrival order; copied into each Snapshot and replayed by
     * complete.
     */
    private final List<PendingEntry<T>> pendingEntries = new ArrayList<>();

    /**
     * Volatile so the unlocked fast paths see the finished storage without taking the lock; null
     * means the index is still building.
     */
    private volatile ISearchStorage<T> readyStorage;
    /**
     * Replaced, never edited in place, by publishShard, so an array captured in a Snapshot or
     * iterated by publishedShardCount does not change under the reader. A null slot means that
     * shard falls back to scanning.
     */
    private volatile ISearchStorage<?>[] partialShards;
    private PrefixInfo<IListElementInfo<?>, IListElement<?>> sourcePrefix;
    private List<List<IListElementInfo<?>>> sourceInfosByShard;
    private Map<SearchIndexBuilder.ModSearchKey, List<String>> modNameStrings;
    private IIngredientHelper<ItemStack> itemStackTagHelper;
    /**
     * Per-shard fallback index: for i below snapshotSizes[s], snapshotKeys[s][i] is matched
     * against the query and snapshotValues[s][i] is the element added on a match.
     */
    private String[][] snapshotKeys;
    private Object[][] snapshotValues;
    private int[] snapshotSizes;
    /**
     * Per-element cache of extracted source strings, keyed by identity and shared by every
     * Snapshot so each list is built at most once; complete sets it to null.
     */
    private Map<IListElementInfo<?>, List<String>> extractedStrings =
            Collections.synchronizedMap(new IdentityHashMap<>());

    /**
     * Builds a storage backed only by the given fallback arrays, with no source scan; the arrays
     * are indexed by shard and keys.length sets the shard count.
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

    /**
     * Leaves the fallback inner arrays null with size zero, so the fallback loop never reads them
     * and each unpublished shard is answered only from its source strings.
     */
    DeferredSearchStorage(PrefixInfo<IListElementInfo<?>, IListElement<?>> sourcePrefix,
                          List<List<IListElementInfo<?>>> sourceInfosByShard,
                          Map<SearchIndexBuilder.ModSearchKey, List<String>> modNameStrings,
                          IIngredientHelper<ItemStack> itemStackTagHelper) {
        this(sourcePrefix, sourceInfosByShard, modNameStrings, itemStackTagHelper,
                new String[sourceInfosByShard.size()][], new Object[sourceInfosByShard.size()][],
                new int[sourceInfosByShard.size()]);
    }

    DeferredSearchStorage(PrefixInfo<IListElementInfo<?>, IListElement<?>> sourcePrefix,
                          List<List<IListElementInfo<?>>> sourceInfosByShard,
                          Map<SearchIndexBuilder.ModSearchKey, List<String>> modNameStrings,
                          IIngredientHelper<ItemStack> itemStackTagHelper,
                          String[][] fallbackKeys, Object[][] fallbackValues, int[] fallbackSizes) {
        // Every per-shard array needs one slot per source shard, because queries index all of them
        // with the same shard number.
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
        // Copies only the outer list; the per-shard lists are still the caller's.
        this.sourceInfosByShard = List.copyOf(sourceInfosByShard);
        this.modNameStrings = modNameStrings;
        this.itemStackTagHelper = itemStackTagHelper;
    }

    /**
     * Installs the finished storage once. The call is ignored if a storage is already installed or
     * if finishWithoutIndex has already released the latch.
     */
    void complete(ISearchStorage<T> storage) {
        Objects.requireNonNull(storage, "storage");
        synchronized (lock) {
            if (readyStorage != null || readyLatch.getCount() == 0L) {
                return;
            }
            // If replaying a queued entry throws, readyStorage stays null, the building state and
            // queue are kept and the latch stays closed, so waiters keep waiting and a later call
            // can try again.
            try {
                for (PendingEntry<T> entry : pendingEntries) {
                    storage.put(entry.key(), entry.value());
                }
                // Set only after the replay, so a lock-free reader never sees the storage before
                // it holds the late entries.
                readyStorage = storage;
                // Drops the building state so it can be collected; later calls all take the
                // readyStorage path.
                snapshotKeys = null;
                snapshotValues = null;
                snapshotSizes = null;
                sourcePrefix = null;
                sourceInfosByShard = null;
                modNameStrings = null;
                itemStackTagHelper = null;
                partialShards = new ISearchStorage[0];
                pendingEntries.clear();
                extractedStrings = null;
            } finally {
                // Releases waiters only when the storage was installed.
                if (readyStorage != null) {
                    readyLatch.countDown();
                }
            }
        }
    }

    /**
     * Makes one shard's finished storage answer that shard's part of later queries. It is ignored
     * once the full storage is installed, and it throws for a shard number outside 0 to the shard
     * count minus one.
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
            // Copy-on-write: readers holding the old array keep a stable view.
            ISearchStorage<?>[] updated = current.clone();
            updated[shard] = storage;
            partialShards = updated;
        }
    }

    /**
     * Reads the volatile array once without locking; after complete the array is empty, so the
     * count drops to 0.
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
     * Releases awaitReady without installing a storage: hasBuiltIndex stays false, queries keep
     * using the fallback paths, and a later complete is ignored.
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
    public void getSearchResults(String search, Consumer<Collection<T>> consumer) {
        getSearchResults(search, consumer, true);
    }

    /**
     * Runs the same query but ignores published shard storages, so every shard is answered from
     * its source strings and fallback arrays.
     */
    void getSearchResultsWithoutPartialIndexes(String search, Consumer<Collection<T>> consumer) {
        getSearchResults(search, consumer, false);
    }

    private void getSearchResults(String search, Consumer<Collection<T>> consumer, boolean usePartialIndex) {
        Objects.requireNonNull(search, "query");
        Objects.requireNonNull(consumer, "consumer");
        // Lock-free fast path; the check is repeated under the lock because complete may finish in
        // between.
        ISearchStorage<T> ready = readyStorage;
        if (ready != null) {
            ready.getSearchResults(search, consumer);
            return;
        }
        Snapshot<T> snapshot;
        synchronized (lock) {
            ready = readyStorage;
            if (ready != null) {
                snapshot = null;
            } else {
                // Captures references to the building state and a copy of the queue, so the scan
                // below can run outside the lock even if complete nulls these fields meanwhile.
                snapshot = new Snapshot<>(snapshotKeys, snapshotValues, snapshotSizes, partialShards,
                        List.copyOf(pendingEntries),
                        sourcePrefix, sourceInfosByShard, modNameStrings, itemStackTagHelper, extractedStrings);
            }
        }
        if (ready != null) {
            ready.getSearchResults(search, consumer);
            return;
        }
        // Identity set, so an element found through several shards, strings or queued entries is
        // passed on once.
        Set<T> results = identitySet();
        // An empty query matches nothing, and the consumer is then not called at all.
        if (!search.isEmpty()) {
            for (int shard = 0; shard < snapshot.keys().length; shard++) {
                // A published shard storage replaces both the source scan and the fallback arrays
                // for that shard.
                ISearchStorage<T> partial = usePartialIndex ? castStorage(snapshot.partialShards()[shard]) : null;
                if (partial != null) {
                    partial.getSearchResults(search, results::addAll);
                    continue;
                }
                // Source strings are scanned only when a source was given; with the keys-only
                // constructor only the fallback arrays are used.
                if (snapshot.sourcePrefix() != null) {
                    searchSource(snapshot.sourcePrefix(), snapshot.sourceInfosByShard().get(shard),
                            snapshot.modNameStrings(), snapshot.itemStackTagHelper(), snapshot.extractedStrings(), search, results);
                }
                String[] keys = snapshot.keys()[shard];
                Object[] values = snapshot.values()[shard];
                // Matching is a case-sensitive substring test: the key "iron ingot" matches
                // "ingot" but not "Ingot".
                for (int i = 0; i < snapshot.sizes()[shard]; i++) {
                    if (keys[i].contains(search)) {
                        addIdentity(results, values[i]);
                    }
                }
            }
            for (PendingEntry<T> entry : snapshot.pendingEntries()) {
                if (entry.key().contains(search)) {
                    results.add(entry.value());
                }
            }
        }
        // Unlike getAllElements, nothing is delivered when there are no matches.
        if (!results.isEmpty()) {
            consumer.accept(results);
        }
    }

    /**
     * Lists every element by the same shard rules as search, except that published shard storages
     * are always used and the consumer is always called, even with an empty set.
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
                snapshot = new Snapshot<>(snapshotKeys, snapshotValues, snapshotSizes, partialShards,
                        List.copyOf(pendingEntries),
                        sourcePrefix, sourceInfosByShard, modNameStrings, itemStackTagHelper, extractedStrings);
            }
        }
        if (ready != null) {
            ready.getAllElements(consumer);
            return;
        }
        Set<T> elements = identitySet();
        for (int shard = 0; shard < snapshot.values().length; shard++) {
            ISearchStorage<T> partial = castStorage(snapshot.partialShards()[shard]);
            if (partial != null) {
                partial.getAllElements(elements::addAll);
                continue;
            }
            if (snapshot.sourcePrefix() != null) {
                addSourceElements(snapshot.sourcePrefix(), snapshot.sourceInfosByShard().get(shard),
                        snapshot.modNameStrings(), snapshot.itemStackTagHelper(), snapshot.extractedStrings(), elements);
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
     * Queues the entry while building and forwards it once ready, both under the lock, so
     * complete's replay cannot miss an entry added during the switch.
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

    /**
     * While building, reports the shard count and how many entries put has queued.
     */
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
        return new IdentityArraySet<>();
    }

    /**
     * Adds an element when any of its trimmed source strings contains the query; the inner loop
     * stops at the first match.
     */
    private static <T> void searchSource(PrefixInfo<IListElementInfo<?>, IListElement<?>> sourcePrefix,
                                         List<IListElementInfo<?>> infos,
                                         Map<SearchIndexBuilder.ModSearchKey, List<String>> modNameStrings,
                                         IIngredientHelper<ItemStack> itemStackTagHelper,
                                         Map<IListElementInfo<?>, List<String>> extractedStrings,
                                         String search, Set<T> results) {
        for (IListElementInfo<?> info : infos) {
            for (String string : cachedStrings(sourcePrefix, info, modNameStrings, itemStackTagHelper, extractedStrings)) {
                if (string.trim().contains(search)) {
                    addIdentity(results, info.getElement());
                    break;
                }
            }
        }
    }

    /**
     * Adds an element only if at least one of its source strings is not blank, so elements with no
     * searchable text are left out of the listing.
     */
    private static <T> void addSourceElements(PrefixInfo<IListElementInfo<?>, IListElement<?>> sourcePrefix,
                                              List<IListElementInfo<?>> infos,
                                              Map<SearchIndexBuilder.ModSearchKey, List<String>> modNameStrings,
                                              IIngredientHelper<ItemStack> itemStackTagHelper,
                                              Map<IListElementInfo<?>, List<String>> extractedStrings,
                                              Set<T> results) {
        for (IListElementInfo<?> info : infos) {
            for (String string : cachedStrings(sourcePrefix, info, modNameStrings, itemStackTagHelper, extractedStrings)) {
                if (!string.trim().isEmpty()) {
                    addIdentity(results, info.getElement());
                    break;
                }
            }
        }
    }

    /**
     * Returns the cached source strings for one element, using the storage's current source
     * settings and cache.
     */
    Collection<String> sourceStrings(IListElementInfo<?> info) {
        return cachedStrings(sourcePrefix, info, modNameStrings, itemStackTagHelper, extractedStrings);
    }

    /**
     * Locks the synchronized map itself so the lookup and the extraction happen as one step; each
     * element's strings are extracted once, copied into an immutable list and reused by later
     * queries.
     */
    private static List<String> cachedStrings(PrefixInfo<IListElementInfo<?>, IListElement<?>> sourcePrefix,
                                              IListElementInfo<?> info,
                                              Map<SearchIndexBuilder.ModSearchKey, List<String>> modNameStrings,
                                              IIngredientHelper<ItemStack> itemStackTagHelper,
                                              Map<IListElementInfo<?>, List<String>> extractedStrings) {
        synchronized (extractedStrings) {
            return extractedStrings.computeIfAbsent(info,
                    cached -> List.copyOf(SearchIndexBuilder.sourceStrings(sourcePrefix, cached,
                            modNameStrings, itemStackTagHelper)));
        }
    }

    /**
     * The array holds wildcard-typed storages, but publishShard only stores ISearchStorage<T>
     * values.
     */
    @SuppressWarnings("unchecked")
    private static <T> ISearchStorage<T> castStorage(ISearchStorage<?> storage) {
        return (ISearchStorage<T>) storage;
    }

    /**
     * Unchecked cast of fallback values and source elements to the result type; nothing is checked
     * at run time.
     */
    @SuppressWarnings("unchecked")
    private static <T> void addIdentity(Set<T> results, Object value) {
        results.add((T) value);
    }

    /**
     * A key and value received through put while building.
     */
    private record PendingEntry<T>(String key, T value) {
    }

    /**
     * The building state captured under the lock for one query; extractedStrings is the shared
     * cache, not a copy.
     */
    private record Snapshot<T>(String[][] keys, Object[][] values, int[] sizes, ISearchStorage<?>[] partialShards,
                               List<PendingEntry<T>> pendingEntries,
                               PrefixInfo<IListElementInfo<?>, IListElement<?>> sourcePrefix,
                               List<List<IListElementInfo<?>>> sourceInfosByShard,
                               Map<SearchIndexBuilder.ModSearchKey, List<String>> modNameStrings,
                               IIngredientHelper<ItemStack> itemStackTagHelper,
                               Map<IListElementInfo<?>, List<String>> extractedStrings) {
    }
}
