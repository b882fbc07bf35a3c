package org.galderen.jeirewired.neo1211.shared.jeirewired;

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

/**
 * Index from ingredient type/uid to the recipes that use it, per category. Each entry holds its first
 * category inline and only creates a map from category to recipe list once a second, different category
 * posts recipes to the same type/uid.
 */
public final class RecipePostingIndex<C, R> {
    private static final boolean PACKED = !Boolean.getBoolean("jeirewired.disablePackedPostings");
    /**
     * Read when each index is built, so changing it affects only indexes created afterwards.
     */
    private static volatile boolean markedDedup = !Boolean.getBoolean("jeirewired.disablePostingMarks");
    private final Map<Object, Map<Object, Entry<C, R>>> rows = new HashMap<>();
    private final Scratch<C, R> scratch = new Scratch<>(markedDedup);
    // One-slot cursors: the last type row, and the last looked-up entry.
    private Object previousType;
    private Map<Object, Entry<C, R>> previousRow;
    private Map<Object, Entry<C, R>> previousLookupRow;
    private Object previousLookupUid;
    private Entry<C, R> previousLookupEntry;
    private boolean previousLookupValid;
    private CategoryHashes categoryHashes = new CategoryHashes();

    public <I> void add(C category, R recipe, Iterable<I> ingredients, Function<? super I, ?> typeOf, Function<? super I, ?> uidOf) {
        addPrefix(category, recipe, null, 0, 0, ingredients.iterator(), typeOf, uidOf);
    }

    /** Add an already-canonical row of [type, uid, type, uid, ...] pairs. */
    public void addResolved(C category, R recipe, Object[] keys, int from, int to) {
        // This fast path covers one or two pairs and skips the scratch. When both pairs resolve to
        // the same entry, the recipe is posted only once.
        if (RegistrationWork.enabled() && (to - from == 2 || to - from == 4)) {
            Entry<C, R> first = entry(keys[from], keys[from + 1]);
            Entry<C, R> second = to - from == 4 ? entry(keys[from + 2], keys[from + 3]) : first;
            rememberCategory(category);
            first.append(category, recipe, categoryHashes);
            if (first != second) second.append(category, recipe, categoryHashes);
            return;
        }

        addPrefix(category, recipe, keys, from, to, Collections.emptyIterator(), Function.identity(), Function.identity());
    }

    /** Create a row entry for an already-canonical recipe without attaching a recipe to it. */
    public void prepareResolved(Object[] keys, int to) {
        // keys must hold whole [type, uid] pairs from index 0. An odd to reads past the last pair.
        for (int i = 0; i < to; i += 2) entry(keys[i], keys[i + 1]);
    }

    /**
     * Presize each row so that absorbing the given partitions does not rehash it.
     */
    void reservePartitionRows(List<RecipePostingIndex<C, R>> sources) {
        HashMap<Object, Integer> capacities = new HashMap<>();
        for (RecipePostingIndex<C, R> source : sources) {
            if (source == this) continue;
            for (Map.Entry<Object, Map<Object, Entry<C, R>>> row : source.rows.entrySet()) capacities.merge(row.getKey(), row.getValue().size(), Math::addExact);
        }
        for (Map.Entry<Object, Integer> capacity : capacities.entrySet()) {
            Map<Object, Entry<C, R>> target = rows.get(capacity.getKey());
            // The size is the existing row plus all incoming rows. addExact throws rather than
            // presizing with an overflowed count.
            Object2ObjectOpenHashMap<Object, Entry<C, R>> reserved = new Object2ObjectOpenHashMap<>(Math.addExact(target == null ? 0 : target.size(), capacity.getValue()));
            if (target != null) reserved.putAll(target);
            rows.put(capacity.getKey(), reserved);
        }
        // The rows were replaced, so the cursors must not keep pointing at the old maps.
        previousRow = null;
        previousLookupValid = false;
    }

