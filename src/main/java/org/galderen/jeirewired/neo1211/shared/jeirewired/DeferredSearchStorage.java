/*
 * Answers searches while the real search index is still being built. Until complete is called,
 * each query scans state copied under the lock into a Snapshot: per-shard fallback key/value
 * arrays, shard indexes published as they finish, and source element infos whose search strings
 * are extracted once and cached. Entries put during this phase are queued and replayed into the
 * finished storage before it becomes visible. After that, every call goes straight to the finished
 * storage. readyLatch lets other threads wait for completion, or for finishWithoutIndex when no
 * index will be installed.
 */
package org.galderen.jeirewired.neo1211.shared.jeirewired;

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

/**
 * Serves early searches from a complete snapshot while the real index is
 * built.  New entries are replayed before the completed index becomes visible.
 */
final class DeferredSearchStorage<T> implements ISearchStorage<T> {
    /**
     * Guards pendingEntries, the snapshot fields and the switch to readyStorage; searches copy
     * references under it and then scan outside it.
     */
    private final Object lock = new Object();
    /**
     * Opened once, either by complete after readyStorage is set or by finishWithoutIndex.
     */
    private final CountDownLatch readyLatch = new CountDownLatch(1);
    private final List<PendingEntry<T>> pendingEntries = new ArrayList<>();
    /**
     * Volatile so the search paths can check it without locking; once it is non-null, every
     * operation delegates to it.
     */
    private volatile ISearchStorage<T> readyStorage;
    /**
     * Copy-on-write array with one slot per shard, null until publishShard installs that shard's
     * index.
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
     * Identity-keyed cache of extracted strings per info, passed into every snapshot so an info's
     * strings are extracted once across all searches.
     */
    private Map<IListElementInfo<?>, List<String>> extractedStrings = Collections.synchronizedMap(new IdentityHashMap<>());

    /**
     * Snapshot-only form: sourcePrefix stays null, so only the arrays and published shards are
     * searched; sizes[s] is the number of used slots in keys[s] and values[s].
     */
    DeferredSearchStorage(String[][] snapshotKeys, Object[][] snapshotValues, int[] snapshotSizes) {
        this.snapshotKeys = snapshotKeys;
        this.snapshotValues = snapshotValues;
        this.snapshotSizes = snapshotSizes;
        this.partialShards = new ISearchStorage<?>[snapshotKeys.length];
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
                          IIngredientHelper<ItemStack> itemStackTagHelper) {
        // Without fallback data each shard gets a null key and value row and a size of zero, so
        // the array scans never index those rows.
        this(sourcePrefix, sourceInfosByShard, modNameStrings, itemStackTagHelper,
                new String[sourceInfosByShard.size()][],
                new Object[sourceInfosByShard.size()][],
                new int[sourceInfosByShard.size()]);
    }

    DeferredSearchStorage(PrefixInfo<IListElementInfo<?>, IListElement<?>> sourcePrefix,
                          List<List<IListElementInfo<?>>> sourceInfosByShard,
                          Map<SearchIndexBuilder.ModSearchKey, List<String>> modNameStrings,
                          IIngredientHelper<ItemStack> itemStackTagHelper,
                          String[][] fallbackKeys,
                          Object[][] fallbackValues,
                          int[] fallbackSizes) {
        // One fallback row per source shard is required because a single shard index addresses all
        // of these structures together.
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
        this.sourceInfosByShard = List.copyOf(sourceInfosByShard);
        this.modNameStrings = modNameStrings;
        this.itemStackTagHelper = itemStackTagHelper;
    }

    void complete(ISearchStorage<T> storage) {
        Objects.requireNonNull(storage, "storage");
        synchronized (lock) {
            // A zero latch count without readyStorage means finishWithoutIndex already ran; the
            // storage is then ignored and snapshot searching continues.
            if (this.readyStorage != null || this.readyLatch.getCount() == 0L) {
                return;
            }

            try {
                // Replaying before readyStorage is set keeps entries put during the build in the
                // real index; put takes the same lock, so no entry can arrive between the replay
                // and the switch.
                for (PendingEntry<T> entry : pendingEntries) {
                    storage.put(entry.key(), entry.value());
                }
                this.readyStorage = storage;
                // Drops the snapshot data so it can be collected; readers already holding a
                // Snapshot keep their own references.
                this.snapshotKeys = null;
                this.snapshotValues = null;
                this.snapshotSizes = null;
                this.sourcePrefix = null;
                this.sourceInfosByShard = null;
                this.modNameStrings = null;
                this.itemStackTagHelper = null;
                this.partialShards = new ISearchStorage<?>[0];
                pendingEntries.clear();
                this.extractedStrings = null;
            } finally {
                // If a replayed put throws, readyStorage stays null, the latch stays closed and
                // the pending list is kept, so searches keep using the snapshot.
                if (readyStorage != null) {
                    readyLatch.countDown();
                }
            }
        }
    }

