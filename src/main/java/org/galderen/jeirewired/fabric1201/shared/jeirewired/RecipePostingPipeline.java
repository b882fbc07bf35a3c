/*
 * Builds a recipe lookup index from registered recipes and moves the indexing work onto an
 * executor when it can. Each add collects a recipe's type/uid key pairs on the calling thread,
 * routes each pair by hash to one of 1, 2 or 4 partitions, and copies them into that partition's
 * staging Page. Full pages are queued and then drained into the partition's own index, either by a
 * background task or by the caller. The first call that can't take this path (an impure key, a
 * large recipe, the wrong context, or any lookup or compact) runs stopAsync, which drains every
 * queue, folds each partition index into the main index and makes all later adds synchronous. Each
 * partition's gate monitor guards its queues and scheduled flag, while its ReentrantLock stops
 * drains, the merge and statistics reads from overlapping.
 */
package org.galderen.jeirewired.fabric1201.shared.jeirewired;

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

import net.minecraft.class_2960;

public final class RecipePostingPipeline<C, R> {
    /**
     * Per-page limits are 512 recipe fragments and 8192 key slots (4096 type/uid pairs). A single
     * recipe that reaches 8192 slots is indexed directly instead.
     */
    private static final int RECIPES_PER_PAGE = 512;
    private static final int KEYS_PER_PAGE = 8192;
    /**
     * Also the largest partition count, the length of Keys.counts, the queue length at which
     * publish drains on the caller, and the cap on pooled pages.
     */
    private static final int MAX_PENDING_PAGES = 4;
    // True for classes that keep Object's identity-based hashCode and equals.
    private static final ClassValue<Boolean> IDENTITY_KEYS = new ClassValue<>() {
        @Override
        protected Boolean computeValue(Class<?> type) {
            try {
                // Only the public hashCode and equals returned by getMethod are checked. A
                // reflection or linkage failure counts as not identity-keyed, so the value is
                // treated as impure.
                return type.getMethod("hashCode").getDeclaringClass() == Object.class
                    && type.getMethod("equals", Object.class).getDeclaringClass() == Object.class;
            } catch (ReflectiveOperationException | SecurityException | LinkageError ignored) {
                return false;
            }
        }
    };
    /**
     * This is the main index. With a single partition it is also that partition's index, so
     * absorbPartition in stopAsync is handed this same object.
     */
    private final RecipePostingIndex<C, R> index = new RecipePostingIndex<>();
    private final Function<Runnable, CompletableFuture<?>> executor;
    private final BooleanSupplier eligibleContext;
    private final List<Partition> partitions;
    /**
     * A reused buffer for the outermost add. A re-entrant add that starts while it is busy gets a
     * fresh Keys. active is the innermost collection in progress, linked through previous.
     */
    private final Keys local = new Keys();
    private Keys active;
    /**
     * asynchronous and failure are written on executor threads and read by the caller. settled is
     * set once all partitions are merged and is never cleared.
     */
    private volatile boolean asynchronous;
    private volatile boolean settled;
    private volatile Throwable failure;
    /**
     * disabledReason keeps only the first reason async indexing stopped. callerRecipes counts
     * recipes indexed directly through index on the calling thread.
     */
    private String disabledReason;
    private long callerRecipes;

    public RecipePostingPipeline() {
        // Work runs through QapiCpuWork. Adds are eligible only inside AsyncJeiStart's client
        // plugin callback. Async mode needs registration work enabled and more than two
        // processors.
        this(work -> QapiCpuWork.submit("recipe-postings", work), AsyncJeiStart::inClientPluginCallback,
                RegistrationWork.enabled() && Runtime.getRuntime().availableProcessors() > 2,
                defaultPartitions());
    }

    RecipePostingPipeline(Function<Runnable, CompletableFuture<?>> executor, BooleanSupplier context, boolean enabled) {
        this(executor, context, enabled, 1);
    }

