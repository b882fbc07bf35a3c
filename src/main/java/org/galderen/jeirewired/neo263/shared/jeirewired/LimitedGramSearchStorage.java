package org.galderen.jeirewired.neo263.shared.jeirewired;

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
    private static final int DUPLICATE_SAMPLE_SIZE = 2048;

    private final ISearchStorage<Set<T>> backing;
    private final Object additionsLock = new Object();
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

        Map<String, Object> grouped = new HashMap<>(mapCapacity(groupingPlan.expectedUniqueKeys()));
        for (int i = 0; i < size; i++) {
            String key = Objects.requireNonNull(keys[i], "key");
            @SuppressWarnings("unchecked")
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
            int keyIndex = sampleSize == size ? i : (int) (((long) i * (size - 1)) / (sampleSize - 1));
            if (!sampledKeys.add(Objects.requireNonNull(keys[keyIndex], "key"))) {
                duplicateEntries++;
            }
        }
        int minimumDuplicates = Math.max(1, (sampleSize * MIN_GROUPED_DUPLICATE_PERCENT + 99) / 100);
        if (duplicateEntries < minimumDuplicates) {
            return new GroupingPlan(false, size);
        }
        long scaledUnique = ((long) sampledKeys.size() * size + sampleSize - 1L) / sampleSize;
        long estimateWithHeadroom = Math.max(sampledKeys.size(), scaledUnique + scaledUnique / 2L);
        return new GroupingPlan(true, (int) Math.min(size, estimateWithHeadroom));
    }

    private static int mapCapacity(int size) {
        long requested = (long) Math.ceil(size / 0.75D) + 1L;
        return (int) Math.min(67_108_864L, Math.max(16L, requested));
    }

    @Override
    public void getSearchResults(String query, Consumer<Collection<T>> consumer) {
        Objects.requireNonNull(query, "query");
        Objects.requireNonNull(consumer, "consumer");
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
        Map<String, Set<T>> currentAdditions = additions;
        Set<T> all = identitySet();
        backing.getAllElements(groups -> {
            for (Set<T> group : groups) {
                all.addAll(group);
            }
        });
        for (Set<T> values : currentAdditions.values()) {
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
            Map<String, Set<T>> updated = new HashMap<>(additions);
            Set<T> values = identitySet();
            Set<T> existing = additions.get(key);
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
                    return !this.visited && IdentitySingletonSet.this.present;
                }

                @Override
                public T next() {
                    if (!hasNext()) {
                        throw new NoSuchElementException();
                    }
                    this.visited = true;
                    this.canRemove = true;
                    return IdentitySingletonSet.this.value;
                }

                @Override
                public void remove() {
                    if (!this.canRemove) {
                        throw new IllegalStateException();
                    }
                    IdentitySingletonSet.this.remove(IdentitySingletonSet.this.value);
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
            return this.expanded == null ? (this.present && candidate == this.value) : this.expanded.contains(candidate);
        }
    }

    private record GroupingPlan(boolean groupKeys, int expectedUniqueKeys) {
    }
}
