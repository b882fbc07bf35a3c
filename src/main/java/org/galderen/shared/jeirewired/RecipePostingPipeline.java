/*
 * Collects recipe postings keyed by (ingredient type, uid) pairs. While asynchronous mode holds,
 * it batches them into fixed-size pages per partition, and an executor drains those pages into
 * per-partition indexes. add gathers each recipe's pairs into a Keys buffer, routes each pair to a
 * partition by hash and appends it to that partition's staging page; publish then queues full
 * pages and schedules drain. An impure key, an oversize recipe, an ineligible context, a query or
 * compaction calls stopAsync, which flushes every page, merges the partition indexes into the main
 * index and marks the pipeline settled. A partition's lock serialises page application, while its
 * gate monitor guards the pending queue, the page pool and the scheduled flag.
 */
package org.galderen.shared.jeirewired;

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

public final class RecipePostingPipeline<C, R> {
    /**
     * A staging page is published once it holds this many recipes.
     */
    private static final int RECIPES_PER_PAGE = 512;
    /**
     * Key slots per page, which is 4096 type/uid pairs. A single recipe reaching this many keys
     * also abandons async mode.
     */
    private static final int KEYS_PER_PAGE = 8192;
    /**
     * Once this many pages are pending, the publishing caller drains inline. The recycled page
     * pool is capped at the same size.
     */
    private static final int MAX_PENDING_PAGES = 4;

    /**
     * Main index that every query reads. With one partition, that partition drains straight into
     * this object.
     */
    private final RecipePostingIndex<C, R> index = new RecipePostingIndex<>();
    private final Function<Runnable, CompletableFuture<?>> executor;
    private final BooleanSupplier eligibleContext;
    private final List<Partition> partitions;
    /**
     * Reusable key buffer. A nested add on the same stack gets a fresh Keys instead.
     */
    private final Keys local = new Keys();
    /**
     * Head of the chain of adds still collecting on this stack, linked through Keys.previous.
     */
    private Keys active;

    /**
     * These three are volatile because executor callbacks and background drains write them.
     */
    private volatile boolean asynchronous;
    private volatile boolean settled;
    private volatile Throwable failure;
    /**
     * First reason async mode was abandoned, reported by statistics.
     */
    private String disabledReason;
    /**
     * Recipes added to the main index directly on the caller's thread.
     */
    private long callerRecipes;

    public RecipePostingPipeline() {
        // Async mode is used only when registration work is enabled and more than two processors
        // are available.
        this(task -> QapiCpuWork.submit("recipe-postings", task),
                AsyncJeiStart::inClientPluginCallback,
                RegistrationWork.enabled() && Runtime.getRuntime().availableProcessors() > 2,
                defaultPartitions());
    }

    RecipePostingPipeline(Function<Runnable, CompletableFuture<?>> executor, BooleanSupplier eligibleContext,
                          boolean asynchronous) {
        this(executor, eligibleContext, asynchronous, 1);
    }

    RecipePostingPipeline(Function<Runnable, CompletableFuture<?>> executor, BooleanSupplier eligibleContext,
                          boolean asynchronous, int partitionCount) {
        // Only 1, 2 or 4 pass, so a hash can be masked with size-1 to pick a partition.
        if (partitionCount < 1 || partitionCount > 4 || Integer.bitCount(partitionCount) != 1) {
            throw new IllegalArgumentException("Recipe index partitions must be 1, 2 or 4");
        }
        // Synchronous mode always uses one partition that shares the main index.
        if (!asynchronous) {
            partitionCount = 1;
        }

        this.executor = executor;
        this.eligibleContext = eligibleContext;
        this.asynchronous = asynchronous;
        this.partitions = new ArrayList<>(partitionCount);
        for (int i = 0; i < partitionCount; i++) {
            // Multiple partitions get separate indexes, which are merged in stopAsync.
            partitions.add(new Partition(partitionCount == 1 ? index : new RecipePostingIndex<>()));
        }
    }

    private static int defaultPartitions() {
        // Example: with 8 processors the maximum is highestOneBit(min(4, 7)) = 4. A property value
        // of 3 gives highestOneBit(3) = 2; the default value of 1 gives 1.
        int maximum = Integer.highestOneBit(Math.min(4, Math.max(1, Runtime.getRuntime().availableProcessors() - 1)));
        int requested = Integer.getInteger("jeirewired.postingPartitions", 1);
        return Integer.highestOneBit(Math.max(1, Math.min(maximum, requested)));
    }

