/*
 * Wraps a gram-based search storage so that keys that repeat often are stored once, together with
 * the set of their values, and accepts late insertions outside the prebuilt index. build samples
 * the keys to decide whether grouping pays off. If it does not, build returns the
 * BakedGramSearchStorage result directly. Otherwise it merges values per key into
 * reference-compared sets and builds the backing storage over those sets. Searches forward the
 * backing groups and then add late entries whose key contains the query. put keeps late entries in
 * an immutable map replaced wholesale under a lock, and getAllElements caches the union until the
 * next put.
 */
package org.galderen.jeirewired.forge1211.shared.jeirewired;

import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

import mezz.jei.api.search.ISearchStorage;

import org.galderen.shared.jeirewired.BakedGramSearchStorage;
import org.galderen.shared.jeirewired.IdentityArraySet;

public final class LimitedGramSearchStorage<T> implements ISearchStorage<T> {
    private static final int MIN_GROUPED_DUPLICATE_PERCENT = 10;
    private static final int DUPLICATE_SAMPLE_SIZE = 2_048;
    private final Object additionsLock = new Object();
    /**
     * Replaced, never mutated, on each put, so readers can iterate it without holding the lock.
     */
    private volatile Map<String, Set<T>> additions = Map.of();
    /**
     * Cached union of all elements; it is null before the first getAllElements call and after each
     * put.
     */
    private volatile Set<T> allElementsSnapshot;
    private final ISearchStorage<Set<T>> backing;

    private LimitedGramSearchStorage(ISearchStorage<Set<T>> backing) {
        this.backing = backing;
    }

    public static <T> ISearchStorage<T> build(String[] keys, Object[] values, int size) {
        GroupingPlan groupingPlan = groupingPlan(keys, size);
        // With too few duplicates in the sample, the entries go straight to the ungrouped storage
        // and no wrapper is built.
        if (!groupingPlan.groupKeys()) {
            return BakedGramSearchStorage.build(keys, values, size);
        }

        Map<String, Object> grouped = new HashMap<>(mapCapacity(groupingPlan.expectedUniqueKeys()));
        for (int i = 0; i < size; i++) {
            String key = Objects.requireNonNull(keys[i], "key");
            @SuppressWarnings("unchecked")
            T value = (T) Objects.requireNonNull(values[i], "value");
            // requireNonNull on every value means a null here always means the key is new.
            Object previous = grouped.get(key);
            if (previous == null) {
                grouped.put(key, value);
            } else if (previous instanceof DuplicateValues<?> duplicateValues) {
                @SuppressWarnings("unchecked")
                DuplicateValues<T> typedValues = (DuplicateValues<T>) duplicateValues;
                typedValues.values().add(value);
            } else {
                @SuppressWarnings("unchecked")
                T previousValue = (T) previous;
                Set<T> valuesForKey = new IdentityArraySet<>();
                valuesForKey.add(previousValue);
                valuesForKey.add(value);
                grouped.put(key, new DuplicateValues<>(valuesForKey));
            }
        }

        String[] uniqueKeys = new String[grouped.size()];
        Object[] groupedValues = new Object[grouped.size()];
        int index = 0;
        for (Map.Entry<String, Object> entry : grouped.entrySet()) {
            uniqueKeys[index] = entry.getKey();
            Object value = entry.getValue();
            if (value instanceof DuplicateValues<?> duplicateValues) {
                Set<?> valuesForKey = duplicateValues.values();
                // A group can hold one member when the same value was added twice, since the set
                // compares by reference; it is then stored as a singleton, like an ungrouped key.
                groupedValues[index] = valuesForKey.size() == 1
                    ? new IdentitySingletonSet<>(valuesForKey.iterator().next())
                    : valuesForKey;
            } else {
                @SuppressWarnings("unchecked")
                T singleValue = (T) value;
                groupedValues[index] = new IdentitySingletonSet<>(singleValue);
            }
            index++;
        }
        return new LimitedGramSearchStorage<>(BakedGramSearchStorage.build(uniqueKeys, groupedValues, uniqueKeys.length));
    }

