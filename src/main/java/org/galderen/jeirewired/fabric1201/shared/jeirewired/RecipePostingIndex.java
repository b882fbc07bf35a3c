/*
 * Maintains an inverted index from (type, uid) ingredient keys to per-category recipe lists, plus
 * per-key sets of catalyst categories. Writes go through entry(), which creates rows and entries
 * on demand and updates a row cursor and a lookup cursor; reads go through find(), which reuses
 * those cursors without creating anything. addPrefix gathers the distinct entries of one recipe in
 * a reusable Scratch and then appends the recipe once to each. Partition indexes are merged by
 * reservePartitionRows followed by absorbPartition, which empties the source and makes its
 * category hash cache forward to this one.
 */
package org.galderen.jeirewired.fabric1201.shared.jeirewired;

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

import org.galderen.jeirewired.fabric1211.shared.jeirewired.FocusedPass;

public final class RecipePostingIndex<C, R> {
    /**
     * Read once at class load: with the property unset, recipes after the first are stored in a
     * doubling Object array; when set, they go into an ArrayList instead.
     */
    private static final boolean PACKED = !Boolean.getBoolean("jeirewired.disablePackedPostings");
    /**
     * Only read when an instance's Scratch is built, since the constructor copies it, so changing
     * it affects indexes created afterwards only.
     */
    private static volatile boolean markedDedup = !Boolean.getBoolean("jeirewired.disablePostingMarks");
    /**
     * Keyed by type, then by uid; each row is normally a fastutil open hash map.
     */
    private final Map<Object, Map<Object, Entry<C, R>>> rows = new HashMap<>();
    private final Scratch<C, R> scratch = new Scratch<>(markedDedup);
    /**
     * Row cursor: the last type passed to entry() and its row, reused when the identical type
     * object comes next.
     */
    private Object previousType;
    private Map<Object, Entry<C, R>> previousRow;
    /**
     * Lookup cursor: the last row and uid resolved and the entry found there, which may be null
     * for a miss.
     */
    private Map<Object, Entry<C, R>> previousLookupRow;
    private Object previousLookupUid;
    private Entry<C, R> previousLookupEntry;
    private boolean previousLookupValid;
    /**
     * Shared as the hash strategy of every custom category map this index creates, so updating it
     * changes how those maps hash the remembered category.
     */
    private CategoryHashes categoryHashes = new CategoryHashes();

    // Caches the hash of the most recent category; absorbed partitions forward to their new owner via target.
    private static final class CategoryHashes implements Hash.Strategy<Object> {
        Object category;
        int hash;
        CategoryHashes target;

        @Override
        public int hashCode(Object value) {
            CategoryHashes cache = this;
            while (cache.target != null) cache = cache.target;
            return value == null ? 0 : value == cache.category ? cache.hash : value.hashCode();
        }

        @Override
        public boolean equals(Object first, Object second) {
            return first != null && second != null ? first.equals(second) : first == second;
        }
    }

    /**
     * True only for an object whose exact class is RecipeType (subclasses fail) and whose uid has
     * exact class class_2960; only these categories get hash caching and the custom map.
     */
    private static boolean nativeCategory(Object category) {
        return category != null
                && category.getClass() == RecipeType.class
                && (Class<?>) ((RecipeType<?>) category).getUid().getClass() == class_2960.class;
    }

    public <I> void add(C category, R recipe, Iterable<I> ingredients, Function<? super I, ?> typeOf, Function<? super I, ?> uidOf) {
        addPrefix(category, recipe, null, 0, 0, ingredients.iterator(), typeOf, uidOf);
    }

    /**
     * keys holds alternating type and uid in [from, to). With the flag on and one or two pairs,
     * the scratch is skipped and duplicates are caught by identity: with four keys whose pairs
     * resolve to the same entry, the recipe is appended once.
     */
    public void addResolved(C category, R recipe, Object[] keys, int from, int to) {
        if (RegistrationWork.enabled() && (to - from == 2 || to - from == 4)) {
            Entry<C, R> first = entry(keys[from], keys[from + 1]);
            Entry<C, R> second = to - from == 4 ? entry(keys[from + 2], keys[from + 3]) : first;
            rememberCategory(category);
            first.append(category, recipe, categoryHashes);
            if (first != second) second.append(category, recipe, categoryHashes);
        } else {
            addPrefix(category, recipe, keys, from, to, Collections.emptyIterator(), Function.identity(), Function.identity());
        }
    }

