package org.galderen.jeirewired.neo262.shared.jeirewired;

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
 * Search storage that folds entries sharing a key into one identity set per key before baking.
 * Keys added later live in a separate copy-on-write map that is searched by substring.
 */
public final class LimitedGramSearchStorage<T> implements ISearchStorage<T> {
    private static final int MIN_GROUPED_DUPLICATE_PERCENT = 10;
    private static final int DUPLICATE_SAMPLE_SIZE = 2048;

    private final ISearchStorage<Set<T>> backing;
    private final Object additionsLock = new Object();
    /**
     * Replaced whole under additionsLock and never mutated, so readers iterate it without locking.
     */
    private volatile Map<String, Set<T>> additions = Map.of();
    /**
     * Cached union of all elements; null means it must be rebuilt, and put clears it.
     */
    private volatile Set<T> allElementsSnapshot;

    private LimitedGramSearchStorage(ISearchStorage<Set<T>> backing) {
        this.backing = backing;
    }

    /**
     * Keys and values are read pairwise from index 0 to count-1, and a null in that range throws
     * NullPointerException. If sampling finds too few repeated keys, the plain storage is returned
     * without this wrapper.
     */
    public static <T> ISearchStorage<T> build(String[] keys, Object[] values, int count) {
        GroupingPlan groupingPlan = groupingPlan(keys, count);
        if (!groupingPlan.groupKeys()) {
            return BakedGramSearchStorage.build(keys, values, count);
        }
        // Sized from the sampled estimate so the map rarely rehashes.
        Map<String, Object> groups = new HashMap<>(mapCapacity(groupingPlan.expectedUniqueKeys()));
        for (int i = 0; i < count; i++) {
            String key = Objects.requireNonNull(keys[i], "key");
            @SuppressWarnings("unchecked")
            T value = (T) Objects.requireNonNull(values[i], "value");
            // A key maps to the bare value while it has one entry, and to a DuplicateValues
            // wrapper once a second appears; the wrapper type tells the two cases apart.
            Object current = groups.get(key);
            if (current == null) {
                groups.put(key, value);
            } else if (current instanceof DuplicateValues<?> duplicateValues) {
                @SuppressWarnings("unchecked")
                DuplicateValues<T> duplicates = (DuplicateValues<T>) duplicateValues;
                duplicates.values().add(value);
            } else {
                @SuppressWarnings("unchecked")
                T firstValue = (T) current;
                // Identity semantics: the same instance added twice under one key is kept once,
                // but distinct equal instances are both kept.
                Set<T> duplicates = new IdentityArraySet<>();
                duplicates.add(firstValue);
                duplicates.add(value);
                groups.put(key, new DuplicateValues<>(duplicates));
            }
        }

        String[] groupedKeys = new String[groups.size()];
        Object[] groupedValues = new Object[groups.size()];
        int next = 0;
        for (Map.Entry<String, Object> entry : groups.entrySet()) {
            groupedKeys[next] = entry.getKey();
            Object value = entry.getValue();
            if (value instanceof DuplicateValues<?> duplicateValues) {
                @SuppressWarnings("unchecked")
                Set<T> duplicates = (Set<T>) duplicateValues.values();
                // A group that collapsed to one instance through identity dedup is stored as a
                // singleton, like a key seen once.
                groupedValues[next] = duplicates.size() == 1 ? new IdentitySingletonSet<>(duplicates.iterator().next()) : duplicates;
            } else {
                @SuppressWarnings("unchecked")
                T single = (T) value;
                groupedValues[next] = new IdentitySingletonSet<>(single);
            }
            next++;
        }
        return new LimitedGramSearchStorage<>(BakedGramSearchStorage.build(groupedKeys, groupedValues, groupedKeys.length));
    }

    /**
     * Decides from a sample of at most 2048 keys rather than scanning all of them.
     */
    private static GroupingPlan groupingPlan(String[] keys, int count) {
        int sampleSize = Math.min(count, DUPLICATE_SAMPLE_SIZE);
        if (sampleSize <= 0) {
            return new GroupingPlan(false, count);
        }

        // Sample keys evenly across the input to estimate how many are duplicates.
        Set<String> seen = new HashSet<>(sampleSize * 2);
        int duplicates = 0;
        for (int i = 0; i < sampleSize; i++) {
            // Spreads samples from the first to the last index, and the long product avoids int
            // overflow. sampleSize - 1 is never zero here, since sampleSize 1 implies count 1,
            // which takes the first branch.
            int sourceIndex = sampleSize == count
                    ? i
                    : (int) ((long) i * (count - 1) / (sampleSize - 1));
            String key = Objects.requireNonNull(keys[sourceIndex], "key");
            if (!seen.add(key)) {
                duplicates++;
            }
        }

        // Needs at least 10% repeats, rounded up: a full 2048-key sample needs 205.
        int minimumDuplicates = Math.max(1, (sampleSize * MIN_GROUPED_DUPLICATE_PERCENT + 99) / 100);
        if (duplicates < minimumDuplicates) {
            return new GroupingPlan(false, count);
        }

        // Scales the sampled unique count to the whole input, rounded up, then adds 50% headroom,
        // capped at count. E.g. count 4096 with 1000 unique among 2048 gives 2000, then 3000.
        long scaledUnique = ((long) seen.size() * count + sampleSize - 1L) / sampleSize;
        long estimateWithHeadroom = Math.max(seen.size(), scaledUnique + scaledUnique / 2L);
        int expectedUnique = (int) Math.min(count, estimateWithHeadroom);
        return new GroupingPlan(true, expectedUnique);
    }

