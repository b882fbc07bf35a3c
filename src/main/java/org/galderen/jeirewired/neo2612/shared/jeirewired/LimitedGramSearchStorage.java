/*
 * Wraps a baked gram search storage so that all values sharing a key are held as one identity set
 * per key, with entries put after building kept in a separate copy-on-write map. build samples the
 * keys through groupingPlan and either returns the plain baked storage or groups the values before
 * baking. Searches pass each backing group to the consumer as one collection, then pass copies of
 * matching late entries. The shared state is the additions map and a cached all-elements set: put
 * replaces the map and drops the cache under one lock, while readers read both volatile fields
 * without locking.
 */
package org.galderen.jeirewired.neo2612.shared.jeirewired;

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
 * Gram search storage that groups values sharing the same key into identity sets when sampling shows
 * enough duplicate keys.
 * <p>
 * Elements added after baking are retained in small identity-aware side buckets and merged into results and
 * element enumeration.
 * </p>
 */
public final class LimitedGramSearchStorage<T> implements ISearchStorage<T> {

    /**
     * Grouping needs at least this percentage of sampled keys to be repeats; a full 2048-key
     * sample needs 205.
     */
    private static final int MIN_GROUPED_DUPLICATE_PERCENT = 10;
    private static final int DUPLICATE_SAMPLE_SIZE = 2048;

    /**
     * Baked storage whose values are identity sets of T, one per distinct key.
     */
    private final ISearchStorage<Set<T>> backing;
    /**
     * Guards replacement of additions and allElementsSnapshot so a stale snapshot cannot be
     * published after a put.
     */
    private final Object additionsLock = new Object();

    /**
     * Keys put after building, each mapped to an unmodifiable identity set; the map is immutable
     * and replaced wholesale, so one read of the field can be iterated without locking.
     */
    private volatile Map<String, Set<T>> additions = Map.of();
    /**
     * Cached union of backing and added elements; null means it must be rebuilt, and put resets it
     * to null.
     */
    private volatile Set<T> allElementsSnapshot;
    private LimitedGramSearchStorage(ISearchStorage<Set<T>> backing) {
        this.backing = backing;
    }

    /**
     * Builds storage from the first {@code size} keys and values, grouping duplicate keys when worthwhile.
     */
    public static <T> ISearchStorage<T> build(String[] keys, Object[] values, int size) {
        GroupingPlan groupingPlan = groupingPlan(keys, size);
        if (!groupingPlan.groupKeys()) {
            return BakedGramSearchStorage.build(keys, values, size);
        }

        Map<String, Object> grouped = new HashMap<>(mapCapacity(groupingPlan.expectedUniqueKeys()));
        for (int index = 0; index < size; index++) {
            String key = Objects.requireNonNull(keys[index], "key");
            T value = (T) Objects.requireNonNull(values[index], "value");
            // The map holds a bare T for a key's first value and a DuplicateValues wrapper once a
            // second arrives; callers cannot create the private record, so a value is never
            // mistaken for a group, even one that is itself a Set.
            Object existing = grouped.get(key);
            if (existing == null) {
                grouped.put(key, value);
            } else if (existing instanceof DuplicateValues<?> duplicate) {
                @SuppressWarnings("unchecked")
                DuplicateValues<T> typed = (DuplicateValues<T>) duplicate;
                typed.values().add(value);
            } else {
                T first = (T) existing;
                Set<T> duplicate = new IdentityArraySet<>();
                duplicate.add(first);
                duplicate.add(value);
                grouped.put(key, new DuplicateValues<>(duplicate));
            }
        }

        String[] groupedKeys = new String[grouped.size()];
        Object[] groupedValues = new Object[grouped.size()];
        int index = 0;
        for (Map.Entry<String, Object> entry : grouped.entrySet()) {
            groupedKeys[index] = entry.getKey();
            Object value = entry.getValue();
            if (value instanceof DuplicateValues<?> duplicate) {
                Set<?> duplicateValues = duplicate.values();
                // A group that kept one element, such as a key whose two entries were the same
                // object, becomes an IdentitySingletonSet like keys seen once.
                groupedValues[index] = duplicateValues.size() == 1
                        ? new IdentitySingletonSet<>(duplicateValues.iterator().next())
                        : duplicateValues;
            } else {
                T singleValue = (T) value;
                groupedValues[index] = new IdentitySingletonSet<>(singleValue);
            }
            index++;
        }
        return new LimitedGramSearchStorage<>(BakedGramSearchStorage.build(
                groupedKeys, groupedValues, groupedKeys.length));
    }