    /**
     * Merge a disjoint partition, reusing its rows where this table has none. Epoch marks are per
     * partition; moved entries must start in this table's unmarked epoch zero.
     */
    void absorbPartition(RecipePostingIndex<C, R> source) {
        if (source == this) return;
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
                // The source's epochs came from its own counter, so a leftover mark could equal
                // this table's current epoch. Resetting to zero keeps moved entries from being
                // skipped.
                for (Entry<C, R> entry : target.values()) entry.epoch = 0;
                rows.put(sourceRow.getKey(), target);
                continue;
            }
            for (Map.Entry<Object, Entry<C, R>> item : sourceRow.getValue().entrySet()) {
                Entry<C, R> incoming = item.getValue();
                // An existing entry with recipes means the partitions overlap. It is put back
                // before throwing, so this key keeps its original entry. An entry holding only
                // catalysts is replaced, and its catalysts are merged into the incoming one.
                Entry<C, R> existing = target.put(item.getKey(), incoming);
                if (existing != null) {
                    if (existing.first != null) {
                        target.put(item.getKey(), existing);
                        throw new IllegalStateException("Overlapping recipe index partitions");
                    }
                    if (existing.catalysts != null) {
                        if (incoming.catalysts == null) incoming.catalysts = existing.catalysts;
                        else incoming.catalysts.addAll(existing.catalysts);
                    }
                }
                incoming.epoch = 0;
            }
        }
        // The moved maps are now owned by this table, so the source drops them and its cursors.
        source.rows.clear();
        source.previousType = null;
        source.previousRow = null;
        source.previousLookupValid = false;
        source.previousLookupRow = null;
        source.previousLookupUid = null;
        source.previousLookupEntry = null;
        // Maps moved out of the source still use its hash strategy; route it to this table's cached category.
        source.categoryHashes.target = categoryHashes;
        // The old strategy now forwards to this table. The source gets a fresh one so its own
        // later caching works on its own maps.
        source.categoryHashes = new CategoryHashes();
        source.scratch.entries.trimToSize();
        source.scratch.large = null;
    }

    public <I> void addPrefix(C category, R recipe, Object[] keys, int from, int to, Iterator<I> remaining, Function<? super I, ?> typeOf, Function<? super I, ?> uidOf) {
        boolean reentrant = scratch.busy;
        // A nested call, for example from typeOf or uidOf, gets its own unmarked scratch. A marked
        // pass would rewrite entry.epoch and break the outer call's deduplication.
        Scratch<C, R> work = reentrant ? new Scratch<>(false) : scratch;
        work.busy = true;
        try {
            // Zero is reserved for "unmarked", so when the epoch wraps to zero every entry is
            // reset to zero and counting restarts at one. Otherwise a mark left from before the
            // wrap could equal a new epoch, and that entry would be skipped as already seen.
            if (work.marked && ++work.epoch == 0) {
                for (Map<Object, Entry<C, R>> row : rows.values()) for (Entry<C, R> entry : row.values()) entry.epoch = 0;
                work.epoch = 1;
            }
            // Collect the unique entries of this recipe, then post the recipe once to each.
            for (int i = from; i < to; i += 2) work.add(entry(keys[i], keys[i + 1]));
            while (remaining.hasNext()) {
                I ingredient = remaining.next();
                Object type = typeOf.apply(ingredient);
                Object uid = uidOf.apply(ingredient);
                work.add(entry(type, uid));
            }
            rememberCategory(category);
            for (int i = 0; i < work.entries.size(); i++) work.entries.get(i).append(category, recipe, categoryHashes);
        } finally {
            // Clearing in finally resets busy even if typeOf, uidOf or append throws.
            work.clear();
        }
    }

    public void addCatalyst(C category, Object type, Object uid) {
        Entry<C, R> entry = entry(type, uid);
        if (entry.catalysts == null) entry.catalysts = new ObjectOpenHashSet<>();
        entry.catalysts.add(category);
    }

    public boolean isCatalyst(C category, Object type, Object uid) {
        Entry<C, R> entry = find(type, uid);
        return entry != null && entry.catalysts != null && entry.catalysts.contains(category);
    }

    /** Recipes that actually use this ingredient in the requested category; no full-category scan. */
    public List<R> recipes(C category, Object type, Object uid) {
        // Recording the category lets the custom-hash category maps reuse its cached hash during
        // the lookup.
        rememberCategory(category);
        Entry<C, R> entry = find(type, uid);
        return entry == null ? List.of() : entry.recipes(category);
    }

    // Caches the hash of a native JEI recipe type so the custom-hash category maps do not rehash it.
    private void rememberCategory(Object category) {
        if (category == categoryHashes.category || !RegistrationWork.enabled() || !nativeCategory(category)) return;
        int hash = category.hashCode();
        categoryHashes.category = category;
        categoryHashes.hash = hash;
    }

    private static final class CategoryHashes implements Hash.Strategy<Object> {
        Object category;
        int hash;
        CategoryHashes target;
        @Override
        public int hashCode(Object value) {
            CategoryHashes cache = this;
            while (cache.target != null) cache = cache.target;
            // The cached hash is used only for the identical category object. Since it was taken
            // from that object's hashCode(), it stays consistent with equals.
            return value == null ? 0 : (value == cache.category ? cache.hash : value.hashCode());
        }
        @Override
        public boolean equals(Object first, Object second) {
            return first != null && second != null ? first.equals(second) : first == second;
        }
    }

    // Only plain RecipeType instances whose uid is exactly a ResourceLocation get the cached hash.
    private static boolean nativeCategory(Object category) {
        // Only the exact classes qualify, so subclasses or other uid types always hash normally.
        return category != null && category.getClass() == RecipeType.class && ((RecipeType<?>) category).getUid().getClass() == ResourceLocation.class;
    }

    public Stream<C> categories(Object type, Object uid, Comparator<? super C> order) {
        Entry<C, R> entry = find(type, uid);
        if (entry == null) return Stream.empty();
        // A single recipe category with no catalysts needs no sorting.
        if (FocusedPass.ENABLED && entry.first != null && entry.others == null
                && (entry.catalysts == null || entry.catalysts.isEmpty())) return Stream.of(entry.firstCategory);
        // A null order is only rejected when the single-category shortcut does not apply.
        Objects.requireNonNull(order);
        return Stream.of(entry)
                .flatMap(value -> {
                    Stream<C> recipes = value.first == null ? Stream.empty() :
                            Stream.concat(Stream.of(value.firstCategory), value.others == null ? Stream.empty() : value.others.keySet().stream());
                    Stream<C> catalysts = value.catalysts == null ? Stream.empty() : value.catalysts.stream();
                    return Stream.concat(recipes, catalysts).sorted(order);
                });
    }

    /** Trim every posting after registration has finished. */
    public void compact() {
        for (Map<Object, Entry<C, R>> row : rows.values())
            for (Entry<C, R> entry : row.values()) {
                if (entry.first != null) entry.first.compact();
                if (entry.others != null) for (Posting<R> posting : entry.others.values()) posting.compact();
            }
    }

    private Entry<C, R> find(Object type, Object uid) {
        Map<Object, Entry<C, R>> row = type == previousType && previousRow != null ? previousRow : rows.get(type);
        // Creation always rewrites the cursor, so a cached miss cannot hide an entry made later.
        // absorbPartition clears the cursor because it replaces rows.
        if (FocusedPass.ENABLED && previousLookupValid && row == previousLookupRow && Objects.equals(uid, previousLookupUid)) return previousLookupEntry;
        Entry<C, R> entry = row == null ? null : row.get(uid);
        previousLookupRow = row;
        previousLookupUid = uid;
        previousLookupEntry = entry;
        previousLookupValid = true;
        return entry;
    }

    private Entry<C, R> entry(Object type, Object uid) {
        // The row cursor matches the type by identity, not equals.
        Map<Object, Entry<C, R>> row = type == previousType && previousRow != null ? previousRow : rows.get(type);
        if (row == null) rows.put(type, row = new Object2ObjectOpenHashMap<>());
        previousType = type;
        previousRow = row;
        Entry<C, R> entry = row.get(uid);
        if (entry == null) row.put(uid, entry = new Entry<>());
        // Warm the find cursor so a following lookup of the same entry is served directly.
        previousLookupRow = row;
        previousLookupUid = uid;
        previousLookupEntry = entry;
        previousLookupValid = true;
        return entry;
    }

    private static final class Entry<C, R> {
        // The first category is held inline; the map of further categories is created only when a
        // different category appears.
        private C firstCategory;
        /**
         * This is non-null once any recipe has been posted. An entry with only catalysts keeps it
         * null, which absorbPartition treats as no overlap.
         */
        private Posting<R> first;
        private Map<C, Posting<R>> others;
        private Set<C> catalysts;
        // Scratch visitation marker; zero means unmarked because Scratch epochs never use it.
        private int epoch;

        private void append(C category, R recipe, Hash.Strategy<Object> hashes) {
            final Posting<R> posting;
            if (first == null) {
                firstCategory = category;
                posting = first = new Posting<>();
            }
            else if (Objects.equals(firstCategory, category)) posting = first;
            else {
                // The map type is chosen once, from the first extra category. Later categories
                // share it whether or not they are native.
                if (others == null) others = RegistrationWork.enabled() && RecipePostingIndex.nativeCategory(category)
                        ? new Object2ObjectOpenCustomHashMap<>(2, hashes)
                        : new Object2ObjectOpenHashMap<>();
                Posting<R> second = others.get(category);
                if (second == null) others.put(category, second = new Posting<>());
                posting = second;
            }
            posting.append(recipe);
        }

        private List<R> recipes(C category) {
            Posting<R> posting = Objects.equals(firstCategory, category) ? first : (others == null ? null : others.get(category));
            // This returns the live posting, which grows with later appends. modCount makes its
            // iterators fail fast.
            return posting == null ? List.of() : posting;
        }
    }

    private static final class Posting<R> extends AbstractList<R> implements RandomAccess {
        private R first;
        private ArrayList<R> remaining;
        private Object[] packed;
        private int size;

        private void append(R recipe) {
            if (size == 0) first = recipe;
            else if (PACKED) {
                // Recipes after the first live in a plain array that doubles when full.
                int offset = size - 1;
                if (packed == null) packed = new Object[4];
                else if (offset == packed.length) packed = Arrays.copyOf(packed, Math.max(4, Math.multiplyExact(offset, 2)));
                packed[offset] = recipe;
            } else {
                if (remaining == null) remaining = new ArrayList<>(4);
                remaining.add(recipe);
            }
            size++;
            modCount++;
        }

        private void compact() {
            if (packed != null) {
                // This leaves exactly size - 1 slots, one for each recipe after the inline first.
                if (packed.length != size - 1) packed = Arrays.copyOf(packed, size - 1);
                modCount++;
            }
            if (remaining != null) {
                remaining.trimToSize();
                modCount++;
            }
        }

        @Override
        public R get(int index) {
            if (index < 0 || index >= size) throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + size);
            // PACKED is fixed for the class, so each posting only ever uses one of packed or
            // remaining.
            return index == 0 ? first : (PACKED ? (R) packed[index - 1] : remaining.get(index - 1));
        }

        @Override
        public int size() {
            return size;
        }
    }

    private static final class Scratch<C, R> {
        private final boolean marked;
        // Unmarked scratches deduplicate with a linear scan of up to 16 entries, then switch to an
        // IdentityHashMap.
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
            // With FocusedPass off, a map kept from an earlier recipe is used from the first add.
            // With it on, each recipe starts with the linear scan.
            if (usingLarge || !FocusedPass.ENABLED && large != null) {
                if (large.put(entry, Boolean.TRUE) == null) entries.add(entry);
                return;
            }
            for (int i = 0; i < entries.size(); i++) if (entries.get(i) == entry) return; // same identity semantics as IdentityHashMap
            entries.add(entry);
            // At 16 entries, everything seen so far is copied into the identity map before it
            // takes over.
            if (entries.size() == 16) {
                if (large == null) large = new IdentityHashMap<>(32);
                usingLarge = true;
                for (Entry<C, R> seen : entries) large.put(seen, Boolean.TRUE);
            }
        }

        private void clear() {
            int previousSize = entries.size();
            // Keep the IdentityHashMap for reuse; only after a very large list drop it and shrink the ArrayList.
            entries.clear();
            // Past 4096 entries both buffers are released, so one huge recipe does not pin memory.
            if (previousSize > 4096) {
                entries.trimToSize();
                large = null;
            } else if (usingLarge || !FocusedPass.ENABLED && large != null) large.clear();
            usingLarge = false;
            busy = false;
        }
    }
}
