/*
 * Builds a search storage from parallel key and value arrays and accepts more entries later. build
 * samples the keys to decide whether enough of them repeat to make grouping worthwhile. If not,
 * the arrays go straight to BakedGramSearchStorage. If so, values are gathered into one identity
 * set per distinct key, and this class wraps a baked storage of those sets, passing each matched
 * set to the consumer as one collection. Entries added through put live in a separate
 * copy-on-write map, are matched by substring, and are merged into getAllElements under
 * additionsLock together with a cached union that put clears.
 */
package org.galderen.jeirewired;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

import mezz.jei.api.search.ISearchStorage;

import org.galderen.shared.jeirewired.BakedGramSearchStorage;
import org.galderen.shared.jeirewired.IdentityArraySet;

final class LimitedGramSearchStorage<T> implements ISearchStorage<T> {
    /**
     * Grouping is chosen only when at least this percentage of sampled keys, rounded up, are
     * repeats.
     */
    private static final int MIN_GROUPED_DUPLICATE_PERCENT = 10;

    /**
     * Caps how many keys are inspected; larger inputs are sampled at evenly spaced positions.
     */
    private static final int DUPLICATE_SAMPLE_SIZE = 2048;
    private final Object additionsLock = new Object();
    /**
     * Never mutated, only replaced under additionsLock, so a reader that takes the reference once
     * sees one consistent map without locking.
     */
    private volatile Map<String, Set<T>> additions = Map.of();
    /**
     * Cached union of backing and added elements; null means the next getAllElements rebuilds it.
     */
    private volatile Set<T> allElementsSnapshot;
    /**
     * Each backing value is the set of all values that share one key.
     */
    private final ISearchStorage<Set<T>> backing;

    private LimitedGramSearchStorage(final ISearchStorage<Set<T>> backing) {
        this.backing = backing;
    }

    @SuppressWarnings("unchecked")
    static <T> ISearchStorage<T> build(final String[] keys, final Object[] values, final int size) {
        final GroupingPlan groupingPlan = groupingPlan(keys, size);
        if (!groupingPlan.groupKeys()) {
            return BakedGramSearchStorage.build(keys, values, size);
        }
        // grouped holds a key's bare value while it has one and switches to DuplicateValues when a
        // second value arrives, so keys seen once need no set during this pass.
        final Map<String, Object> grouped = new HashMap<>(mapCapacity(groupingPlan.expectedUniqueKeys()));
        for (int i = 0; i < size; i++) {
            final String key = Objects.requireNonNull(keys[i], "key");
            final T value = (T) Objects.requireNonNull(values[i], "value");
            final Object previous = grouped.get(key);
            if (previous == null) {
                grouped.put(key, value);
            } else if (previous instanceof DuplicateValues<?> duplicateValues) {
                final DuplicateValues<T> typedValues = (DuplicateValues<T>) duplicateValues;
                typedValues.values().add(value);
            } else {
                final T previousValue = (T) previous;
                // Identity semantics: the same object added twice under one key is kept once,
                // while equal but distinct objects are both kept.
                final Set<T> valuesForKey = new IdentityArraySet<>();
                valuesForKey.add(previousValue);
                valuesForKey.add(value);
                grouped.put(key, new DuplicateValues<>(valuesForKey));
            }
        }
        final String[] uniqueKeys = new String[grouped.size()];
        final Object[] groupedValues = new Object[grouped.size()];
        int index = 0;
        // Single values are wrapped in a set here as well, so every baked value is a Set<T> to
        // match the backing type.
        for (final Map.Entry<String, Object> entry : grouped.entrySet()) {
            uniqueKeys[index] = entry.getKey();
            final Object value = entry.getValue();
            if (value instanceof DuplicateValues<?> duplicateValues) {
                groupedValues[index] = duplicateValues.values();
            } else {
                final T singleValue = (T) value;
                final Set<T> valuesForKey = new IdentityArraySet<>();
                valuesForKey.add(singleValue);
                groupedValues[index] = valuesForKey;
            }
            index++;
        }
        return new LimitedGramSearchStorage<>(BakedGramSearchStorage.build(uniqueKeys, groupedValues, uniqueKeys.length));
    }

