/*
 * Builds a JEI search storage that groups values sharing the same key, so that each distinct key
 * is indexed only once. build samples the keys first. If duplicates are rare, it returns a plain
 * BakedGramSearchStorage; otherwise, it collects each key's values into an identity set and builds
 * the baked storage over the unique keys, with those sets as the values. Searches hand each
 * matching group set to the consumer. Entries added later with put go into a copy-on-write map
 * under a lock and are matched by substring. getAllElements caches a union snapshot, which put
 * invalidates.
 */
package org.galderen.shared.jeirewired;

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

public final class LimitedGramSearchStorage<T> implements ISearchStorage<T> {
    /**
     * Grouping pays off only when at least 10% of up to 2,048 sampled keys are repeats.
     */
    private static final int MIN_GROUPED_DUPLICATE_PERCENT = 10;
    private static final int DUPLICATE_SAMPLE_SIZE = 2_048;

    private final Object additionsLock = new Object();
    private final ISearchStorage<Set<T>> backing;
    /**
     * Always an unmodifiable map that is replaced whole under additionsLock, so readers can
     * iterate it without locking.
     */
    private volatile Map<String, Set<T>> additions = Map.of();
    /**
     * A cached, unmodifiable union of all elements; null means it must be rebuilt.
     */
    private volatile Set<T> allElementsSnapshot;

    private LimitedGramSearchStorage(ISearchStorage<Set<T>> backing) {
        this.backing = backing;
    }

    /**
     * keys and values are parallel arrays, and only the first size entries are used. A null key or
     * value there throws NullPointerException.
     */
    public static <T> ISearchStorage<T> build(String[] keys, Object[] values, int size) {
        GroupingPlan groupingPlan = groupingPlan(keys, size);
        if (!groupingPlan.groupKeys()) {
            return BakedGramSearchStorage.build(keys, values, size);
        }

        Map<String, Object> grouped = new HashMap<>(mapCapacity(groupingPlan.expectedUniqueKeys()));

        for (int i = 0; i < size; i++) {
            String key = Objects.requireNonNull(keys[i], "key");
            @SuppressWarnings("unchecked")
            T value = (T) Objects.requireNonNull(values[i], "value");
            // A key's slot holds either a bare value (one occurrence) or a DuplicateValues
            // wrapper, so no set is allocated for keys that appear only once. The wrapper is
            // private, so no stored value can be mistaken for it.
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
                // Identity-based: the same object added twice under one key is kept once, while
                // distinct but equal objects are all kept.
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
                // A duplicate group can shrink to one element when the same object was listed
                // twice; it is then stored as a singleton set.
                groupedValues[index] = valuesForKey.size() == 1
                        ? new IdentitySingletonSet<>(valuesForKey.iterator().next())
                        : valuesForKey;
            } else {
                @SuppressWarnings("unchecked")
                T singleValue = (T) value;
                // Identity-based set, so the values' own hashCode/equals are never called.
                groupedValues[index] = new IdentitySingletonSet<>(singleValue);
            }
            index++;
        }