    /**
     * Creates an entry for each pair in keys[0, to) without adding recipes; to is expected to be
     * even.
     */
    public void prepareResolved(Object[] keys, int to) { for (int i = 0; i < to; i += 2) entry(keys[i], keys[i + 1]); }

    /**
     * Per type, sums the row sizes of every other source and replaces this row with a map presized
     * for its own size plus that sum, so absorbPartition inserts without rehashing; for example 10
     * own entries plus sources of 5 and 7 gives capacity 22. Math.addExact throws
     * ArithmeticException on int overflow.
     */
    void reservePartitionRows(List<RecipePostingIndex<C, R>> sources) {
        HashMap<Object, Integer> capacities = new HashMap<>();
        sources.forEach(source -> {
            if (source == this) return;
            source.rows.forEach((type, row) -> capacities.merge(type, row.size(), Math::addExact));
        });
        capacities.forEach((type, capacity) -> {
            Map<Object, Entry<C, R>> target = rows.get(type);
            Object2ObjectOpenHashMap<Object, Entry<C, R>> reserved = new Object2ObjectOpenHashMap<>(Math.addExact(target == null ? 0 : target.size(), capacity));
            if (target != null) reserved.putAll(target);
            rows.put(type, reserved);
        });
        // The rows were replaced, so the row cursor must not keep pointing at an old map.
        previousRow = null;
    }

    /**
     * All cursors are reset because rows are about to change. Uid sets with recipes must be
     * disjoint across partitions; an existing entry that holds only catalysts is replaced by the
     * incoming one, which inherits its catalysts.
     */
    void absorbPartition(RecipePostingIndex<C, R> source) {
        if (source == this) return;
        previousType = null;
        previousRow = null;
        previousLookupValid = false;
        previousLookupRow = null;
        previousLookupUid = null;
        previousLookupEntry = null;

        source.rows.forEach((type, incomingRow) -> {
            Map<Object, Entry<C, R>> target = rows.get(type);
            if (target == null) {
                // Epochs stamped under the source's scratch are zeroed so they cannot equal a
                // later epoch of this index's scratch and make an entry look already collected.
                incomingRow.values().forEach(entry -> entry.epoch = 0);
                rows.put(type, incomingRow);
                return;
            }
            incomingRow.forEach((uid, incoming) -> {
                // Putting first saves a second lookup; on conflict the existing entry is put back
                // before throwing.
                Entry<C, R> existing = target.put(uid, incoming);
                if (existing != null) {
                    if (existing.first != null) {
                        target.put(uid, existing);
                        throw new IllegalStateException("Overlapping recipe index partitions");
                    }
                    if (existing.catalysts != null) {
                        // With no catalyst set of its own, the incoming entry adopts the existing
                        // set object rather than a copy.
                        if (incoming.catalysts == null) incoming.catalysts = existing.catalysts;
                        else incoming.catalysts.addAll(existing.catalysts);
                    }
                }
                incoming.epoch = 0;
            });
        });
        source.rows.clear();
        source.previousType = null;
        source.previousRow = null;
        source.previousLookupValid = false;
        source.previousLookupRow = null;
        source.previousLookupUid = null;
        source.previousLookupEntry = null;
        // Maps the source built still hold its old cache as their strategy; pointing it at this
        // cache keeps their shortcut hashing following this index's remembered category.
        source.categoryHashes.target = categoryHashes;
        source.categoryHashes = new CategoryHashes();
        source.scratch.entries.trimToSize();
        source.scratch.large = null;
    }

