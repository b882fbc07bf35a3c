/*
 * Buffers each recipe's (type, uid) key pairs into fixed-size pages, one stream per partition, and
 * lets a worker replay full pages into that partition's index; anything that needs one consistent
 * view instead makes the caller merge everything into the main index. add gathers a recipe's pairs
 * into a reusable Keys buffer, routes each pair to a partition by hash and appends it to that
 * partition's staging page. publish queues pages and schedules drain, which replays them under the
 * partition lock. stopAsync is triggered by lookups, compaction, catalysts or values that fail the
 * pure check. It flushes all pages, absorbs every partition index into the main index and sets
 * settled for good, after which add writes straight to the main index. An error in any drain is
 * stored and rethrown by later calls through checkFailure.
 */
package org.galderen.jeirewired.neo1211.shared.jeirewired;

import it.unimi.dsi.fastutil.HashCommon;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.stream.Stream;

import mezz.jei.api.recipe.RecipeType;

import net.minecraft.resources.ResourceLocation;

/**
 * Collects recipe postings made during JEI registration into pages and, while allowed,
 * lets per-partition indexes be built on a background worker. Any lookup, compaction or
 * key that is not safe to share merges everything into the main index on the caller.
 */
public final class RecipePostingPipeline<C, R> {
    /**
     * A page holds at most this many recipes, and add publishes a page as soon as it reaches this
     * count.
     */
    private static final int RECIPES_PER_PAGE = 512;
    /**
     * Caps both a page's key array and a single recipe's key slots: a recipe reaching 8192 slots
     * (4096 pairs) is finished on the caller and ends background work.
     */
    private static final int KEYS_PER_PAGE = 8192;
    /**
     * Once this many pages wait on a partition, the publishing thread drains them itself; it is
     * also the most pages each partition keeps for reuse.
     */
    private static final int MAX_PENDING_PAGES = 4;
    /**
     * Caches per class whether both hashCode and equals are inherited from Object, so instances
     * compare by identity; a class whose methods cannot be looked up counts as not identity-based.
     */
    private static final ClassValue<Boolean> IDENTITY_KEYS = new ClassValue<>() {
        @Override
        protected Boolean computeValue(Class<?> type) {
            try {
                return type.getMethod("hashCode").getDeclaringClass() == Object.class &&
                        type.getMethod("equals", Object.class).getDeclaringClass() == Object.class;
            } catch (ReflectiveOperationException | SecurityException | LinkageError ignored) {
                return false;
            }
        }
    };

    /**
     * Main index that every lookup reads; with one partition it is also that partition's index, so
     * pages drain straight into it.
     */
    private final RecipePostingIndex<C, R> index;
    /**
     * Submits a drain task and returns its future; a failed future or a thrown exception turns
     * background work off.
     */
    private final Function<Runnable, CompletableFuture<?>> executor;
    private final BooleanSupplier eligibleContext;
    private final List<Partition> partitions;
    private final Keys local = new Keys();
    /**
     * Top of a stack, linked through previous, of key buffers for add calls still running, so a
     * lookup made while they collect can first pass their keys to the index.
     */
    private Keys active;
    /**
     * Cleared by stopAsync, a failed submission or a failed drain, and never set again; once
     * false, add never stages pages.
     */
    private volatile boolean asynchronous;
    /**
     * Set once stopAsync has merged every partition; later stopAsync and flush calls then return
     * at once.
     */
    private volatile boolean settled;
    private volatile Throwable failure;
    /**
     * First reason background work was turned off, reported by statistics; later reasons never
     * overwrite it.
     */
    private String disabledReason;
    private long callerRecipes;

    /**
     * Enables background work only when registration work is on and more than two processors are
     * available; staging also requires AsyncJeiStart.inClientPluginCallback to hold at each add.
     */
    public RecipePostingPipeline() {
        this(work -> QapiCpuWork.submit("recipe-postings", work), AsyncJeiStart::inClientPluginCallback,
                RegistrationWork.enabled() && Runtime.getRuntime().availableProcessors() > 2,
                defaultPartitions());
    }

    RecipePostingPipeline(Function<Runnable, CompletableFuture<?>> executor, BooleanSupplier context,
                          boolean enabled) {
        this(executor, context, enabled, 1);
    }

