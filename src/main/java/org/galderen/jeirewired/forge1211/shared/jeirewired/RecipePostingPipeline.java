/*
 * Indexes recipes under their ingredient (type, uid) keys, either on the calling thread or by
 * packing them into fixed-size pages that background tasks replay into one or more partition
 * indexes. add collects a recipe's key pairs, routes each pair to a partition by hash and appends
 * it to that partition's staging page. publish queues full pages and keeps at most one drain task
 * per partition, with the caller draining itself once four pages wait. Any lookup, compact or
 * value failing pure calls stopAsync, which drains and merges everything and leaves all later work
 * on the caller.
 */
package org.galderen.jeirewired.forge1211.shared.jeirewired;

import it.unimi.dsi.fastutil.HashCommon;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.stream.Stream;

import mezz.jei.api.recipe.RecipeType;

import net.minecraft.resources.ResourceLocation;

/// Builds fixed-size pages on the caller and assembles pages from different JEI calls concurrently.
public final class RecipePostingPipeline<C, R> {
    /**
     * A page holds at most 512 recipes and 8,192 key slots, that is 4,096 (type, uid) pairs; a
     * single recipe whose keys reach 8,192 slots is indexed on the caller instead.
     */
    private static final int RECIPES_PER_PAGE = 512;
    private static final int KEYS_PER_PAGE = 8_192;
    /**
     * Publishing makes the caller drain a partition itself once this many pages are queued, and
     * the page pool keeps no more than this many spare pages.
     */
    private static final int MAX_PENDING_PAGES = 4;

    /**
     * Per-class cache: true only when both hashCode() and equals(Object) are inherited from
     * Object, so the class compares by identity; any reflection or linkage failure counts as
     * false.
     */
    private static final ClassValue<Boolean> IDENTITY_KEYS = new ClassValue<>() {
        @Override
        protected Boolean computeValue(Class<?> type) {
            try {
                return type.getMethod("hashCode").getDeclaringClass() == Object.class
                        && type.getMethod("equals", Object.class).getDeclaringClass() == Object.class;
            } catch (ReflectiveOperationException | SecurityException | LinkageError ignored) {
                return false;
            }
        }
    };

    /**
     * Key pairs are stored flat in keys, and ends[i] is the exclusive end of recipe i's pairs,
     * which start where recipe i-1 ended. Example: recipes with two and then one ingredient give
     * used 6 and ends [4, 6].
     */
    private static final class Page {
        final Object[] keys = new Object[KEYS_PER_PAGE];
        final Object[] categories = new Object[RECIPES_PER_PAGE];
        final Object[] recipes = new Object[RECIPES_PER_PAGE];
        final int[] ends = new int[RECIPES_PER_PAGE];
        int count;
        int used;
    }

    /**
     * lock is held while pages are replayed and while the partition index is merged, so one
     * partition index is never written by two drains at once; gate guards pending, pool and
     * scheduled. scheduled stays true from launching a background drain until that drain finds an
     * empty queue or its task fails.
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
     * Per-call buffer of (type, uid) pairs: routes holds each pair's partition and counts the
     * array slots routed to each partition. previous links to the buffer of an enclosing add still
     * running, and collecting is true only while ingredients are being iterated.
     */
    private static final class Keys {
        Object[] values = new Object[32];
        int[] routes = new int[16];
        final int[] counts = new int[4];
        int size;
        boolean busy;
        boolean collecting;
        Keys previous;

        /**
         * routes is indexed by pair, so it stays half as long as values; when values doubles from
         * 32 to 64 slots, routes grows from 16 to 32.
         */
        void add(Object type, Object uid) {
            if (size == values.length) {
                values = Arrays.copyOf(values, size << 1);
                routes = Arrays.copyOf(routes, size);
            }
            values[size++] = type;
            values[size++] = uid;
        }
    }