    public <I> void add(C category, R recipe, Iterable<I> ingredients,
                        Function<? super I, ?> typeOf, Function<? super I, ?> uidOf) {
        checkFailure();
        // Fallback path. Async is off, the context is not eligible, or the category is not a pure
        // key.
        if (!asynchronous || !eligibleContext.getAsBoolean() || !pure(category)) {
            if (disabledReason == null) {
                // The reason is chosen in order: disabled, then impure category, then context.
                disabledReason = !asynchronous ? "disabled" : !pure(category) ? "category:" + category.getClass().getName() : "context";
            }
            stopAsync();
            index.add(category, recipe, ingredients, typeOf, uidOf);
            callerRecipes++;
            return;
        }

        // local is busy when typeOf or uidOf re-enter add, so the nested call uses its own buffer.
        Keys keys = local.busy ? new Keys() : local;
        keys.busy = true;
        // Pushes onto the active chain so that a query issued mid-collection can prepare these
        // keys.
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
                // An impure component, or a recipe filling a whole page, settles the pipeline. The
                // collected prefix plus the unread iterator go to addPrefix.
                if (!pure(type) || !pure(uid) || keys.size == KEYS_PER_PAGE) {
                    if (disabledReason == null) {
                        disabledReason = !pure(type) ? "type:" + type.getClass().getName()
                                : !pure(uid) ? "uid:" + uid.getClass().getName()
                                : "large";
                    }
                    keys.collecting = false;
                    stopAsync();
                    index.addPrefix(category, recipe, keys.values, 0, keys.size, iterator, typeOf, uidOf);
                    callerRecipes++;
                    return;
                }
                // Route each key pair to a partition by its hash.
                int slot = partitions.size() == 1 ? 0
                        : HashCommon.mix(31 * Objects.hashCode(type) + Objects.hashCode(uid))
                        & partitions.size() - 1;
                // After add, size is twice the pair count, so the first pair (size 2) writes
                // routes[0].
                keys.routes[keys.size / 2 - 1] = slot;
                // counts are in key slots (2 per pair), matching how page.used advances.
                keys.counts[slot] += 2;
            }