    RecipePostingPipeline(Function<Runnable, CompletableFuture<?>> executor,
                          BooleanSupplier context,
                          boolean enabled,
                          int partitionCount) {
        // Only powers of two up to MAX_PENDING_PAGES pass, so a slot can be taken as hash & (count
        // - 1).
        if (partitionCount < 1 || partitionCount > MAX_PENDING_PAGES || Integer.bitCount(partitionCount) != 1) {
            throw new IllegalArgumentException("Recipe index partitions must be 1, 2 or 4");
        }
        if (!enabled) {
            // When disabled, one partition is enough because every add goes straight to index.
            partitionCount = 1;
        }
        this.executor = executor;
        this.eligibleContext = context;
        this.asynchronous = enabled;
        this.partitions = new ArrayList<>(partitionCount);
        for (int i = 0; i < partitionCount; i++) {
            partitions.add(new Partition(partitionCount == 1 ? index : new RecipePostingIndex<>()));
        }
    }

    private static int defaultPartitions() {
        // Example with 8 processors: min(4, 7) gives a maximum of 4, and the default request of 1
        // returns 1. A request of 3 gives min(4, 3) = 3, which highestOneBit turns into 2. With 2
        // processors the maximum is 1.
        int maximum = Integer.highestOneBit(Math.min(MAX_PENDING_PAGES, Math.max(1, Runtime.getRuntime().availableProcessors() - 1)));
        int requested = Integer.getInteger("jeirewired.postingPartitions", 1);
        return Integer.highestOneBit(Math.max(1, Math.min(maximum, requested)));
    }

