/*
 * Builds and queries an inverted index from an ingredient (a type key plus a uid key) to the
 * recipes that use it, grouped by category, plus the categories that treat that ingredient as a
 * catalyst. Registration calls `add`, `addResolved` or `addPrefix`. Each resolves its (type, uid)
 * pairs through `entry`, which creates rows on demand. Scratch then collapses repeated ingredients
 * so a recipe is appended only once to each ingredient's per-category Posting. Lookups go through
 * `find`, which shares two small caches with `entry`: the last row touched and the last (row, uid)
 * answer. Several partition indexes can be filled separately, pre-sized with
 * `reservePartitionRows`, and then merged with `absorbPartition`; `compact` trims storage once
 * adding is done.
 */
package org.galderen.jeirewired.fabric1211.shared.jeirewired;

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

import net.minecraft.class_2960;

public final class RecipePostingIndex<C, R> {
    /**
     * Read once per JVM, so every Posting stores its tail the same way for the whole run.
     */
    private static final boolean PACKED = !Boolean.getBoolean("jeirewired.disablePackedPostings");
    /**
     * Read when each index builds its main Scratch; an index keeps the mode it started with even
     * if the flag changes later.
     */
    private static volatile boolean markedDedup = !Boolean.getBoolean("jeirewired.disablePostingMarks");

    /**
     * Outer key is the ingredient type and inner key is the uid; `entry` creates both levels on
     * demand.
     */
    private final Map<Object, Map<Object, Entry<C, R>>> rows = new HashMap<>();
    private final Scratch<C, R> scratch = new Scratch<>(markedDedup);
    /**
     * Row cursor: `entry` and `find` reuse previousRow when the type is the same object as the
     * last one `entry` saw, which skips the outer map lookup.
     */
    private Object previousType;
    private Map<Object, Entry<C, R>> previousRow;
    /**
     * Lookup cache: it answers a repeated `find` on the same row and an equal uid, and it can also
     * return a cached null for an ingredient that is absent.
     */
    private Map<Object, Entry<C, R>> previousLookupRow;
    private Object previousLookupUid;
    private Entry<C, R> previousLookupEntry;
    private boolean previousLookupValid;
    /**
     * Holds the hash of the most recently remembered native category; the custom per-entry
     * category maps consult it through the Hash.Strategy interface.
     */
    private CategoryHashes categoryHashes = new CategoryHashes();

    public <I> void add(C category, R recipe, Iterable<I> ingredients, Function<? super I, ?> typeOf, Function<? super I, ?> uidOf) {
        addPrefix(category, recipe, null, 0, 0, ingredients.iterator(), typeOf, uidOf);
    }

    public void addResolved(C category, R recipe, Object[] keys, int from, int to) {
        // Fast path for one or two ingredient pairs: two pairs that resolve to the same Entry are
        // appended once, because of the identity check below, so no Scratch is needed.
        if (RegistrationWork.enabled() && (to - from == 2 || to - from == 4)) {
            Entry<C, R> first = entry(keys[from], keys[from + 1]);
            Entry<C, R> second = to - from == 4
                ? entry(keys[from + 2], keys[from + 3])
                : first;
            rememberCategory(category);
            first.append(category, recipe, categoryHashes);
            if (first != second) {
                second.append(category, recipe, categoryHashes);
            }
            return;
        }
        addPrefix(category, recipe, keys, from, to, Collections.emptyIterator(), Function.identity(), Function.identity());
    }

    /**
     * Creates the entries for pairs in keys[0, to) without appending anything, so a later add
     * touches rows and entries that already exist.
     */
    public void prepareResolved(Object[] keys, int to) {
        for (int i = 0; i < to; i += 2) {
            entry(keys[i], keys[i + 1]);
        }
    }