    private static GroupingPlan groupingPlan(String[] keys, int size) {
        int sampleSize = Math.min(size, DUPLICATE_SAMPLE_SIZE);
        if (sampleSize <= 0) {
            return new GroupingPlan(false, size);
        }

        Set<String> sampledKeys = new HashSet<>(sampleSize * 2);
        int duplicateEntries = 0;
        for (int i = 0; i < sampleSize; i++) {
            // Samples evenly spaced indices, including both ends. Example: size 10000 with 2048
            // samples maps i = 2047 to 2047 * 9999 / 2047 = 9999. When size is 1, the sample
            // covers every index, so the divisor sampleSize - 1 is never zero here.
            int keyIndex = sampleSize == size
                ? i
                : (int) (((long) i * (size - 1)) / (sampleSize - 1));
            if (!sampledKeys.add(Objects.requireNonNull(keys[keyIndex], "key"))) {
                duplicateEntries++;
            }
        }
        // The threshold is the ceiling of 10% of the sample, and at least 1. Example: a 2048-key
        // sample needs (20480 + 99) / 100 = 205 repeated keys.
        int minimumDuplicates = Math.max(
            1,
            (sampleSize * MIN_GROUPED_DUPLICATE_PERCENT + 99) / 100
        );
        if (duplicateEntries < minimumDuplicates) {
            return new GroupingPlan(false, size);
        }

        // Scales the sampled unique count up to the full size, rounded up, then adds half as
        // headroom and caps the result at size. Example: 1500 unique in 2048 of 10000 gives 7325;
        // adding 3662 gives 10987, which is capped to 10000.
        long scaledUnique = ((long) sampledKeys.size() * size + sampleSize - 1L) / sampleSize;
        long estimateWithHeadroom = Math.max(sampledKeys.size(), scaledUnique + (scaledUnique / 2L));
        int expectedUnique = (int) Math.min(size, estimateWithHeadroom);
        return new GroupingPlan(true, expectedUnique);
    }

    private static int mapCapacity(int size) {
        // Sizes a HashMap for its 0.75 load factor, clamped to between 16 and 2^26. Example: 100
        // keys request 135.
        long requested = (long) Math.ceil(size / 0.75) + 1L;
        return (int) Math.min(1 << 26, Math.max(16L, requested));
    }

    @Override
    public void getSearchResults(String query, Consumer<Collection<T>> consumer) {
        Objects.requireNonNull(query, "query");
        Objects.requireNonNull(consumer, "consumer");
        // An empty query delivers nothing, neither backing results nor late results.
        if (query.isEmpty()) {
            return;
        }
        backing.getSearchResults(query, groups -> {
            for (Set<T> group : groups) {
                consumer.accept(group);
            }
        });
        List<Set<T>> matchingAdditions = new ArrayList<>();
        for (Map.Entry<String, Set<T>> entry : additions.entrySet()) {
            // Late keys match by plain substring rather than through the gram index.
            if (entry.getKey().contains(query)) {
                // Each match is copied into a fresh identity set, so the consumer never receives
                // the stored unmodifiable set.
                Set<T> values = identitySet();
                values.addAll(entry.getValue());
                matchingAdditions.add(values);
            }
        }
        for (Set<T> values : matchingAdditions) {
            consumer.accept(values);
        }
    }