    RecipePostingPipeline(Function<Runnable, CompletableFuture<?>> executor, BooleanSupplier context,
                          boolean enabled, int partitionCount) {
        this.index = new RecipePostingIndex<>();
        // Only powers of two up to 4 pass, so partitions.size() - 1 works as a bit mask in add; 3
        // fails because its bit count is 2.
        if (partitionCount < 1 || partitionCount > 4 || Integer.bitCount(partitionCount) != 1) {
            throw new IllegalArgumentException("Recipe index partitions must be 1, 2 or 4");
        }
        if (!enabled) {
            // When disabled everything goes to the main index, so extra partitions would only sit
            // empty.
            partitionCount = 1;
        }
        this.executor = executor;
        this.eligibleContext = context;
        this.asynchronous = enabled;
        this.partitions = new ArrayList<>(partitionCount);
        for (int i = 0; i < partitionCount; i++) {
            // A single partition shares the main index; with several, each gets its own index that
            // stopAsync later absorbs.
            this.partitions.add(new Partition(partitionCount == 1 ? this.index : new RecipePostingIndex<>()));
        }
    }

    /**
     * Caps the count at one less than the processor count, at most 4, rounded down to a power of
     * two, then applies the jeirewired.postingPartitions property within that cap. Example: 4
     * processors give highestOneBit(3) = 2, so a requested 4 becomes 2 and a requested 0 becomes
     * 1.
     */
    private static int defaultPartitions() {
        int maximum = Integer.highestOneBit(Math.min(4, Math.max(1,
                Runtime.getRuntime().availableProcessors() - 1)));
        int requested = Integer.getInteger("jeirewired.postingPartitions", 1);
        return Integer.highestOneBit(Math.max(1, Math.min(maximum, requested)));
    }

    /**
     * Stays on the caller when background work is off, the context check fails or the category is
     * not pure. Otherwise pairs are collected and appended to each partition they route to. On
     * this staged path, a recipe whose ingredients yield no pairs returns without being recorded.
     */
    public <I> void add(C category, R recipe, Iterable<I> ingredients,
                        Function<? super I, ?> typeOf, Function<? super I, ?> uidOf) {
        // Surfaces an error from an earlier background drain before any new work starts.
        checkFailure();
        if (!asynchronous || !eligibleContext.getAsBoolean() || !pure(category)) {
            if (disabledReason == null) {
                disabledReason = !asynchronous ? "disabled" : !pure(category)
                        ? "category:" + category.getClass().getName() : "context";
            }
            // stopAsync merges everything staged earlier first, so the direct add lands after all
            // prior postings.
            stopAsync();
            index.add(category, recipe, ingredients, typeOf, uidOf);
            callerRecipes++;
            return;
        }
        // A nested add that arrives while the shared buffer is in use takes a fresh buffer
        // instead.
        Keys keys = local.busy ? new Keys() : local;
        keys.busy = true;
        keys.previous = active;
        active = keys;
        keys.collecting = true;
        try {
            Iterator<I> iterator = ingredients.iterator();
            while (iterator.hasNext()) {
                I ingredient = iterator.next();
                Object type = typeOf.apply(ingredient);
                Object uid = uidOf.apply(ingredient);
                keys.add(type, uid);
                // The pair is already in keys, so on a bail-out addPrefix gets every collected
                // pair plus the rest of the iterator to finish this recipe on the caller.
                if (!pure(type) || !pure(uid) || keys.size == KEYS_PER_PAGE) {
                    if (disabledReason == null) {
                        disabledReason = !pure(type) ? "type:" + type.getClass().getName()
                                : !pure(uid) ? "uid:" + uid.getClass().getName() : "large";
                    }
                    // Cleared before stopAsync so later prepareActive walks skip this buffer.
                    keys.collecting = false;
                    stopAsync();
                    index.addPrefix(category, recipe, keys.values, 0, keys.size, iterator,
                            typeOf, uidOf);
                    callerRecipes++;
                    return;
                }
                // Masks a mixed hash of type and uid to the partition count; with 4 partitions a
                // mix ending in binary 10 goes to slot 2. Equal pairs hash alike, so they always
                // reach the same partition.
                int slot = partitions.size() == 1 ? 0 : HashCommon.mix(31 * Objects.hashCode(type)
                        + Objects.hashCode(uid)) & partitions.size() - 1;
                // After pair n is added size is 2(n+1), so size / 2 - 1 = n indexes routes per
                // pair. counts gains 2 slots per pair, matching page.used.
                keys.routes[keys.size / 2 - 1] = slot;
                keys.counts[slot] += 2;
            }
            keys.collecting = false;
            if (keys.size == 0) {
                return;
            }
            // asynchronous can be cleared during collection by a failed worker or a nested call;
            // the recipe then goes to the main index after everything is merged.
            if (!asynchronous) {
                stopAsync();
                index.addResolved(category, recipe, keys.values, 0, keys.size);
                callerRecipes++;
                return;
            }
            for (int slot = 0; slot < partitions.size(); slot++) {
                int count = keys.counts[slot];
                if (count == 0) {
                    continue;
                }
                Partition partition = partitions.get(slot);
                // Publishes the current page first if it already holds the maximum recipes or this
                // recipe's slots would not fit in its key array.
                if (partition.staging != null &&
                        (partition.staging.count == RECIPES_PER_PAGE ||
                        partition.staging.used + count > KEYS_PER_PAGE)) {
                    publish(partition);
                }
                if (partition.staging == null) {
                    // Reuses a page drain has recycled; the pool is only touched under gate
                    // because the worker returns pages to it.
                    synchronized (partition.gate) {
                        partition.staging = partition.pool.pollFirst();
                    }
                    if (partition.staging == null) {
                        partition.staging = new Page();
                    }
                }
                Page page = partition.staging;
                page.categories[page.count] = category;
                page.recipes[page.count] = recipe;
                // When every pair routes here the whole buffer is copied at once; otherwise only
                // pairs whose route matches are copied, two slots each.
                if (count == keys.size) {
                    System.arraycopy(keys.values, 0, page.keys, page.used, keys.size);
                    page.used += keys.size;
                } else {
                    for (int i = 0; i < keys.size; i += 2) {
                        if (keys.routes[i / 2] == slot) {
                            page.keys[page.used++] = keys.values[i];
                            page.keys[page.used++] = keys.values[i + 1];
                        }
                    }
                }
                // ends[i] is the exclusive end of recipe i's slots, and recipe i starts at
                // ends[i-1] or 0, which is how drain slices them back out.
                page.ends[page.count++] = page.used;
                if (page.count == RECIPES_PER_PAGE) {
                    publish(partition);
                }
            }
        } finally {
            // Pops and clears the buffer on every exit, early returns included, so the shared
            // buffer is free again and holds no keys.
            active = keys.previous;
            keys.previous = null;
            keys.collecting = false;
            java.util.Arrays.fill(keys.values, 0, keys.size, null);
            keys.size = 0;
            java.util.Arrays.fill(keys.counts, 0);
            keys.busy = false;
        }
    }

