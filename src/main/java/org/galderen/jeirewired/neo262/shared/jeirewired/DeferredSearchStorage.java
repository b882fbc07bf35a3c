/*
 * Answers search queries before the full index is built, then hands everything to the built index
 * once complete() supplies it. Until then, each query takes a snapshot under the lock and combines
 * three sources. Those are the shard storages published so far, a linear scan of per-shard
 * fallback key/value arrays and source element strings, and entries that arrived through put.
 * complete() replays those late entries into the built storage, drops all build state and releases
 * the latch that awaitReady blocks on. finishWithoutIndex releases waiters without an index. Reads
 * first check the volatile readyStorage so the lock is skipped once the storage is ready.
 */
package org.galderen.jeirewired.neo262.shared.jeirewired;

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

import org.galderen.shared.jeirewired.IdentityArraySet;

final class DeferredSearchStorage<T> implements ISearchStorage<T> {
    private final Object lock = new Object();
    private final CountDownLatch readyLatch = new CountDownLatch(1);
    private final List<PendingEntry<T>> pendingEntries = new ArrayList<>();
    /**
     * Set only inside complete() under the lock; volatile so the lock-free fast paths in reads see
     * it without synchronizing.
     */
    private volatile ISearchStorage<T> readyStorage;
    /**
     * Replaced wholesale rather than mutated, so readers that skip the lock always see a fully
     * written array.
     */
    private volatile ISearchStorage<?>[] partialShards;
    private PrefixInfo<IListElementInfo<?>, IListElement<?>> sourcePrefix;
    private List<List<IListElementInfo<?>>> sourceInfosByShard;
    private Map<SearchIndexBuilder.ModSearchKey, List<String>> modNameStrings;
    private IIngredientHelper<net.minecraft.world.item.ItemStack> itemStackTagHelper;
    private String[][] snapshotKeys;
    private Object[][] snapshotValues;
    private int[] snapshotSizes;
    /**
     * Shared with every snapshot, so queries that began before complete() keep a usable cache
     * after this field is cleared.
     */
    private Map<IListElementInfo<?>, List<String>> extractedStrings = Collections.synchronizedMap(new IdentityHashMap<>());

    /**
     * Without a source prefix, queries scan only the fallback arrays and published shards. The
     * shard count is keys.length, and each shard scans only its first valueCounts[shard] entries.
     */
    DeferredSearchStorage(String[][] keys, Object[][] values, int[] valueCounts) {
        this.snapshotKeys = keys;
        this.snapshotValues = values;
        this.snapshotSizes = valueCounts;
        this.partialShards = new ISearchStorage<?>[keys.length];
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
        IIngredientHelper<net.minecraft.world.item.ItemStack> itemStackTagHelper
    ) {
        // Allocates one empty slot per shard. A size of 0 keeps the null key and value arrays from
        // ever being read, so only source scanning and published shards produce results.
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
        IIngredientHelper<net.minecraft.world.item.ItemStack> itemStackTagHelper,
        String[][] fallbackKeys,
        Object[][] fallbackValues,
        int[] fallbackSizes
    ) {
        // All three fallback arrays are indexed by shard number alongside sourceInfosByShard, so
        // their lengths must match it.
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
        // List.copyOf copies only the outer list and rejects null shard lists; the inner lists are
        // still shared with the caller.
        this.sourceInfosByShard = List.copyOf(sourceInfosByShard);
        this.modNameStrings = modNameStrings;
        this.itemStackTagHelper = itemStackTagHelper;
    }