    /**
     * Indexes one recipe under every type/uid pair taken from its ingredients. It falls back to
     * the main index on the caller when async is off, the context isn't eligible, or the category
     * isn't pure. Otherwise the pairs are split by partition and appended to staging pages. An
     * empty ingredient list adds nothing on the async path.
     */
    public <I> void add(C category,
                        R recipe,
                        Iterable<I> ingredients,
                        Function<? super I, ?> typeOf,
                        Function<? super I, ?> uidOf) {
        // Rethrows any failure from an earlier drain before accepting more work.
        checkFailure();
        if (!asynchronous || !eligibleContext.getAsBoolean() || !pure(category)) {
            if (disabledReason == null) {
                disabledReason = !asynchronous ? "disabled" : !pure(category) ? "category:" + category.getClass().getName() : "context";
            }
            // Merges everything staged so far into index before this recipe is added there.
            stopAsync();
            index.add(category, recipe, ingredients, typeOf, uidOf);
            callerRecipes++;
            return;
        }

        // The buffer is linked into the active chain before iterating, because the iterator or the
        // key functions may call lookups that read it through prepareActive.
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
                // The pair is added first so that the prefix handed on includes it. An impure key,
                // or a recipe that reaches KEYS_PER_PAGE slots (more than a page can hold),
                // switches everything to synchronous indexing.
                if (!pure(type) || !pure(uid) || keys.size == KEYS_PER_PAGE) {
                    if (disabledReason == null) {
                        disabledReason = !pure(type) ? "type:" + type.getClass().getName()
                                : !pure(uid) ? "uid:" + uid.getClass().getName() : "large";
                    }
                    keys.collecting = false;
                    stopAsync();
                    // addPrefix gets the pairs collected so far together with the iterator
                    // positioned after them, along with typeOf and uidOf.
                    index.addPrefix(category, recipe, keys.values, 0, keys.size, iterator, typeOf, uidOf);
                    callerRecipes++;
                    return;
                }
                // Routing depends only on the mixed hash of the pair, so the same pair always
                // lands in the same partition. For example, with 4 partitions a mixed hash whose
                // low bits are 10 goes to slot 2.
                int slot = partitions.size() == 1 ? 0
                        : (HashCommon.mix(31 * Objects.hashCode(type) + Objects.hashCode(uid))
                        & (partitions.size() - 1));
                // size has just grown by 2, so size/2 - 1 is this pair's index. counts tallies key
                // slots, 2 per pair, for each partition.
                keys.routes[keys.size / 2 - 1] = slot;
                keys.counts[slot] += 2;
            }
            keys.collecting = false;
            if (keys.size == 0) {
                return;
            }
            // A nested add or a failed executor launch can clear asynchronous during collection.
            // In that case the recipe goes to index after stopAsync has merged the partitions.
            if (!asynchronous) {
                stopAsync();
                index.addResolved(category, recipe, keys.values, 0, keys.size);
                callerRecipes++;
                return;
            }
            // Each partition with routed pairs receives one fragment of this recipe: the same
            // category and recipe, carrying only that partition's pairs.
            for (int slot = 0; slot < partitions.size(); slot++) {
                int count = keys.counts[slot];
                if (count == 0) {
                    continue;
                }
                Partition partition = partitions.get(slot);
                // The current page is published first if it has no recipe slot left or can't fit
                // this fragment. count is at most KEYS_PER_PAGE - 2 here, so a fresh page always
                // fits it.
                if (partition.staging != null
                        && (partition.staging.count == RECIPES_PER_PAGE
                        || partition.staging.used + count > KEYS_PER_PAGE)) {
                    publish(partition);
                }
                if (partition.staging == null) {
                    synchronized (partition.gate) {
                        // The pool is shared with drain, so it is read under gate.
                        partition.staging = partition.pool.pollFirst();
                    }
                    if (partition.staging == null) {
                        partition.staging = new Page();
                    }
                }
                Page page = partition.staging;
                page.categories[page.count] = category;
                page.recipes[page.count] = recipe;
                // When every pair routed here (always the case with one partition), the pairs are
                // copied as one block. Otherwise only this slot's pairs are picked out, in order.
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
                // ends records where this fragment's keys stop. Its start is the previous
                // fragment's end, or 0, which is how drain reads it.
                page.ends[page.count++] = page.used;
                if (page.count == RECIPES_PER_PAGE) {
                    publish(partition);
                }
            }
        } finally {
            // Runs on every exit, including the early returns and exceptions. It restores the
            // active chain and clears the buffer so the reused local buffer keeps no references.
            active = keys.previous;
            keys.previous = null;
            keys.collecting = false;
            Arrays.fill(keys.values, 0, keys.size, null);
            keys.size = 0;
            Arrays.fill(keys.counts, 0);
            keys.busy = false;
        }
    }

    /**
     * Moves the staging page to the pending queue. If no drain task is scheduled and async is
     * still on, it submits one. The caller drains the queue itself once MAX_PENDING_PAGES pages
     * are waiting, which bounds memory when the background work falls behind.
     */
    private void publish(Partition partition) {
        boolean launch;
        boolean full;
        synchronized (partition.gate) {
            partition.pending.addLast(partition.staging);
            partition.staging = null;
            // The scheduled flag allows at most one background drain per partition at a time.
            launch = !partition.scheduled && asynchronous;
            if (launch) {
                partition.scheduled = true;
            }
            full = partition.pending.size() >= MAX_PENDING_PAGES;
        }
        if (launch) {
            try {
                // If the submitted work completes exceptionally, async mode is turned off and the
                // flag is cleared. Pages still queued are drained on the caller later by flush.
                executor.apply(() -> drain(partition, true)).whenComplete((ignored, throwable) -> {
                    if (throwable != null) {
                        asynchronous = false;
                        synchronized (partition.gate) {
                            partition.scheduled = false;
                        }
                    }
                });
            } catch (RuntimeException | LinkageError error) {
                // A submission that throws also turns async mode off and forces an immediate drain
                // on the caller.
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
     * Queues each partition's partly filled staging page and drains all pending pages on the
     * calling thread. It returns at once when already settled.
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
     * Pops and indexes pending pages one at a time until the queue is empty. The partition lock is
     * held per page, so a background drain and a caller drain never write the partition index
     * together. gate is held only while touching the queue.
     */
    private void drain(Partition partition, boolean background) {
        while (true) {
            partition.lock.lock();
            try {
                checkFailure();
                Page page;
                synchronized (partition.gate) {
                    page = partition.pending.pollFirst();
                    if (page == null) {
                        // Under gate, the background task clears scheduled only after finding the
                        // queue empty, so a publish that adds a page afterwards launches a new
                        // task.
                        if (background) {
                            partition.scheduled = false;
                        }
                        return;
                    }
                }
                try {
                    int from = 0;
                    // Fragments sit back to back. For example, ends {4, 10} means recipe 0 owns
                    // keys[0..4) and recipe 1 owns keys[4..10).
                    for (int i = 0; i < page.count; i++) {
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
                    // The stored error makes later add, flush and drain calls rethrow it through
                    // checkFailure.
                    failure = error;
                    asynchronous = false;
                    throw error;
                } finally {
                    // The page is cleared whether indexing succeeded or not, and it returns to the
                    // pool unless the pool already holds MAX_PENDING_PAGES pages.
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
     * Switches permanently to synchronous mode. It flushes all partitions and, when there are
     * several, lets index reserve rows for the partition indexes. It then absorbs each partition
     * under its lock so the merge never overlaps a drain. Once settled, later calls return
     * immediately.
     */
    private void stopAsync() {
        if (settled) {
            return;
        }
        if (disabledReason == null) {
            // Any first stop not already attributed elsewhere comes from a lookup or from compact.
            disabledReason = "lookup/compact";
        }
        // Cleared before flushing, so any publish after this point schedules no background task.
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
     * Catalysts always go into the main index and never through pages. With one partition, pending
     * pages are flushed and the lock is held because drains write this same index object. With
     * several partitions, the main index is separate from the partition indexes, so only a failure
     * check is needed.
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

    /**
     * Lookups need the complete index. Each one first settles async mode, then uses prepareActive
     * to give index the keys of any add still collecting on this thread.
     */
    public boolean isCatalyst(C category, Object type, Object uid) {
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

    /**
     * compact likewise runs only on the settled index.
     */
    public void compact() {
        stopAsync();
        index.compact();
    }

    /**
     * The fragment counters are read under each partition's lock because drains update them.
     * reason reports "active" until the first stop.
     */
    public Map<String, Object> statistics() {
        long background = 0L;
        long caller = 0L;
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
                "reason", disabledReason == null ? "active" : disabledReason
        );
    }

    /**
     * Recurses to the outermost collection first and then works inward, passing each buffer that
     * is still collecting to index.prepareResolved. Buffers that have finished collecting are
     * skipped.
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
     * Errors and runtime exceptions are rethrown unchanged. Any other Throwable is wrapped in an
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

    // A value is pure when its hashing and equality are safe to evaluate off the calling thread.
    private static boolean pure(Object value, int depth) {
        // The depth cap bounds the walk through nested lists. Anything deeper than 16 levels
        // counts as impure.
        if (depth > 16) {
            return false;
        }
        if (value == null || value instanceof Enum<?>) {
            return true;
        }
        Class<?> type = value.getClass();
        if (type == String.class || type == Integer.class || type == Long.class || type == Boolean.class
                || type == Short.class || type == Byte.class || type == Character.class
                || type == Float.class || type == Double.class || type == class_2960.class) {
            return true;
        }
        // A RecipeType is pure only when its uid's class is exactly class_2960.
        if (type == RecipeType.class) {
            return ((Object) ((RecipeType<?>) value).getUid()).getClass() == class_2960.class;
        }
        String name = type.getName();
        // Only these list classes, matched by exact name, are walked. Such a list is pure when
        // every element is pure.
        if (name.equals("java.util.ImmutableCollections$List12")
                || name.equals("java.util.ImmutableCollections$ListN")
                || name.equals("java.util.Collections$SingletonList")
                || name.equals("java.util.Collections$EmptyList")) {
            List<?> values = (List<?>) value;
            for (int i = 0; i < values.size(); i++) {
                if (!pure(values.get(i), depth + 1)) {
                    return false;
                }
            }
            return true;
        }
        // Any other class is pure only when it keeps Object's hashCode and equals.
        return IDENTITY_KEYS.get(type);
    }

    /**
     * A fixed-size buffer of recipe fragments. The parallel arrays categories, recipes and ends
     * are valid up to count, and their keys are packed into keys up to used.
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
     * staging is touched only by the calling thread. pending, pool and scheduled are guarded by
     * gate. Writes to index and to the fragment counters happen under lock.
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
     * A growable flat buffer of pairs, with each type at an even slot and its uid right after.
     * routes holds one partition slot per pair, and counts holds the key slots per partition.
     */
    private static final class Keys {
        Object[] values = new Object[32];
        int[] routes = new int[16];
        final int[] counts = new int[MAX_PENDING_PAGES];
        int size;
        boolean busy;
        boolean collecting;
        Keys previous;

        void add(Object type, Object uid) {
            // Grows both arrays together, keeping one route per pair. For example, 32 values
            // become 64, and 16 routes become 32.
            if (size == values.length) {
                values = Arrays.copyOf(values, size * 2);
                routes = Arrays.copyOf(routes, size);
            }
            values[size++] = type;
            values[size++] = uid;
        }
    }
}
