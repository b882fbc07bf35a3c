/*
 * Serves JEI search queries while the real index is still being built, then forwards everything to
 * the finished storage. Before complete() installs that storage, each query copies the build state
 * under the lock and merges results shard by shard. A shard answers from its published partial
 * storage if it has one; otherwise it answers from a scan of the source infos' cached strings plus
 * the fallback key/value arrays. Entries buffered by put() are added last. complete() replays
 * those buffered entries into the final storage, drops all build-time state and releases the
 * latch. The volatile readyStorage lets completed reads skip the lock, and finishWithoutIndex()
 * releases waiters while leaving the fallback path in use.
 */
package org.galderen.jeirewired.fabric1211.shared.jeirewired;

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
     * Guards pendingEntries, the build-state fields and the switch to readyStorage; put and
     * complete both take it, so no entry can land between the replay and the switch.
     */
    private final Object lock = new Object();
    /**
     * Released either by complete() once a storage is installed or by finishWithoutIndex().
     */
    private final CountDownLatch readyLatch = new CountDownLatch(1);
    private final List<PendingEntry<T>> pendingEntries = new ArrayList<>();
    /**
     * Volatile so the lock-free fast paths see a storage as soon as complete() has published it.
     */
    private volatile ISearchStorage<T> readyStorage;
    /**
     * Replaced rather than written in place, so an array captured in a Snapshot never changes
     * under a running query.
     */
    private volatile ISearchStorage<?>[] partialShards;
    private PrefixInfo<IListElementInfo<?>, IListElement<?>> sourcePrefix;
    private List<List<IListElementInfo<?>>> sourceInfosByShard;
    private Map<SearchIndexBuilder.ModSearchKey, List<String>> modNameStrings;
    private IIngredientHelper<class_1799> itemStackTagHelper;
    /**
     * Fallback index rows, one per shard: keys[s][i] is matched against the token and values[s][i]
     * is the element it yields; only the first sizes[s] slots are read.
     */
    private String[][] snapshotKeys;
    private Object[][] snapshotValues;
    private int[] snapshotSizes;
    /**
     * Caches each source's extracted strings by identity, so repeated queries extract them once;
     * nulled by complete().
     */
    private Map<IListElementInfo<?>, List<String>> extractedStrings =
            Collections.synchronizedMap(new IdentityHashMap<>());

    /**
     * Snapshot-only form: with no sourcePrefix, unpublished shards are searched through the arrays
     * alone, and the shard count comes from snapshotKeys.
     */
    DeferredSearchStorage(
            String[][] snapshotKeys,
            Object[][] snapshotValues,
            int[] snapshotSizes) {
        this.snapshotKeys = snapshotKeys;
        this.snapshotValues = snapshotValues;
        this.snapshotSizes = snapshotSizes;
        this.partialShards = new ISearchStorage[snapshotKeys.length];
    }

    /**
     * Delegates with no mod-name strings and no item-stack helper.
     */
    DeferredSearchStorage(
            PrefixInfo<IListElementInfo<?>, IListElement<?>> sourcePrefix,
            List<List<IListElementInfo<?>>> sourceInfosByShard) {
        this(sourcePrefix, sourceInfosByShard, null);
    }

    /**
     * Delegates with no item-stack helper.
     */
    DeferredSearchStorage(
            PrefixInfo<IListElementInfo<?>, IListElement<?>> sourcePrefix,
            List<List<IListElementInfo<?>>> sourceInfosByShard,
            Map<SearchIndexBuilder.ModSearchKey, List<String>> modNameStrings) {
        this(sourcePrefix, sourceInfosByShard, modNameStrings, null);
    }

    /**
     * Builds empty fallbacks: each row is null but each size is zero, so the scan loops never read
     * a row.
     */
    DeferredSearchStorage(
            PrefixInfo<IListElementInfo<?>, IListElement<?>> sourcePrefix,
            List<List<IListElementInfo<?>>> sourceInfosByShard,
            Map<SearchIndexBuilder.ModSearchKey, List<String>> modNameStrings,
            IIngredientHelper<class_1799> itemStackTagHelper) {
        this(
                sourcePrefix,
                sourceInfosByShard,
                modNameStrings,
                itemStackTagHelper,
                new String[sourceInfosByShard.size()][],
                new Object[sourceInfosByShard.size()][],
                new int[sourceInfosByShard.size()]);
    }

    /**
     * All three fallback arrays must have one slot per source shard; for example, three source
     * shards with two fallbackSizes entries throw IllegalArgumentException. The outer shard list
     * is copied, so later changes to the caller's list don't alter shard lookup.
     */
    DeferredSearchStorage(
            PrefixInfo<IListElementInfo<?>, IListElement<?>> sourcePrefix,
            List<List<IListElementInfo<?>>> sourceInfosByShard,
            Map<SearchIndexBuilder.ModSearchKey, List<String>> modNameStrings,
            IIngredientHelper<class_1799> itemStackTagHelper,
            String[][] fallbackKeys,
            Object[][] fallbackValues,
            int[] fallbackSizes) {
        if (fallbackKeys.length != sourceInfosByShard.size()
                || fallbackValues.length != sourceInfosByShard.size()
                || fallbackSizes.length != sourceInfosByShard.size()) {
            throw new IllegalArgumentException(
                    "Fallback index shards must match the source shard count");
        }
        this.snapshotKeys = fallbackKeys;
        this.snapshotValues = fallbackValues;
        this.snapshotSizes = fallbackSizes;
        this.partialShards = new ISearchStorage[sourceInfosByShard.size()];
        this.sourcePrefix = Objects.requireNonNull(sourcePrefix, "sourcePrefix");
        this.sourceInfosByShard = List.copyOf(sourceInfosByShard);
        this.modNameStrings = modNameStrings;
        this.itemStackTagHelper = itemStackTagHelper;
    }

    /**
     * Only the first effective call counts; after finishWithoutIndex() or an earlier complete() it
     * returns without using the storage.
     */
    void complete(ISearchStorage<T> storage) {
        Objects.requireNonNull(storage, "storage");
        synchronized (lock) {
            if (readyStorage != null || readyLatch.getCount() == 0) {
                return;
            }
            try {
                // Late put() entries are replayed before readyStorage is set; if a replayed put
                // throws, readyStorage stays null, the latch stays closed and the buffered state
                // is kept.
                for (PendingEntry<T> pending : pendingEntries) {
                    storage.put(pending.key(), pending.value());
                }
                readyStorage = storage;
                // Build-time state is dropped once the final storage answers every query;
                // partialShards becomes empty, so publishedShardCount() then returns zero.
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
                if (readyStorage != null) {
                    readyLatch.countDown();
                }
            }
        }
    }

    /**
     * Ignored after completion; an index outside the shard range throws IndexOutOfBoundsException.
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
            // Copy-on-write: queries holding the old array keep seeing it unchanged.
            ISearchStorage<?>[] next = current.clone();
            next[shardIndex] = storage;
            partialShards = next;
        }
    }

    /**
     * Reads the volatile array once without locking, so the count comes from one consistent array.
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
     * Releases awaitReady() callers without installing a storage; queries keep using the fallback
     * path and a later complete() is ignored.
     */
    void finishWithoutIndex() {
        readyLatch.countDown();
    }

    void awaitReady() throws InterruptedException {
        readyLatch.await();
    }

    /**
     * Still false after finishWithoutIndex().
     */
    boolean hasBuiltIndex() {
        return readyStorage != null;
    }

    @Override
    public void getSearchResults(String token, Consumer<Collection<T>> resultConsumer) {
        getSearchResults(token, resultConsumer, true);
    }

    /**
     * Ignores published shards, so every shard is answered from its source scan and fallback
     * arrays.
     */
    void getSearchResultsWithoutPartialIndexes(String token, Consumer<Collection<T>> resultConsumer) {
        getSearchResults(token, resultConsumer, false);
    }

    /**
     * Checks readyStorage lock-free first, rechecks it under the lock and copies the build state
     * into a Snapshot, then searches outside the lock; pendingEntries is copied because put()
     * keeps appending to it.
     */
    private void getSearchResults(
            String token,
            Consumer<Collection<T>> resultConsumer,
            boolean usePartialIndexes) {
        Objects.requireNonNull(token, "token");
        Objects.requireNonNull(resultConsumer, "resultConsumer");
        ISearchStorage<T> ready = readyStorage;
        if (ready != null) {
            ready.getSearchResults(token, resultConsumer);
            return;
        }

        ISearchStorage<T> finalReady;
        Snapshot<T> snapshot;
        synchronized (lock) {
            finalReady = readyStorage;
            snapshot = finalReady == null ? new Snapshot<>(
                    snapshotKeys,
                    snapshotValues,
                    snapshotSizes,
                    partialShards,
                    List.copyOf(pendingEntries),
                    sourcePrefix,
                    sourceInfosByShard,
                    modNameStrings,
                    itemStackTagHelper,
                    extractedStrings) : null;
        }
        if (finalReady != null) {
            finalReady.getSearchResults(token, resultConsumer);
            return;
        }

        // A set holds the results, so an element found by several shards, sources or entries is
        // delivered once.
        Set<T> results = identitySet();
        // An empty token matches nothing on this path, and the consumer is then not called at all.
        if (!token.isEmpty()) {
            boolean published = usePartialIndexes;
            for (int shard = 0; shard < snapshot.keys().length; shard++) {
                ISearchStorage<T> readyShard = published ? castStorage(snapshot.partialShards()[shard]) : null;
                // A published shard answers for itself; its source and fallback data are skipped.
                if (readyShard != null) {
                    readyShard.getSearchResults(token, results::addAll);
                    continue;
                }
                // For an unpublished shard, the source scan and the fallback arrays both
                // contribute.
                if (snapshot.sourcePrefix() != null) {
                    searchSource(snapshot.sourcePrefix(),
                            snapshot.sourceInfosByShard().get(shard),
                            snapshot.modNameStrings(),
                            snapshot.itemStackTagHelper(),
                            snapshot.extractedStrings(),
                            token,
                            results);
                }
                String[] keys = snapshot.keys()[shard];
                Object[] values = snapshot.values()[shard];
                for (int index = 0; index < snapshot.sizes()[shard]; index++) {
                    // Plain substring match: token "ing" matches key "iron ingot".
                    if (keys[index].contains(token)) {
                        addIdentity(results, values[index]);
                    }
                }
            }
            // Buffered entries belong to no shard and are checked after every shard.
            for (PendingEntry<T> pending : snapshot.pendingEntries()) {
                if (pending.key().contains(token)) {
                    results.add(pending.value());
                }
            }
        }
        // On this path the consumer only ever receives a non-empty set.
        if (!results.isEmpty()) {
            resultConsumer.accept(results);
        }
    }

    /**
     * Same snapshot and shard walk as the search path, but with no token; unlike searches, the
     * consumer is always called, even with an empty set.
     */
    @Override
    public void getAllElements(Consumer<Collection<T>> resultConsumer) {
        Objects.requireNonNull(resultConsumer, "resultConsumer");
        ISearchStorage<T> ready = readyStorage;
        if (ready != null) {
            ready.getAllElements(resultConsumer);
            return;
        }

        ISearchStorage<T> finalReady;
        Snapshot<T> snapshot;
        synchronized (lock) {
            finalReady = readyStorage;
            snapshot = finalReady == null ? new Snapshot<>(snapshotKeys, snapshotValues, snapshotSizes, partialShards,
                    List.copyOf(pendingEntries), sourcePrefix, sourceInfosByShard, modNameStrings,
                    itemStackTagHelper, extractedStrings) : null;
        }
        if (finalReady != null) {
            finalReady.getAllElements(resultConsumer);
            return;
        }

        Set<T> results = identitySet();
        boolean published = true;
        for (int shard = 0; shard < snapshot.values().length; shard++) {
            ISearchStorage<T> readyShard = published ? castStorage(snapshot.partialShards()[shard]) : null;
            if (readyShard != null) {
                readyShard.getAllElements(results::addAll);
                continue;
            }
            // A source contributes its element only if at least one of its strings is non-blank.
            if (snapshot.sourcePrefix() != null) {
                addSourceElements(snapshot.sourcePrefix(),
                        snapshot.sourceInfosByShard().get(shard),
                        snapshot.modNameStrings(),
                        snapshot.itemStackTagHelper(),
                        snapshot.extractedStrings(),
                        results);
            }
            Object[] values = snapshot.values()[shard];
            for (int index = 0; index < snapshot.sizes()[shard]; index++) {
                addIdentity(results, values[index]);
            }
        }
        for (PendingEntry<T> pending : snapshot.pendingEntries()) {
            results.add(pending.value());
        }
        resultConsumer.accept(results);
    }

    /**
     * Before completion the entry is buffered and also shows up in later queries; afterwards it
     * goes straight to the final storage.
     */
    @Override
    public void put(String token, T element) {
        Objects.requireNonNull(token, "token");
        Objects.requireNonNull(element, "element");
        synchronized (lock) {
            ISearchStorage<T> ready = readyStorage;
            if (ready == null) {
                pendingEntries.add(new PendingEntry<>(token, element));
            } else {
                ready.put(token, element);
            }
        }
    }

    /**
     * While building, this reports, for example, "building shards=4 lateEntries=2" for four shards
     * and two buffered puts.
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
     * Each candidate is trimmed before the substring test, and the first hit ends that source, so
     * each source adds its element at most once.
     */
    @SuppressWarnings("unchecked")
    private static <T> void searchSource(
            PrefixInfo<IListElementInfo<?>, IListElement<?>> sourcePrefix,
            List<IListElementInfo<?>> sources,
            Map<SearchIndexBuilder.ModSearchKey, List<String>> modNameStrings,
            IIngredientHelper<class_1799> itemStackTagHelper,
            Map<IListElementInfo<?>, List<String>> extractedStrings,
            String token,
            Set<T> results) {
        for (IListElementInfo<?> source : sources) {
            for (String candidate : cachedStrings(sourcePrefix, source, modNameStrings, itemStackTagHelper, extractedStrings)) {
                if (candidate.trim().contains(token)) {
                    addIdentity(results, source.getElement());
                    break;
                }
            }
        }
    }

    private static <T> void addSourceElements(
            PrefixInfo<IListElementInfo<?>, IListElement<?>> sourcePrefix,
            List<IListElementInfo<?>> sources,
            Map<SearchIndexBuilder.ModSearchKey, List<String>> modNameStrings,
            IIngredientHelper<class_1799> itemStackTagHelper,
            Map<IListElementInfo<?>, List<String>> extractedStrings,
            Set<T> results) {
        for (IListElementInfo<?> source : sources) {
            for (String candidate : cachedStrings(sourcePrefix, source, modNameStrings, itemStackTagHelper, extractedStrings)) {
                if (!candidate.trim().isEmpty()) {
                    addIdentity(results, source.getElement());
                    break;
                }
            }
        }
    }

    /**
     * Reads the current source data and cache fields, sharing the same per-source cache as the
     * query paths.
     */
    Collection<String> sourceStrings(IListElementInfo<?> source) {
        return cachedStrings(sourcePrefix, source, modNameStrings, itemStackTagHelper, extractedStrings);
    }

    /**
     * computeIfAbsent runs under the map's monitor, so each source's strings are built once and
     * stored as an immutable copy.
     */
    private static List<String> cachedStrings(
            PrefixInfo<IListElementInfo<?>, IListElement<?>> sourcePrefix,
            IListElementInfo<?> source,
            Map<SearchIndexBuilder.ModSearchKey, List<String>> modNameStrings,
            IIngredientHelper<class_1799> itemStackTagHelper,
            Map<IListElementInfo<?>, List<String>> extractedStrings) {
        synchronized (extractedStrings) {
            return extractedStrings.computeIfAbsent(source,
                    key -> List.copyOf(SearchIndexBuilder.sourceStrings(
                            sourcePrefix, key, modNameStrings, itemStackTagHelper)));
        }
    }

    /**
     * Unchecked: published shards are held as wildcard storages and are assumed to hold T.
     */
    @SuppressWarnings("unchecked")
    private static <T> ISearchStorage<T> castStorage(ISearchStorage<?> storage) {
        return (ISearchStorage<T>) storage;
    }

    /**
     * Fallback values are held as Object and are assumed to be T.
     */
    @SuppressWarnings("unchecked")
    private static <T> void addIdentity(Set<T> results, Object element) {
        results.add((T) element);
    }

    /**
     * A put() made before completion, kept both for queries and for replay in complete().
     */
    private record PendingEntry<T>(String key, T value) {
    }

    /**
     * Build state captured under the lock, so a query can run without holding it.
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
            Map<IListElementInfo<?>, List<String>> extractedStrings) {
    }
}
