/*
 * Indexes recipes by ingredient key (a type plus a uid), so each key leads to the recipes of every
 * category that used it and to the categories that registered it as a catalyst. Writes go through
 * entry, which creates rows and entries on demand, and reads go through find. Both share a row
 * cursor and a lookup cache, which every structural change must reset. addPrefix gathers one
 * recipe's distinct entries in a reusable Scratch, so repeated ingredients post the recipe once.
 * Separately built partitions can be presized with reservePartitionRows and merged with
 * absorbPartition, which empties the source.
 */
package org.galderen.jeirewired.forge1211.shared.jeirewired;

import it.unimi.dsi.fastutil.Hash;
import it.unimi.dsi.fastutil.objects.Object2ObjectOpenCustomHashMap;
import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.RandomAccess;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Stream;

import mezz.jei.api.recipe.RecipeType;

import net.minecraft.resources.ResourceLocation;

public final class RecipePostingIndex<C, R> {
	/**
	 * Read once at class load; setting the property to true keeps postings past the first in an
	 * ArrayList instead of a packed array.
	 */
	private static final boolean PACKED = !Boolean.getBoolean("jeirewired.disablePackedPostings");
	/**
	 * Read as each index is constructed. When false, Scratch dedups by scanning and an identity
	 * map instead of epoch stamps.
	 */
	private static volatile boolean markedDedup = !Boolean.getBoolean("jeirewired.disablePostingMarks");
	private final Map<Object, Map<Object, Entry<C, R>>> rows = new HashMap<>();
	private final Scratch<C, R> scratch = new Scratch<>(markedDedup);
	private Object previousType;
	private Map<Object, Entry<C, R>> previousRow;
	/**
	 * May cache a miss as a null entry; find consults it only while FocusedPass is enabled.
	 */
	private Map<Object, Entry<C, R>> previousLookupRow;
	private Object previousLookupUid;
	private Entry<C, R> previousLookupEntry;
	private boolean previousLookupValid;
	/**
	 * Replaced, with the old one forwarded here, when this index is absorbed into another.
	 */
	private CategoryHashes categoryHashes = new CategoryHashes();
	public <I> void add(C category, R recipe, Iterable<I> ingredients, Function<? super I, ?> typeOf,
			Function<? super I, ?> uidOf) {
		addPrefix(category, recipe, null, 0, 0, ingredients.iterator(), typeOf, uidOf);
	}
	/**
	 * keys holds type and uid pairs between from and to. With one or two pairs the Scratch is
	 * skipped, and when both pairs resolve to the same entry the recipe is appended once.
	 */
	public void addResolved(C category, R recipe, Object[] keys, int from, int to) {
		if (RegistrationWork.enabled() && (to - from == 2 || to - from == 4)) {
			Entry<C, R> first = entry(keys[from], keys[from + 1]);
			Entry<C, R> second = to - from == 4 ? entry(keys[from + 2], keys[from + 3]) : first;
			rememberCategory(category);
			first.append(category, recipe, categoryHashes);
			if (first != second) {
				second.append(category, recipe, categoryHashes);
			}
			return;
		}
		addPrefix(category, recipe, keys, from, to, Collections.emptyIterator(), Function.identity(),
				Function.identity());
	}
	public void prepareResolved(Object[] keys, int to) {
		for (int i = 0; i < to; i += 2) {
			entry(keys[i], keys[i + 1]);
		}
	}
	/**
	 * Per type, sums the row sizes of every other source and replaces this index's row with a map
	 * presized for its own size plus that sum. For example, 3 local entries and sources of 5 and 2
	 * give capacity 10; Math.addExact throws on int overflow.
	 */
	void reservePartitionRows(List<RecipePostingIndex<C, R>> sources) {
		HashMap<Object, Integer> capacities = new HashMap<>();
		for (RecipePostingIndex<C, R> source : sources) {
			if (source == this) {
				continue;
			}
			for (Map.Entry<Object, Map<Object, Entry<C, R>>> row : source.rows.entrySet()) {
				capacities.merge(row.getKey(), row.getValue().size(), Math::addExact);
			}
		}
		for (Map.Entry<Object, Integer> capacity : capacities.entrySet()) {
			Map<Object, Entry<C, R>> target = rows.get(capacity.getKey());
			Object2ObjectOpenHashMap<Object, Entry<C, R>> reserved = new Object2ObjectOpenHashMap<>(
					Math.addExact(target == null ? 0 : target.size(), capacity.getValue()));
			if (target != null) {
				reserved.putAll(target);
			}
			rows.put(capacity.getKey(), reserved);
		}
		// The rows were replaced, so the row cursor must not keep pointing at an old map.
		previousRow = null;
	}
	/**
	 * A key may carry recipes in at most one partition. If this index already has recipes for a
	 * key the source also has, the existing entry is put back and an IllegalStateException is
	 * thrown, and keys merged before that stay merged.
	 */
	void absorbPartition(RecipePostingIndex<C, R> source) {
		if (source == this) {
			return;
		}
		previousType = null;
		previousRow = null;
		previousLookupValid = false;
		previousLookupRow = null;
		previousLookupUid = null;
		previousLookupEntry = null;
		for (Map.Entry<Object, Map<Object, Entry<C, R>>> sourceRow : source.rows.entrySet()) {
			Map<Object, Entry<C, R>> target = rows.get(sourceRow.getKey());
			if (target == null) {
				target = sourceRow.getValue();
				for (Entry<C, R> entry : target.values()) {
					entry.epoch = 0;
				}
				rows.put(sourceRow.getKey(), target);
				continue;
			}
			for (Map.Entry<Object, Entry<C, R>> item : sourceRow.getValue().entrySet()) {
				Entry<C, R> incoming = item.getValue();
				Entry<C, R> existing = target.put(item.getKey(), incoming);
				if (existing != null) {
					if (existing.first != null) {
						target.put(item.getKey(), existing);
						throw new IllegalStateException("Overlapping recipe index partitions");
					}
					// The incoming entry replaces the existing one, so catalysts registered here
					// are carried over into it.
					if (existing.catalysts != null) {
						if (incoming.catalysts == null) {
							incoming.catalysts = existing.catalysts;
						} else {
							incoming.catalysts.addAll(existing.catalysts);
						}
					}
				}
				// Stamps came from the source's counter. Zeroing them means a later marked add
				// here cannot take them as already seen, since its epoch is at least 1 during
				// adds.
				incoming.epoch = 0;
			}
		}
		source.rows.clear();
		source.previousType = null;
		source.previousRow = null;
		source.previousLookupValid = false;
		source.previousLookupRow = null;
		source.previousLookupUid = null;
		source.previousLookupEntry = null;
		// Category maps moved here still use the source's strategy; forwarding makes them read
		// this index's cached category hash.
		source.categoryHashes.target = categoryHashes;
		source.categoryHashes = new CategoryHashes();
		source.scratch.entries.trimToSize();
		source.scratch.large = null;
	}
	public <I> void addPrefix(C category, R recipe, Object[] keys, int from, int to, Iterator<I> remaining,
			Function<? super I, ?> typeOf, Function<? super I, ?> uidOf) {
		// A nested call, such as one made from typeOf or uidOf, gets a fresh unmarked Scratch, so
		// it neither clears nor reuses the outer call's entries or epoch.
		boolean reentrant = scratch.busy;
		Scratch<C, R> work = reentrant ? new Scratch<>(false) : scratch;
		work.busy = true;
		try {
			// When the counter wraps to 0, every stamp is reset and counting restarts at 1, so an
			// old stamp cannot equal the current epoch.
			if (work.marked && ++work.epoch == 0) {
				for (Map<Object, Entry<C, R>> row : rows.values()) {
					for (Entry<C, R> entry : row.values()) {
						entry.epoch = 0;
					}
				}
				work.epoch = 1;
			}
			for (int i = from; i < to; i += 2) {
				work.add(entry(keys[i], keys[i + 1]));
			}
			while (remaining.hasNext()) {
				I ingredient = remaining.next();
				Object type = typeOf.apply(ingredient);
				Object uid = uidOf.apply(ingredient);
				work.add(entry(type, uid));
			}
			rememberCategory(category);
			for (int i = 0; i < work.entries.size(); i++) {
				work.entries.get(i).append(category, recipe, categoryHashes);
			}
		} finally {
			// Runs even when typeOf or uidOf throws, so the Scratch is freed for the next add.
			work.clear();
		}
	}
	public void addCatalyst(C category, Object type, Object uid) {
		Entry<C, R> entry = entry(type, uid);
		if (entry.catalysts == null) {
			entry.catalysts = new ObjectOpenHashSet<>();
		}
		entry.catalysts.add(category);
	}
	public boolean isCatalyst(C category, Object type, Object uid) {
		Entry<C, R> entry = find(type, uid);
		return entry != null && entry.catalysts != null && entry.catalysts.contains(category);
	}
	/**
	 * Returns the live posting rather than a copy, so it grows with later adds; an unknown key or
	 * category yields an empty list.
	 */
	public List<R> recipes(C category, Object type, Object uid) {
		rememberCategory(category);
		Entry<C, R> entry = find(type, uid);
		return entry == null ? List.of() : entry.recipes(category);
	}
	/**
	 * Caches only exact RecipeType instances with a ResourceLocation uid, compared by identity,
	 * and only while RegistrationWork is enabled.
	 */
	private void rememberCategory(Object category) {
		if (category != categoryHashes.category && RegistrationWork.enabled() && nativeCategory(category)) {
			int hash = category.hashCode();
			categoryHashes.category = category;
			categoryHashes.hash = hash;
		}
	}
	/**
	 * Returns the stored hash for the cached category and hashCode for anything else. Both agree
	 * because the stored value is that category's own hashCode. Lookups follow target to the end
	 * of the chain.
	 */
	private static final class CategoryHashes implements Hash.Strategy<Object> {
		Object category;
		int hash;
		CategoryHashes target;
		@Override
		public int hashCode(Object value) {
			CategoryHashes cache = this;
			while (cache.target != null) {
				cache = cache.target;
			}
			return value == null ? 0 : value == cache.category ? cache.hash : value.hashCode();
		}
		@Override
		public boolean equals(Object first, Object second) {
			return first != null && second != null ? first.equals(second) : first == second;
		}
	}
	private static boolean nativeCategory(Object category) {
		return category != null && category.getClass() == RecipeType.class
				&& ((RecipeType<?>) category).getUid().getClass() == ResourceLocation.class;
	}
	/**
	 * Lists recipe categories and then catalyst categories, sorted by order; the sort runs only
	 * when the stream is consumed.
	 */
	public Stream<C> categories(Object type, Object uid, Comparator<? super C> order) {
		Entry<C, R> entry = find(type, uid);
		if (entry == null) {
			return Stream.empty();
		}
		// A single recipe category with no catalysts is returned unsorted, and order is not
		// null-checked on this path.
		if (FocusedPass.ENABLED && entry.first != null && entry.others == null
				&& (entry.catalysts == null || entry.catalysts.isEmpty())) {
			return Stream.of(entry.firstCategory);
		}
		Objects.requireNonNull(order);
		return Stream.of(entry).flatMap(value -> {
			Stream<C> recipes = value.first == null ? Stream.empty()
					: Stream.concat(Stream.of(value.firstCategory),
							value.others == null ? Stream.empty() : value.others.keySet().stream());
			Stream<C> catalysts = value.catalysts == null ? Stream.empty() : value.catalysts.stream();
			return Stream.concat(recipes, catalysts).sorted(order);
		});
	}
	public void compact() {
		for (Map<Object, Entry<C, R>> row : rows.values()) {
			for (Entry<C, R> entry : row.values()) {
				if (entry.first != null) {
					entry.first.compact();
				}
				if (entry.others != null) {
					for (Posting<R> posting : entry.others.values()) {
						posting.compact();
					}
				}
			}
		}
	}
	private Entry<C, R> find(Object type, Object uid) {
		Map<Object, Entry<C, R>> row = type == previousType && previousRow != null ? previousRow : rows.get(type);
		// Matches on the row object and an equal uid; a cached miss is replayed as null.
		if (FocusedPass.ENABLED && previousLookupValid && row == previousLookupRow
				&& Objects.equals(uid, previousLookupUid)) {
			return previousLookupEntry;
		}
		Entry<C, R> entry = row == null ? null : row.get(uid);
		previousLookupRow = row;
		previousLookupUid = uid;
		previousLookupEntry = entry;
		previousLookupValid = true;
		return entry;
	}
	/**
	 * Creates the row and entry if absent, and refreshes both caches so a following find of the
	 * same key hits.
	 */
	private Entry<C, R> entry(Object type, Object uid) {
		Map<Object, Entry<C, R>> row = type == previousType && previousRow != null ? previousRow
				: rows.get(type);
		if (row == null) {
			row = new Object2ObjectOpenHashMap<>();
			rows.put(type, row);
		}
		previousType = type;
		previousRow = row;
		Entry<C, R> entry = row.get(uid);
		if (entry == null) {
			entry = new Entry<>();
			row.put(uid, entry);
		}
		previousLookupRow = row;
		previousLookupUid = uid;
		previousLookupEntry = entry;
		previousLookupValid = true;
		return entry;
	}
	/**
	 * The first category's posting is held inline; others is created only when a second distinct
	 * category arrives.
	 */
	private static final class Entry<C, R> {
		private C firstCategory;
		private Posting<R> first;
		private Map<C, Posting<R>> others;
		private Set<C> catalysts;
		private int epoch;
		private void append(C category, R recipe, Hash.Strategy<Object> hashes) {
			Posting<R> posting;
			if (first == null) {
				firstCategory = category;
				first = posting = new Posting<>();
			} else if (Objects.equals(firstCategory, category)) {
				posting = first;
			} else {
				if (others == null) {
					// The map type is chosen by the category that creates the map, so later
					// categories in it use the same strategy.
					others = RegistrationWork.enabled() && nativeCategory(category)
							? new Object2ObjectOpenCustomHashMap<>(2, hashes)
							: new Object2ObjectOpenHashMap<>();
				}
				posting = others.get(category);
				if (posting == null) {
					posting = new Posting<>();
					others.put(category, posting);
				}
			}
			posting.append(recipe);
		}
		private List<R> recipes(C category) {
			Posting<R> posting = Objects.equals(firstCategory, category) ? first
					: others == null ? null : others.get(category);
			return posting == null ? List.of() : posting;
		}
	}
	private static final class Posting<R> extends AbstractList<R> implements RandomAccess {
		private R first;
		private ArrayList<R> remaining;
		private Object[] packed;
		private int size;
		private void append(R recipe) {
			if (size == 0) {
				first = recipe;
			} else if (PACKED) {
				// List element i sits at packed[i - 1].
				int offset = size - 1;
				if (packed == null) {
					packed = new Object[4];
				} else if (offset == packed.length) {
					// Starts at 4 and doubles when full. The sixth recipe has offset 4 and grows
					// the array to 8.
					packed = Arrays.copyOf(packed, Math.max(4, Math.multiplyExact(offset, 2)));
				}
				packed[offset] = recipe;
			} else {
				if (remaining == null) {
					remaining = new ArrayList<>(4);
				}
				remaining.add(recipe);
			}
			size++;
			// Lets AbstractList iterators fail fast if the posting is appended to during
			// iteration.
			modCount++;
		}
		/**
		 * Trims storage to the size. A posting of six recipes with a packed array of 8 shrinks it
		 * to 5, and later appends grow it again by doubling.
		 */
		private void compact() {
			if (packed != null) {
				if (packed.length != size - 1) {
					packed = Arrays.copyOf(packed, size - 1);
				}
				modCount++;
			}
			if (remaining != null) {
				remaining.trimToSize();
				modCount++;
			}
		}
		@Override
		@SuppressWarnings("unchecked")
		public R get(int index) {
			if (index < 0 || index >= size) {
				throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + size);
			}
			return index == 0 ? first : PACKED ? (R) packed[index - 1] : remaining.get(index - 1);
		}
		@Override
		public int size() {
			return size;
		}
	}
	/**
	 * Marked mode stamps each entry with the epoch. Unmarked mode scans the list and, from 16
	 * entries on, switches to an identity map holding all of them.
	 */
	private static final class Scratch<C, R> {
		private final boolean marked;
		private int epoch;
		private final ArrayList<Entry<C, R>> entries = new ArrayList<>(16);
		private IdentityHashMap<Entry<C, R>, Boolean> large;
		private boolean usingLarge;
		private boolean busy;
		private Scratch(boolean marked) {
			this.marked = marked;
		}
		private void add(Entry<C, R> entry) {
			if (marked) {
				if (entry.epoch != epoch) {
					entries.add(entry);
					entry.epoch = epoch;
				}
				return;
			}
			// With FocusedPass disabled, an identity map kept from an earlier call sends every add
			// straight to the map.
			if (!usingLarge && (FocusedPass.ENABLED || large == null)) {
				for (int i = 0; i < entries.size(); i++) {
					if (entries.get(i) == entry) {
						return;
					}
				}
				entries.add(entry);
				if (entries.size() == 16) {
					if (large == null) {
						large = new IdentityHashMap<>(32);
					}
					usingLarge = true;
					for (Entry<C, R> seen : entries) {
						large.put(seen, Boolean.TRUE);
					}
				}
			} else if (large.put(entry, Boolean.TRUE) == null) {
				entries.add(entry);
			}
		}
		private void clear() {
			int previousSize = entries.size();
			entries.clear();
			// Past 4096 entries the list is shrunk and the map dropped, so one large recipe does
			// not keep the memory; otherwise the map is cleared for reuse.
			if (previousSize > 4096) {
				entries.trimToSize();
				large = null;
			} else if (usingLarge || (!FocusedPass.ENABLED && large != null)) {
				large.clear();
			}
			usingLarge = false;
			busy = false;
		}
	}
}