    /**
     * Samples evenly spaced keys to decide whether grouping is worthwhile and to estimate the unique key count.
     */
    private static GroupingPlan groupingPlan(String[] keys, int size) {
        int sampleSize = Math.min(size, DUPLICATE_SAMPLE_SIZE);
        if (sampleSize <= 0) {
            return new GroupingPlan(false, size);
        }

        Set<String> sampledKeys = new HashSet<>(sampleSize * 2);
        int duplicateEntries = 0;
        for (int index = 0; index < sampleSize; index++) {
            // Positions spread evenly from 0 to size-1; for size 10000 and 2048 samples, index 1
            // maps to 9999/2047 = 4 and index 2047 to 9999. Long arithmetic keeps the product from
            // overflowing, and sampleSize-1 is never zero here because a one-key sample only
            // occurs when size is one.
            int samplePosition = sampleSize == size
                    ? index
                    : (int) ((long) index * (size - 1) / (sampleSize - 1));
            if (!sampledKeys.add(Objects.requireNonNull(keys[samplePosition], "key"))) {
                duplicateEntries++;
            }
        }

        // Rounded-up 10 percent, at least 1: 2048 samples need (20480+99)/100 = 205 duplicates, 5
        // samples need 1.
        int minimumDuplicates = Math.max(1, ((sampleSize * MIN_GROUPED_DUPLICATE_PERCENT) + 99) / 100);
        if (duplicateEntries < minimumDuplicates) {
            return new GroupingPlan(false, size);
        }

        // Scales the sampled distinct count to the full size with rounded-up division, then adds
        // half again, never below the observed count and capped at size. Example: 1500 distinct in
        // a 2048 sample of 10000 keys gives 7325, plus 3662 is 10987, capped to 10000.
        long scaledUnique = ((long) sampledKeys.size() * size + sampleSize - 1L) / sampleSize;
        long estimateWithHeadroom = Math.max(sampledKeys.size(), scaledUnique + (scaledUnique / 2L));
        int expectedUnique = (int) Math.min(size, estimateWithHeadroom);
        return new GroupingPlan(true, expectedUnique);
    }

    private static int mapCapacity(int size) {
        // Divides by the default HashMap load factor so size entries fit without resizing, clamped
        // between 16 and the upper constant; 10000 gives 13335.
        long requested = (long) Math.ceil(size / 0.75D) + 1L;
        return (int) Math.min(67_108_864L, Math.max(16L, requested));
    }

    /**
     * Hands each matching backing group to the consumer unchanged, then a fresh identity copy of
     * every late set whose key contains the query as a substring. An empty query produces no
     * callback. Late matches come from one read of additions and are all collected before the
     * first is delivered.
     */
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
        List<Set<T>> lateResults = new ArrayList<>();
        for (Map.Entry<String, Set<T>> addition : additions.entrySet()) {
            if (addition.getKey().contains(query)) {
                Set<T> copy = identitySet();
                copy.addAll(addition.getValue());
                lateResults.add(copy);
            }
        }
        for (Set<T> lateResult : lateResults) {
            consumer.accept(lateResult);
        }
    }

    /**
     * Merges backing groups and additions into one identity set, so an object present in several
     * groups appears once. The result is cached only if additions is still the map read at the
     * start, so a put racing with this build cannot be hidden by a stale cache; the caller gets
     * the built set either way.
     */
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
        for (Set<T> addition : currentAdditions.values()) {
            all.addAll(addition);
        }
        snapshot = Collections.unmodifiableSet(all);
        synchronized (additionsLock) {
            if (additions == currentAdditions) {
                allElementsSnapshot = snapshot;
            }
        }
        consumer.accept(snapshot);
    }

    /**
     * Copies the map and the key's set, adds value, publishes immutable copies and clears the
     * snapshot, all under the lock so concurrent puts keep each other's entries. Each call copies
     * the whole additions map, and values never reach the backing storage.
     */
    @Override
    public void put(String key, T value) {
        Objects.requireNonNull(key, "key");
        Objects.requireNonNull(value, "value");
        synchronized (additionsLock) {
            Map<String, Set<T>> updated = new HashMap<>(additions);
            Set<T> replacement = identitySet();
            Set<T> existing = additions.get(key);
            if (existing != null) {
                replacement.addAll(existing);
            }
            replacement.add(value);
            updated.put(key, Collections.unmodifiableSet(replacement));
            additions = Map.copyOf(updated);
            allElementsSnapshot = null;
        }
    }

    @Override
    public String statistics() {
        return "limited " + backing.statistics() + " lateKeys=" + additions.size();
    }

    /**
     * Membership is by reference identity rather than equals, matching the grouped sets.
     */
    private static <T> Set<T> identitySet() {
        return Collections.newSetFromMap(new IdentityHashMap<>());
    }

    /**
     * One-element identity set for single-value keys; a second distinct add moves both elements
     * into an IdentityArraySet, to which all later calls delegate until clear.
     */
    private static final class IdentitySingletonSet<T> extends AbstractSet<T> {

        private T value;
        /**
         * Distinguishes an empty set from one holding value, since removal sets value to null.
         */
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
            // Yields value at most once; remove goes through the set's own remove so present stays
            // consistent.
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
            if (present && candidate == value) {
                return false;
            }
            // Emptied by remove or clear: the slot is reused without expanding.
            if (!present) {
                value = candidate;
                present = true;
                return true;
            }
            // Second distinct object: both move into the expanded set and the single slot is
            // emptied.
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
            return expanded != null ? expanded.size() : (present ? 1 : 0);
        }

        @Override
        public boolean contains(Object candidate) {
            // An equal but distinct object is not contained, because only == is checked.
            return expanded != null ? expanded.contains(candidate) : (present && candidate == value);
        }
    }

    private record DuplicateValues<T>(Set<T> values) {
    }

    /**
     * groupKeys false makes build bake the raw arrays; expectedUniqueKeys sizes the grouping map.
     */
    private record GroupingPlan(boolean groupKeys, int expectedUniqueKeys) {
    }
}
