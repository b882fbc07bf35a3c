/*
 * Serves search queries while a full search index is still being built, then forwards every call
 * to that index once complete supplies it. Until then, each shard is answered from its published
 * partial index if one exists; otherwise from strings extracted lazily from the source element
 * lists plus the fallback key/value arrays. Entries put since construction are searched after all
 * shards. Mutable state is guarded by lock, and readers copy references into a Snapshot under that
 * lock so the search itself runs outside it. awaitReady lets callers block until complete or
 * finishWithoutIndex releases the latch.
 */
package org.galderen.jeirewired.fabric1201.shared.jeirewired;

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

/**
 * Snapshot values and source elements are cast to T without a check when added to results, so
 * callers must supply values of type T.
 */
final class DeferredSearchStorage<T> implements ISearchStorage<T> {
    /**
     * Guards pendingEntries, every write to partialShards, and the build-time fields that complete
     * sets to null.
     */
    private final Object lock = new Object();
    /**
     * Released once, by whichever of complete or finishWithoutIndex runs first; further countDown
     * calls leave it at zero.
     */
    private final CountDownLatch readyLatch = new CountDownLatch(1);
    /**
     * Entries put before the final storage exists; complete replays them in insertion order and
     * then clears the list.
     */
    private final List<PendingEntry<T>> pendingEntries = new ArrayList<>();

    /**
     * Volatile so the lock-free fast paths see the storage as soon as complete publishes it.
     */
    private volatile ISearchStorage<T> readyStorage;

    /**
     * Copy-on-write: publishShard swaps in a new array rather than writing into this one, so a
     * Snapshot holding the old reference never sees it change. A null slot means that shard is not
     * published yet.
     */
    private volatile ISearchStorage<?>[] partialShards;

    // Kept only until the complete index has replaced it. Strings extracted from the source are
    // cached per element while queries search it.
    private PrefixInfo<IListElementInfo<?>, IListElement<?>> sourcePrefix;
    /**
     * One list of element infos per shard; its size fixes the shard count for the fallback arrays
     * and partialShards.
     */
    private List<List<IListElementInfo<?>>> sourceInfosByShard;
    private Map<SearchIndexBuilder.ModSearchKey, List<String>> modNameStrings;
    private IIngredientHelper<class_1799> itemStackTagHelper;
    /**
     * Parallel per-shard arrays: snapshotKeys[s][i] is the search string for snapshotValues[s][i],
     * and only the first snapshotSizes[s] entries of each shard are read.
     */
    private String[][] snapshotKeys;
    private Object[][] snapshotValues;
    private int[] snapshotSizes;
    /**
     * Identity-keyed, so two equal but distinct infos get separate cached lists; cachedStrings
     * also locks on this wrapper.
     */
    private Map<IListElementInfo<?>, List<String>> extractedStrings =
        Collections.synchronizedMap(new IdentityHashMap<>());

    /**
     * Snapshot-only mode: with no source data, queries read just these arrays, published shards
     * and pending entries. The shard count is taken from snapshotKeys.length, so the other two
     * arrays need at least that many slots.
     */
    DeferredSearchStorage(String[][] snapshotKeys, Object[][] snapshotValues, int[] snapshotSizes) {
        this.snapshotKeys = snapshotKeys;
        this.snapshotValues = snapshotValues;
        this.snapshotSizes = snapshotSizes;
        this.partialShards = new ISearchStorage[snapshotKeys.length];
    }