    void publishShard(int shardIndex, ISearchStorage<T> storage) {
        Objects.requireNonNull(storage, "storage");
        synchronized (lock) {
            if (readyStorage != null) {
                return;
            }
            ISearchStorage<?>[] current = this.partialShards;
            if (shardIndex < 0 || shardIndex >= current.length) {
                throw new IndexOutOfBoundsException("Invalid search index shard " + shardIndex);
            }
            // Cloning rather than writing in place leaves any array already captured by a Snapshot
            // unchanged during its scan.
            ISearchStorage<?>[] next = current.clone();
            next[shardIndex] = storage;
            this.partialShards = next;
        }
    }

    /**
     * Reads the volatile array without the lock, so the count can be stale by a concurrent
     * publish; after complete it is zero.
     */
    int publishedShardCount() {
        int count = 0;
        for (ISearchStorage<?> shard : this.partialShards) {
            if (shard != null) {
                count++;
            }
        }
        return count;
    }

    /**
     * Releases waiters without installing a storage; a later complete then returns at once.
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
     * Checks readyStorage once without the lock, then again under it, because complete may run in
     * between; only the second read is paired with the Snapshot taken under the same lock.
     */
    private void getSearchResults(String token, Consumer<Collection<T>> consumer, boolean usePartialIndexes) {
        Objects.requireNonNull(token, "query");
        Objects.requireNonNull(consumer, "consumer");
        ISearchStorage<T> storage = readyStorage;
        if (storage != null) {
            storage.getSearchResults(token, consumer);
            return;
        }
        final Snapshot<T> snapshot;
        synchronized (lock) {
            storage = readyStorage;
            if (storage != null) {
                snapshot = null;
            } else {
                snapshot = new Snapshot<>(snapshotKeys, snapshotValues, snapshotSizes,
                        partialShards, List.copyOf(pendingEntries), sourcePrefix,
                        sourceInfosByShard, modNameStrings, itemStackTagHelper, extractedStrings);
            }
        }
        if (storage != null) {
            storage.getSearchResults(token, consumer);
            return;
        }
        Set<T> results = identitySet();
        // An empty token matches nothing, and since the set stays empty the consumer is not
        // called.
        if (!token.isEmpty()) {
            for (int shard = 0; shard < snapshot.keys().length; shard++) {
                // When usePartialIndexes is false, every shard falls through to the source scan
                // and the fallback arrays even if its index is published.
                ISearchStorage<T> indexed = usePartialIndexes
                        ? castStorage(snapshot.partialShards()[shard])
                        : null;
                // A published shard index replaces both the source scan and the fallback arrays
                // for that shard.
                if (indexed != null) {
                    indexed.getSearchResults(token, results::addAll);
                    continue;
                }

                if (snapshot.sourcePrefix() != null) {
                    searchSource(snapshot.sourcePrefix(), snapshot.sourceInfosByShard().get(shard),
                            snapshot.modNameStrings(), snapshot.itemStackTagHelper(),
                            snapshot.extractedStrings(), token, results);
                }

                String[] keys = snapshot.keys()[shard];
                Object[] values = snapshot.values()[shard];
                // Plain substring test: token "ron" matches the key "iron ingot". The identity set
                // keeps an element found through several keys only once.
                for (int i = 0; i < snapshot.sizes()[shard]; i++) {
                    if (keys[i].contains(token)) {
                        addIdentity(results, values[i]);
                    }
                }
            }
            // Late entries are matched the same way after all shards, since they are in no shard.
            for (PendingEntry<T> entry : snapshot.pendingEntries()) {
                if (entry.key().contains(token)) {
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
        Objects.requireNonNull(consumer, "consumer");
        ISearchStorage<T> storage = readyStorage;
        if (storage != null) {
            storage.getAllElements(consumer);
            return;
        }
        final Snapshot<T> snapshot;
        synchronized (lock) {
            storage = readyStorage;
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
        // Unlike the search path, the consumer is always called here, even with an empty set.
        Set<T> values = identitySet();
        for (int shard = 0; shard < snapshot.values().length; shard++) {
            ISearchStorage<T> indexed = castStorage(snapshot.partialShards()[shard]);
            if (indexed != null) {
                indexed.getAllElements(values::addAll);
                continue;
            }

            if (snapshot.sourcePrefix() != null) {
                addSourceElements(snapshot.sourcePrefix(), snapshot.sourceInfosByShard().get(shard),
                        snapshot.modNameStrings(), snapshot.itemStackTagHelper(),
                        snapshot.extractedStrings(), values);
            }

            Object[] shardValues = snapshot.values()[shard];
            for (int i = 0; i < snapshot.sizes()[shard]; i++) {
                addIdentity(values, shardValues[i]);
            }
        }
        for (PendingEntry<T> entry : snapshot.pendingEntries()) {
            values.add(entry.value());
        }
        consumer.accept(values);
    }

    @Override
    public void put(String key, T value) {
        Objects.requireNonNull(key, "key");
        Objects.requireNonNull(value, "value");
        // Holding the lock means a put lands either in the pending list before the replay or
        // directly in the finished storage, never in between.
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
            // Before completion, reports the shard count and how many entries are waiting to be
            // replayed.
            return storage != null
                    ? storage.statistics()
                    : "building shards=" + snapshotKeys.length + " lateEntries=" + pendingEntries.size();
        }
    }

    private static <T> Set<T> identitySet() {
        return new IdentityArraySet<>();
    }

    private static <T> void searchSource(
            PrefixInfo<IListElementInfo<?>, IListElement<?>> sourcePrefix,
            List<IListElementInfo<?>> sourceInfos,
            Map<SearchIndexBuilder.ModSearchKey, List<String>> modNames,
            IIngredientHelper<ItemStack> itemStackTagHelper,
            Map<IListElementInfo<?>, List<String>> cache,
            String token,
            Set<T> values
    ) {
        for (IListElementInfo<?> info : sourceInfos) {
            for (String raw : cachedStrings(sourcePrefix, info, modNames, itemStackTagHelper, cache)) {
                // Strings are trimmed before matching; the first match adds the element and stops
                // scanning that info's strings.
                String string = raw.trim();
                if (string.contains(token)) {
                    addIdentity(values, info.getElement());
                    break;
                }
            }
        }
    }

    private static <T> void addSourceElements(
            PrefixInfo<IListElementInfo<?>, IListElement<?>> sourcePrefix,
            List<IListElementInfo<?>> sourceInfos,
            Map<SearchIndexBuilder.ModSearchKey, List<String>> modNames,
            IIngredientHelper<ItemStack> itemStackTagHelper,
            Map<IListElementInfo<?>, List<String>> cache,
            Set<T> values
    ) {
        for (IListElementInfo<?> info : sourceInfos) {
            for (String raw : cachedStrings(sourcePrefix, info, modNames, itemStackTagHelper, cache)) {
                String string = raw.trim();
                // An info is listed only if at least one of its strings is non-blank after
                // trimming, so infos with no usable strings are left out.
                if (!string.isEmpty()) {
                    addIdentity(values, info.getElement());
                    break;
                }
            }
        }
    }

    /**
     * Uses the same cache as the snapshot scans, so strings extracted here are not extracted again
     * by a search.
     */
    Collection<String> sourceStrings(IListElementInfo<?> info) {
        return cachedStrings(sourcePrefix, info, modNameStrings, itemStackTagHelper, extractedStrings);
    }

    private static List<String> cachedStrings(
            PrefixInfo<IListElementInfo<?>, IListElement<?>> sourcePrefix,
            IListElementInfo<?> info,
            Map<SearchIndexBuilder.ModSearchKey, List<String>> modNames,
            IIngredientHelper<ItemStack> itemStackTagHelper,
            Map<IListElementInfo<?>, List<String>> cache
    ) {
        // The cache is a synchronizedMap, which locks on itself, so this block shares its lock and
        // holds it during extraction; concurrent searches therefore extract each info's strings
        // only once.
        synchronized (cache) {
            return cache.computeIfAbsent(info, key -> List.copyOf(
                    SearchIndexBuilder.sourceStrings(sourcePrefix, key, modNames, itemStackTagHelper)));
        }
    }

    /**
     * Partial shard indexes are stored untyped in one array; each was published as an
     * ISearchStorage<T>.
     */
    @SuppressWarnings("unchecked")
    private static <T> ISearchStorage<T> castStorage(ISearchStorage<?> storage) {
        return (ISearchStorage<T>) storage;
    }

    /**
     * Fallback values are kept as Object rows, so they are cast back to T when collected.
     */
    @SuppressWarnings("unchecked")
    private static <T> void addIdentity(Set<T> target, Object value) {
        target.add((T) value);
    }

    /**
     * A put received before completion, replayed in arrival order by complete.
     */
    private record PendingEntry<T>(String key, T value) { }

    /**
     * References captured under the lock; the pending list is a copy, and partialShards is stable
     * because publishShard replaces the array instead of changing it.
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
    ) { }
}