    private static GroupingPlan groupingPlan(final String[] keys, final int size) {
        final int sampleSize = Math.min(size, DUPLICATE_SAMPLE_SIZE);
        // Empty input never groups.
        if (sampleSize <= 0) {
            return new GroupingPlan(false, size);
        }
        final Set<String> sampledKeys = new HashSet<>(sampleSize * 2);
        int duplicateEntries = 0;
        for (int i = 0; i < sampleSize; i++) {
            // Spreads the samples from index 0 to size-1: with size 10,000 and 2,048 samples, i=1
            // maps to 4 and i=2047 maps to 9999. The long cast stops i*(size-1) from overflowing
            // int. sampleSize-1 is zero only when size is 1, and that case takes the first branch.
            final int keyIndex = sampleSize == size
                    ? i
                    : (int) ((long) i * (size - 1) / (sampleSize - 1));
            // A key already in the sample counts as one more duplicate entry.
            if (!sampledKeys.add(Objects.requireNonNull(keys[keyIndex], "key"))) {
                duplicateEntries++;
            }
        }
        // Requires ten percent rounded up and at least one: 2,048 samples need 205 repeats, and 15
        // samples need 2.
        final int minimumDuplicates = Math.max(1,
                (sampleSize * MIN_GROUPED_DUPLICATE_PERCENT + 99) / 100);
        if (duplicateEntries < minimumDuplicates) {
            return new GroupingPlan(false, size);
        }
        // Scales the distinct sampled keys up to the full size, rounding up, then adds half again
        // as headroom. For example, 1,500 distinct keys in 2,048 samples of 100,000 gives 73,243,
        // plus 36,621 makes 109,864, which is then capped at 100,000.
        final long scaledUnique = ((long) sampledKeys.size() * size + sampleSize - 1L) / sampleSize;
        final long estimateWithHeadroom = Math.max(sampledKeys.size(), scaledUnique + scaledUnique / 2L);
        final int expectedUnique = (int) Math.min(size, estimateWithHeadroom);
        return new GroupingPlan(true, expectedUnique);
    }

    private static int mapCapacity(final int size) {
        // Presizes the map so the expected keys fit under the default 0.75 load factor: 1,000 keys
        // request 1,335. The result has a floor of 16 and a cap of 1<<26.
        final long requested = (long) Math.ceil(size / 0.75) + 1L;
        return (int) Math.min(1 << 26, Math.max(16L, requested));
    }

    @Override
    public void getSearchResults(final String query, final Consumer<Collection<T>> consumer) {
        Objects.requireNonNull(query, "query");
        Objects.requireNonNull(consumer, "consumer");
        // An empty query yields nothing, neither baked nor added entries.
        if (query.isEmpty()) {
            return;
        }
        // Each baked match is one whole per-key set, passed on as a single collection.
        backing.getSearchResults(query, groups -> {
            for (final Set<T> group : groups) {
                consumer.accept(group);
            }
        });
        final List<Set<T>> matchingAdditions = new ArrayList<>();
        for (final Map.Entry<String, Set<T>> entry : additions.entrySet()) {
            // Added keys match by case-sensitive substring containment.
            if (entry.getKey().contains(query)) {
                // The consumer receives a fresh mutable copy, never the stored unmodifiable set.
                final Set<T> values = identitySet();
                values.addAll(entry.getValue());
                matchingAdditions.add(values);
            }
        }
        // Added matches are always delivered after all baked matches.
        for (final Set<T> values : matchingAdditions) {
            consumer.accept(values);
        }
    }

    @Override
    public void getAllElements(final Consumer<Collection<T>> consumer) {
        Objects.requireNonNull(consumer, "consumer");
        // The fast path hands out the cached unmodifiable union.
        Set<T> snapshot = allElementsSnapshot;
        if (snapshot != null) {
            consumer.accept(snapshot);
            return;
        }
        // Captures additions before building, so publishing can later check that no put happened
        // in between.
        final Map<String, Set<T>> source = additions;
        final Set<T> all = identitySet();
        backing.getAllElements(groups -> {
            for (final Set<T> group : groups) {
                all.addAll(group);
            }
        });
        for (final Set<T> values : source.values()) {
            all.addAll(values);
        }
        snapshot = Collections.unmodifiableSet(all);
        synchronized (additionsLock) {
            // If a put replaced the map meanwhile, this union may miss the new entry, so this
            // caller still receives it but it is not cached.
            if (additions == source) {
                allElementsSnapshot = snapshot;
            }
        }
        consumer.accept(snapshot);
    }

    @Override
    public void put(final String key, final T value) {
        Objects.requireNonNull(key, "key");
        Objects.requireNonNull(value, "value");
        synchronized (additionsLock) {
            // Copy-on-write: the new map and set are built aside, then the reference is swapped,
            // so readers never see a partial change.
            final Map<String, Set<T>> updated = new HashMap<>(additions);
            final Set<T> values = identitySet();
            final Set<T> existing = additions.get(key);
            if (existing != null) {
                values.addAll(existing);
            }
            values.add(value);
            updated.put(key, Collections.unmodifiableSet(values));
            additions = Map.copyOf(updated);
            // Clearing the cache under the same lock that getAllElements publishes under keeps an
            // outdated union from being stored after this put.
            allElementsSnapshot = null;
        }
    }

    @Override
    public String statistics() {
        // lateKeys counts the distinct keys added through put.
        return "limited " + backing.statistics() + " lateKeys=" + additions.size();
    }

    private static <T> Set<T> identitySet() {
        return Collections.newSetFromMap(new IdentityHashMap<>());
    }

    /**
     * Marks a key that has two or more values while build is grouping entries.
     */
    private record DuplicateValues<T>(Set<T> values) {
    }

    private record GroupingPlan(boolean groupKeys, int expectedUniqueKeys) {
    }
}