    /**
     * Source-only constructors chain down to the full one, passing null for the mod name strings
     * and tag helper when omitted.
     */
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
        IIngredientHelper<class_1799> itemStackTagHelper
    ) {
        // Every fallback size is 0, so the search loops never touch the null inner key and value
        // arrays.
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
        IIngredientHelper<class_1799> itemStackTagHelper,
        String[][] fallbackKeys,
        Object[][] fallbackValues,
        int[] fallbackSizes
    ) {
        // Queries index all three fallback arrays and the source lists by the same shard number,
        // so their lengths must agree.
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
        // List.copyOf fixes the outer list and rejects null shards; the inner lists are still
        // shared with the caller.
        this.sourceInfosByShard = List.copyOf(sourceInfosByShard);
        this.modNameStrings = modNameStrings;
        this.itemStackTagHelper = itemStackTagHelper;
    }

    /**
     * Installs the finished storage at most once; later calls, and any call after
     * finishWithoutIndex, return without effect.
     */
    void complete(ISearchStorage<T> storage) {
        Objects.requireNonNull(storage, "storage");
        synchronized (lock) {
            if (readyStorage != null || readyLatch.getCount() == 0L) {
                return;
            }
            try {
                // Entries added before completion are replayed into the final storage.
                for (PendingEntry<T> pendingEntry : pendingEntries) {
                    storage.put(pendingEntry.key(), pendingEntry.value());
                }
                // Set only after the replay, and put needs the same lock, so no pending entry can
                // be lost between replay and publish.
                readyStorage = storage;
                // Drops every build-time reference so it can be collected; partialShards becomes
                // empty rather than null so publishedShardCount can still iterate it.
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
                // If a replayed put throws, readyStorage stays null and the latch stays closed, so
                // the object remains in its building state with its pending entries kept.
                if (readyStorage != null) {
                    readyLatch.countDown();
                }
            }
        }
    }

    /**
     * Makes one shard's finished index visible to queries before the whole index is done.
     * Publishing the same shard again replaces the earlier index, and calls after complete are
     * ignored.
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
            // Cloning and swapping leaves the array captured by existing snapshots unchanged.
            ISearchStorage<?>[] next = current.clone();
            next[shardIndex] = storage;
            partialShards = next;
        }
    }

    /**
     * Reads the volatile array once without the lock; the count may lag a concurrent publish and
     * is 0 after complete.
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
     * Releases waiters without installing storage: queries keep using the fallback data, and a
     * later complete returns early because the latch count is already zero.
     */
    void finishWithoutIndex() {
        readyLatch.countDown();
    }

    /**
     * Returns after complete succeeds or finishWithoutIndex runs; hasBuiltIndex tells the two
     * apart.
     */
    void awaitReady() throws InterruptedException {
        readyLatch.await();
    }

    boolean hasBuiltIndex() {
        return readyStorage != null;
    }

    @Override
    public void getSearchResults(String token, Consumer<Collection<T>> visitor) {
        getSearchResults(token, visitor, true);
    }

    // Ignores published shard indexes and searches only the source and snapshot data.
    void getSearchResultsWithoutPartialIndexes(String token, Consumer<Collection<T>> visitor) {
        getSearchResults(token, visitor, false);
    }

    /**
     * The volatile read handles the finished case without locking. Otherwise the lock is held only
     * to copy references into a Snapshot, and if complete won the race the re-read storage answers
     * instead.
     */
    private void getSearchResults(String token, Consumer<Collection<T>> visitor, boolean usePartialIndexes) {
        Objects.requireNonNull(token, "query");
        Objects.requireNonNull(visitor, "consumer");
        ISearchStorage<T> storage = readyStorage;
        if (storage != null) {
            storage.getSearchResults(token, visitor);
            return;
        }
        Snapshot<T> snapshot;
        synchronized (lock) {
            storage = readyStorage;
            if (storage != null) {
                snapshot = null;
            } else {
                // pendingEntries is copied because put mutates it; the other references are
                // captured as they stand.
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
            storage.getSearchResults(token, visitor);
            return;
        }

        // Identity set so a value found in several sources is reported once, regardless of equals.
        Set<T> values = identitySet();
        // An empty token matches nothing, so the visitor is never called for it.
        if (!token.isEmpty()) {
            boolean usePublishedShards = usePartialIndexes;
            for (int shardIndex = 0; shardIndex < snapshot.keys().length; shardIndex++) {
                ISearchStorage<T> published = usePublishedShards
                    ? castStorage(snapshot.partialShards()[shardIndex])
                    : null;
                if (published != null) {
                    published.getSearchResults(token, values::addAll);
                    continue;
                }

                // Source strings and fallback arrays are both searched for an unpublished shard,
                // adding to the same set.
                if (snapshot.sourcePrefix() != null) {
                    searchSource(
                        snapshot.sourcePrefix(),
                        snapshot.sourceInfosByShard().get(shardIndex),
                        snapshot.modNameStrings(),
                        snapshot.itemStackTagHelper(),
                        snapshot.extractedStrings(),
                        token,
                        values
                    );
                }

                String[] keys = snapshot.keys()[shardIndex];
                Object[] shardValues = snapshot.values()[shardIndex];
                // Plain case-sensitive substring test: token "ingot" matches key "iron ingot" but
                // not "Iron Ingot".
                for (int entryIndex = 0; entryIndex < snapshot.sizes()[shardIndex]; entryIndex++) {
                    if (keys[entryIndex].contains(token)) {
                        addIdentity(values, shardValues[entryIndex]);
                    }
                }
            }
            // Pending entries are searched after every shard, whichever mode is used.
            for (PendingEntry<T> pendingEntry : snapshot.pendingEntries()) {
                if (pendingEntry.key().contains(token)) {
                    values.add(pendingEntry.value());
                }
            }
        }
        // The visitor gets one combined collection, or no call at all when nothing matched.
        if (!values.isEmpty()) {
            visitor.accept(values);
        }
    }

    @Override
    public void getAllElements(Consumer<Collection<T>> visitor) {
        Objects.requireNonNull(visitor, "consumer");
        ISearchStorage<T> storage = readyStorage;
        if (storage != null) {
            storage.getAllElements(visitor);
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
            storage.getAllElements(visitor);
            return;
        }

        Set<T> values = identitySet();
        boolean usePublishedShards = true;
        for (int shardIndex = 0; shardIndex < snapshot.values().length; shardIndex++) {
            ISearchStorage<T> published = usePublishedShards
                ? castStorage(snapshot.partialShards()[shardIndex])
                : null;
            if (published != null) {
                published.getAllElements(values::addAll);
                continue;
            }

            // A source element is listed only if at least one of its extracted strings is
            // non-blank.
            if (snapshot.sourcePrefix() != null) {
                addSourceElements(
                    snapshot.sourcePrefix(),
                    snapshot.sourceInfosByShard().get(shardIndex),
                    snapshot.modNameStrings(),
                    snapshot.itemStackTagHelper(),
                    snapshot.extractedStrings(),
                    values
                );
            }
            Object[] shardValues = snapshot.values()[shardIndex];
            for (int entryIndex = 0; entryIndex < snapshot.sizes()[shardIndex]; entryIndex++) {
                addIdentity(values, shardValues[entryIndex]);
            }
        }
        for (PendingEntry<T> pendingEntry : snapshot.pendingEntries()) {
            values.add(pendingEntry.value());
        }
        visitor.accept(values);
    }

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

    @Override
    public String statistics() {
        ISearchStorage<T> storage = readyStorage;
        if (storage != null) {
            return storage.statistics();
        }
        synchronized (lock) {
            storage = readyStorage;
            if (storage != null) {
                return storage.statistics();
            }
            return "building shards=" + snapshotKeys.length + " lateEntries=" + pendingEntries.size();
        }
    }

    private static <T> Set<T> identitySet() {
        return Collections.newSetFromMap(new IdentityHashMap<>());
    }

    /**
     * An element matches if any of its trimmed strings contains the token; break stops at the
     * first hit so each element is added once. Only the stored strings are trimmed, not the token.
     */
    private static <T> void searchSource(
        PrefixInfo<IListElementInfo<?>, IListElement<?>> source,
        List<IListElementInfo<?>> shard,
        Map<SearchIndexBuilder.ModSearchKey, List<String>> modNameStrings,
        IIngredientHelper<class_1799> itemStackTagHelper,
        Map<IListElementInfo<?>, List<String>> extractedStrings,
        String token,
        Set<T> values
    ) {
        for (IListElementInfo<?> info : shard) {
            for (String rawKey : cachedStrings(source, info, modNameStrings, itemStackTagHelper, extractedStrings)) {
                String key = rawKey.trim();
                if (key.contains(token)) {
                    addIdentity(values, info.getElement());
                    break;
                }
            }
        }
    }

    /**
     * Elements whose strings are all blank, or that have none, are left out.
     */
    private static <T> void addSourceElements(
        PrefixInfo<IListElementInfo<?>, IListElement<?>> source,
        List<IListElementInfo<?>> shard,
        Map<SearchIndexBuilder.ModSearchKey, List<String>> modNameStrings,
        IIngredientHelper<class_1799> itemStackTagHelper,
        Map<IListElementInfo<?>, List<String>> extractedStrings,
        Set<T> values
    ) {
        for (IListElementInfo<?> info : shard) {
            for (String rawKey : cachedStrings(source, info, modNameStrings, itemStackTagHelper, extractedStrings)) {
                if (!rawKey.trim().isEmpty()) {
                    addIdentity(values, info.getElement());
                    break;
                }
            }
        }
    }

    /**
     * Reads the live fields rather than a snapshot, so it is only usable before complete sets them
     * to null.
     */
    Collection<String> sourceStrings(IListElementInfo<?> info) {
        return cachedStrings(sourcePrefix, info, modNameStrings, itemStackTagHelper, extractedStrings);
    }

    /**
     * Each info's strings are extracted once through SearchIndexBuilder.sourceStrings and stored
     * as an immutable copy. Holding the map's monitor makes the check and insert atomic, so
     * concurrent queries for the same info reuse the first extraction.
     */
    private static List<String> cachedStrings(
        PrefixInfo<IListElementInfo<?>, IListElement<?>> source,
        IListElementInfo<?> info,
        Map<SearchIndexBuilder.ModSearchKey, List<String>> modNameStrings,
        IIngredientHelper<class_1799> itemStackTagHelper,
        Map<IListElementInfo<?>, List<String>> extractedStrings
    ) {
        synchronized (extractedStrings) {
            return extractedStrings.computeIfAbsent(
                info,
                key -> List.copyOf(SearchIndexBuilder.sourceStrings(
                    source,
                    key,
                    modNameStrings,
                    itemStackTagHelper
                ))
            );
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> ISearchStorage<T> castStorage(ISearchStorage<?> storage) {
        return (ISearchStorage<T>) storage;
    }

    @SuppressWarnings("unchecked")
    private static <T> void addIdentity(Set<T> values, Object value) {
        values.add((T) value);
    }

    private record PendingEntry<T>(String key, T value) {
    }

    /**
     * References captured under the lock, so a query keeps a consistent view even if complete
     * clears the fields while it runs.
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
        Map<IListElementInfo<?>, List<String>> extractedStrings
    ) {
    }
}