    @Override
    public void getAllElements(Consumer<Collection<T>> consumer) {
        Objects.requireNonNull(consumer, "consumer");
        Set<T> snapshot = allElementsSnapshot;
        if (snapshot != null) {
            consumer.accept(snapshot);
            return;
        }

        Set<T> all = identitySet();
        backing.getAllElements(groups -> {
            for (Set<T> group : groups) {
                all.addAll(group);
            }
        });
        // Reads additions once, so the union and the check below see the same map.
        Map<String, Set<T>> currentAdditions = additions;
        for (Set<T> values : currentAdditions.values()) {
            all.addAll(values);
        }
        snapshot = Collections.unmodifiableSet(all);
        synchronized (additionsLock) {
            // Publishes the snapshot only if no put replaced additions in the meantime. put clears
            // the snapshot under the same lock, and a stale union must not overwrite that.
            if (additions == currentAdditions) {
                allElementsSnapshot = snapshot;
            }
        }
        consumer.accept(snapshot);
    }

    @Override
    public void put(String key, T value) {
        Objects.requireNonNull(key, "key");
        Objects.requireNonNull(value, "value");
        synchronized (additionsLock) {
            // Copy-on-write: the whole map and the key's set are rebuilt, so each put costs time
            // proportional to the existing late entries.
            Map<String, Set<T>> updated = new HashMap<>(additions);
            Set<T> values = identitySet();
            Set<T> existing = additions.get(key);
            if (existing != null) {
                values.addAll(existing);
            }
            values.add(value);
            updated.put(key, Collections.unmodifiableSet(values));
            // Assigning to the volatile field publishes a fully built immutable map to readers
            // that do not take the lock.
            additions = Map.copyOf(updated);
            allElementsSnapshot = null;
        }
    }

    @Override
    public String statistics() {
        return "limited " + backing.statistics() + " lateKeys=" + additions.size();
    }

    private static <T> Set<T> identitySet() {
        return Collections.newSetFromMap(new IdentityHashMap<>());
    }

    /**
     * Holds one element compared by reference. It switches to an IdentityArraySet once a second
     * distinct element is added and stays switched until clear resets it.
     */
    private static final class IdentitySingletonSet<T> extends AbstractSet<T> {
        private T value;
        private boolean present = true;
        private IdentityArraySet<T> expanded;

        private IdentitySingletonSet(T value) {
            this.value = value;
        }

        @Override
        public Iterator<T> iterator() {
            if (expanded != null) {
                return expanded.iterator();
            }
            return new Iterator<>() {
                private boolean visited;
                private boolean canRemove;

                @Override
                public boolean hasNext() {
                    return !visited && present;
                }

                @Override
                public T next() {
                    if (!hasNext()) {
                        throw new NoSuchElementException();
                    }
                    visited = true;
                    canRemove = true;
                    return value;
                }

                @Override
                public void remove() {
                    if (!canRemove) {
                        throw new IllegalStateException();
                    }
                    // Delegates to the outer remove, which clears the present flag.
                    IdentitySingletonSet.this.remove(value);
                    canRemove = false;
                }
            };
        }

        @Override
        public boolean add(T candidate) {
            if (expanded != null) {
                return expanded.add(candidate);
            }
            if (present && candidate == value) {
                return false;
            }
            // After a removal, the slot is reused instead of expanding.
            if (!present) {
                value = candidate;
                present = true;
                return true;
            }
            // After expanding, value and present no longer matter, because every method checks
            // expanded first.
            expanded = new IdentityArraySet<>(2);
            expanded.add(value);
            expanded.add(candidate);
            value = null;
            present = false;
            return true;
        }

        @Override
        public boolean remove(Object candidate) {
            if (expanded != null) {
                return expanded.remove(candidate);
            }
            if (present && value == candidate) {
                value = null;
                present = false;
                return true;
            }
            return false;
        }

        @Override
        public void clear() {
            value = null;
            present = false;
            expanded = null;
        }

        @Override
        public int size() {
            return expanded == null ? (present ? 1 : 0) : expanded.size();
        }

        @Override
        public boolean contains(Object candidate) {
            return expanded == null ? present && candidate == value : expanded.contains(candidate);
        }
    }

    private record DuplicateValues<T>(Set<T> values) {
    }

    private record GroupingPlan(boolean groupKeys, int expectedUniqueKeys) {
    }
}
