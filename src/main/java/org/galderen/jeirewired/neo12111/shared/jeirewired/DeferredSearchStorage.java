/*
 * Serves search queries for an ingredient list while its real index is still being built, then
 * hands every call to the finished index once complete() supplies it. Until then, each shard is
 * answered from a published partial index if one exists. Otherwise the shard's source infos and
 * its fallback key/value arrays are scanned, and any entries put after construction are added. All
 * mutable state is guarded by one lock: readers copy the fields they need into a Snapshot under
 * that lock and do the slow scanning outside it. Threads that need the final result block in
 * awaitReady() until complete() or finishWithoutIndex() releases the latch.
 */
package org.galderen.jeirewired.neo12111.shared.jeirewired;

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
    private final Object lock = new Object();
    /**
     * Released once, either by a successful complete() or by finishWithoutIndex(); after that,
     * complete() does nothing.
     */
    private final CountDownLatch readyLatch = new CountDownLatch(1);
    private final List<PendingEntry<T>> pendingEntries = new ArrayList<>();

    /**
     * Volatile so the unlocked fast paths see a storage set under the lock; once it is non-null,
     * every call is delegated and the fallback fields below are no longer read.
     */
    private volatile ISearchStorage<T> readyStorage;
    /**
     * Replaced, never modified in place, so an array captured in a Snapshot stays consistent while
     * publishShard() adds later shards.
     */
    private volatile ISearchStorage<?>[] partialShards;

    private PrefixInfo<IListElementInfo<?>, IListElement<?>> sourcePrefix;
    private List<List<IListElementInfo<?>>> sourceInfosByShard;
    private Map<SearchIndexBuilder.ModSearchKey, List<String>> modNameStrings;
    private IIngredientHelper<ItemStack> itemStackTagHelper;
    /**
     * Per-shard fallback index: snapshotKeys[s][i] is matched against the filter and
     * snapshotValues[s][i] is the element returned, for every i below snapshotSizes[s].
     */
    private String[][] snapshotKeys;
    private Object[][] snapshotValues;
    private int[] snapshotSizes;
    /**
     * Holds the strings extracted from each info, so repeated fallback searches extract each info
     * only once; every Snapshot shares it by reference.
     */
    private Map<IListElementInfo<?>, List<String>> extractedStrings = Collections.synchronizedMap(new IdentityHashMap<>());

    /**
     * Index-only form: with no source prefix, unpublished shards are searched only through these
     * arrays, and there is one partial shard slot per key row.
     */
    DeferredSearchStorage(String[][] keys, Object[][] values, int[] sizes) {
        this.snapshotKeys = keys;
        this.snapshotValues = values;
        this.snapshotSizes = sizes;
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

    /**
     * Allocates empty fallback arrays sized to the shard count; the inner rows stay null, but
     * every size is 0, so the scan loops never index them. For example, three source shards give
     * sizes {0, 0, 0}.
     */
    DeferredSearchStorage(
        PrefixInfo<IListElementInfo<?>, IListElement<?>> sourcePrefix,
        List<List<IListElementInfo<?>>> sourceInfosByShard,
        Map<SearchIndexBuilder.ModSearchKey, List<String>> modNameStrings,
        IIngredientHelper<ItemStack> itemStackTagHelper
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
        IIngredientHelper<ItemStack> itemStackTagHelper,
        String[][] snapshotKeys,
        Object[][] snapshotValues,
        int[] snapshotSizes
    ) {
        // All four per-shard structures are indexed by the same shard number, so their lengths
        // must agree.
        if (snapshotKeys.length != sourceInfosByShard.size()
            || snapshotValues.length != sourceInfosByShard.size()
            || snapshotSizes.length != sourceInfosByShard.size()) {
            throw new IllegalArgumentException("Fallback index shards must match the source shard count");
        }
        this.snapshotKeys = snapshotKeys;
        this.snapshotValues = snapshotValues;
        this.snapshotSizes = snapshotSizes;
        this.partialShards = new ISearchStorage<?>[sourceInfosByShard.size()];
        this.sourcePrefix = Objects.requireNonNull(sourcePrefix, "sourcePrefix");
        // Copied so that later changes to the caller's outer list cannot shift shard numbering.
        this.sourceInfosByShard = List.copyOf(sourceInfosByShard);
        this.modNameStrings = modNameStrings;
        this.itemStackTagHelper = itemStackTagHelper;
    }

    /**
     * Installs the finished storage once: entries queued by put() are replayed into it first so
     * none are lost, then the fallback state is dropped and waiters are released.
     */
    void complete(ISearchStorage<T> built) {
        Objects.requireNonNull(built, "storage");
        synchronized (this.lock) {
            // A second call, or one made after finishWithoutIndex(), is ignored and the given
            // storage is discarded.
            if (this.readyStorage != null || this.readyLatch.getCount() == 0) {
                return;
            }
            try {
                for (PendingEntry<T> entry : this.pendingEntries) {
                    built.put(entry.key(), entry.value());
                }
                // Set only after every queued entry has been replayed; readers that take the lock
                // see either the full fallback state or this storage, never a mix.
                this.readyStorage = built;
                this.snapshotKeys = null;
                this.snapshotValues = null;
                this.snapshotSizes = null;
                this.sourcePrefix = null;
                this.sourceInfosByShard = null;
                this.modNameStrings = null;
                this.itemStackTagHelper = null;
                // An empty array rather than null keeps publishedShardCount() working, and it
                // reports 0 after completion.
                this.partialShards = new ISearchStorage<?>[0];
                this.pendingEntries.clear();
                this.extractedStrings = null;
            } finally {
                // If a replayed put throws, readyStorage stays null, the fallback fields are kept
                // and the latch stays closed, so searches continue on the fallback path.
                if (this.readyStorage != null) {
                    this.readyLatch.countDown();
                }
            }
        }
    }

    /**
     * Makes one shard's finished index visible to fallback searches; it is ignored after
     * complete(), and publishing the same index again replaces the earlier shard.
     */
    void publishShard(int shardIndex, ISearchStorage<T> shard) {
        Objects.requireNonNull(shard, "storage");
        synchronized (this.lock) {
            if (this.readyStorage != null) {
                return;
            }
            ISearchStorage<?>[] current = this.partialShards;
            if (shardIndex < 0 || shardIndex >= current.length) {
                throw new IndexOutOfBoundsException("Invalid search index shard " + shardIndex);
            }
            // Copy-on-write, so concurrent readers holding the old array never see it change.
            ISearchStorage<?>[] next = current.clone();
            next[shardIndex] = shard;
            this.partialShards = next;
        }
    }

    /**
     * Reads the volatile array without the lock, so the count can lag behind a concurrent publish;
     * for example, shards {A, null, B} give 2.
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
     * Releases waiters without setting a storage, so searches stay on the fallback path for good
     * and later complete() calls are ignored.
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
    public void getSearchResults(String filter, Consumer<Collection<T>> consumer) {
        getSearchResults(filter, consumer, true);
    }

    /**
     * Same as the public search, but it ignores published shard indexes and scans source infos and
     * fallback arrays for every shard.
     */
    void getSearchResultsWithoutPartialIndexes(String filter, Consumer<Collection<T>> consumer) {
        getSearchResults(filter, consumer, false);
    }

    private void getSearchResults(String filter, Consumer<Collection<T>> consumer, boolean allowPartialIndexes) {
        Objects.requireNonNull(filter, "query");
        Objects.requireNonNull(consumer, "consumer");
        // Unlocked fast path; the recheck under the lock covers a complete() that races with this
        // read.
        ISearchStorage<T> built = this.readyStorage;
        if (built != null) {
            built.getSearchResults(filter, consumer);
            return;
        }
        Snapshot<T> snapshot;
        synchronized (this.lock) {
            built = this.readyStorage;
            // pendingEntries is copied because put() keeps adding to it under the lock; this class
            // does not mutate the other captured references in place.
            snapshot = built == null ? new Snapshot<>(
                this.snapshotKeys,
                this.snapshotValues,
                this.snapshotSizes,
                this.partialShards,
                List.copyOf(this.pendingEntries),
                this.sourcePrefix,
                this.sourceInfosByShard,
                this.modNameStrings,
                this.itemStackTagHelper,
                this.extractedStrings
            ) : null;
        }
        if (built != null) {
            built.getSearchResults(filter, consumer);
            return;
        }
        // One result set serves all shards and late entries, so an element reached through more
        // than one path is added to the same collection.
        Set<T> results = identitySet();
        // An empty filter collects nothing, so the consumer is not called at all.
        if (!filter.isEmpty()) {
            boolean allowPublished = allowPartialIndexes;
            for (int shardIndex = 0; shardIndex < snapshot.keys().length; shardIndex++) {
                ISearchStorage<T> published = allowPublished ? searchStorage(snapshot.partialShards()[shardIndex]) : null;
                if (published != null) {
                    published.getSearchResults(filter, results::addAll);
                } else {
                    // For an unpublished shard, both the source infos and the fallback arrays are
                    // scanned; an index-only storage has no source and uses only the arrays.
                    if (snapshot.sourcePrefix() != null) {
                        searchSource(snapshot.sourcePrefix(), snapshot.sourceInfosByShard().get(shardIndex),
                            snapshot.modNameStrings(), snapshot.itemStackTagHelper(), snapshot.extractedStrings(), filter, results);
                    }
                    String[] keys = snapshot.keys()[shardIndex];
                    Object[] values = snapshot.values()[shardIndex];
                    for (int i = 0; i < snapshot.sizes()[shardIndex]; i++) {
                        // Plain substring match on the stored key: filter "iron" matches key
                        // "ironingot".
                        if (keys[i].contains(filter)) {
                            addIdentity(results, values[i]);
                        }
                    }
                }
            }
            // Entries put before completion are in no shard, so they are matched here in the same
            // way.
            for (PendingEntry<T> entry : snapshot.pendingEntries()) {
                if (entry.key().contains(filter)) {
                    results.add(entry.value());
                }
            }
        }
        // Unlike getAllElements, an empty result means the consumer is not called.
        if (!results.isEmpty()) {
            consumer.accept(results);
        }
    }

    /**
     * Same two-phase lookup as the search, but every element is collected and the consumer is
     * always called, even with an empty set.
     */
    @Override
    public void getAllElements(Consumer<Collection<T>> consumer) {
        Objects.requireNonNull(consumer, "consumer");
        ISearchStorage<T> built = this.readyStorage;
        if (built != null) {
            built.getAllElements(consumer);
            return;
        }
        Snapshot<T> snapshot;
        synchronized (this.lock) {
            built = this.readyStorage;
            snapshot = built == null ? new Snapshot<>(
                this.snapshotKeys,
                this.snapshotValues,
                this.snapshotSizes,
                this.partialShards,
                List.copyOf(this.pendingEntries),
                this.sourcePrefix,
                this.sourceInfosByShard,
                this.modNameStrings,
                this.itemStackTagHelper,
                this.extractedStrings
            ) : null;
        }
        if (built != null) {
            built.getAllElements(consumer);
            return;
        }
        Set<T> results = identitySet();
        boolean allowPublished = true;
        for (int shardIndex = 0; shardIndex < snapshot.values().length; shardIndex++) {
            ISearchStorage<T> published = allowPublished ? searchStorage(snapshot.partialShards()[shardIndex]) : null;
            if (published != null) {
                published.getAllElements(results::addAll);
            } else {
                if (snapshot.sourcePrefix() != null) {
                    addSourceElements(snapshot.sourcePrefix(), snapshot.sourceInfosByShard().get(shardIndex),
                        snapshot.modNameStrings(), snapshot.itemStackTagHelper(), snapshot.extractedStrings(), results);
                }
                Object[] values = snapshot.values()[shardIndex];
                for (int i = 0; i < snapshot.sizes()[shardIndex]; i++) {
                    addIdentity(results, values[i]);
                }
            }
        }
        for (PendingEntry<T> entry : snapshot.pendingEntries()) {
            results.add(entry.value());
        }
        consumer.accept(results);
    }

    /**
     * Before completion, entries are queued for replay by complete(); after it, they go straight
     * to the built storage. Both paths run under the lock, so no entry slips between them.
     */
    @Override
    public void put(String key, T value) {
        Objects.requireNonNull(key, "key");
        Objects.requireNonNull(value, "value");
        synchronized (this.lock) {
            ISearchStorage<T> built = this.readyStorage;
            if (built == null) {
                this.pendingEntries.add(new PendingEntry<>(key, value));
            } else {
                built.put(key, value);
            }
        }
    }

    @Override
    public String statistics() {
        ISearchStorage<T> built = this.readyStorage;
        if (built != null) {
            return built.statistics();
        }
        synchronized (this.lock) {
            built = this.readyStorage;
            if (built == null) {
                // Reports the shard count and the number of queued late entries while building.
                return "building shards=" + this.snapshotKeys.length + " lateEntries=" + this.pendingEntries.size();
            }
            return built.statistics();
        }
    }

    private static <T> Set<T> identitySet() {
        return new IdentityArraySet<>();
    }

    /**
     * Adds an info's element as soon as one trimmed string contains the filter, and break skips
     * the rest; for example, strings " Iron Ingot " and "minecraft" with filter "Iron" match on
     * the first.
     */
    private static <T> void searchSource(
        PrefixInfo<IListElementInfo<?>, IListElement<?>> source,
        List<IListElementInfo<?>> infos,
        Map<SearchIndexBuilder.ModSearchKey, List<String>> modNames,
        IIngredientHelper<ItemStack> itemStackTagHelper,
        Map<IListElementInfo<?>, List<String>> extractionCache,
        String filter,
        Set<T> results
    ) {
        for (IListElementInfo<?> info : infos) {
            for (String string : cachedStrings(source, info, modNames, itemStackTagHelper, extractionCache)) {
                if (string.trim().contains(filter)) {
                    addIdentity(results, info.getElement());
                    break;
                }
            }
        }
    }

    /**
     * Adds an element if at least one of its strings is not blank after trimming; elements whose
     * strings are all blank are left out.
     */
    private static <T> void addSourceElements(
        PrefixInfo<IListElementInfo<?>, IListElement<?>> source,
        List<IListElementInfo<?>> infos,
        Map<SearchIndexBuilder.ModSearchKey, List<String>> modNames,
        IIngredientHelper<ItemStack> itemStackTagHelper,
        Map<IListElementInfo<?>, List<String>> extractionCache,
        Set<T> results
    ) {
        for (IListElementInfo<?> info : infos) {
            for (String string : cachedStrings(source, info, modNames, itemStackTagHelper, extractionCache)) {
                if (!string.trim().isEmpty()) {
                    addIdentity(results, info.getElement());
                    break;
                }
            }
        }
    }

    /**
     * Uses the current fields and the same extraction cache that the fallback searches fill.
     */
    Collection<String> sourceStrings(IListElementInfo<?> info) {
        return cachedStrings(this.sourcePrefix, info, this.modNameStrings, this.itemStackTagHelper, this.extractedStrings);
    }

    private static List<String> cachedStrings(
        PrefixInfo<IListElementInfo<?>, IListElement<?>> source,
        IListElementInfo<?> info,
        Map<SearchIndexBuilder.ModSearchKey, List<String>> modNames,
        IIngredientHelper<ItemStack> itemStackTagHelper,
        Map<IListElementInfo<?>, List<String>> extractionCache
    ) {
        // Locks the synchronized map itself, which is its own mutex, so the whole compute,
        // extraction included, runs once per info across threads; the stored list is an
        // unmodifiable copy.
        synchronized (extractionCache) {
            return extractionCache.computeIfAbsent(info,
                key -> List.copyOf(SearchIndexBuilder.sourceStrings(source, key, modNames, itemStackTagHelper)));
        }
    }

    /**
     * Unchecked cast; shards arrive through publishShard(int, ISearchStorage<T>), so they hold T
     * values.
     */
    private static <T> ISearchStorage<T> searchStorage(ISearchStorage<?> storage) {
        @SuppressWarnings("unchecked")
        ISearchStorage<T> typed = (ISearchStorage<T>) storage;
        return typed;
    }

    /**
     * A put() received before completion, kept in arrival order for replay.
     */
    private record PendingEntry<T>(String key, T value) {
    }

    /**
     * References captured under the lock so that scanning can run without holding it.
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

    /**
     * Fallback arrays hold Object values; the unchecked cast relies on them being T.
     */
    @SuppressWarnings("unchecked")
    private static <T> void addIdentity(Set<T> results, Object value) {
        results.add((T) value);
    }
}
