package org.galderen.jeirewired.fabric262.shared.jeirewired;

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

/**
 * Wraps a baked storage whose values are sets. When the input repeats keys often enough, each
 * unique key is stored once with all its values. Keys added later through put live in a separate
 * copy-on-write map.
 */
public final class LimitedGramSearchStorage<T> implements ISearchStorage<T> {
    private static final int MIN_GROUPED_DUPLICATE_PERCENT = 10;
    private static final int DUPLICATE_SAMPLE_SIZE = 2048;
    private final Object additionsLock = new Object();
    /**
     * Always replaced whole under additionsLock with an immutable map, so readers iterate it
     * without locking.
     */
    private volatile Map<String, Set<T>> additions = Map.of();
    /**
     * Cached union of all elements; null means it must be rebuilt, and put sets it back to null.
     */
    private volatile Set<T> allElementsSnapshot;
    private final ISearchStorage<Set<T>> backing;

    private LimitedGramSearchStorage(ISearchStorage<Set<T>> backing) {
        this.backing = backing;
    }

    public static <T> ISearchStorage<T> build(String[] keys, Object[] values, int size) {
        var groupingPlan = groupingPlan(keys, size);
        if (!groupingPlan.groupKeys()) {
            // Too few duplicates in the sample, so grouping would not save space and each key
            // keeps its own entry.
            return BakedGramSearchStorage.build(keys, values, size);
        }

        var grouped = new HashMap<String, Object>(mapCapacity(groupingPlan.expectedUniqueKeys()));
        for (int i = 0; i < size; i++) {
            var key = Objects.requireNonNull(keys[i], "key");
            var value = (T) Objects.requireNonNull(values[i], "value");
            // A key's first value is stored bare, and only a second value wraps it in
            // DuplicateValues. This avoids a set per key when most keys are unique.
            var previous = grouped.get(key);
            if (previous == null) {
                grouped.put(key, value);
            } else if (previous instanceof DuplicateValues<?> duplicate) {
                var duplicateValues = (DuplicateValues<T>) duplicate;
                duplicateValues.values().add(value);
            } else {
                var previousValue = (T) previous;
                Set<T> duplicateValues = new IdentityArraySet<>();
                duplicateValues.add(previousValue);
                duplicateValues.add(value);
                grouped.put(key, new DuplicateValues<>(duplicateValues));
            }
        }

        var uniqueKeys = new String[grouped.size()];
        Object[] groupedValues = new Object[grouped.size()];
        int index = 0;
        for (var entry : grouped.entrySet()) {
            uniqueKeys[index] = entry.getKey();
            var value = entry.getValue();
            if (value instanceof DuplicateValues<?> duplicate) {
                var duplicateValues = duplicate.values();
                // A grouped set holding a single element is stored as the lighter singleton set.
                groupedValues[index] = duplicateValues.size() == 1
                        ? new IdentitySingletonSet<>(duplicateValues.iterator().next())
                        : duplicateValues;
            } else {
                var singleValue = (T) value;
                groupedValues[index] = new IdentitySingletonSet<>(singleValue);
            }
            index++;
        }

        return new LimitedGramSearchStorage<>(BakedGramSearchStorage.build(uniqueKeys, groupedValues, uniqueKeys.length));
    }

