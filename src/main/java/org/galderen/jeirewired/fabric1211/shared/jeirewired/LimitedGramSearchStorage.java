/*
 * Builds a gram search index over parallel key and value arrays. When a sample shows enough
 * repeated keys, values sharing a key are grouped into one set over a baked storage of sets;
 * otherwise a BakedGramSearchStorage is built straight from the arrays. Values added later with
 * put live in a separate copy-on-write map matched by substring, and getAllElements caches the
 * union of both sources until the next put.
 */
package org.galderen.jeirewired.fabric1211.shared.jeirewired;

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
	private record GroupingPlan(boolean groupKeys, int expectedUniqueKeys) {
	}

	private final Object additionsLock = new Object();
	/**
	 * The map is replaced wholesale under additionsLock and never mutated, so readers iterate it
	 * without locking.
	 */
	private volatile Map<String, Set<T>> additions = Map.of();
	/**
	 * Null means the cached union is stale or not built yet.
	 */
	private volatile Set<T> allElementsSnapshot;
	private final ISearchStorage<Set<T>> backing;

	private LimitedGramSearchStorage(ISearchStorage<Set<T>> backing) {
		this.backing = backing;
	}

	public static <T> ISearchStorage<T> build(String[] input, Object[] output, int count) {
		GroupingPlan groupingPlan = groupingPlan(input, count);
		if (!groupingPlan.groupKeys()) {
			return BakedGramSearchStorage.build(input, output, count);
		}

		Map<String, Object> groups = new HashMap<>(mapCapacity(groupingPlan.expectedUniqueKeys()));
		for (int i = 0; i < count; i++) {
			String key = Objects.requireNonNull(input[i], "key");
			// A key's first value is stored bare; a second wraps both in DuplicateValues, which
			// tells a group apart from a value that is itself a Set.
			T value = (T) Objects.requireNonNull(output[i], "value");

			Object stored = groups.get(key);
			if (stored == null) {
				groups.put(key, value);
			} else if (stored instanceof DuplicateValues<?> duplicates) {
				@SuppressWarnings("unchecked")
				DuplicateValues<T> typedDuplicates = (DuplicateValues<T>) duplicates;
				typedDuplicates.values().add(value);
			} else {
				@SuppressWarnings("unchecked")
				T typedPrevious = (T) stored;
				Set<T> values = new IdentityArraySet<>();
				values.add(typedPrevious);
				values.add(value);
				groups.put(key, new DuplicateValues<>(values));
			}
		}

		String[] keys = new String[groups.size()];
		Object[] values = new Object[groups.size()];
		int index = 0;
		for (Map.Entry<String, Object> entry : groups.entrySet()) {
			keys[index] = entry.getKey();

			Object stored = entry.getValue();
			if (stored instanceof DuplicateValues<?> duplicates) {
				Set<?> duplicateValues = duplicates.values();
				// A group whose set kept only one of its values becomes a singleton set, like a
				// unique key.
				values[index] = duplicateValues.size() == 1
					? new IdentitySingletonSet<>(duplicateValues.iterator().next())
					: duplicateValues;
			} else {
				@SuppressWarnings("unchecked")
				T single = (T) stored;
				values[index] = new IdentitySingletonSet<>(single);
			}
			index++;
		}

		return new LimitedGramSearchStorage<>(BakedGramSearchStorage.build(keys, values, keys.length));
	}

	private static GroupingPlan groupingPlan(String[] keys, int count) {
		int sampleSize = Math.min(count, DUPLICATE_SAMPLE_SIZE);
		// An empty input skips grouping, and this guard also keeps the divisions below from
		// dividing by zero.
		if (sampleSize <= 0) {
			return new GroupingPlan(false, count);
		}
		Set<String> sampledKeys = new HashSet<>(sampleSize * 2);
		int duplicateEntries = 0;
		for (int i = 0; i < sampleSize; i++) {
			// When the sample is smaller than count, the indexes are spread evenly and include
			// both ends: with count 10000, i = 2047 picks 2047 * 9999 / 2047 = 9999.
			int index = sampleSize == count ? i : (int) ((long) i * (count - 1) / (sampleSize - 1));
			if (!sampledKeys.add(Objects.requireNonNull(keys[index], "key"))) {
				duplicateEntries++;
			}
		}

		// The threshold is ten percent of the sample, rounded up and at least one: 205 repeats for
		// a full sample of 2048.
		int minimumDuplicates = Math.max(1, (sampleSize * MIN_GROUPED_DUPLICATE_PERCENT + 99) / 100);
		if (duplicateEntries < minimumDuplicates) {
			return new GroupingPlan(false, count);
		}
		// The sampled unique count is scaled to the whole input and rounded up, then half again is
		// added as headroom, capped at count: 1500 unique among 2048 samples of 10000 gives 7325,
		// then 10987, capped to 10000.
		long scaledUnique = ((long) sampledKeys.size() * count + sampleSize - 1) / sampleSize;
		long estimateWithHeadroom = Math.max(sampledKeys.size(), scaledUnique + scaledUnique / 2);
		int expectedUnique = (int) Math.min(count, estimateWithHeadroom);
		return new GroupingPlan(true, expectedUnique);
	}

	private static int mapCapacity(int expectedUniqueKeys) {
		// Sized so the HashMap holds the expected keys under its 0.75 load factor without
		// resizing: 10000 keys give 13335, kept within 16 and 2^26.
		long requested = (long) Math.ceil(expectedUniqueKeys / 0.75d) + 1L;
		return (int) Math.min(1 << 26, Math.max(16L, requested));
	}

	private record DuplicateValues<T>(Set<T> values) {
	}

	@Override
	public void getSearchResults(String query, Consumer<Collection<T>> output) {
		Objects.requireNonNull(query, "query");
		Objects.requireNonNull(output, "consumer");
		if (query.isEmpty()) {
			return;
		}

		backing.getSearchResults(query, values -> {
			for (Set<T> value : values) {
				output.accept(value);
			}
		});

		List<Set<T>> matchingAdditions = new ArrayList<>();
		for (Map.Entry<String, Set<T>> entry : additions.entrySet()) {
			// A late addition matches when its key contains the query as a substring, and each
			// match is passed on as a fresh identity-set copy.
			if (!entry.getKey().contains(query)) {
				continue;
			}

			Set<T> values = identitySet();
			values.addAll(entry.getValue());
			matchingAdditions.add(values);
		}

		for (Set<T> values : matchingAdditions) {
			output.accept(values);
		}
	}

	@Override
	public void getAllElements(Consumer<Collection<T>> output) {
		Objects.requireNonNull(output, "consumer");
		Set<T> snapshot = allElementsSnapshot;
		if (snapshot != null) {
			output.accept(snapshot);
			return;
		}

		Map<String, Set<T>> source = additions;
		Set<T> all = identitySet();
		backing.getAllElements(values -> {
			for (Set<T> value : values) {
				all.addAll(value);
			}
		});

		for (Set<T> value : source.values()) {
			all.addAll(value);
		}

		snapshot = Collections.unmodifiableSet(all);
		synchronized (additionsLock) {
			// The union is published only if no put replaced additions in the meantime; otherwise
			// a stale union would hide a concurrent addition.
			if (additions == source) {
				allElementsSnapshot = snapshot;
			}
		}
		output.accept(snapshot);
	}

	@Override
	public void put(String key, T value) {
		Objects.requireNonNull(key, "key");
		Objects.requireNonNull(value, "value");
		synchronized (additionsLock) {
			// The new set starts from the key's previous values, and the whole map is republished
			// as an immutable copy while the cached union is dropped.
			Map<String, Set<T>> updated = new HashMap<>(additions);
			Set<T> values = identitySet();
			Set<T> previous = additions.get(key);
			if (previous != null) {
				values.addAll(previous);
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

	/**
	 * Holds one value compared by ==, moves into an IdentityArraySet on the first add of a
	 * different value, and stays there until clear.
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
			if (present && candidate == value) {
				return false;
			}
			// Once the single value has been removed, the next add refills the slot instead of
			// expanding.
			if (!present) {
				value = candidate;
				present = true;
				return true;
			}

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
			return expanded == null ? present ? 1 : 0 : expanded.size();
		}

		@Override
		public boolean contains(Object candidate) {
			return expanded == null ? present && candidate == value : expanded.contains(candidate);
		}
	}
}