    /**
     * Keys are resolved before the iterator's ingredients, and all entries are collected before
     * any recipe is appended. If the scratch is already busy because a callback re-entered this
     * method, a fresh unmarked scratch is used: the outer call's epoch stamps sit on shared
     * entries, and the outer list stays untouched. The finally block clears the scratch even when
     * a callback throws.
     */
    public <I> void addPrefix(
            C category,
            R recipe,
            Object[] keys,
            int from,
            int to,
            Iterator<I> remaining,
            Function<? super I, ?> typeOf,
            Function<? super I, ?> uidOf
    ) {
        boolean reentrant = scratch.busy;
        Scratch<C, R> work = reentrant ? new Scratch<>(false) : scratch;
        work.busy = true;
        try {
            // On epoch wrap-around, reset all marks so stale epochs cannot match.
            if (work.marked && ++work.epoch == 0) {
                rows.values().forEach(row -> row.values().forEach(entry -> entry.epoch = 0));
                work.epoch = 1;
            }
            for (int i = from; i < to; i += 2) work.add(entry(keys[i], keys[i + 1]));
            while (remaining.hasNext()) {
                I ingredient = remaining.next();
                Object type = typeOf.apply(ingredient);
                Object uid = uidOf.apply(ingredient);
                work.add(entry(type, uid));
            }
            // Done before appending so any custom map created during append hashes the category
            // through the freshly cached value.
            rememberCategory(category);
            for (int i = 0; i < work.entries.size(); i++) work.entries.get(i).append(category, recipe, categoryHashes);
        } finally {
            work.clear();
        }
    }

    /**
     * Creates the entry if needed but no posting, so a catalyst-only entry keeps first null and
     * does not count as overlapping in absorbPartition.
     */
    public void addCatalyst(C category, Object type, Object uid) {
        Entry<C, R> entry = entry(type, uid);
        if (entry.catalysts == null) entry.catalysts = new ObjectOpenHashSet<>();
        entry.catalysts.add(category);
    }

    /**
     * Uses find, so querying never creates rows or entries.
     */
    public boolean isCatalyst(C category, Object type, Object uid) {
        Entry<C, R> entry = find(type, uid);
        return entry != null && entry.catalysts != null && entry.catalysts.contains(category);
    }

    /**
     * Returns the live posting, so later appends show through it. Writes through the list throw,
     * since Posting only overrides get and size.
     */
    public List<R> recipes(C category, Object type, Object uid) {
        rememberCategory(category);
        Entry<C, R> entry = find(type, uid);
        return entry == null ? List.of() : entry.recipes(category);
    }

    /**
     * The identity check skips rehashing when the same category object arrives repeatedly.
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
        if (entry == null) return Stream.empty();
        // When the flag is on and there is a single recipe category and no catalysts, it is
        // returned directly; order is not used and may be null in this case.
        if (FocusedPass.ENABLED && entry.first != null && entry.others == null && (entry.catalysts == null || entry.catalysts.isEmpty())) {
            return Stream.of(entry.firstCategory);
        }
        Objects.requireNonNull(order);
        // Recipe categories come first, then catalyst categories, and the combined stream is
        // sorted. It is built lazily inside flatMap.
        return Stream.of(entry).flatMap(value -> {
            Stream<C> recipes = value.first == null
                    ? Stream.empty()
                    : Stream.concat(Stream.of(value.firstCategory), value.others == null ? Stream.empty() : value.others.keySet().stream());
            Stream<C> catalysts = value.catalysts == null ? Stream.empty() : value.catalysts.stream();
            return Stream.concat(recipes, catalysts).sorted(order);
        });
    }

    /**
     * Meant for after loading: trims every posting's storage to its size, and the modCount bumps
     * make open iterators fail fast.
     */
    public void compact() {
        rows.values().forEach(row -> row.values().forEach(entry -> {
            if (entry.first != null) entry.first.compact();
            if (entry.others != null) entry.others.values().forEach(Posting::compact);
        }));
    }