    /**
     * Sums, per type, the row sizes of the other partitions and replaces this index's row with a
     * map sized for its own entries plus that sum; for example, 10 local entries and two sources
     * with 5 and 7 give capacity 22. Math.addExact makes an overflowing total throw
     * ArithmeticException.
     */
    void reservePartitionRows(List<RecipePostingIndex<C, R>> sources) {
        HashMap<Object, Integer> capacities = new HashMap<>();
        for (RecipePostingIndex<C, R> source : sources) {
            if (source == this) {
                continue;
            }
            for (var row : source.rows.entrySet()) {
                capacities.merge(row.getKey(), row.getValue().size(), Math::addExact);
            }
        }
        for (var capacity : capacities.entrySet()) {
            Map<Object, Entry<C, R>> target = rows.get(capacity.getKey());
            Object2ObjectOpenHashMap<Object, Entry<C, R>> reserved = new Object2ObjectOpenHashMap<>(Math.addExact(
                target == null ? 0 : target.size(),
                capacity.getValue()
            ));
            if (target != null) {
                reserved.putAll(target);
            }
            rows.put(capacity.getKey(), reserved);
        }
        // The rows were replaced, so the row cursor must not keep pointing at an old map.
        previousRow = null;
    }

    // Moves the source's rows into this index; an entry already holding recipes here may not be replaced.
    void absorbPartition(RecipePostingIndex<C, R> source) {
        if (source == this) {
            return;
        }
        // All cursors are dropped because rows are about to be replaced or merged, and a cached
        // entry could otherwise answer for a stale map.
        previousType = null;
        previousRow = null;
        previousLookupValid = false;
        previousLookupRow = null;
        previousLookupUid = null;
        previousLookupEntry = null;
        for (var sourceRow : source.rows.entrySet()) {
            Map<Object, Entry<C, R>> target = rows.get(sourceRow.getKey());
            // A type unknown here takes the source's map object as is; epochs are set to 0, which
            // never equals a live Scratch epoch because addPrefix raises the counter to at least 1
            // before marking.
            if (target == null) {
                target = sourceRow.getValue();
                for (Entry<C, R> entry : target.values()) {
                    entry.epoch = 0;
                }
                rows.put(sourceRow.getKey(), target);
                continue;
            }
            for (var item : sourceRow.getValue().entrySet()) {
                Entry<C, R> incoming = item.getValue();
                Entry<C, R> existing = target.put(item.getKey(), incoming);
                if (existing != null) {
                    // The existing entry is put back before throwing, so this index still holds
                    // its own recipes for that key.
                    if (existing.first != null) {
                        target.put(item.getKey(), existing);
                        throw new IllegalStateException("Overlapping recipe index partitions");
                    }
                    // An existing entry without recipes may still carry catalysts; these are
                    // carried onto the incoming entry so none are lost.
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
        source.rows.clear();
        source.previousType = null;
        source.previousRow = null;
        source.previousLookupValid = false;
        source.previousLookupRow = null;
        source.previousLookupUid = null;
        source.previousLookupEntry = null;
        // Maps moved out of the source still use the source's old CategoryHashes as their
        // strategy; chaining it to this index's cache makes them hash with the category remembered
        // here.
        source.categoryHashes.target = categoryHashes;
        source.categoryHashes = new CategoryHashes();
        // The source keeps a small scratch list and no identity map after its rows are handed
        // over.
        source.scratch.entries.trimToSize();
        source.scratch.large = null;
    }

    /**
     * Collects the entries for the pairs in keys[from, to) first, then one entry per remaining
     * ingredient, deduplicates them, and appends the recipe once to each distinct entry under the
     * category.
     */
    public <I> void addPrefix(C category, R recipe, Object[] keys, int from, int to, Iterator<I> remaining,
                              Function<? super I, ?> typeOf, Function<? super I, ?> uidOf) {
        // A call made while the main Scratch is in use, for example from inside typeOf or uidOf,
        // gets its own identity-based Scratch so the outer call's list and epoch marks stay
        // intact.
        boolean reentrant = scratch.busy;
        Scratch<C, R> work = reentrant ? new Scratch<>(false) : scratch;
        work.busy = true;
        try {
            // When the epoch counter wraps back to 0, every entry is reset to 0 and counting
            // restarts at 1, so an old mark cannot look current.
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
            // Runs even if typeOf, uidOf or an append throws, so busy is cleared and the next call
            // can reuse the main Scratch.
            work.clear();
        }
    }

    /**
     * Creates the entry if it is missing, so a catalyst-only ingredient exists in the index with
     * no recipes.
     */
    public void addCatalyst(C category, Object type, Object uid) {
        Entry<C, R> entry = entry(type, uid);
        if (entry.catalysts == null) {
            entry.catalysts = new ObjectOpenHashSet<>();
        }
        entry.catalysts.add(category);
    }

    /**
     * Uses `find`, so querying an unknown ingredient adds nothing to the index.
     */
    public boolean isCatalyst(C category, Object type, Object uid) {
        Entry<C, R> entry = find(type, uid);
        return entry != null && entry.catalysts != null && entry.catalysts.contains(category);
    }

    /**
     * Returns the live Posting itself, which later appends to the same category will grow; an
     * ingredient or category that is absent gives an empty immutable list.
     */
    public List<R> recipes(C category, Object type, Object uid) {
        rememberCategory(category);
        Entry<C, R> entry = find(type, uid);
        return entry == null ? List.of() : entry.recipes(category);
    }

    /**
     * Only exact native categories are cached, and the hash is stored only when the category
     * object differs from the one already held.
     */
    private void rememberCategory(Object category) {
        if (category != categoryHashes.category && RegistrationWork.enabled() && nativeCategory(category)) {
            int hash = category.hashCode();
            categoryHashes.category = category;
            categoryHashes.hash = hash;
        }
    }

    public Stream<C> categories(Object type, Object uid, Comparator<? super C> order) {
        Entry<C, R> entry = find(type, uid);
        if (entry == null) {
            return Stream.empty();
        }
        // With a single recipe category and no catalysts, the result is returned without sorting,
        // and order is not checked on this path.
        if (FocusedPass.ENABLED && entry.first != null && entry.others == null
            && (entry.catalysts == null || entry.catalysts.isEmpty())) {
            return Stream.of(entry.firstCategory);
        }
        Objects.requireNonNull(order);
        // Categories with recipes come first, followed by catalyst categories, and the combined
        // stream is then sorted by order.
        return Stream.of(entry).flatMap(value -> {
            Stream<C> recipes = value.first == null
                ? Stream.empty()
                : Stream.concat(Stream.of(value.firstCategory),
                    value.others == null ? Stream.empty() : value.others.keySet().stream());
            Stream<C> catalysts = value.catalysts == null ? Stream.empty() : value.catalysts.stream();
            return Stream.concat(recipes, catalysts).sorted(order);
        });
    }

    /**
     * Shrinks each Posting's tail storage to its exact length; calling it again later is harmless.
     */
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
        Map<Object, Entry<C, R>> row = type == previousType && previousRow != null
            ? previousRow
            : rows.get(type);
        // This check runs after the row has been chosen, so a new type or a replaced row map never
        // reuses the cached entry.
        if (FocusedPass.ENABLED && previousLookupValid && row == previousLookupRow && Objects.equals(uid, previousLookupUid)) {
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
     * Get-or-create for one ingredient; unlike `find`, it also moves the row cursor to this type.
     */
    private Entry<C, R> entry(Object type, Object uid) {
        Map<Object, Entry<C, R>> row = type == previousType && previousRow != null ? previousRow : rows.get(type);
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
     * Per-ingredient record: the first category's recipes are stored inline, and any other
     * categories live in a map created only when a second category appears.
     */
    private static final class Entry<C, R> {
        private C firstCategory;
        private Posting<R> first;
        private Map<C, Posting<R>> others;
        private Set<C> catalysts;
        /**
         * The last Scratch epoch in which this entry was collected; it is used only in marked
         * mode.
         */
        private int epoch;

        @SuppressWarnings({"rawtypes", "unchecked"})
        private void append(C category, R recipe, Hash.Strategy<Object> hashes) {
            Posting<R> posting;
            if (first == null) {
                firstCategory = category;
                first = posting = new Posting<>();
            } else if (Objects.equals(firstCategory, category)) {
                posting = first;
            } else {
                if (others == null) {
                    // Native categories get a map that hashes through the shared CategoryHashes,
                    // starting with capacity for two categories.
                    others = RegistrationWork.enabled() && nativeCategory(category)
                        ? new Object2ObjectOpenCustomHashMap<>(2, (Hash.Strategy) hashes)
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

        /**
         * When the category has no recipes here, or the entry has none at all, the result is the
         * empty immutable list.
         */
        private List<R> recipes(C category) {
            Posting<R> posting = Objects.equals(firstCategory, category) ? first : others == null ? null : others.get(category);
            return posting == null ? List.of() : posting;
        }
    }

    // Recipe list of one category: the first recipe inline, the rest in a packed array or an ArrayList.
    private static final class Posting<R> extends AbstractList<R> implements RandomAccess {
        private R first;
        private ArrayList<R> remaining;
        private Object[] packed;
        private int size;

        /**
         * Example with packing on: the 5th recipe goes into packed[3] of the initial array of 4,
         * and the 6th finds offset 4 equal to the length, so the array grows to 8.
         */
        private void append(R recipe) {
            if (size == 0) {
                first = recipe;
            } else if (PACKED) {
                int offset = size - 1;
                if (packed == null) {
                    packed = new Object[4];
                } else if (offset == packed.length) {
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
            // Bumping modCount makes AbstractList iterators that are already open fail fast after
            // an append.
            modCount++;
        }

        /**
         * Example: a Posting of 6 recipes with a packed array of length 8 is cut to length 5,
         * since the first recipe is stored separately.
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
     * Hash strategy that follows target links to the last cache in the chain and returns that
     * cache's stored hash when the value is the same object as its remembered category; null
     * hashes to 0, and equality is null-safe.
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
            return first == null || second == null ? first == second : first.equals(second);
        }
    }

    /**
     * Requires the exact RecipeType class, not a subclass, whose uid is exactly class_2960.
     */
    private static boolean nativeCategory(Object category) {
        return category != null && category.getClass() == RecipeType.class
            && ((RecipeType<?>) category).getUid().getClass() == (Class<?>) class_2960.class;
    }

    // Deduplicates the entries touched by one addition, either by epoch marks or by identity.
    private static final class Scratch<C, R> {
        /**
         * In marked mode, duplicates are found through Entry.epoch; otherwise a linear scan is
         * used for up to 16 entries, and an identity map after that.
         */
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
            // With FocusedPass disabled, an identity map kept from an earlier call is used right
            // away; with it enabled, each addition starts with the linear scan again.
            if (!usingLarge && (FocusedPass.ENABLED || large == null)) {
                for (int i = 0; i < entries.size(); i++) {
                    if (entries.get(i) == entry) {
                        return;
                    }
                }
                entries.add(entry);
                // At the sixteenth distinct entry, all entries seen so far are copied into the
                // identity map, and the rest of this addition is checked through it.
                if (entries.size() == 16) {
                    if (large == null) {
                        large = new IdentityHashMap<>(32);
                    }
                    usingLarge = true;
                    for (Entry<C, R> seen : entries) {
                        large.put(seen, Boolean.TRUE);
                    }
                }
                return;
            }
            if (large.put(entry, Boolean.TRUE) == null) {
                entries.add(entry);
            }
        }

        /**
         * After a very large addition (more than 4096 entries), the list is trimmed and the map
         * dropped rather than kept at that size; otherwise the map is emptied for reuse.
         */
        private void clear() {
            int previousSize = entries.size();
            entries.clear();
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
