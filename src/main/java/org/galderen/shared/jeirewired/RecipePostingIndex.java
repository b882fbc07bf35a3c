/*
 * Indexes recipes by ingredient: each ingredient type maps to a row, and each row maps a uid to an
 * Entry. An Entry holds one recipe list per category plus a set of catalyst categories. The add
 * methods resolve every (type, uid) pair to an Entry through entry(), dedupe those entries in a
 * reusable Scratch, and append the recipe once to each distinct Entry. Readers use find(), which
 * never creates anything; find() and entry() share single-slot caches for the last row and the
 * last uid lookup. Separately built indexes can be presized with reservePartitionRows and merged
 * with absorbPartition, and compact trims posting storage.
 */
package org.galderen.shared.jeirewired;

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

import org.galderen.jeirewired.forge1211.shared.jeirewired.FocusedPass;

public final class RecipePostingIndex<C, R> {
    /**
     * Read once when the class loads, so Posting.append and Posting.get always agree. The tail
     * recipes go into a grown Object array, or into an ArrayList when the property is set.
     */
    private static final boolean PACKED = !Boolean.getBoolean("jeirewired.disablePackedPostings");
    /**
     * Read each time an index builds its scratch. When true, deduplication stamps entries with an
     * epoch instead of scanning a list or hashing.
     */
    private static volatile boolean markedDedup = !Boolean.getBoolean("jeirewired.disablePostingMarks");
    /**
     * Maps an ingredient type to a map of uid to Entry. An inner map may have been taken over
     * whole from an absorbed partition.
     */
    private final Map<Object, Map<Object, Entry<C, R>>> rows = new HashMap<>();
    private final Scratch<C, R> scratch = new Scratch<>(markedDedup);
    /**
     * The cached row is reused only when the type is the same object, so an equal but distinct
     * type goes back to the map.
     */
    private Object previousType;
    private Map<Object, Entry<C, R>> previousRow;
    /**
     * A single-slot memo of the last (row, uid) result, including misses. find() reuses it only
     * when FocusedPass.ENABLED is set.
     */
    private Map<Object, Entry<C, R>> previousLookupRow;
    private Object previousLookupUid;
    private Entry<C, R> previousLookupEntry;
    private boolean previousLookupValid;
    /**
     * A hash strategy shared by the custom-hashed others maps; it caches the hash of the last
     * remembered category.
     */
    private CategoryHashes categoryHashes = new CategoryHashes();

    /**
     * Duplicate (type, uid) pairs among the ingredients receive the recipe only once.
     */
    public <I> void add(C category, R recipe, Iterable<I> ingredients, Function<? super I, ?> typeOf,
            Function<? super I, ?> uidOf) {
        addPrefix(category, recipe, null, 0, 0, ingredients.iterator(), typeOf, uidOf);
    }

    /**
     * keys holds flat pairs type, uid in [from, to), so the span must be even. When
     * RegistrationWork is enabled, one or two pairs skip the Scratch. For example, keys [t, a, t,
     * a] with from 0 and to 4 resolve to the same Entry, and the identity check below appends only
     * once.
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

    /**
     * Creates the rows and entries for the pairs starting at index 0, without appending any
     * recipe. Later adds then find them present.
     */
    public void prepareResolved(Object[] keys, int to) {
        for (int i = 0; i < to; i += 2) {
            entry(keys[i], keys[i + 1]);
        }
    }