            keys.collecting = false;
            // A recipe with no ingredients produces no posting.
            if (keys.size == 0) {
                return;
            }
            // async can be cleared during collection, by a failed executor or by a nested call
            // that stopped async.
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
                // The staging page is published before this recipe would overflow it. For example,
                // used 8000 plus count 300 exceeds 8192.
                if (partition.staging != null
                        && (partition.staging.count == RECIPES_PER_PAGE || partition.staging.used + count > KEYS_PER_PAGE)) {
                    publish(partition);
                }
                if (partition.staging == null) {
                    // The pool is shared with drains on other threads, so taking a page needs the
                    // gate.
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
                // When every pair routed to this slot, a bulk copy replaces the per-pair filter.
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
                // ends[i] is the key offset where recipe i stops. drain slices each recipe from
                // the previous end up to this offset.
                page.ends[page.count++] = page.used;
                if (page.count == RECIPES_PER_PAGE) {
                    publish(partition);
                }
            }
        } finally {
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
     * Moves the staging page to pending. The scheduled flag keeps at most one background drain
     * queued per partition, and four pending pages make the caller drain itself.
     */
    private void publish(Partition partition) {
        boolean schedule;
        boolean drainInline;
        synchronized (partition.gate) {
            partition.pending.addLast(partition.staging);
            partition.staging = null;
            schedule = !partition.scheduled && asynchronous;
            if (schedule) {
                partition.scheduled = true;
            }
            drainInline = partition.pending.size() >= MAX_PENDING_PAGES;
        }
        if (schedule) {
            try {
                executor.apply(() -> drain(partition, true))
                        .whenComplete((ignored, error) -> {
                            // A failed drain future turns async off and clears scheduled.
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
                    drainInline = true;
                }
            }
        }
        if (drainInline) {
            drain(partition, false);
        }
    }

    /**
     * Queues every partition's staging page and drains all pending pages on the caller thread.
     * Nothing happens once settled.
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
            // drain takes the partition lock, so it waits for any background drain already
            // applying a page.
            drain(partition, false);
        }
    }

    /**
     * Applies one page per iteration under the partition lock, holding the gate only for queue
     * operations. Callers and background threads can therefore interleave page by page but never
     * apply two pages at once.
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
                        // Only background drains clear scheduled, which lets the next publish
                        // schedule again.
                        if (background) {
                            partition.scheduled = false;
                        }
                        return;
                    }
                }
                try {
                    int from = 0;
                    // Recipe i owns page.keys from the previous end up to ends[i].
                    for (int i = 0; i < page.count; i++) {
                        @SuppressWarnings("unchecked")
                        C category = (C) page.categories[i];
                        @SuppressWarnings("unchecked")
                        R recipe = (R) page.recipes[i];
                        partition.index.addResolved(category, recipe, page.keys, from, page.ends[i]);
                        from = page.ends[i];
                    }
                    if (background) {
                        partition.backgroundFragments += page.count;
                    } else {
                        partition.callerFragments += page.count;
                    }
                } catch (Throwable error) {
                    // Stored so that the next checkFailure on any thread rethrows it.
                    failure = error;
                    asynchronous = false;
                    throw error;
                } finally {
                    // The page is cleared even after a failure, then pooled unless the pool
                    // already holds four pages.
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
     * Idempotent once settled. Queries and compact reach here with the reason "lookup/compact"
     * unless an earlier reason was recorded.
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
            // Partition indexes are handed over together before any is absorbed.
            index.reservePartitionRows(partitions.stream().map(partition -> partition.index).toList());
        }
        for (Partition partition : partitions) {
            // Holding the lock keeps any late background drain from touching the partition index
            // during absorption.
            partition.lock.lock();
            try {
                index.absorbPartition(partition.index);
                synchronized (partition.gate) {
                    // Recycled pages are dropped because no more paging happens after settling.
                    partition.pool.clear();
                }
            } finally {
                partition.lock.unlock();
            }
        }
        // Set last, so every later add, catalyst and query goes straight to the main index.
        settled = true;
    }

    /**
     * Impure arguments settle the pipeline first.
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
            // A single partition shares the main index with drains. Flushing first and then
            // holding the lock keeps a drain from writing alongside the catalyst.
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
        // Keys of adds still collecting on this stack are handed to prepareResolved before the
        // lookup.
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
     * Fragment counters are read under each lock because drains update them. callerRecipes and
     * disabledReason are read unlocked.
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
                "reason", disabledReason == null ? "active" : disabledReason);
    }

    /**
     * Recursion on previous first prepares the outermost add before nested ones.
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
     * Rethrows an Error or RuntimeException unchanged and wraps any other Throwable.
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

    /**
     * Pure keys are null, enums, boxed primitives, String, ResourceLocation, RecipeType with a
     * ResourceLocation uid, the listed immutable JDK lists of pure elements, and classes that keep
     * Object's equals and hashCode.
     */
    private static boolean pure(Object value) {
        return pure(value, 0);
    }

    private static boolean pure(Object value, int depth) {
        // Lists nested more than 16 deep count as impure.
        if (depth > 16) {
            return false;
        }
        if (value == null || value instanceof Enum) {
            return true;
        }

        var type = value.getClass();
        if (type == String.class || type == Integer.class || type == Long.class || type == Boolean.class
                || type == Short.class || type == Byte.class || type == Character.class
                || type == Float.class || type == Double.class || type == ResourceLocation.class) {
            return true;
        }
        if (type == RecipeType.class) {
            return ((RecipeType<?>) value).getUid().getClass() == ResourceLocation.class;
        }
        String name = type.getName();
        // Exact class names are matched, so subclasses and other list types fall through to
        // IDENTITY_KEYS.
        if (name.equals("java.util.ImmutableCollections$List12") || name.equals("java.util.ImmutableCollections$ListN")
                || name.equals("java.util.Collections$SingletonList") || name.equals("java.util.Collections$EmptyList")) {
            List<?> values = (List<?>) value;
            for (int i = 0; i < values.size(); i++) {
                if (!pure(values.get(i), depth + 1)) {
                    return false;
                }
            }
            return true;
        }
        return IDENTITY_KEYS.get(type);
    }

    /**
     * Computed once per class. It is true only when neither public hashCode nor equals is
     * overridden, and any reflection error gives false.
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
     * Per-partition state. staging is touched only by the adding thread, while pending, pool and
     * scheduled are shared with drains under gate.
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
     * values interleaves type and uid, routes holds one partition slot per pair, and counts holds
     * key slots per partition, sized for the maximum of four partitions.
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
            if (size == values.length) {
                values = Arrays.copyOf(values, size * 2);
                // routes is resized to the old values length, which equals the new pair capacity.
                // For example, 32 value slots become 64, and routes becomes 32.
                routes = Arrays.copyOf(routes, size);
            }
            values[size++] = type;
            values[size++] = uid;
        }
    }

    /**
     * One batch for a partition. ends[i] marks where recipe i's keys stop in keys.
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