    // Samples keys evenly across the input to decide whether grouping duplicate keys is worthwhile.
    private static GroupingPlan groupingPlan(String[] keys, int size) {
        int sampleSize = Math.min(size, DUPLICATE_SAMPLE_SIZE);
        if (sampleSize <= 0) {
            return new GroupingPlan(false, size);
        }

        var sampledKeys = new HashSet<String>(sampleSize * 2);
        int duplicateEntries = 0;
        for (int i = 0; i < sampleSize; i++) {
            // Spreads samples evenly from the first to the last index. With size 10000 and 2048
            // samples, i=2047 maps to 9999. The long cast stops the product overflowing. The
            // equality branch also covers size 1, where sampleSize - 1 is zero.
            int keyIndex = sampleSize == size
                    ? i
                    : (int) ((long) i * (size - 1) / (sampleSize - 1));
            if (!sampledKeys.add(Objects.requireNonNull(keys[keyIndex], "key"))) {
                duplicateEntries++;
            }
        }

        // Rounds 10% of the sample up, with at least 1. A full 2048-key sample needs (2048+9)/10 =
        // 205 repeats.
        int minimumDuplicates = Math.max(1, (sampleSize + MIN_GROUPED_DUPLICATE_PERCENT - 1) / MIN_GROUPED_DUPLICATE_PERCENT);
        if (duplicateEntries < minimumDuplicates) {
            return new GroupingPlan(false, size);
        }

        // Scales the sampled unique count to the whole input, rounded up, then adds 50% headroom
        // capped at size. With 1000 unique in 2048 of 10000, that is 4883, plus 2441, giving 7324.
        long scaledUnique = ((long) sampledKeys.size() * size + sampleSize - 1L) / sampleSize;
        long estimateWithHeadroom = Math.max(sampledKeys.size(), scaledUnique + scaledUnique / 2L);
        int expectedUnique = (int) Math.min(size, estimateWithHeadroom);
        return new GroupingPlan(true, expectedUnique);
    }

    private static int mapCapacity(int size) {
        // Sized so a HashMap at the default 0.75 load factor never resizes: 7324 gives 9767. The
        // result is clamped to 16..2^26.
        long requested = (long) Math.ceil(size / 0.75D) + 1L;
        return (int) Math.min(1 << 26, Math.max(16L, requested));
    }

    @Override
    public void getSearchResults(String query, Consumer<Collection<T>> consumer) {
        Objects.requireNonNull(query, "query");
        Objects.requireNonNull(consumer, "consumer");
        // An empty query yields no results, not every element.
        if (query.isEmpty()) {
            return;
        }

        backing.getSearchResults(query, groups -> {
            for (var group : groups) {
                consumer.accept(group);
            }
        });

        // Late keys match by plain substring containment. Each match is copied into a fresh
        // identity set, and all matches are gathered before the consumer is called.
        var matchingAdditions = new ArrayList<Set<T>>();
        for (var entry : additions.entrySet()) {
            if (entry.getKey().contains(query)) {
                Set<T> values = identitySet();
                values.addAll(entry.getValue());
                matchingAdditions.add(values);
            }
        }
        for (var values : matchingAdditions) {
            consumer.accept(values);
        }
    }

    @Override
    public void getAllElements(Consumer<Collection<T>> consumer) {
        Objects.requireNonNull(consumer, "consumer");
        // Read the volatile once, so a concurrent put clearing it cannot turn this into null
        // halfway through.
        Set<T> snapshot = allElementsSnapshot;
        if (snapshot != null) {
            consumer.accept(snapshot);
            return;
        }

        var currentAdditions = additions;
        // Identity set, so an element stored under several keys appears once.
        Set<T> all = identitySet();
        backing.getAllElements(groups -> {
            for (var group : groups) {
                all.addAll(group);
            }
        });
        for (var values : currentAdditions.values()) {
            all.addAll(values);
        }
        snapshot = Collections.unmodifiableSet(all);
        synchronized (additionsLock) {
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
            // Copy-on-write: writers are serialized by the lock, and readers see either the old
            // map or the new one whole.
            var updated = new HashMap<>(additions);
            Set<T> values = identitySet();
            var existing = additions.get(key);
            if (existing != null) {
                values.addAll(existing);
            }
            values.add(value);
            updated.put(key, Collections.unmodifiableSet(values));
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

    private record DuplicateValues<T>(Set<T> values) {
    }

    private record GroupingPlan(boolean groupKeys, int expectedUniqueKeys) {
    }

    /**
     * Holds one element inline and switches to an IdentityArraySet on a second distinct add. From
     * then on every operation is delegated, until clear drops the expansion.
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
            // Membership is by reference, not equals.
            if (present && candidate == value) {
                return false;
            }
            if (!present) {
                value = candidate;
                present = true;
                return true;
            }
            expanded = new IdentityArraySet<>(2);
            expanded.add(value);
            expanded.add(candidate);
            // Once expanded, value and present are no longer consulted.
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
            return expanded == null ? (present && candidate == value) : expanded.contains(candidate);
        }
    }
}