    /**
     * Sums, for each type, the row sizes of every other source and rebuilds this index's row as a
     * map presized for its own size plus that sum. For example, 3 own entries plus sources with 5
     * and 7 give a capacity of 15. addExact throws on int overflow instead of wrapping.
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
            Map<Object, Entry<C, R>> target = this.rows.get(capacity.getKey());
            Object2ObjectOpenHashMap<Object, Entry<C, R>> reserved = new Object2ObjectOpenHashMap(Math.addExact(target == null ? 0 : target.size(), capacity.getValue()));
            if (target != null) {
                reserved.putAll(target);
            }
            this.rows.put(capacity.getKey(), reserved);
        }
        // Rows were replaced above, so the cached row would point at a discarded map.
        this.previousType = null;
        this.previousRow = null;
    }

    void absorbPartition(RecipePostingIndex<C, R> source) {
        if (source == this) {
            return;
        }
        // Both caches are dropped because rows may be replaced or gain entries below.
        this.previousType = null;
        this.previousRow = null;
        this.previousLookupValid = false;
        this.previousLookupRow = null;
        this.previousLookupUid = null;
        this.previousLookupEntry = null;
        for (Map.Entry<Object, Map<Object, Entry<C, R>>> sourceRow : source.rows.entrySet()) {
            Map<Object, Entry<C, R>> target = this.rows.get(sourceRow.getKey());
            // A type this index lacks takes over the source's inner map itself. Epochs reset to 0,
            // which this index's scratch never uses as a live mark.
            if (target == null) {
                target = sourceRow.getValue();
                for (Entry<C, R> entry : target.values()) {
                    entry.epoch = 0;
                }
                this.rows.put(sourceRow.getKey(), target);
                continue;
            }
            for (Map.Entry<Object, Entry<C, R>> item : sourceRow.getValue().entrySet()) {
                Entry<C, R> incoming = item.getValue();
                // The incoming entry is put first and the displaced one is then inspected. If the
                // displaced entry had recipes, it is put back before throwing.
                Entry<C, R> existing = target.put(item.getKey(), incoming);
                if (existing != null) {
                    if (existing.first != null) {
                        target.put(item.getKey(), existing);
                        throw new IllegalStateException("Overlapping recipe index partitions");
                    }
                    // An existing entry that had only catalysts passes them on: its set is reused
                    // or merged into the incoming entry's set.
                    if (existing.catalysts != null) {
                        if (incoming.catalysts == null) {
                            incoming.catalysts = existing.catalysts;
                        } else {
                            incoming.catalysts.addAll(existing.catalysts);
                        }
                    }
                }
                incoming.epoch = 0;
            }
        }
        // The source's maps now belong to this index, so the source is emptied and its caches are
        // dropped.
        source.rows.clear();
        source.previousType = null;
        source.previousRow = null;
        source.previousLookupValid = false;
        source.previousLookupRow = null;
        source.previousLookupUid = null;
        source.previousLookupEntry = null;
        // Maps already built by the source keep hashing through this index's cache.
        source.categoryHashes.target = this.categoryHashes;
        // The source gets a fresh strategy for maps it builds later. The old strategy now forwards
        // through target.
        source.categoryHashes = new CategoryHashes();
        // Releases the source's scratch capacity. Scratch.add recreates the identity map if 16
        // entries accumulate again.
        source.scratch.entries.trimToSize();
        source.scratch.large = null;
    }

    /**
     * keys may be null when from equals to, as add passes it. Pairs from keys come first, then
     * pairs drawn from remaining. A nested call that finds the shared scratch busy gets a fresh
     * unmarked Scratch, so the outer call's entries and epoch stay intact.
     */
    public <I> void addPrefix(C category, R recipe, Object[] keys, int from, int to, Iterator<I> remaining,
            Function<? super I, ?> typeOf, Function<? super I, ?> uidOf) {
        boolean reentrant = this.scratch.busy;
        Scratch<C, R> work = reentrant ? new Scratch<>(false) : this.scratch;
        work.busy = true;
        try {
            // On epoch overflow, reset all marks so stale ones cannot match.
            if (work.marked && ++work.epoch == 0) {
                for (Map<Object, Entry<C, R>> row : this.rows.values()) {
                    for (Entry<C, R> entry : row.values()) {
                        entry.epoch = 0;
                    }
                }
                // Restarting at 1 matters because 0 is what every reset entry holds, and it must
                // never count as already added.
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
            // Runs before the appends so that the custom-hashed others maps hash this category
            // from the cache.
            rememberCategory(category);
            for (int i = 0; i < work.entries.size(); ++i) {
                work.entries.get(i).append(category, recipe, categoryHashes);
            }
        } finally {
            // Clears the entries and the busy flag even when a key function or an append throws,
            // so the shared scratch stays usable.
            work.clear();
        }
    }

    /**
     * Creates the entry if needed; adding the same category twice leaves one element in the set.
     */
    public void addCatalyst(C category, Object type, Object uid) {
        Entry<C, R> entry = entry(type, uid);
        if (entry.catalysts == null) {
            entry.catalysts = new ObjectOpenHashSet<>();
        }
        entry.catalysts.add(category);
    }

    /**
     * Uses find(), so querying an unknown ingredient creates no row or entry.
     */
    public boolean isCatalyst(C category, Object type, Object uid) {
        Entry<C, R> entry = find(type, uid);
        return entry != null && entry.catalysts != null && entry.catalysts.contains(category);
    }

    /**
     * Returns the Posting itself rather than a copy, so it reflects later appends. The category is
     * remembered first so the custom hash lookup in others uses the cache.
     */
    public List<R> recipes(C category, Object type, Object uid) {
        rememberCategory(category);
        Entry<C, R> entry = find(type, uid);
        return entry == null ? List.of() : entry.recipes(category);
    }

    /**
     * Only a category that passes the exact class checks is cached, and only while
     * RegistrationWork is enabled. Any other category leaves the previous cache in place. The
     * identity test skips recomputing when the category is already cached.
     */
    private void rememberCategory(Object category) {
        if (category != categoryHashes.category && RegistrationWork.enabled() && nativeCategory(category)) {
            int hash = category.hashCode();
            categoryHashes.category = category;
            categoryHashes.hash = hash;
        }
    }

    /**
     * Hashing must match equals: the cached hash is the category's own hashCode, so swapping it in
     * changes cost, not results.
     */
    private static final class CategoryHashes implements Hash.Strategy<Object> {
        Object category;
        int hash;
        CategoryHashes target;

        @Override
        public int hashCode(Object value) {
            CategoryHashes cache = this;
            // Follows target links to the newest strategy, so maps moved through several merges
            // use the final index's cache.
            while (cache.target != null) {
                cache = cache.target;
            }
            return value == null ? 0 : value == cache.category ? cache.hash : value.hashCode();
        }

        @Override
        public boolean equals(Object first, Object second) {
            return first == null || second == null ? first == second : first.equals(second);
        }
    }

    /**
     * Uses exact class comparisons, so subclasses of RecipeType, or uids of any other class, do
     * not qualify.
     */
    private static boolean nativeCategory(Object category) {
        return category != null
                && category.getClass() == RecipeType.class
                && ((RecipeType<?>) category).getUid().getClass() == ResourceLocation.class;
    }

    /**
     * Streams the categories with recipes at this ingredient, followed by its catalyst categories,
     * sorted by order. A category that both has recipes and is a catalyst appears twice.
     */
    public Stream<C> categories(Object type, Object uid, Comparator<? super C> order) {
        Entry<C, R> entry = find(type, uid);
        if (entry == null) {
            return Stream.empty();
        }
        // When FocusedPass.ENABLED is set, a single recipe category with no catalysts is returned
        // directly. This path skips sorting and does not require order to be non-null.
        if (FocusedPass.ENABLED && entry.first != null && entry.others == null
                && (entry.catalysts == null || entry.catalysts.isEmpty())) {
            return Stream.of(entry.firstCategory);
        }
        Objects.requireNonNull(order);
        // The flatMap over a one-element stream defers reading the entry and sorting until the
        // stream is consumed.
        return Stream.of(entry).flatMap(value -> {
            Stream<C> recipes = value.first == null ? Stream.empty()
                    : Stream.concat(Stream.of(value.firstCategory),
                            value.others == null ? Stream.empty() : value.others.keySet().stream());
            Stream<C> catalysts = value.catalysts == null ? Stream.empty() : value.catalysts.stream();
            return Stream.concat(recipes, catalysts).sorted(order);
        });
    }

    /**
     * Trims each Posting to its size. A later append still works, because append regrows a full
     * packed array.
     */
    public void compact() {
        for (Map<Object, Entry<C, R>> row : this.rows.values()) {
            for (Entry<C, R> entry : row.values()) {
                if (entry.first != null) {
                    ((Posting) entry.first).compact();
                }
                if (entry.others != null) {
                    for (Posting<R> posting : entry.others.values()) {
                        posting.compact();
                    }
                }
            }
        }
    }

    /**
     * Records the result in the lookup memo even when it is null.
     */
    private Entry<C, R> find(Object type, Object uid) {
        Map<Object, Entry<C, R>> row = type == this.previousType && this.previousRow != null
                ? this.previousRow
                : this.rows.get(type);
        if (FocusedPass.ENABLED && this.previousLookupValid && row == this.previousLookupRow
                && Objects.equals(uid, this.previousLookupUid)) {
            return this.previousLookupEntry;
        }
        Entry<C, R> entry = row == null ? null : row.get(uid);
        this.previousLookupRow = row;
        this.previousLookupUid = uid;
        this.previousLookupEntry = entry;
        this.previousLookupValid = true;
        return entry;
    }

    /**
     * Creates the row and the entry when absent, then refreshes both caches so that consecutive
     * keys of one type skip the outer map.
     */
    private Entry<C, R> entry(Object type, Object uid) {
        Map<Object, Entry<C, R>> row = type == this.previousType && this.previousRow != null
                ? this.previousRow
                : this.rows.get(type);
        if (row == null) {
            row = new Object2ObjectOpenHashMap<>();
            this.rows.put(type, row);
        }
        this.previousType = type;
        this.previousRow = row;
        Entry<C, R> entry = row.get(uid);
        if (entry == null) {
            entry = new Entry<>();
            row.put(uid, entry);
        }
        this.previousLookupRow = row;
        this.previousLookupUid = uid;
        this.previousLookupEntry = entry;
        this.previousLookupValid = true;
        return entry;
    }

    /**
     * The first category ever appended lives inline in firstCategory and first, and further
     * categories go to a lazily created others map. epoch is the Scratch dedup mark.
     */
    private static final class Entry<C, R> {
        private C firstCategory;
        private Posting<R> first;
        private Map<C, Posting<R>> others;
        private Set<C> catalysts;
        private int epoch;

        private void append(C category, R recipe, Hash.Strategy<Object> hashes) {
            Posting<R> posting;
            if (this.first == null) {
                this.firstCategory = category;
                this.first = posting = new Posting();
            } else if (Objects.equals(this.firstCategory, category)) {
                posting = this.first;
            } else {
                // The map type is chosen by the category that first needs others, and later
                // categories share that map.
                if (this.others == null) {
                    this.others = RegistrationWork.enabled() && nativeCategory(category)
                            ? (Map) new Object2ObjectOpenCustomHashMap<>(2, hashes)
                            : (Map) new Object2ObjectOpenHashMap<>();
                }
                posting = this.others.get(category);
                if (posting == null) {
                    posting = new Posting<>();
                    this.others.put(category, posting);
                }
            }
            posting.append(recipe);
        }

        private List<R> recipes(C category) {
            Posting<R> posting = Objects.equals(this.firstCategory, category)
                    ? this.first
                    : this.others == null ? null : this.others.get(category);
            return posting == null ? List.of() : posting;
        }
    }

    /**
     * An append-only list that is read-only through the AbstractList API. Index 0 is held in
     * first, and index i is held at i-1 in packed or remaining. modCount bumps let iterators
     * detect appends made during iteration.
     */
    private static final class Posting<R> extends AbstractList<R> implements RandomAccess {
        private R first;
        private ArrayList<R> remaining;
        private Object[] packed;
        private int size;

        private void append(R recipe) {
            if (this.size == 0) {
                this.first = recipe;
            } else if (PACKED) {
                // offset counts the items already stored past first, so offset equal to the length
                // means the array is full. For example, size 5 gives offset 4, and a length-4
                // array grows to 8.
                int offset = this.size - 1;
                if (this.packed == null) {
                    this.packed = new Object[4];
                } else if (offset == this.packed.length) {
                    // multiplyExact throws rather than wrapping to a negative length.
                    this.packed = Arrays.copyOf(this.packed, Math.max(4, Math.multiplyExact(offset, 2)));
                }
                this.packed[offset] = recipe;
            } else {
                if (this.remaining == null) {
                    this.remaining = new ArrayList(4);
                }
                this.remaining.add(recipe);
            }
            ++this.size;
            ++this.modCount;
        }

        private void compact() {
            if (this.packed != null) {
                // Shrinks the array to exactly size-1 slots, the number of items held past first.
                if (this.packed.length != this.size - 1) {
                    this.packed = Arrays.copyOf(this.packed, this.size - 1);
                }
                ++this.modCount;
            }
            if (this.remaining != null) {
                this.remaining.trimToSize();
                ++this.modCount;
            }
        }

        public R get(int index) {
            if (index < 0 || index >= this.size) {
                throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + this.size);
            }
            @SuppressWarnings("unchecked")
            R value = index == 0 ? this.first
                    : (PACKED ? (R) this.packed[index - 1] : this.remaining.get(index - 1));
            return value;
        }

        public int size() {
            return this.size;
        }
    }