    /**
     * Queues the staging page and starts at most one worker drain per partition, tracked by
     * scheduled. If the queue reaches MAX_PENDING_PAGES, or submission throws, the caller drains
     * it itself, bounding how far staging runs ahead of the worker.
     */
    private void publish(Partition partition) {
        boolean launch, full;
        synchronized (partition.gate) {
            partition.pending.addLast(partition.staging);
            partition.staging = null;
            launch = !partition.scheduled && asynchronous;
            if (launch) partition.scheduled = true;
            full = partition.pending.size() >= MAX_PENDING_PAGES;
        }
        if (launch) {
            try {
                // On a failed future background work stops and scheduled is cleared; pages still
                // queued are drained later by a caller through a full queue or flush.
                executor.apply(() -> drain(partition, true)).whenComplete((ignored, error) -> {
                    if (error != null) {
                        asynchronous = false;
                        synchronized (partition.gate) {
                            partition.scheduled = false;
                        }
                    }
                });
            } catch (RuntimeException | LinkageError error) {
                asynchronous = false;
                synchronized (partition.gate) {
                    partition.scheduled = false;
                    full = true;
                }
            }
        }
        if (full) {
            drain(partition, false);
        }
    }

    /**
     * Moves every partly filled staging page into its queue and drains each partition on the
     * caller; a no-op once settled.
     */
    private void flush() {
        checkFailure();
        if (settled) {
            return;
        }
        for (Partition partition : partitions) {
            if (partition.staging != null) {
                synchronized (partition.gate) {
                    partition.pending.addLast(partition.staging);
                    partition.staging = null;
                }
            }
            drain(partition, false);
        }
    }

