/*
 * Answers search queries while a full search index is still being built, then passes every call to
 * that index once complete supplies it. Until then each query copies the shared state under the
 * lock and scans each shard one of two ways. A shard with a published partial index is searched
 * through that index. Any other shard is scanned through its fallback key and value arrays and
 * through source strings pulled lazily from the list-element infos. Entries passed to put before
 * completion are queued, matched on every query and replayed into the finished index in insertion
 * order. awaitReady blocks until complete or finishWithoutIndex opens the latch.
 */
package org.galderen.jeirewired.forge1211.shared.jeirewired;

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
     * Guards pendingEntries and the hand-over in complete; readyStorage and partialShards are
     * volatile so the fast paths can read them without taking it.
     */
    private final Object lock = new Object();
    /**
     * Opened at most once, by complete or finishWithoutIndex; a count of 0 also makes complete
     * ignore later calls.
     */
    private final CountDownLatch readyLatch = new CountDownLatch(1);
    private final List<PendingEntry<T>> pendingEntries = new ArrayList<>();
    /**
     * Null while building; once set, every query and put goes straight to it.
     */
    private volatile ISearchStorage<T> readyStorage;
    /**
     * One slot per shard, null while that shard still uses the fallback scan; publishShard swaps
     * in a new array instead of writing into this one.
     */
    private volatile ISearchStorage<?>[] partialShards;

    private PrefixInfo<IListElementInfo<?>, IListElement<?>> sourcePrefix;
    private List<List<IListElementInfo<?>>> sourceInfosByShard;
    private Map<SearchIndexBuilder.ModSearchKey, List<String>> modNameStrings;
    private IIngredientHelper<ItemStack> itemStackTagHelper;

    /**
     * Parallel rows of keys and values per shard; only the first sizes[shard] entries of a row are
     * read, so a row may be longer, or null while its size is 0.
     */
    private String[][] snapshotKeys;
    private Object[][] snapshotValues;
    private int[] snapshotSizes;
    /**
     * Cache keyed by instance identity, so each info's strings are extracted at most once and
     * shared by every later search; dropped on completion.
     */
    private Map<IListElementInfo<?>, List<String>> extractedStrings =
            Collections.synchronizedMap(new IdentityHashMap<>());

    /**
     * Fallback-only form with no source infos: the shard count is keys.length and queries scan
     * only the arrays, partial shards and queued entries.
     */
    DeferredSearchStorage(String[][] keys, Object[][] values, int[] sizes) {
        this.snapshotKeys = keys;
        this.snapshotValues = values;
        this.snapshotSizes = sizes;
        this.partialShards = new ISearchStorage<?>[keys.length];
    }

    DeferredSearchStorage(
            PrefixInfo<IListElementInfo<?>, IListElement<?>> prefix,
            List<List<IListElementInfo<?>>> infosByShard) {
        this(prefix, infosByShard, null);
    }

    DeferredSearchStorage(
            PrefixInfo<IListElementInfo<?>, IListElement<?>> prefix,
            List<List<IListElementInfo<?>>> infosByShard,
            Map<SearchIndexBuilder.ModSearchKey, List<String>> modNameStrings) {
        this(prefix, infosByShard, modNameStrings, null);
    }

    /**
     * Starts with empty fallback rows: each row is null but its size is 0, so it is never indexed.
     * With 4 shards the sizes are {0,0,0,0}, so only source strings and partial shards can match.
     */
    DeferredSearchStorage(
            PrefixInfo<IListElementInfo<?>, IListElement<?>> prefix,
            List<List<IListElementInfo<?>>> infosByShard,
            Map<SearchIndexBuilder.ModSearchKey, List<String>> modNameStrings,
            IIngredientHelper<ItemStack> itemStackTagHelper) {
        this(prefix, infosByShard, modNameStrings, itemStackTagHelper,
                new String[infosByShard.size()][],
                new Object[infosByShard.size()][],
                new int[infosByShard.size()]);
    }

    DeferredSearchStorage(
            PrefixInfo<IListElementInfo<?>, IListElement<?>> prefix,
            List<List<IListElementInfo<?>>> infosByShard,
            Map<SearchIndexBuilder.ModSearchKey, List<String>> modNameStrings,
            IIngredientHelper<ItemStack> itemStackTagHelper,
            String[][] keys,
            Object[][] values,
            int[] sizes) {
        // Every array needs one slot per source shard, because queries read all of them with the
        // same shard number.
        if (keys.length != infosByShard.size() || values.length != infosByShard.size() || sizes.length != infosByShard.size()) {
            throw new IllegalArgumentException("Fallback index shards must match the source shard count");
        }
        this.snapshotKeys = keys;
        this.snapshotValues = values;
        this.snapshotSizes = sizes;
        this.partialShards = new ISearchStorage<?>[infosByShard.size()];
        this.sourcePrefix = Objects.requireNonNull(prefix, "sourcePrefix");
        // Copies the outer list so later changes by the caller cannot change the shard count.
        this.sourceInfosByShard = List.copyOf(infosByShard);
        this.modNameStrings = modNameStrings;
        this.itemStackTagHelper = itemStackTagHelper;
    }

    /**
     * Queued puts are replayed into the new index before readyStorage is set, so readers never see
     * the index without them.
     */
    void complete(ISearchStorage<T> storage) {
        Objects.requireNonNull(storage, "storage");

        synchronized (this.lock) {
            // Ignored after an earlier complete, or after finishWithoutIndex has opened the latch.
            if (this.readyStorage != null || this.readyLatch.getCount() == 0L) {
                return;
            }

            try {
                for (PendingEntry<T> pending : this.pendingEntries) {
                    storage.put(pending.key(), pending.value());
                }
                this.readyStorage = storage;
                // The fallback data is released; a query that already took a Snapshot keeps its
                // own references and finishes on them.
                this.snapshotKeys = null;
                this.snapshotValues = null;
                this.snapshotSizes = null;
                this.sourcePrefix = null;
                this.sourceInfosByShard = null;
                this.modNameStrings = null;
                this.itemStackTagHelper = null;
                // An empty array rather than null keeps publishedShardCount returning 0.
                this.partialShards = new ISearchStorage<?>[0];
                this.pendingEntries.clear();
                this.extractedStrings = null;
            } finally {
                // If replaying a queued entry threw, readyStorage is still null, so the latch
                // stays closed and the queue is not cleared.
                if (this.readyStorage != null) {
                    this.readyLatch.countDown();
                }
            }
        }
    }

    /**
     * Makes one shard's finished index visible to later queries; ignored once the full index is
     * ready, and throws for a shard outside 0 to count-1.
     */
    void publishShard(int shard, ISearchStorage<T> storage) {
        Objects.requireNonNull(storage, "storage");
        synchronized (this.lock) {
            if (this.readyStorage != null) {
                return;
            }

            ISearchStorage<?>[] current = this.partialShards;
            if (shard < 0 || shard >= current.length) {
                throw new IndexOutOfBoundsException("Invalid search index shard " + shard);
            }

            // Writing into a clone leaves any array already captured by a Snapshot unchanged.
            ISearchStorage<?>[] next = current.clone();
            next[shard] = storage;
            this.partialShards = next;
        }
    }

    /**
     * Reads the volatile array once, without the lock; before completion a slot only goes from
     * null to non-null, so the count never drops until complete resets it to 0.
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
     * Opens the latch without installing an index, so queries keep using the fallback scan and
     * later complete calls are ignored.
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

    void getSearchResultsWithoutPartialIndexes(String searchText, Consumer<Collection<T>> results) {
        getSearchResults(searchText, results, false);
    }

    /**
     * The volatile read serves the ready case without locking; otherwise the state is captured
     * under the lock and the scan runs outside it, so string extraction does not hold up put,
     * publishShard or complete.
     */
    private void getSearchResults(String searchText, Consumer<Collection<T>> results, boolean consultPartials) {
        Objects.requireNonNull(searchText, "query");
        Objects.requireNonNull(results, "consumer");

        ISearchStorage<T> ready = this.readyStorage;
        if (ready != null) {
            ready.getSearchResults(searchText, results);
            return;
        }

        Snapshot<T> snapshot;
        synchronized (this.lock) {
            ready = this.readyStorage;
            // Re-checked under the lock because complete may have run since the volatile read; the
            // pending list is copied because complete clears the live one.
            snapshot = ready != null
                    ? null
                    : new Snapshot<>(
                            this.snapshotKeys,
                            this.snapshotValues,
                            this.snapshotSizes,
                            this.partialShards,
                            List.copyOf(this.pendingEntries),
                            this.sourcePrefix,
                            this.sourceInfosByShard,
                            this.modNameStrings,
                            this.itemStackTagHelper,
                            this.extractedStrings);
        }

        if (ready != null) {
            ready.getSearchResults(searchText, results);
            return;
        }

        // An empty query matches nothing, and the consumer is only called with a non-empty set.
        Set<T> matches = identitySet();
        if (!searchText.isEmpty()) {
            for (int shard = 0; shard < snapshot.keys.length; shard++) {
                // With consultPartials false every shard is scanned through its fallback data,
                // even when a partial index exists.
                ISearchStorage<T> partial = consultPartials ? castStorage(snapshot.partialShards[shard]) : null;
                // A shard with a partial index is answered only by that index; its fallback arrays
                // and source strings are skipped.
                if (partial != null) {
                    partial.getSearchResults(searchText, matches::addAll);
                    continue;
                }

                // Source infos exist only when the storage was built with a prefix; the keys-only
                // form skips this step.
                if (snapshot.sourcePrefix != null) {
                    searchSource(
                            snapshot.sourcePrefix,
                            snapshot.sourceInfosByShard.get(shard),
                            snapshot.modNameStrings,
                            snapshot.itemStackTagHelper,
                            snapshot.extractedStrings,
                            searchText,
                            matches);
                }

                String[] keys = snapshot.keys[shard];
                Object[] values = snapshot.values[shard];
                int count = snapshot.sizes[shard];
                // Bounded by sizes, not the row length. The test is a case-sensitive substring
                // check: key "iron ingot" matches "ingot" but not "Ingot".
                for (int index = 0; index < count; index++) {
                    if (keys[index].contains(searchText)) {
                        addIdentity(matches, values[index]);
                    }
                }
            }
            // Queued entries are checked on every query, whatever state the shards are in.
            for (PendingEntry<T> pending : snapshot.pendingEntries) {
                if (pending.key().contains(searchText)) {
                    matches.add(pending.value());
                }
            }
        }

        if (!matches.isEmpty()) {
            results.accept(matches);
        }
    }

    /**
     * Same two-step read as the search, but here the consumer is always called, even with an empty
     * set.
     */
    @Override
    public void getAllElements(Consumer<Collection<T>> results) {
        Objects.requireNonNull(results, "consumer");

        ISearchStorage<T> ready = this.readyStorage;
        if (ready != null) {
            ready.getAllElements(results);
            return;
        }

        Snapshot<T> snapshot;
        synchronized (this.lock) {
            ready = this.readyStorage;
            snapshot = ready != null
                    ? null
                    : new Snapshot<>(
                            this.snapshotKeys,
                            this.snapshotValues,
                            this.snapshotSizes,
                            this.partialShards,
                            List.copyOf(this.pendingEntries),
                            this.sourcePrefix,
                            this.sourceInfosByShard,
                            this.modNameStrings,
                            this.itemStackTagHelper,
                            this.extractedStrings);
        }

        if (ready != null) {
            ready.getAllElements(results);
            return;
        }

        Set<T> all = identitySet();
        for (int shard = 0; shard < snapshot.values.length; shard++) {
            // Partial indexes are always used here; there is no fallback-only variant.
            ISearchStorage<T> partial = castStorage(snapshot.partialShards[shard]);
            if (partial != null) {
                partial.getAllElements(all::addAll);
                continue;
            }

            if (snapshot.sourcePrefix != null) {
                addSourceElements(
                        snapshot.sourcePrefix,
                        snapshot.sourceInfosByShard.get(shard),
                        snapshot.modNameStrings,
                        snapshot.itemStackTagHelper,
                        snapshot.extractedStrings,
                        all);
            }

            Object[] values = snapshot.values[shard];
            int count = snapshot.sizes[shard];
            for (int index = 0; index < count; index++) {
                addIdentity(all, values[index]);
            }
        }
        for (PendingEntry<T> pending : snapshot.pendingEntries) {
            all.add(pending.value());
        }
        results.accept(all);
    }

    /**
     * Done under the lock, so each entry is either queued before complete replays the queue or
     * forwarded to the ready index.
     */
    @Override
    public void put(String key, T value) {
        Objects.requireNonNull(key, "key");
        Objects.requireNonNull(value, "value");

        synchronized (this.lock) {
            ISearchStorage<T> ready = this.readyStorage;
            if (ready == null) {
                this.pendingEntries.add(new PendingEntry<>(key, value));
            } else {
                ready.put(key, value);
            }
        }
    }

    /**
     * While building it reports the shard count and queued puts, for example "building shards=4
     * lateEntries=2".
     */
    @Override
    public String statistics() {
        ISearchStorage<T> ready = this.readyStorage;
        if (ready != null) {
            return ready.statistics();
        }

        synchronized (this.lock) {
            ready = this.readyStorage;
            return ready == null
                    ? "building shards=" + this.snapshotKeys.length + " lateEntries=" + this.pendingEntries.size()
                    : ready.statistics();
        }
    }

    private static <T> Set<T> identitySet() {
        return new IdentityArraySet<>();
    }

    /**
     * Adds an info's element once, on the first cached string whose trimmed form contains the
     * query; the remaining strings of that info are not checked.
     */
    private static <T> void searchSource(
            PrefixInfo<IListElementInfo<?>, IListElement<?>> prefix,
            List<IListElementInfo<?>> infos,
            Map<SearchIndexBuilder.ModSearchKey, List<String>> modNames,
            IIngredientHelper<ItemStack> tagHelper,
            Map<IListElementInfo<?>, List<String>> cache,
            String searchText,
            Set<T> matches) {
        for (IListElementInfo<?> info : infos) {
            for (String candidate : cachedStrings(prefix, info, modNames, tagHelper, cache)) {
                if (candidate.trim().contains(searchText)) {
                    addIdentity(matches, info.getElement());
                    break;
                }
            }
        }
    }

    /**
     * An info counts only if at least one of its strings is non-blank, so infos with no searchable
     * text stay out of getAllElements.
     */
    private static <T> void addSourceElements(
            PrefixInfo<IListElementInfo<?>, IListElement<?>> prefix,
            List<IListElementInfo<?>> infos,
            Map<SearchIndexBuilder.ModSearchKey, List<String>> modNames,
            IIngredientHelper<ItemStack> tagHelper,
            Map<IListElementInfo<?>, List<String>> cache,
            Set<T> elements) {
        for (IListElementInfo<?> info : infos) {
            for (String candidate : cachedStrings(prefix, info, modNames, tagHelper, cache)) {
                if (!candidate.trim().isEmpty()) {
                    addIdentity(elements, info.getElement());
                    break;
                }
            }
        }
    }

    /**
     * Reads through the same per-info cache that the shard scans fill.
     */
    Collection<String> sourceStrings(IListElementInfo<?> info) {
        return cachedStrings(this.sourcePrefix, info, this.modNameStrings, this.itemStackTagHelper, this.extractedStrings);
    }

    /**
     * Extraction runs inside the map's own monitor, which Collections.synchronizedMap also locks
     * on, so concurrent searches compute each info's strings once and the others wait for that
     * result; the cached list is an immutable copy.
     */
    private static List<String> cachedStrings(
            PrefixInfo<IListElementInfo<?>, IListElement<?>> prefix,
            IListElementInfo<?> info,
            Map<SearchIndexBuilder.ModSearchKey, List<String>> modNames,
            IIngredientHelper<ItemStack> tagHelper,
            Map<IListElementInfo<?>, List<String>> cache) {
        synchronized (cache) {
            return cache.computeIfAbsent(info, element -> List.copyOf(
                    SearchIndexBuilder.sourceStrings(prefix, element, modNames, tagHelper)));
        }
    }

    /**
     * The partial shard array is untyped, so each slot is cast back to the element type.
     */
    @SuppressWarnings("unchecked")
    private static <T> ISearchStorage<T> castStorage(ISearchStorage<?> storage) {
        return (ISearchStorage<T>) storage;
    }

    /**
     * Fallback values are held as Object and cast unchecked when added.
     */
    @SuppressWarnings("unchecked")
    private static <T> void addIdentity(Set<T> matches, Object value) {
        matches.add((T) value);
    }

    private record PendingEntry<T>(String key, T value) {
    }

    /**
     * References captured under the lock. complete only clears the fields, and publishShard
     * replaces the array, so the captured objects stay as they were during the scan.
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
            Map<IListElementInfo<?>, List<String>> extractedStrings) {
    }
}