    private final RecipePostingIndex<C, R> index = new RecipePostingIndex<>();
    private final Function<Runnable, CompletableFuture<?>> executor;
    private final BooleanSupplier eligibleContext;
    private final List<Partition> partitions;
    /**
     * Reused by the outermost add; an add that starts while this buffer is still in use gets a
     * fresh Keys.
     */
    private final Keys local = new Keys();
    /**
     * Innermost buffer in progress; prepareActive walks from here through previous.
     */
    private Keys active;
    /**
     * Volatile because drain tasks and their completion callbacks write asynchronous and failure
     * while the caller reads them.
     */
    private volatile boolean asynchronous;
    private volatile boolean settled;
    private volatile Throwable failure;
    /**
     * The first reason asynchronous indexing stopped, reported by statistics; null is reported as
     * active.
     */
    private String disabledReason;
    /**
     * Recipes add wrote straight into the main index without pages.
     */
    private long callerRecipes;

    public RecipePostingPipeline() {
        // Tasks go to QapiCpuWork under the name recipe-postings, and asynchronous mode needs
        // registration work enabled and more than two processors.
        this(
                command -> QapiCpuWork.submit("recipe-postings", command),
                AsyncJeiStart::inClientPluginCallback,
                RegistrationWork.enabled() && Runtime.getRuntime().availableProcessors() > 2,
                defaultPartitions());
    }

    RecipePostingPipeline(Function<Runnable, CompletableFuture<?>> executor, BooleanSupplier context, boolean enabled) {
        this(executor, context, enabled, 1);
    }

    RecipePostingPipeline(Function<Runnable, CompletableFuture<?>> executor, BooleanSupplier context, boolean enabled, int partitionCount) {
        // Only powers of two pass, because add picks a partition by masking with size minus one; 3
        // is rejected although it is in range.
        if (partitionCount < 1 || partitionCount > 4 || Integer.bitCount(partitionCount) != 1) {
            throw new IllegalArgumentException("Recipe index partitions must be 1, 2 or 4");
        }
        // Validation runs first, so a bad count throws even when disabled.
        if (!enabled) {
            partitionCount = 1;
        }
        this.executor = executor;
        this.eligibleContext = context;
        this.asynchronous = enabled;
        this.partitions = new ArrayList<>(partitionCount);
        for (int i = 0; i < partitionCount; ++i) {
            // With one partition, pages replay straight into the main index; with more, each gets
            // its own index that stopAsync merges later.
            partitions.add(new Partition(partitionCount == 1 ? index : new RecipePostingIndex<>()));
        }
    }

    private static int defaultPartitions() {
        // Example: 8 processors give min(4, 7) = 4, 3 processors give 2, and 1 or 2 processors
        // give 1.
        int maximum = Integer.highestOneBit(Math.min(4, Math.max(1, Runtime.getRuntime().availableProcessors() - 1)));
        // The request defaults to 1, is clamped to [1, maximum] and rounded down to a power of
        // two, so a request of 3 with maximum 4 yields 2.
        int requested = Integer.getInteger("jeirewired.postingPartitions", 1);
        return Integer.highestOneBit(Math.max(1, Math.min(maximum, requested)));
    }