    /**
     * Only the first successful call takes effect. A call made after finishWithoutIndex has
     * already released the latch is ignored, leaving the storage without an index.
     */
    void complete(ISearchStorage<T> totalStorage) {
        Objects.requireNonNull(totalStorage, "storage");

        synchronized (lock) {
            if (readyStorage != null || readyLatch.getCount() == 0L) {
                return;
            }

            try {
                // Late entries are replayed before readyStorage is published, so no query can see
                // the built storage missing them. If a put throws, readyStorage stays null, the
                // pending entries are kept and the latch stays closed.
                for (PendingEntry<T> entry : pendingEntries) {
                    totalStorage.put(entry.key(), entry.value());
                }
                readyStorage = totalStorage;
                snapshotKeys = null;
                snapshotValues = null;
                snapshotSizes = null;
                sourcePrefix = null;
                sourceInfosByShard = null;
                modNameStrings = null;
                itemStackTagHelper = null;
                // An empty array rather than null, so publishedShardCount reports 0 after
                // completion instead of failing.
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
     * Ignored once the full storage is ready. Otherwise it clones the current array and swaps in
     * the new one. For example, publishing shard 2 of 4 yields a fresh array whose other three
     * slots keep their old values.
     */
    void publishShard(int shardIndex, ISearchStorage<T> shardStorage) {
        Objects.requireNonNull(shardStorage, "storage");
        synchronized (lock) {
            if (readyStorage != null) {
                return;
            }
            ISearchStorage<?>[] current = partialShards;
            if (shardIndex < 0 || shardIndex >= current.length) {
                throw new IndexOutOfBoundsException("Invalid search index shard " + shardIndex);
            }
            ISearchStorage<?>[] updated = current.clone();
            updated[shardIndex] = shardStorage;
            partialShards = updated;
        }
    }

    /**
     * Reads the volatile array once without the lock; copy-on-write guarantees the count comes
     * from one consistent array.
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
     * Releases awaitReady without installing a storage, so hasBuiltIndex stays false and queries
     * keep using the fallback paths.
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
    public void getSearchResults(String token, Consumer<Collection<T>> consumer) {
        getSearchResults(token, consumer, true);
    }

    void getSearchResultsWithoutPartialIndexes(String token, Consumer<Collection<T>> consumer) {
        getSearchResults(token, consumer, false);
    }

    /**
     * When allowPartialIndexes is false, published shards are skipped and every shard falls back
     * to the source scan and fallback arrays.
     */
    private void getSearchResults(
        String token,
        Consumer<Collection<T>> consumer,
        boolean allowPartialIndexes
    ) {
        Objects.requireNonNull(token, "query");
        Objects.requireNonNull(consumer, "consumer");

        ISearchStorage<T> ready = readyStorage;
        if (ready != null) {
            ready.getSearchResults(token, consumer);
            return;
        }

        Snapshot<T> snapshot;
        synchronized (lock) {
            ready = readyStorage;
            // The readyStorage check is repeated under the lock because complete() may have run
            // since the volatile read. Pending entries are copied because put keeps appending to
            // that list, while the other arrays are captured by reference.
            snapshot = ready == null ? new Snapshot<>(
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
            ) : null;
        }
        if (ready != null) {
            ready.getSearchResults(token, consumer);
            return;
        }

        // Until the full index is ready, use published shards or scan the shard sources directly.
        Set<T> matches = identitySet();
        // An empty token matches nothing, and then the consumer is never called.
        if (!token.isEmpty()) {
            for (int shard = 0; shard < snapshot.keys().length; shard++) {
                ISearchStorage<T> partial = allowPartialIndexes
                    ? castStorage(snapshot.partialShards()[shard])
                    : null;
                if (partial != null) {
                    partial.getSearchResults(token, matches::addAll);
                } else {
                    // A shard without a published storage searches both its source strings and its
                    // fallback arrays, so either one alone can produce hits.
                    if (snapshot.sourcePrefix() != null) {
                        searchSource(
                            snapshot.sourcePrefix(),
                            snapshot.sourceInfosByShard().get(shard),
                            snapshot.modNameStrings(),
                            snapshot.itemStackTagHelper(),
                            snapshot.extractedStrings(),
                            token,
                            matches
                        );
                    }
                    String[] keys = snapshot.keys()[shard];
                    Object[] values = snapshot.values()[shard];
                    // Matching is a plain case-sensitive substring test; the token "ore", for
                    // example, hits the key "iron_ore".
                    for (int index = 0; index < snapshot.sizes()[shard]; index++) {
                        if (keys[index].contains(token)) {
                            addIdentity(matches, values[index]);
                        }
                    }
                }
            }
            // Late entries are searched whether or not shard storages were used, because they
            // appear in no shard.
            for (PendingEntry<T> entry : snapshot.pendingEntries()) {
                if (entry.key().contains(token)) {
                    matches.add(entry.value());
                }
            }
        }
        // The consumer is called at most once, with the merged matches, and only when something
        // matched.
        if (!matches.isEmpty()) {
            consumer.accept(matches);
        }
    }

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
            snapshot = ready == null ? new Snapshot<>(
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
            ) : null;
        }
        if (ready != null) {
            ready.getAllElements(consumer);
            return;
        }

        // Unlike the search path, this always calls the consumer, even with an empty set.
        Set<T> values = identitySet();
        boolean hasActivePartialShards = true;
        for (int shard = 0; shard < snapshot.values().length; shard++) {
            ISearchStorage<T> partial = hasActivePartialShards ? castStorage(snapshot.partialShards()[shard]) : null;
            if (partial != null) {
                partial.getAllElements(values::addAll);
            } else {
                if (snapshot.sourcePrefix() != null) {
                    addSourceElements(
                        snapshot.sourcePrefix(),
                        snapshot.sourceInfosByShard().get(shard),
                        snapshot.modNameStrings(),
                        snapshot.itemStackTagHelper(),
                        snapshot.extractedStrings(),
                        values
                    );
                }
                Object[] shardValues = snapshot.values()[shard];
                for (int index = 0; index < snapshot.sizes()[shard]; index++) {
                    addIdentity(values, shardValues[index]);
                }
            }
        }
        for (PendingEntry<T> entry : snapshot.pendingEntries()) {
            values.add(entry.value());
        }
        consumer.accept(values);
    }

    /**
     * Runs under the lock, so an entry either lands in pendingEntries before complete() replays
     * them or goes straight to the built storage; it cannot fall between the two.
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
            // While building, the report gives the shard count and the number of late entries
            // waiting to be replayed.
            return ready == null
                ? "building shards=" + snapshotKeys.length + " lateEntries=" + pendingEntries.size()
                : ready.statistics();
        }
    }

    private record PendingEntry<T>(String key, T value) {}

    /**
     * Holds the references one query needs, taken together under the lock so they all come from
     * the same moment.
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
    ) {}

    private static <T> Set<T> identitySet() {
        return new IdentityArraySet<>();
    }

    @SuppressWarnings("unchecked")
    private static <T> void addIdentity(Set<T> values, Object value) {
        values.add((T) value);
    }

    @SuppressWarnings("unchecked")
    private static <T> ISearchStorage<T> castStorage(ISearchStorage<?> storage) {
        return (ISearchStorage<T>) storage;
    }

    private static <T> void searchSource(
        PrefixInfo<IListElementInfo<?>, IListElement<?>> sourcePrefix,
        List<IListElementInfo<?>> source,
        Map<SearchIndexBuilder.ModSearchKey, List<String>> modNameStrings,
        IIngredientHelper<net.minecraft.world.item.ItemStack> itemStackTagHelper,
        Map<IListElementInfo<?>, List<String>> stringCache,
        String token,
        Set<T> matches
    ) {
        for (IListElementInfo<?> info : source) {
            for (String key : cachedStrings(sourcePrefix, info, modNameStrings, itemStackTagHelper, stringCache)) {
                // Keys are trimmed before matching. The break adds each element at most once, even
                // when several of its strings match.
                if (key.trim().contains(token)) {
                    addIdentity(matches, info.getElement());
                    break;
                }
            }
        }
    }

    /**
     * Adds an element only if at least one of its strings is non-blank after trimming.
     */
    private static <T> void addSourceElements(
        PrefixInfo<IListElementInfo<?>, IListElement<?>> sourcePrefix,
        List<IListElementInfo<?>> source,
        Map<SearchIndexBuilder.ModSearchKey, List<String>> modNameStrings,
        IIngredientHelper<net.minecraft.world.item.ItemStack> itemStackTagHelper,
        Map<IListElementInfo<?>, List<String>> stringCache,
        Set<T> values
    ) {
        for (IListElementInfo<?> info : source) {
            for (String key : cachedStrings(sourcePrefix, info, modNameStrings, itemStackTagHelper, stringCache)) {
                if (!key.trim().isEmpty()) {
                    addIdentity(values, info.getElement());
                    break;
                }
            }
        }
    }

    /**
     * Reads the instance fields directly, so this must be called before complete(), which clears
     * them.
     */
    Collection<String> sourceStrings(IListElementInfo<?> info) {
        return cachedStrings(sourcePrefix, info, modNameStrings, itemStackTagHelper, extractedStrings);
    }

    private static java.util.List<String> cachedStrings(
        PrefixInfo<IListElementInfo<?>, IListElement<?>> sourcePrefix,
        IListElementInfo<?> info,
        Map<SearchIndexBuilder.ModSearchKey, List<String>> modNameStrings,
        IIngredientHelper<net.minecraft.world.item.ItemStack> itemStackTagHelper,
        Map<IListElementInfo<?>, List<String>> stringCache
    ) {
        // The lock spans the whole computeIfAbsent, so each info's strings are built once, even
        // under concurrent queries. Each cached value is an immutable copy.
        synchronized (stringCache) {
            return stringCache.computeIfAbsent(
                info,
                element -> java.util.List.copyOf(SearchIndexBuilder.sourceStrings(
                    sourcePrefix,
                    element,
                    modNameStrings,
                    itemStackTagHelper
                ))
            );
        }
    }

}
