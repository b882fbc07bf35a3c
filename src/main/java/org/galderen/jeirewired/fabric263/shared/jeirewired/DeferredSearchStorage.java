/*
 * Serves search queries while a sharded search index is still being built, then hands every call
 * to the finished index once complete installs it. Until then each query takes a snapshot of the
 * building state under the lock. For each shard it either asks that shard's published partial
 * index or scans the shard's source strings and fallback key/value arrays by substring, then adds
 * entries put in the meantime. readyStorage and partialShards are volatile, so readers on the
 * ready path and of published shards need no lock. complete or finishWithoutIndex releases the
 * latch that awaitReady waits on.
 */
package org.galderen.jeirewired.fabric263.shared.jeirewired;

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
     * Guards pendingEntries, the building fields and the switch to readyStorage; snapshots are
     * taken under it so a query never mixes nulled fields with a missing index.
     */
    private final Object lock = new Object();
    /**
     * Counts down once, from complete or finishWithoutIndex; a count of zero also makes any later
     * complete call do nothing.
     */
    private final CountDownLatch readyLatch = new CountDownLatch(1);
    /**
     * Values put before the index is ready, kept in arrival order and replayed by complete.
     */
    private final List<PendingEntry<T>> pendingEntries = new ArrayList<>();
    /**
     * Null while building; once set, every query, put and statistics call delegates to it.
     */
    private volatile ISearchStorage<T> readyStorage;
    /**
     * One slot per shard; a null slot means that shard still needs the fallback scan. The array is
     * replaced whole on each publish, never written in place.
     */
    private volatile ISearchStorage<?>[] partialShards;
    private PrefixInfo<IListElementInfo<?>, IListElement<?>> sourcePrefix;
    private List<List<IListElementInfo<?>>> sourceInfosByShard;
    private Map<SearchIndexBuilder.ModSearchKey, List<String>> modNameStrings;
    private IIngredientHelper<ItemStack> itemStackTagHelper;
    /**
     * Fallback index per shard: snapshotKeys[s][i] is the search key for snapshotValues[s][i], and
     * only the first snapshotSizes[s] pairs are read.
     */
    private String[][] snapshotKeys;
    private Object[][] snapshotValues;
    private int[] snapshotSizes;
    /**
     * Per-element source strings, keyed by identity and filled lazily by cachedStrings; snapshots
     * share it, so later scans reuse earlier extraction.
     */
    private Map<IListElementInfo<?>, List<String>> extractedStrings = Collections.synchronizedMap(new IdentityHashMap<>());

    /**
     * Snapshot-only form: sourcePrefix stays null, so queries scan only the key arrays, and the
     * shard count is keys.length.
     */
    DeferredSearchStorage(String[][] keys, Object[][] values, int[] sizes) {
        this.snapshotKeys = keys;
        this.snapshotValues = values;
        this.snapshotSizes = sizes;
        this.partialShards = new ISearchStorage<?>[keys.length];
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
     * Fallback arrays start with a null inner array and size 0 per shard, so the key loop in a
     * query runs zero times and only the source scan applies.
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
            String[][] keys, Object[][] values, int[] sizes) {
        // All three fallback arrays need one slot per source shard, because queries index them
        // with the same shard number.
        if (keys.length != sourceInfosByShard.size()
                || values.length != sourceInfosByShard.size()
                || sizes.length != sourceInfosByShard.size()) {
            throw new IllegalArgumentException("Fallback index shards must match the source shard count");
        }
        this.snapshotKeys = keys;
        this.snapshotValues = values;
        this.snapshotSizes = sizes;
        this.partialShards = new ISearchStorage<?>[sourceInfosByShard.size()];
        this.sourcePrefix = Objects.requireNonNull(sourcePrefix, "sourcePrefix");
        // Only the outer list is copied; each shard's inner list is used as given.
        this.sourceInfosByShard = List.copyOf(sourceInfosByShard);
        this.modNameStrings = modNameStrings;
        this.itemStackTagHelper = itemStackTagHelper;
    }

    void complete(ISearchStorage<T> storage) {
        Objects.requireNonNull(storage, "storage");
        synchronized (lock) {
            // A second complete, or one after finishWithoutIndex has released the latch, is
            // ignored and the given storage is left untouched.
            if (this.readyStorage != null || this.readyLatch.getCount() == 0L) {
                return;
            }
            // The replay runs under the lock, so no put can land between the replay and the switch
            // to readyStorage and be lost.
            try {
                // Entries added while building are replayed into the finished index.
                for (PendingEntry<T> pending : this.pendingEntries) {
                    storage.put(pending.key(), pending.value());
                }
                // readyStorage is set before the building fields are nulled, and a reader that
                // sees it non-null takes the delegating path without touching those fields.
                this.readyStorage = storage;
                this.snapshotKeys = null;
                this.snapshotValues = null;
                this.snapshotSizes = null;
                this.sourcePrefix = null;
                this.sourceInfosByShard = null;
                this.modNameStrings = null;
                this.itemStackTagHelper = null;
                // An empty array rather than null lets publishedShardCount keep iterating and
                // report 0.
                this.partialShards = new ISearchStorage<?>[0];
                this.pendingEntries.clear();
                this.extractedStrings = null;
            } finally {
                // If a replayed put throws, readyStorage stays null, the latch stays closed, the
                // pending entries are kept and the exception propagates.
                if (this.readyStorage != null) {
                    this.readyLatch.countDown();
                }
            }
        }
    }

    /**
     * Makes one shard's finished index visible to queries before complete; publishing the same
     * shard again replaces it, and calls after complete are ignored.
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
            // Copy-on-write so readers can use the array without locking.
            ISearchStorage<?>[] next = current.clone();
            next[shard] = storage;
            partialShards = next;
        }
    }

    /**
     * Reads the current array once without the lock, so the count reflects a single publish state;
     * it is 0 after complete.
     */
    int publishedShardCount() {
        int count = 0;
        for (ISearchStorage<?> storage : partialShards) {
            if (storage != null) {
                count++;
            }
        }
        return count;
    }

    /**
     * Releases awaitReady without installing an index; queries keep using the building path and
     * any later complete returns at once.
     */
    void finishWithoutIndex() {
        readyLatch.countDown();
    }

    /**
     * Returns after complete installs the index or finishWithoutIndex is called; hasBuiltIndex
     * tells the two apart.
     */
    void awaitReady() throws InterruptedException {
        readyLatch.await();
    }

    boolean hasBuiltIndex() {
        return this.readyStorage != null;
    }

    @Override
    public void getSearchResults(String filter, Consumer<Collection<T>> results) {
        getSearchResults(filter, results, true);
    }

    /**
     * Same query, but published partial shards are ignored and every shard's source strings and
     * fallback arrays are scanned.
     */
    void getSearchResultsWithoutPartialIndexes(String filter, Consumer<Collection<T>> results) {
        getSearchResults(filter, results, false);
    }

    private void getSearchResults(String filter, Consumer<Collection<T>> results,
            boolean allowPartialIndexes) {
        Objects.requireNonNull(filter, "filter");
        Objects.requireNonNull(results, "results");
        // Fast path without the lock; the check is repeated under the lock because complete may
        // run in between.
        ISearchStorage<T> storage = this.readyStorage;
        if (storage != null) {
            storage.getSearchResults(filter, results);
            return;
        }

        Snapshot<T> snapshot;
        synchronized (this.lock) {
            storage = this.readyStorage;
            if (storage != null) {
                snapshot = null;
            } else {
                // Captures references and a copy of pendingEntries so the scan runs outside the
                // lock; holding the partialShards array is enough because publishing replaces it
                // rather than writing into it.
                snapshot = new Snapshot<>(this.snapshotKeys, this.snapshotValues,
                        this.snapshotSizes, this.partialShards,
                        List.copyOf(this.pendingEntries), this.sourcePrefix,
                        this.sourceInfosByShard, this.modNameStrings, this.itemStackTagHelper,
                        this.extractedStrings);
            }
        }
        if (storage != null) {
            storage.getSearchResults(filter, results);
            return;
        }

        // Hits from several sources land in one set, so an element found both in a partial index
        // and in a pending entry is collected once.
        Set<T> matches = identitySet();
        // An empty filter matches nothing, so results is never called.
        if (!filter.isEmpty()) {
            boolean usePartialIndexes = allowPartialIndexes;
            for (int shard = 0; shard < snapshot.keys().length; shard++) {
                @SuppressWarnings("unchecked")
                ISearchStorage<T> partial = usePartialIndexes
                        ? (ISearchStorage<T>) snapshot.partialShards()[shard] : null;
                // A published partial index replaces both the source scan and the fallback arrays
                // for that shard.
                if (partial != null) {
                    partial.getSearchResults(filter, matches::addAll);
                    continue;
                }
                // Shard not indexed yet: scan the source strings and the fallback keys directly.
                if (snapshot.sourcePrefix() != null) {
                    searchSource(snapshot.sourcePrefix(), snapshot.sourceInfosByShard().get(shard),
                            snapshot.modNameStrings(), snapshot.itemStackTagHelper(),
                            snapshot.extractedStrings(), filter, matches);
                }
                String[] keys = snapshot.keys()[shard];
                Object[] values = snapshot.values()[shard];
                int size = snapshot.sizes()[shard];
                for (int index = 0; index < size; index++) {
                    // Plain case-sensitive substring test: filter "ore" matches key "iron_ore" but
                    // not "Ore".
                    if (keys[index].contains(filter)) {
                        addIdentity(matches, values[index]);
                    }
                }
            }
            // Entries put during the build are searched whatever state the shards are in.
            for (PendingEntry<T> pending : snapshot.pendingEntries()) {
                if (pending.key().contains(filter)) {
                    matches.add(pending.value());
                }
            }
        }

        // The consumer is skipped when nothing matched, so callers get no callback for zero hits.
        if (!matches.isEmpty()) {
            results.accept(matches);
        }
    }

    /**
     * Uses the same snapshot steps as the search path, but collects every element and calls
     * results even when the set is empty.
     */
    @Override
    public void getAllElements(Consumer<Collection<T>> results) {
        Objects.requireNonNull(results, "results");
        ISearchStorage<T> storage = this.readyStorage;
        if (storage != null) {
            storage.getAllElements(results);
            return;
        }

        Snapshot<T> snapshot;
        synchronized (this.lock) {
            storage = this.readyStorage;
            if (storage != null) {
                snapshot = null;
            } else {
                snapshot = new Snapshot<>(this.snapshotKeys, this.snapshotValues,
                        this.snapshotSizes, this.partialShards,
                        List.copyOf(this.pendingEntries), this.sourcePrefix,
                        this.sourceInfosByShard, this.modNameStrings, this.itemStackTagHelper,
                        this.extractedStrings);
            }
        }
        if (storage != null) {
            storage.getAllElements(results);
            return;
        }

        boolean usePartialIndexes = true;
        Set<T> elements = identitySet();
        for (int shard = 0; shard < snapshot.values().length; shard++) {
            @SuppressWarnings("unchecked")
            ISearchStorage<T> partial = usePartialIndexes
                    ? (ISearchStorage<T>) snapshot.partialShards()[shard] : null;
            if (partial != null) {
                partial.getAllElements(elements::addAll);
                continue;
            }
            // Adds each source element that has at least one non-blank source string.
            if (snapshot.sourcePrefix() != null) {
                addSourceElements(snapshot.sourcePrefix(), snapshot.sourceInfosByShard().get(shard),
                        snapshot.modNameStrings(), snapshot.itemStackTagHelper(),
                        snapshot.extractedStrings(), elements);
            }
            Object[] values = snapshot.values()[shard];
            int size = snapshot.sizes()[shard];
            for (int index = 0; index < size; index++) {
                addIdentity(elements, values[index]);
            }
        }
        for (PendingEntry<T> pending : snapshot.pendingEntries()) {
            elements.add(pending.value());
        }
        results.accept(elements);
    }

    @Override
    public void put(String key, T value) {
        Objects.requireNonNull(key, "key");
        Objects.requireNonNull(value, "value");
        // Under the lock, a put racing with complete either joins pendingEntries before the replay
        // or goes straight to the finished storage.
        synchronized (this.lock) {
            ISearchStorage<T> storage = this.readyStorage;
            if (storage == null) {
                this.pendingEntries.add(new PendingEntry<>(key, value));
            } else {
                storage.put(key, value);
            }
        }
    }

    @Override
    public String statistics() {
        ISearchStorage<T> storage = this.readyStorage;
        if (storage != null) {
            return storage.statistics();
        }
        synchronized (this.lock) {
            storage = this.readyStorage;
            // While building, reports the shard count and how many entries wait for replay, e.g.
            // "building shards=4 lateEntries=2".
            return storage == null
                    ? "building shards=" + this.snapshotKeys.length + " lateEntries="
                        + this.pendingEntries.size()
                    : storage.statistics();
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> void addIdentity(Set<T> elements, Object value) {
        elements.add((T) value);
    }

    private static <T> Set<T> identitySet() {
        return new IdentityArraySet<>();
    }

    /**
     * For each element, tests its trimmed source strings in turn and adds the element at the first
     * one containing filter, skipping its remaining strings.
     */
    private static <T> void searchSource(PrefixInfo<IListElementInfo<?>, IListElement<?>> source,
            List<IListElementInfo<?>> infos, Map<SearchIndexBuilder.ModSearchKey, List<String>> modNames,
            IIngredientHelper<ItemStack> tags, Map<IListElementInfo<?>, List<String>> cache,
            String filter, Set<T> matches) {
        for (IListElementInfo<?> info : infos) {
            for (String string : cachedStrings(source, info, modNames, tags, cache)) {
                if (string.trim().contains(filter)) {
                    addIdentity(matches, info.getElement());
                    break;
                }
            }
        }
    }

    /**
     * Elements whose source strings are all blank, or which have none, are left out.
     */
    private static <T> void addSourceElements(PrefixInfo<IListElementInfo<?>, IListElement<?>> source,
            List<IListElementInfo<?>> infos, Map<SearchIndexBuilder.ModSearchKey, List<String>> modNames,
            IIngredientHelper<ItemStack> tags, Map<IListElementInfo<?>, List<String>> cache,
            Set<T> elements) {
        for (IListElementInfo<?> info : infos) {
            for (String string : cachedStrings(source, info, modNames, tags, cache)) {
                if (!string.trim().isEmpty()) {
                    addIdentity(elements, info.getElement());
                    break;
                }
            }
        }
    }

    /**
     * Reads the building fields without the lock and is usable only before complete clears them.
     */
    Collection<String> sourceStrings(IListElementInfo<?> info) {
        return cachedStrings(sourcePrefix, info, modNameStrings, itemStackTagHelper, extractedStrings);
    }

    private static List<String> cachedStrings(
            PrefixInfo<IListElementInfo<?>, IListElement<?>> source,
            IListElementInfo<?> info, Map<SearchIndexBuilder.ModSearchKey, List<String>> modNames,
            IIngredientHelper<ItemStack> tags, Map<IListElementInfo<?>, List<String>> cache) {
        // Holding the map's monitor across computeIfAbsent means each element's strings are
        // extracted once even under concurrent queries, at the cost of running all extraction one
        // call at a time.
        synchronized (cache) {
            return cache.computeIfAbsent(info, key -> List.copyOf(
                    SearchIndexBuilder.sourceStrings(source, key, modNames, tags)));
        }
    }

    /**
     * A put that arrived before the index was ready.
     */
    private record PendingEntry<T>(String key, T value) {}

    /**
     * Immutable holder of the state captured under the lock for one query.
     */
    private record Snapshot<T>(String[][] keys, Object[][] values, int[] sizes,
            ISearchStorage<?>[] partialShards, List<PendingEntry<T>> pendingEntries,
            PrefixInfo<IListElementInfo<?>, IListElement<?>> sourcePrefix,
            List<List<IListElementInfo<?>>> sourceInfosByShard,
            Map<SearchIndexBuilder.ModSearchKey, List<String>> modNameStrings,
            IIngredientHelper<ItemStack> itemStackTagHelper,
            Map<IListElementInfo<?>, List<String>> extractedStrings) {
    }
}