    public <I> void add(
            C category,
            R recipe,
            Iterable<I> ingredients,
            Function<? super I, ?> typeOf,
            Function<? super I, ?> uidOf) {
        checkFailure();
        // On this path stopAsync drains and merges any queued pages first, so the direct add lands
        // in the main index after them.
        if (!asynchronous || !eligibleContext.getAsBoolean() || !pure(category)) {
            if (disabledReason == null) {
                disabledReason = !asynchronous ? "disabled"
                        : !pure(category) ? "category:" + category.getClass().getName() : "context";
            }
            stopAsync();
            index.add(category, recipe, ingredients, typeOf, uidOf);
            ++callerRecipes;
            return;
        }
        Keys keys = local.busy ? new Keys() : local;
        keys.busy = true;
        // Linking to the enclosing buffer lets a lookup made during iteration prepare every
        // unfinished key list.
        keys.previous = active;
        active = keys;
        keys.collecting = true;
        try {
            for (Iterator<I> iterator = ingredients.iterator(); iterator.hasNext();) {
                I ingredient = iterator.next();
                Object type = typeOf.apply(ingredient);
                Object uid = uidOf.apply(ingredient);
                keys.add(type, uid);
                // The size check stops a recipe before it fills a page, so every recipe reaching
                // the page code fits in an empty page; here the pairs gathered so far plus the
                // rest of the iterator go to addPrefix on the caller.
                if (!pure(type) || !pure(uid) || keys.size == KEYS_PER_PAGE) {
                    if (disabledReason == null) {
                        disabledReason = !pure(type) ? "type:" + type.getClass().getName()
                                : !pure(uid) ? "uid:" + uid.getClass().getName() : "large";
                    }
                    keys.collecting = false;
                    stopAsync();
                    index.addPrefix(category, recipe, keys.values, 0, keys.size, iterator, typeOf, uidOf);
                    ++callerRecipes;
                    return;
                }
                // Example with two partitions: pairs routed 0, 1, 0 give routes [0, 1, 0] and
                // counts [4, 2], counted in array slots rather than pairs.
                int slot = partitions.size() == 1 ? 0
                        : HashCommon.mix(31 * Objects.hashCode(type) + Objects.hashCode(uid)) & (partitions.size() - 1);
                keys.routes[(keys.size >> 1) - 1] = slot;
                keys.counts[slot] += 2;
            }
            keys.collecting = false;
            // A recipe without ingredients is not indexed on this path.
            if (keys.size == 0) {
                return;
            }
            // asynchronous can turn off during iteration, through a nested add or a failed
            // background task, so the keys then go straight to the main index after stopAsync.
            if (!asynchronous) {
                stopAsync();
                index.addResolved(category, recipe, keys.values, 0, keys.size);
                ++callerRecipes;
                return;
            }
            for (int slot = 0; slot < partitions.size(); ++slot) {
                int count = keys.counts[slot];
                if (count == 0) {
                    continue;
                }
                Partition partition = partitions.get(slot);
                // A page out of recipe slots or short of key slots is published first; since count
                // is below KEYS_PER_PAGE, a fresh page always has room.
                if (partition.staging != null
                        && (partition.staging.count == RECIPES_PER_PAGE || partition.staging.used + count > KEYS_PER_PAGE)) {
                    publish(partition);
                }
                if (partition.staging == null) {
                    // The pool is shared with drains that return pages, hence the gate.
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
                // When every pair routed here, the whole buffer is copied at once; otherwise only
                // pairs whose route matches are copied, in their original order.
                if (count == keys.size) {
                    System.arraycopy(keys.values, 0, page.keys, page.used, keys.size);
                    page.used += keys.size;
                } else {
                    for (int offset = 0; offset < keys.size; offset += 2) {
                        if (keys.routes[offset >> 1] == slot) {
                            page.keys[page.used++] = keys.values[offset];
                            page.keys[page.used++] = keys.values[offset + 1];
                        }
                    }
                }
                page.ends[page.count++] = page.used;
                if (page.count == RECIPES_PER_PAGE) {
                    publish(partition);
                }
            }
        } finally {
            // Runs even when an exception leaves the loop, clearing references and counts so the
            // buffer can be reused.
            active = keys.previous;
            keys.previous = null;
            keys.collecting = false;
            Arrays.fill(keys.values, 0, keys.size, null);
            keys.size = 0;
            Arrays.fill(keys.counts, 0);
            keys.busy = false;
        }
    }

    private void publish(Partition partition) {
        boolean launch;
        boolean full;
        synchronized (partition.gate) {
            // The staging page moves to the queue and the caller starts a new one next time.
            partition.pending.addLast(partition.staging);
            partition.staging = null;
            // At most one background drain per partition is scheduled at a time.
            launch = !partition.scheduled && asynchronous;
            if (launch) {
                partition.scheduled = true;
            }
            // Back-pressure: with four or more queued pages the caller drains this partition
            // itself, after launching any task.
            full = partition.pending.size() >= MAX_PENDING_PAGES;
        }
        if (launch) {
            try {
                // A failed task turns asynchronous mode off and clears scheduled, so no new task
                // is launched and queued pages are left for the caller to drain.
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

    private void flush() {
        // A failure stored by a background drain surfaces here before any draining.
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
     * Each pass holds the partition lock, so pages of one partition are replayed one at a time in
     * queue order whoever drains. An empty queue clears scheduled under the gate, so a racing
     * publish either queues in time for this loop or sees the flag cleared and launches a new
     * task.
     */
    private void drain(Partition partition, boolean background) {
        while (true) {
            partition.lock.lock();
            try {
                // Rechecked per page, so once one drain fails the others stop with the same error.
                checkFailure();
                Page page;
                int from;
                synchronized (partition.gate) {
                    page = partition.pending.pollFirst();
                    if (page == null) {
                        if (background) {
                            partition.scheduled = false;
                        }
                        return;
                    }
                    from = 0;
                }
                try {
                    // Recipe i's pairs run from the previous end up to ends[i].
                    for (int i = 0; i < page.count; ++i) {
                        partition.index.addResolved(
                                (C) page.categories[i], (R) page.recipes[i], page.keys, from, page.ends[i]);
                        from = page.ends[i];
                    }
                    if (background) {
                        partition.backgroundFragments += page.count;
                    } else {
                        partition.callerFragments += page.count;
                    }
                } catch (Throwable error) {
                    failure = error;
                    asynchronous = false;
                    throw error;
                } finally {
                    // Nulling the slots drops references to categories, recipes and keys; a page
                    // returns to the pool only while it holds fewer than four.
                    Arrays.fill(page.keys, 0, page.used, null);
                    Arrays.fill(page.categories, 0, page.count, null);
                    Arrays.fill(page.recipes, 0, page.count, null);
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
     * Runs at most once: drains all queues, then merges each partition index into the main index
     * under its lock so no drain writes to it meanwhile. After settled is set, add always takes
     * the caller path and flush returns at once.
     */
    private void stopAsync() {
        if (settled) {
            return;
        }
        if (disabledReason == null) {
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
     * Catalysts go to the main index. With one partition, drains write to that same index, so
     * queued pages are drained first and the lock is held for the write; with several, drains do
     * not touch the main index before the merge, so only the stored failure is checked.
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
        // Each lookup merges everything first, then prepares keys of adds still in progress.
        stopAsync();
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
     * Counters are read under each partition lock, so a page being replayed counts fully or not at
     * all.
     */
    public Map<String, Object> statistics() {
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
        return Map.of(
                "partitions", partitions.size(),
                "backgroundRecipeFragments", background,
                "callerRecipeFragments", caller,
                "directCallerRecipes", callerRecipes,
                "reason", disabledReason == null ? "active" : disabledReason);
    }

    /**
     * Recurses to the outermost buffer first, so key lists are prepared from oldest to newest;
     * only buffers still iterating are passed on.
     */
    private void prepareActive(Keys keys) {
        if (keys == null) {
            return;
        }
        prepareActive(keys.previous);
        if (keys.collecting) {
            index.prepareResolved(keys.values, keys.size);
        }
    }

    /**
     * Errors and runtime exceptions are rethrown unchanged; any other throwable is wrapped in
     * IllegalStateException.
     */
    private void checkFailure() {
        Throwable error = failure;
        if (error instanceof Error fatal) {
            throw fatal;
        }
        if (error instanceof RuntimeException runtime) {
            throw runtime;
        }
        if (error != null) {
            throw new IllegalStateException("Recipe index assembly failed", error);
        }
    }

    private static boolean pure(Object value) {
        return pure(value, 0);
    }

    /**
     * Passes null, enums, the listed boxed types, String and ResourceLocation, a RecipeType whose
     * uid is exactly a ResourceLocation, listed immutable lists whose elements all pass, and
     * classes with Object's equals and hashCode; lists nested more than 16 deep fail.
     */
    private static boolean pure(Object value, int depth) {
        if (depth > 16) {
            return false;
        }
        if (value == null || value instanceof Enum<?>) {
            return true;
        }
        Class<?> type = value.getClass();
        if (type == String.class
                || type == Integer.class
                || type == Long.class
                || type == Boolean.class
                || type == Short.class
                || type == Byte.class
                || type == Character.class
                || type == Float.class
                || type == Double.class
                || type == ResourceLocation.class) {
            return true;
        }
        if (type == RecipeType.class) {
            return ((RecipeType<?>) value).getUid().getClass() == ResourceLocation.class;
        }
        String name = type.getName();
        // Lists are matched by exact class name, and one failing element fails the whole list.
        if (name.equals("java.util.ImmutableCollections$List12")
                || name.equals("java.util.ImmutableCollections$ListN")
                || name.equals("java.util.Collections$SingletonList")
                || name.equals("java.util.Collections$EmptyList")) {
            List<?> values = (List<?>) value;
            for (int i = 0; i < values.size(); ++i) {
                if (!pure(values.get(i), depth + 1)) {
                    return false;
                }
            }
            return true;
        }
        return IDENTITY_KEYS.get(type);
    }
}