    private Entry<C, R> find(Object type, Object uid) {
        // Only reads the row cursor, never moves it, so queries do not disturb the insertion fast
        // path.
        Map<Object, Entry<C, R>> row = type == previousType && previousRow != null ? previousRow : rows.get(type);
        // A hit needs the same row object and an equal uid; a cached miss (a null row or entry) is
        // returned as a miss too.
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

    private Entry<C, R> entry(Object type, Object uid) {
        // The cursor compares types by identity; an equal but distinct type object falls back to
        // rows.get.
        Map<Object, Entry<C, R>> row = type == previousType && previousRow != null
                ? previousRow
                : rows.get(type);
        if (row == null) rows.put(type, row = new Object2ObjectOpenHashMap<>());
        previousType = type;
        previousRow = row;
        Entry<C, R> entry = row.get(uid);
        if (entry == null) row.put(uid, entry = new Entry<>());
        previousLookupRow = row;
        previousLookupUid = uid;
        previousLookupEntry = entry;
        previousLookupValid = true;
        return entry;
    }

    /**
     * The first category's posting is held inline so the common single-category key needs no map;
     * further categories go into others, and epoch is the scratch's duplicate mark.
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
                posting = first = new Posting<>();
            } else if (Objects.equals(firstCategory, category)) {
                posting = first;
            } else {
                if (others == null) {
                    // Created lazily with room for two categories; native categories share the
                    // index's cached-hash strategy.
                    others = RegistrationWork.enabled() && nativeCategory(category)
                            ? new Object2ObjectOpenCustomHashMap<>(2, hashes)
                            : new Object2ObjectOpenHashMap<>();
                }
                posting = others.get(category);
                if (posting == null) others.put(category, posting = new Posting<>());
            }
            posting.append(recipe);
        }

        private List<R> recipes(C category) {
            Posting<R> posting = Objects.equals(firstCategory, category) ? first : others == null ? null : others.get(category);
            return posting == null ? List.of() : posting;
        }
    }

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

        /**
         * In marked mode an entry is new when its stamp differs from the current epoch; otherwise
         * entries are compared by identity.
         */
        private void add(Entry<C, R> entry) {
            if (marked) {
                if (entry.epoch != epoch) {
                    entries.add(entry);
                    entry.epoch = epoch;
                }
            } else if (usingLarge || (!FocusedPass.ENABLED && large != null)) {
                if (large.put(entry, Boolean.TRUE) == null) entries.add(entry);
            } else {
                // Linear scan for small sets, switching to an identity set once 16 entries are reached.
                for (int i = 0; i < entries.size(); i++) {
                    if (entries.get(i) == entry) return;
                }
                entries.add(entry);
                // Adding the 16th distinct entry copies all 16 into the identity set; from the
                // 17th onward, membership is checked by hash instead of a scan.
                if (entries.size() == 16) {
                    if (large == null) large = new IdentityHashMap<>(32);
                    usingLarge = true;
                    for (Entry<C, R> seen : entries) large.put(seen, Boolean.TRUE);
                }
            }
        }

        private void clear() {
            int previousSize = entries.size();
            entries.clear();
            // After a call collecting more than 4096 entries, both buffers are shrunk or dropped
            // so one huge recipe does not keep that memory.
            if (previousSize > 4096) {
                entries.trimToSize();
                large = null;
            } else if (usingLarge || (!FocusedPass.ENABLED && large != null)) large.clear();
            usingLarge = false;
            busy = false;
        }
    }

    /**
     * A read-only random-access list: index 0 is first, and index i above 0 is at i - 1 in packed
     * or remaining, depending on PACKED.
     */
    private static final class Posting<R> extends AbstractList<R> implements RandomAccess {
        private R first;
        private ArrayList<R> remaining;
        private Object[] packed;
        private int size;

        private void append(R recipe) {
            if (size == 0) {
                first = recipe;
            } else if (PACKED) {
                // For example, the 2nd recipe has offset 0 and allocates four slots; the 6th has
                // offset 4, equal to the length, so the array grows to 8.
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
                // Shrinks the array to exactly size - 1 slots, the recipes after the first.
                if (packed.length != size - 1) packed = Arrays.copyOf(packed, size - 1);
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
            if (index < 0 || index >= size) throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + size);
            return index == 0 ? first : PACKED ? (R) packed[index - 1] : remaining.get(index - 1);
        }

        @Override
        public int size() {
            return size;
        }
    }
}