    /**
     * Replays queued pages one at a time until the queue is empty. A background run clears
     * scheduled inside gate when it finds the queue empty, so a publish that queues a page
     * afterwards launches a new worker.
     */
    private void drain(Partition partition, boolean background) {
        while (true) {
            // Serializes worker and caller drains of one partition, so pages are applied in queue
            // order by one writer at a time.
            partition.lock.lock();
            try {
                // An error recorded by another drain stops this one before it takes another page.
                checkFailure();
                Page page;
                synchronized (partition.gate) {
                    page = partition.pending.pollFirst();
                    if (page == null) {
                        if (background) {
                            partition.scheduled = false;
                        }
                        return;
                    }
                }
                int from = 0;
                try {
                    for (int i = 0; i < page.count; i++) {
                        partition.index.addResolved((C) page.categories[i], (R) page.recipes[i],
                                page.keys, from, page.ends[i]);
                        from = page.ends[i];
                    }
                    if (background) partition.backgroundFragments += page.count;
                    else partition.callerFragments += page.count;
                } catch (Throwable error) {
                    failure = error;
                    asynchronous = false;
                    throw error;
                } finally {
                    // Clears the page whether or not replay succeeded; at most MAX_PENDING_PAGES
                    // cleared pages are kept for reuse and the rest are dropped.
                    java.util.Arrays.fill(page.keys, 0, page.used, null);
                    java.util.Arrays.fill(page.categories, 0, page.count, null);
                    java.util.Arrays.fill(page.recipes, 0, page.count, null);
                    page.used = 0;
                    page.count = 0;
                    synchronized (partition.gate) {
                        if (partition.pool.size() < MAX_PENDING_PAGES) {
                            partition.pool.addLast(page);
                        }
                    }
                }
            } finally {
                partition.lock.unlock();
            }
        }
    }

    /**
     * Drains every queued page, then merges each partition index into the main index under that
     * partition's lock. With several partitions, reservePartitionRows sees all partition indexes
     * before any is absorbed. settled is set only after every partition has been absorbed.
     */
    private void stopAsync() {
        if (settled) {
            return;
        }
        if (disabledReason == null) {
            // A stop with no earlier reason comes from a lookup, compaction or other direct call.
            disabledReason = "lookup/compact";
        }
        asynchronous = false;
        flush();
        if (partitions.size() > 1) {
            index.reservePartitionRows(partitions.stream().map(partition -> partition.index).toList());
        }
        for (Partition partition : partitions) {
            partition.lock.lock();
            try {
                index.absorbPartition(partition.index);
                synchronized (partition.gate) {
                    partition.pool.clear();
                }
            } finally {
                partition.lock.unlock();
            }
        }
        settled = true;
    }

    /**
     * Catalysts always go to the main index. With one partition and not yet settled, queued pages
     * are drained and the partition lock held, because a worker may be writing that same index.
     * With several partitions workers only write their own indexes, so only a stored failure is
     * checked.
     */
    public void addCatalyst(C category, Object type, Object uid) {
        if (!pure(category) || !pure(type) || !pure(uid)) {
            if (disabledReason == null) {
                disabledReason = "catalyst:" + (uid == null ? "null" : uid.getClass().getName());
            }
            stopAsync();
        }
        if (settled) {
            index.addCatalyst(category, type, uid);
        } else if (partitions.size() > 1) {
            checkFailure();
            index.addCatalyst(category, type, uid);
        } else {
            Partition partition = partitions.get(0);
            flush();
            partition.lock.lock();
            try {
                index.addCatalyst(category, type, uid);
            } finally {
                partition.lock.unlock();
            }
        }
    }

    public boolean isCatalyst(C category, Object type, Object uid) {
        stopAsync();
        // Passes the keys of add calls still collecting to the index before the read.
        prepareActive(active);
        return index.isCatalyst(category, type, uid);
    }

    public List<R> recipes(C category, Object type, Object uid) {
        stopAsync();
        prepareActive(active);
        return index.recipes(category, type, uid);
    }

    public Stream<C> categories(Object type, Object uid, Comparator<? super C> order) {
        stopAsync();
        prepareActive(active);
        return index.categories(type, uid, order);
    }

    public void compact() {
        stopAsync();
        index.compact();
    }

    /**
     * Fragments count recipe entries replayed from pages, one per partition a recipe reached,
     * split by whether a worker or the caller replayed them; directCallerRecipes counts recipes
     * added straight to the main index.
     */
    public java.util.Map<String, Object> statistics() {
        long background = 0;
        long caller = 0;
        for (Partition partition : partitions) {
            partition.lock.lock();
            try {
                background += partition.backgroundFragments;
                caller += partition.callerFragments;
            } finally {
                partition.lock.unlock();
            }
        }
        return java.util.Map.of(
                "partitions", partitions.size(),
                "backgroundRecipeFragments", background,
                "callerRecipeFragments", caller,
                "directCallerRecipes", callerRecipes,
                "reason", disabledReason == null ? "active" : disabledReason
        );
    }