        // From here on, each backing entry is a Set<T> under its unique key.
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
            // Picks evenly spaced indices that include the first and the last. For example, with
            // size 5000 and sample 2048, i = 1 maps to 4999/2047 = 2, and i = 2047 maps to 4999.
            int keyIndex = sampleSize == size ? i : (int) (((long) i * (size - 1L)) / (sampleSize - 1L));
            if (!sampledKeys.add(Objects.requireNonNull(keys[keyIndex], "key"))) {
                duplicateEntries++;
            }
        }

        // A ceiling of 10% of the sample, with a minimum of 1. A 2048-key sample needs
        // (20480+99)/100 = 204 repeats.
        int minimumDuplicates = Math.max(1, (sampleSize * MIN_GROUPED_DUPLICATE_PERCENT + 99) / 100);
        if (duplicateEntries < minimumDuplicates) {
            return new GroupingPlan(false, size);
        }

        // Scales the sampled unique count up to the full size, rounding up, adds 50% headroom, and
        // caps the result at size. For example, 1000 unique keys out of a 2048-key sample with
        // size 5000 gives 2442, then 2442 + 1221 = 3663.
        long scaledUnique = (((long) sampledKeys.size() * size) + sampleSize - 1L) / sampleSize;
        long estimateWithHeadroom = Math.max((long) sampledKeys.size(), scaledUnique + (scaledUnique / 2L));
        int expectedUnique = (int) Math.min(size, estimateWithHeadroom);
        return new GroupingPlan(true, expectedUnique);
    }

    private static int mapCapacity(int size) {
        // Sizes the map for HashMap's 0.75 load factor, with a minimum of 16 and a maximum of
        // 2^26. For example, 3663 gives 4884 + 1 = 4885.
        long requested = (long) Math.ceil(size / 0.75d) + 1L;
        return (int) Math.min(1L << 26, Math.max(16L, requested));
    }

    @Override
    public void getSearchResults(String query, Consumer<Collection<T>> consumer) {
        Objects.requireNonNull(query, "query");
        Objects.requireNonNull(consumer, "consumer");
        // An empty query produces no results at all.
        if (query.isEmpty()) {
            return;
        }

        // Each backing match is a whole group, and each group set is handed to the consumer as its
        // own collection.
        this.backing.getSearchResults(query, groups -> {
            for (Set<T> group : groups) {
                consumer.accept(group);
            }
        });

        // Late additions are matched by plain substring containment on the full key, not through
        // the gram index. Each match is copied into a fresh identity set before being handed out.
        List<Set<T>> matchingAdditions = new ArrayList<>();
        for (Map.Entry<String, Set<T>> entry : this.additions.entrySet()) {
            if (entry.getKey().contains(query)) {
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
        // Returns the cached union if no put has happened since it was built.
        Set<T> snapshot = this.allElementsSnapshot;
        if (snapshot != null) {
            consumer.accept(snapshot);
            return;
        }

        // The union is cached only if additions is still the same map when the build ends, so a
        // put that lands during the build is never hidden by a stale cache.
        Map<String, Set<T>> additionsAtStart = this.additions;
        Set<T> all = identitySet();
        this.backing.getAllElements(groups -> {
            for (Set<T> group : groups) {
                all.addAll(group);
            }
        });
        for (Set<T> values : additionsAtStart.values()) {
            all.addAll(values);
        }

        snapshot = Collections.unmodifiableSet(all);
        synchronized (this.additionsLock) {
            if (this.additions == additionsAtStart) {
                this.allElementsSnapshot = snapshot;
            }
        }
        consumer.accept(snapshot);
    }

    @Override
    public void put(String key, T value) {
        Objects.requireNonNull(key, "key");
        Objects.requireNonNull(value, "value");
        synchronized (this.additionsLock) {
            // Copy-on-write: builds a new map and a new set for the key, then publishes an
            // unmodifiable copy and drops the snapshot so the next getAllElements includes the
            // value.
            Map<String, Set<T>> updated = new HashMap<>(this.additions);
            Set<T> values = identitySet();
            Set<T> existing = this.additions.get(key);
            if (existing != null) {
                values.addAll(existing);
            }
            values.add(value);
            updated.put(key, Collections.unmodifiableSet(values));
            this.additions = Map.copyOf(updated);
            this.allElementsSnapshot = null;
        }
    }

    @Override
    public String statistics() {
        // lateKeys counts the distinct keys added through put.
        return "limited " + this.backing.statistics() + " lateKeys=" + this.additions.size();
    }

    private static <T> Set<T> identitySet() {
        return Collections.newSetFromMap(new IdentityHashMap<>());
    }

    private record DuplicateValues<T>(Set<T> values) {
    }

    /**
     * Holds a single element by identity without allocating a table. When a second distinct
     * element is added, it switches to an IdentityArraySet and forwards every later call there.
     * The present flag, rather than a null value, marks whether it is empty.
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
            if (this.expanded != null) {
                return this.expanded.iterator();
            }
            return new Iterator<>() {
                private boolean visited;
                private boolean canRemove;

                @Override
                public boolean hasNext() {
                    // Reads present at call time, so removing the element through the set also
                    // ends iteration.
                    return !this.visited && present;
                }

                @Override
                public T next() {
                    if (!hasNext()) {
                        throw new NoSuchElementException();
                    }
                    this.visited = true;
                    this.canRemove = true;
                    return value;
                }

                @Override
                public void remove() {
                    if (!this.canRemove) {
                        throw new IllegalStateException();
                    }
                    IdentitySingletonSet.this.remove(value);
                    this.canRemove = false;
                }
            };
        }

        @Override
        public boolean add(T candidate) {
            if (this.expanded != null) {
                return this.expanded.add(candidate);
            }
            if (this.present && candidate == this.value) {
                return false;
            }
            if (!this.present) {
                this.value = candidate;
                this.present = true;
                return true;
            }
            // A second distinct element moves both elements into the array set and clears the
            // singleton fields.
            this.expanded = new IdentityArraySet<>(2);
            this.expanded.add(this.value);
            this.expanded.add(candidate);
            this.value = null;
            this.present = false;
            return true;
        }

        @Override
        public boolean remove(Object candidate) {
            if (this.expanded != null) {
                return this.expanded.remove(candidate);
            }
            if (this.present && this.value == candidate) {
                this.value = null;
                this.present = false;
                return true;
            }
            return false;
        }

        @Override
        public void clear() {
            this.value = null;
            this.present = false;
            this.expanded = null;
        }

        @Override
        public int size() {
            return this.expanded == null ? (this.present ? 1 : 0) : this.expanded.size();
        }

        @Override
        public boolean contains(Object candidate) {
            return this.expanded == null ? this.present && candidate == this.value : this.expanded.contains(candidate);
        }
    }

    private record GroupingPlan(boolean groupKeys, int expectedUniqueKeys) {
    }
}