    /**
     * Divides by load factor 0.75 and adds one, with a floor of 16 and a cap of 2^26. E.g. 3000
     * gives 4001.
     */
    private static int mapCapacity(int size) {
        long requested = (long) Math.ceil(size / 0.75D) + 1L;
        return (int) Math.min(1 << 26, Math.max(16L, requested));
    }

    @Override
    public void getSearchResults(String searchText, Consumer<Collection<T>> resultsConsumer) {
        Objects.requireNonNull(searchText, "query");
        Objects.requireNonNull(resultsConsumer, "consumer");
        // An empty query yields no results, not every element.
        if (searchText.isEmpty()) {
            return;
        }

        // Backing groups go to the consumer one by one, as they are.
        backing.getSearchResults(searchText, values -> {
            for (Set<T> group : values) {
                resultsConsumer.accept(group);
            }
        });

        // A late key matches when the query is a substring of it; each match is copied into a
        // fresh identity set.
        List<Set<T>> lateGroups = new ArrayList<>();
        // Reads the volatile map once, so a concurrent put is seen either whole or not at all.
        for (Map.Entry<String, Set<T>> entry : additions.entrySet()) {
            if (entry.getKey().contains(searchText)) {
                Set<T> group = identitySet();
                group.addAll(entry.getValue());
                lateGroups.add(group);
            }
        }
        for (Set<T> group : lateGroups) {
            resultsConsumer.accept(group);
        }
    }

    @Override
    public void getAllElements(Consumer<Collection<T>> resultsConsumer) {
        Objects.requireNonNull(resultsConsumer, "consumer");
        // The cached set is unmodifiable and handed to every caller until the next put.
        Set<T> cached = allElementsSnapshot;
        if (cached != null) {
            resultsConsumer.accept(cached);
            return;
        }
        // Identity set, so an instance stored under several keys appears once.
        Set<T> all = identitySet();
        Map<String, Set<T>> seenAdditions = additions;
        backing.getAllElements(values -> {
            for (Set<T> group : values) {
                all.addAll(group);
            }
        });
        for (Set<T> group : seenAdditions.values()) {
            all.addAll(group);
        }
        cached = Collections.unmodifiableSet(all);
        // Cached only if no put replaced the map while the union was being built.
        synchronized (additionsLock) {
            if (additions == seenAdditions) {
                allElementsSnapshot = cached;
            }
        }
        resultsConsumer.accept(cached);
    }

    @Override
    public void put(String key, T value) {
        Objects.requireNonNull(key, "key");
        Objects.requireNonNull(value, "value");
        // Writers serialize on the lock; each put builds a new map and publishes it with one
        // volatile write.
        synchronized (additionsLock) {
            Map<String, Set<T>> next = new HashMap<>(additions);
            Set<T> group = identitySet();
            Set<T> existing = additions.get(key);
            if (existing != null) {
                group.addAll(existing);
            }
            group.add(value);
            next.put(key, Collections.unmodifiableSet(group));
            additions = Map.copyOf(next);
            // The old snapshot would lack the new value.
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
     * Identity-compared set holding at most one element inline. A second distinct instance moves
     * both into an IdentityArraySet, which then handles every call until clear.
     */
    private static final class IdentitySingletonSet<T> extends AbstractSet<T> {
        private T value;
        /**
         * Separates an empty set from one holding a value, so removing the only element leaves it
         * empty.
         */
        private boolean present;
        private IdentityArraySet<T> expanded;

        private IdentitySingletonSet(T value) {
            this.present = true;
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
        public boolean add(T candidate) {
            if (this.expanded != null) {
                return this.expanded.add(candidate);
            }
            // Compares with ==, not equals, matching IdentityArraySet.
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
            return this.expanded == null
                    ? this.present && candidate == this.value
                    : this.expanded.contains(candidate);
        }
    }
}