    /**
     * Recurses to the bottom of the stack first, so outer add calls are prepared before nested
     * ones; only buffers still collecting are passed on.
     */
    private void prepareActive(Keys keys) {
        if (keys == null) return;
        prepareActive(keys.previous);
        if (keys.collecting) {
            index.prepareResolved(keys.values, keys.size);
        }
    }

    /**
     * Unchecked throwables are rethrown as they are; anything else is wrapped in
     * IllegalStateException.
     */
    private void checkFailure() {
        Throwable error = failure;
        if (error instanceof Error) throw (Error) error;
        if (error instanceof RuntimeException) throw (RuntimeException) error;
        if (error != null) throw new IllegalStateException("Recipe index assembly failed", error);
    }

    private static boolean pure(Object value) { return pure(value, 0); }

    /**
     * A value is pure if it is null, an enum, a boxed primitive, String or ResourceLocation, a
     * RecipeType whose uid is exactly a ResourceLocation, a listed immutable list whose elements
     * are all pure, or of a class with Object's equals and hashCode. Nesting deeper than 16 levels
     * is not pure.
     */
    private static boolean pure(Object value, int depth) {
        if (depth > 16) return false;
        if (value == null || value instanceof Enum) return true;
        Class<?> type = value.getClass();
        if (type == String.class || type == Integer.class || type == Long.class ||
                type == Boolean.class || type == Short.class || type == Byte.class ||
                type == Character.class || type == Float.class || type == Double.class ||
                type == ResourceLocation.class) return true;
        if (type == RecipeType.class) return ((RecipeType<?>) value).getUid().getClass() == ResourceLocation.class;
        String name = type.getName();
        // Exact class names are matched, so subclasses and other list types fall through to the
        // identity check.
        if (name.equals("java.util.ImmutableCollections$List12") ||
                name.equals("java.util.ImmutableCollections$ListN") ||
                name.equals("java.util.Collections$SingletonList") ||
                name.equals("java.util.Collections$EmptyList")) {
            List<?> values = (List<?>) value;
            for (int i = 0; i < values.size(); i++) {
                if (!pure(values.get(i), depth + 1)) return false;
            }
            return true;
        }
        return IDENTITY_KEYS.get(type);
    }

    /**
     * Flat buffer of one recipe's pairs: values holds type at even and uid at odd slots, routes
     * one partition per pair, counts key slots per partition.
     */
    private static final class Keys {
        Object[] values = new Object[32];
        int[] routes = new int[16];
        final int[] counts = new int[4];
        int size;
        boolean busy;
        boolean collecting;
        Keys previous;

        void add(Object type, Object uid) {
            // Doubles values when full and sizes routes to half of it, so routes always has room
            // for every pair; at 32 slots values becomes 64 and routes 32.
            if (size == values.length) {
                values = java.util.Arrays.copyOf(values, size * 2);
                routes = java.util.Arrays.copyOf(routes, size);
            }
            values[size++] = type;
            values[size++] = uid;
        }
    }

    /**
     * gate guards pending, pool and scheduled, which caller and worker both touch; lock is held
     * across a whole page replay or merge.
     */
    private final class Partition {
        final RecipePostingIndex<C, R> index;
        final ReentrantLock lock = new ReentrantLock();
        final Object gate = new Object();
        final ArrayDeque<Page> pending = new ArrayDeque<>();
        final ArrayDeque<Page> pool = new ArrayDeque<>();
        Page staging;
        boolean scheduled;
        long backgroundFragments;
        long callerFragments;

        Partition(RecipePostingIndex<C, R> index) {
            this.index = index;
        }
    }

    /**
     * Holds up to RECIPES_PER_PAGE recipes with their categories and the key slices ends delimits;
     * used is the next free slot in keys.
     */
    private static final class Page {
        final Object[] keys = new Object[KEYS_PER_PAGE];
        final Object[] categories = new Object[RECIPES_PER_PAGE];
        final Object[] recipes = new Object[RECIPES_PER_PAGE];
        final int[] ends = new int[RECIPES_PER_PAGE];
        int count;
        int used;
    }
}
