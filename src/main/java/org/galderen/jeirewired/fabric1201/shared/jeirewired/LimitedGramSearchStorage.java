/*
 * Builds a JEI search storage that, when sampled keys repeat often enough, merges values sharing a
 * key into one identity set and indexes unique keys in a BakedGramSearchStorage of sets. Otherwise
 * build returns a plain baked storage and this class is not used. Searches forward each matching
 * group, then scan entries added later with put, kept in an immutable map replaced on each put.
 * getAllElements caches a union snapshot, which put invalidates.
 */
package org.galderen.jeirewired.fabric1201.shared.jeirewired;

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

/**
 * JEI search storage that groups values sharing a key before building the
 * baked index. Entries put after the build are kept as a separate overlay
 * whose keys are matched by substring.
 */
public final class LimitedGramSearchStorage<T> implements ISearchStorage<T> {
    /**
     * Sampled duplicates must reach this percentage of the sample before grouping is used.
     */
    private static final int MIN_GROUPED_DUPLICATE_PERCENT = 10;
    private static final int DUPLICATE_SAMPLE_SIZE = 2_048;

    private final ISearchStorage<Set<T>> backing;
    private final Object additionsLock = new Object();
    /**
     * Replaced wholesale under additionsLock and never mutated, so readers can iterate it without
     * the lock.
     */
    private volatile Map<String, Set<T>> additions = Map.of();
    private volatile Set<T> allElementsSnapshot;

    private LimitedGramSearchStorage(ISearchStorage<Set<T>> backing) {
        this.backing = backing;
    }