    /**
     * Holds the distinct entries collected for one add call and keeps them in first-seen order for
     * appending.
     */
    private static final class Scratch<C, R> {
        private final boolean marked;
        private int epoch;
        private final ArrayList<Entry<C, R>> entries = new ArrayList(16);
        private IdentityHashMap<Entry<C, R>, Boolean> large;
        private boolean usingLarge;
        private boolean busy;

        private Scratch(boolean marked) {
            this.marked = marked;
        }

        private void add(Entry<C, R> entry) {
            // An epoch equal to the current one means the entry was already added in this call.
            if (this.marked) {
                if (entry.epoch != this.epoch) {
                    this.entries.add(entry);
                    entry.epoch = this.epoch;
                }
                return;
            }
            // Once the identity map exists, it is used by every later call unless
            // FocusedPass.ENABLED is set. When it is set, only a call that has reached 16 entries
            // uses it.
            if (this.usingLarge || !FocusedPass.ENABLED && this.large != null) {
                if (this.large.put(entry, Boolean.TRUE) == null) {
                    this.entries.add(entry);
                }
                return;
            }
            // Linear scan for small sets; switch to an identity set once it grows.
            for (int i = 0; i < this.entries.size(); ++i) {
                if (this.entries.get(i) == entry) {
                    return;
                }
            }
            this.entries.add(entry);
            // At the 16th distinct entry, all entries seen so far are copied into the identity
            // map, and later checks hash instead of scanning.
            if (this.entries.size() == 16) {
                if (this.large == null) {
                    this.large = new IdentityHashMap(32);
                }
                this.usingLarge = true;
                for (Entry<C, R> seen : this.entries) {
                    this.large.put(seen, Boolean.TRUE);
                }
            }
        }

        private void clear() {
            int previousSize = this.entries.size();
            this.entries.clear();
            // After a call that collected more than 4096 entries, the capacity is released rather
            // than kept for the next call.
            if (previousSize > 4096) {
                this.entries.trimToSize();
                this.large = null;
            } else if (this.usingLarge || !FocusedPass.ENABLED && this.large != null) {
                this.large.clear();
            }
            this.usingLarge = false;
            this.busy = false;
        }
    }
}
