package org.galderen.jeirewired.fabric2612.shared.jeirewired;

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

    private LimitedGramSearchStorage(final ISearchStorage<Set<T>> backing) {
        this.backing = backing;
    }

    public static <T> ISearchStorage<T> build(
        final String[] keys,
        final Object[] values,
        final int size
    ) {
        final GroupingPlan groupingPlan = groupingPlan(keys, size);
        if (!groupingPlan.groupKeys()) {
            return BakedGramSearchStorage.build(keys, values, size);
        }

        final Map<String, Object> grouped = new HashMap<>(mapCapacity(groupingPlan.expectedUniqueKeys()));
        for (int i = 0; i < size; i++) {
            final String key = Objects.requireNonNull(keys[i], "key");
            @SuppressWarnings("unchecked")
            final T value = (T) Objects.requireNonNull(values[i], "value");
            final Object previous = grouped.get(key);
            if (previous == null) {
                grouped.put(key, value);
            } else if (previous instanceof DuplicateValues<?> duplicateValues) {
                @SuppressWarnings("unchecked")
                final DuplicateValues<T> typedValues = (DuplicateValues<T>) duplicateValues;
                typedValues.values().add(value);
            } else {
                @SuppressWarnings("unchecked")
                final T previousValue = (T) previous;
                final Set<T> valuesForKey = new IdentityArraySet<>();
                valuesForKey.add(previousValue);
                valuesForKey.add(value);
                grouped.put(key, new DuplicateValues<>(valuesForKey));
            }
        }

        final String[] uniqueKeys = new String[grouped.size()];
        final Object[] groupedValues = new Object[grouped.size()];
        int index = 0;
        for (final Map.Entry<String, Object> entry : grouped.entrySet()) {
            uniqueKeys[index] = entry.getKey();
            final Object value = entry.getValue();
            if (value instanceof DuplicateValues<?> duplicateValues) {
                final Set<?> valuesForKey = duplicateValues.values();
                groupedValues[index] = valuesForKey.size() == 1
                    ? new IdentitySingletonSet<>(valuesForKey.iterator().next())
                    : valuesForKey;
            } else {
                @SuppressWarnings("unchecked")
                final T singleValue = (T) value;
                groupedValues[index] = new IdentitySingletonSet<>(singleValue);
            }
            index++;
        }
        return new LimitedGramSearchStorage<>(BakedGramSearchStorage.build(uniqueKeys, groupedValues, uniqueKeys.length));
    }

    private static GroupingPlan groupingPlan(final String[] keys, final int size) {
        final int sampleSize = Math.min(size, DUPLICATE_SAMPLE_SIZE);
        if (sampleSize <= 0) {
            return new GroupingPlan(false, size);
        }

        final Set<String> sampledKeys = new HashSet<>(sampleSize * 2);
        int duplicateEntries = 0;
        for (int i = 0; i < sampleSize; i++) {
            final int keyIndex = sampleSize == size
                ? i
                : (int) ((long) i * (size - 1) / (sampleSize - 1));
            if (!sampledKeys.add(Objects.requireNonNull(keys[keyIndex], "key"))) {
                duplicateEntries++;
            }
        }

        final int minimumDuplicates = Math.max(1, (sampleSize + MIN_GROUPED_DUPLICATE_PERCENT - 1) / MIN_GROUPED_DUPLICATE_PERCENT);
        if (duplicateEntries < minimumDuplicates) {
            return new GroupingPlan(false, size);
        }

        final long scaledUnique = ((long) sampledKeys.size() * size + sampleSize - 1L) / sampleSize;
        final long estimateWithHeadroom = Math.max(sampledKeys.size(), scaledUnique + (scaledUnique / 2L));
        final int expectedUnique = (int) Math.min(size, estimateWithHeadroom);
        return new GroupingPlan(true, expectedUnique);
    }

    private static int mapCapacity(final int size) {
        final long requested = (long) Math.ceil(size / 0.75D) + 1L;
        return (int) Math.min(1 << 26, Math.max(16L, requested));
    }

    @Override
    public void getSearchResults(final String query, final Consumer<Collection<T>> consumer) {
        Objects.requireNonNull(query, "query");
        Objects.requireNonNull(consumer, "consumer");
        if (query.isEmpty()) {
            return;
        }

        backing.getSearchResults(query, groups -> {
            for (final Set<T> group : groups) {
                consumer.accept(group);
            }
        });

        final List<Set<T>> matchingAdditions = new ArrayList<>();
        for (final Map.Entry<String, Set<T>> entry : additions.entrySet()) {
            if (entry.getKey().contains(query)) {
                final Set<T> values = identitySet();
                values.addAll(entry.getValue());
                matchingAdditions.add(values);
            }
        }
        for (final Set<T> values : matchingAdditions) {
            consumer.accept(values);
        }
    }

    @Override
    public void getAllElements(final Consumer<Collection<T>> consumer) {
        Objects.requireNonNull(consumer, "consumer");
        Set<T> snapshot = this.allElementsSnapshot;
        if (snapshot != null) {
            consumer.accept(snapshot);
            return;
        }

        final Map<String, Set<T>> seenAdditions = this.additions;
        final Set<T> all = identitySet();
        backing.getAllElements(groups -> {
            for (final Set<T> values : groups) {
                all.addAll(values);
            }
        });
        for (final Set<T> values : seenAdditions.values()) {
            all.addAll(values);
        }
        snapshot = Collections.unmodifiableSet(all);
        synchronized (this.additionsLock) {
            if (this.additions == seenAdditions) {
                this.allElementsSnapshot = snapshot;
            }
        }
        consumer.accept(snapshot);
    }

    @Override
    public void put(final String key, final T value) {
        Objects.requireNonNull(key, "key");
        Objects.requireNonNull(value, "value");
        synchronized (this.additionsLock) {
            final Map<String, Set<T>> updated = new HashMap<>(this.additions);
            final Set<T> values = identitySet();
            final Set<T> existing = this.additions.get(key);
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
        return "limited " + this.backing.statistics() + " lateKeys=" + this.additions.size();
    }

    private static <T> Set<T> identitySet() {
        return Collections.newSetFromMap(new IdentityHashMap<>());
    }

    private record GroupingPlan(boolean groupKeys, int expectedUniqueKeys) {}

    private record DuplicateValues<T>(Set<T> values) {
    }

    private static final class IdentitySingletonSet<T> extends AbstractSet<T> {
        private T value;
        private boolean present;
        private IdentityArraySet<T> expanded;

        private IdentitySingletonSet(final T value) {
            this.value = value;
            this.present = true;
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
                    if (!this.hasNext()) {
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
        public boolean add(final T candidate) {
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
        public boolean remove(final Object candidate) {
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
        public boolean contains(final Object candidate) {
            return this.expanded == null ? this.present && candidate == this.value : this.expanded.contains(candidate);
        }
    }
}