    public static <T> ISearchStorage<T> build(String[] keys, Object[] values, int size) {
        GroupingPlan groupingPlan = groupingPlan(keys, size);
        if (!groupingPlan.groupKeys()) {
            return BakedGramSearchStorage.build(keys, values, size);
        }

        // A key maps to either a bare value or a DuplicateValues wrapper; the private record
        // cannot be confused with a value of type T.
        Map<String, Object> grouped = new HashMap<>(mapCapacity(groupingPlan.expectedUniqueKeys()));
        for (int i = 0; i < size; i++) {
            String key = Objects.requireNonNull(keys[i], "key");
            T value = (T) Objects.requireNonNull(values[i], "value");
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
                // Values are deduplicated by identity, so the same object put twice under one key
                // leaves a set of size 1.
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
                Set<?> valuesForKey = ((DuplicateValues<?>) duplicateValues).values();
                // A set that was deduplicated down to one value is stored in the lighter
                // single-value form, the same as keys seen only once.
                groupedValues[index] = valuesForKey.size() == 1
                    ? new IdentitySingletonSet<>(valuesForKey.iterator().next())
                    : valuesForKey;
            } else {
                T singleValue = (T) value;
                groupedValues[index] = new IdentitySingletonSet<>(singleValue);
            }
            index++;
        }
        return new LimitedGramSearchStorage<>(BakedGramSearchStorage.build(uniqueKeys, groupedValues, uniqueKeys.length));
    }

    private static GroupingPlan groupingPlan(String[] keys, int size) {
        // Up to 2,048 keys are sampled; an empty input skips grouping.
        int sampleSize = Math.min(size, DUPLICATE_SAMPLE_SIZE);
        if (sampleSize <= 0) {
            return new GroupingPlan(false, size);
        }

        Set<String> sampledKeys = new HashSet<>(sampleSize * 2);
        int duplicateEntries = 0;
        for (int i = 0; i < sampleSize; i++) {
            // Smaller inputs are read in full. Otherwise indices spread evenly from first to last:
            // for size 10,000 they run i*9999/2047, from 0 to 9999.
            int keyIndex = sampleSize == size
                ? i
                : (int) ((long) i * (size - 1) / (sampleSize - 1));
            if (!sampledKeys.add(Objects.requireNonNull(keys[keyIndex], "key"))) {
                duplicateEntries++;
            }
        }

        // Ceiling of 10 percent of the sample, at least 1; a 2,048-key sample needs 205 repeats.
        int minimumDuplicates = Math.max(1,
            (sampleSize * MIN_GROUPED_DUPLICATE_PERCENT + 100 - 1) / 100);
        if (duplicateEntries < minimumDuplicates) {
            return new GroupingPlan(false, size);
        }

        // Scales the sampled unique count up to the full input, rounding up, then adds 50 percent
        // headroom capped at size. With 1,500 unique in 2,048 of 10,000: 7,325 plus 3,662 gives
        // 10,987, capped to 10,000.
        long scaledUnique = ((long) sampledKeys.size() * size + sampleSize - 1L) / sampleSize;
        long estimateWithHeadroom = Math.max(
            sampledKeys.size(),
            scaledUnique + scaledUnique / 2L);
        int expectedUnique = (int) Math.min(size, estimateWithHeadroom);
        return new GroupingPlan(true, expectedUnique);
    }

    private static int mapCapacity(int size) {
        // Sizes for HashMap's 0.75 load factor so filling it does not rehash; 10,000 gives 13,335.
        // The result is kept between 16 and 2^26.
        long requested = (long) Math.ceil(size / 0.75d) + 1L;
        return (int) Math.min(1 << 26, Math.max(16, requested));
    }

    @Override
    public void getSearchResults(String query, Consumer<Collection<T>> consumer) {
        Objects.requireNonNull(query, "query");
        Objects.requireNonNull(consumer, "consumer");
        // An empty query yields no results at all, neither from the index nor from the additions.
        if (query.isEmpty()) {
            return;
        }

        // Each stored group is passed on as its own collection, so one key's values arrive
        // together.
        backing.getSearchResults(query, groups -> {
            for (Set<T> group : groups) {
                consumer.accept(group);
            }
        });

        List<Set<T>> matchingAdditions = new ArrayList<>();
        // Late entries are not indexed by grams; they match when the query is a plain substring of
        // the key. The volatile map is read once, so one consistent version is scanned. Each match
        // is copied so the consumer gets a mutable set.
        for (Map.Entry<String, Set<T>> entry : additions.entrySet()) {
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
        Set<T> snapshot = allElementsSnapshot;
        if (snapshot != null) {
            consumer.accept(snapshot);
            return;
        }
        // The additions map is captured before building, so the check below can tell whether a put
        // happened meanwhile.
        Map<String, Set<T>> source = additions;
        Set<T> all = identitySet();
        backing.getAllElements(groups -> {
            for (Set<T> group : groups) {
                all.addAll(group);
            }
        });
        for (Set<T> values : source.values()) {
            all.addAll(values);
        }
        snapshot = Collections.unmodifiableSet(all);
        synchronized (additionsLock) {
            // The snapshot is published only if no put replaced additions meanwhile. A stale
            // snapshot would otherwise hide the newer entry, yet this caller still receives it.
            if (additions == source) {
                allElementsSnapshot = snapshot;
            }
        }
        consumer.accept(snapshot);
    }

    @Override
    public void put(String key, T value) {
        Objects.requireNonNull(key, "key");
        Objects.requireNonNull(value, "value");
        // Copy-on-write: a fresh map and a fresh unmodifiable set are built, then swapped in, so
        // readers never see a half-updated entry.
        synchronized (additionsLock) {
            Map<String, Set<T>> updated = new HashMap<>(additions);
            Set<T> values = identitySet();
            Set<T> existing = additions.get(key);
            if (existing != null) {
                values.addAll(existing);
            }
            values.add(value);
            updated.put(key, Collections.unmodifiableSet(values));
            additions = Map.copyOf(updated);
            // Forces the next getAllElements to rebuild the union including this value.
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
     * Holds one value inline and switches to an IdentityArraySet on the first add of a different
     * object. After switching, expanded handles every call. present records whether the inline
     * slot holds a value.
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
                    // Checking present ends the iteration if the value was removed by other means.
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
            if (!present) {
                value = candidate;
                present = true;
                return true;
            }
            // Capacity for two elements, the old value and the candidate; the inline fields are
            // then cleared.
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
            return expanded == null
                ? (present && candidate == value)
                : expanded.contains(candidate);
        }
    }

    /**
     * Marks a key already holding two or more values during build.
     */
    private record DuplicateValues<T>(Set<T> values) {
    }

    private record GroupingPlan(boolean groupKeys, int expectedUniqueKeys) {
    }
}
