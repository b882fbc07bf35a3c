/*
 * Buffers recipe postings so that index building can run on background workers while registration
 * continues. add turns each recipe's ingredients into type/uid pairs in a Keys buffer, routes each
 * pair by hash to one of 1, 2 or 4 partitions and appends a fragment to that partition's staging
 * Page; publish queues full pages and submits a drain to the executor. Per partition, gate guards
 * the page queue, the page pool and the scheduled flag, while lock serializes drains from workers
 * and from the caller. stopAsync is the one-way switch: it drains every queue on the caller,
 * merges the partition indexes into the main index and marks the pipeline settled, after which
 * recipes and catalysts go straight to the main index. Lookups and compact call it first, so they
 * only read a settled index.
 */
package org.galderen.jeirewired.fabric1211.shared.jeirewired;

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

/**
 * Collects recipe postings and, while that is safe, hands them in bounded pages to background workers, one index
 * partition each.
 *
 * <p>Any lookup, compaction or value that is not a plain key stops the background path: pending pages are drained on
 * the caller, the partitions are merged into the main index and further postings go straight to it.</p>
 *
 * @param <C> recipe category type
 * @param <R> recipe wrapper type
 */
public final class RecipePostingPipeline<C, R> {
    /**
     * A page holds at most 512 recipes and 512 * 16 = 8192 key values, room for an average of
     * eight type/uid pairs per recipe.
     */
    private static final int RECIPES_PER_PAGE = 512;
    private static final int KEYS_PER_PAGE = RECIPES_PER_PAGE * 16;
    /**
     * Both the queue length at which the adding thread stops and drains a partition itself, and
     * the number of emptied pages a partition keeps for reuse.
     */
    private static final int MAX_PENDING_PAGES = 4;
    /**
     * Cached per class: true when both hashCode and equals are inherited unchanged from Object, so
     * instances compare by identity; a class that cannot be inspected counts as false.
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
     * One shard of postings: staging is filled only by the adding thread, gate guards the hand-off
     * of pages through pending and pool together with scheduled, and lock serializes drains and
     * the final merge into this partition's index.
     */
    private final class Partition {
        final RecipePostingIndex<C, R> index;
        final ReentrantLock lock = new ReentrantLock();
        final Object gate = new Object();
        final ArrayDeque<Page> pending = new ArrayDeque<>();
        final ArrayDeque<Page> pool = new ArrayDeque<>();
        Page staging;
        /**
         * True from the moment a background drain is submitted until that drain finds the queue
         * empty; it keeps a second worker from starting on the same partition.
         */
        boolean scheduled;
        /**
         * Counts of recipe fragments applied by workers and by the caller, updated inside drain
         * under lock.
         */
        long backgroundFragments;
        long callerFragments;

        Partition(RecipePostingIndex<C, R> index) {
            this.index = index;
        }
    }
    /**
     * Flat buffers for one batch: fragment i owns the key values from ends[i - 1] (0 for the first
     * fragment) up to ends[i], stored as type, uid, type, uid; used is how many key slots are
     * filled.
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
     * Scratch buffer for one recipe: values alternates type and uid, routes holds the partition of
     * each pair, counts holds how many values go to each of up to four partitions, and previous
     * links to the buffer of an enclosing add that is still collecting.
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
            // Grows values by doubling and keeps routes at half that length, one entry per pair;
            // 32 values and 16 routes become 64 and 32.
            if (size == values.length) {
                values = Arrays.copyOf(values, size * 2);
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
    private final Keys local = new Keys();
    /**
     * Innermost add whose buffer is in use on this thread; prepareActive walks from here through
     * previous.
     */
    private Keys active;
    private volatile boolean asynchronous;
    private volatile boolean settled;
    /**
     * Error raised by a drain, rethrown on the caller by checkFailure.
     */
    private volatile Throwable failure;
    /**
     * Only the first reason is kept; statistics reports it, or "active" while none is set.
     */
    private String disabledReason;
    private long callerRecipes;

    public RecipePostingPipeline() {
        // Paging is enabled only when registration work is on and more than two processors are
        // available.
        this(work -> QapiCpuWork.submit("recipe-postings", work),
                AsyncJeiStart::inClientPluginCallback,
                RegistrationWork.enabled() && Runtime.getRuntime().availableProcessors() > 2,
                defaultPartitions());
    }

    RecipePostingPipeline(Function<Runnable, CompletableFuture<?>> executor,
                          BooleanSupplier context,
                          boolean enabled) {
        this(executor, context, enabled, 1);
    }

    /**
     * With one partition its index is the main index itself, so drained pages land in it directly;
     * with 2 or 4 each partition gets its own index, merged later by stopAsync. The count must be
     * a power of two because add picks a partition with a bit mask, and a disabled pipeline
     * collapses to one partition.
     */
    RecipePostingPipeline(Function<Runnable, CompletableFuture<?>> executor,
                          BooleanSupplier context,
                          boolean enabled,
                          int partitionCount) {
        if (partitionCount < 1 || partitionCount > 4 || Integer.bitCount(partitionCount) != 1) {
            throw new IllegalArgumentException("Recipe index partitions must be 1, 2 or 4");
        }
        if (!enabled) {
            partitionCount = 1;
        }
        this.executor = executor;
        this.eligibleContext = context;
        this.asynchronous = enabled;
        this.partitions = new ArrayList<>(partitionCount);
        for (int i = 0; i < partitionCount; i++) {
            this.partitions.add(new Partition(partitionCount == 1 ? index : new RecipePostingIndex<>()));
        }
    }

    /**
     * Caps the count at one less than the processor count and at most 4, then rounds down to a
     * power of two; for example 8 processors and jeirewired.postingPartitions=3 give min(4, 3) =
     * 3, rounded down to 2. Without the property the result is 1.
     */
    private static int defaultPartitions() {
        int maximum = Integer.highestOneBit(Math.min(4, Math.max(1, Runtime.getRuntime().availableProcessors() - 1)));
        int requested = Integer.getInteger("jeirewired.postingPartitions", 1);
        return Integer.highestOneBit(Math.max(1, Math.min(maximum, requested)));
    }

    public <I> void add(C category, R recipe, Iterable<I> ingredients,
                        Function<? super I, ?> typeOf,
                        Function<? super I, ?> uidOf) {
        checkFailure();
        // The category is checked before any ingredient is read; a disabled pipeline, an
        // ineligible context or an impure category settles everything and posts this recipe
        // directly.
        if (!asynchronous || !eligibleContext.getAsBoolean() || !pure(category)) {
            if (disabledReason == null) {
                disabledReason = !asynchronous ? "disabled"
                        : !pure(category) ? "category:" + category.getClass().getName()
                        : "context";
            }
            stopAsync();
            index.add(category, recipe, ingredients, typeOf, uidOf);
            callerRecipes++;
            return;
        }
        // A nested add on the same thread, started while local is busy, gets a fresh buffer so the
        // outer recipe's pairs are not overwritten.
        Keys keys = local.busy ? new Keys() : local;
        keys.busy = true;
        // Pushes this buffer onto the active chain, so a lookup made from typeOf or uidOf can
        // first pass the pairs collected so far to the index through prepareActive.
        keys.previous = active;
        active = keys;
        keys.collecting = true;
        try {
            for (Iterator<I> iterator = ingredients.iterator(); iterator.hasNext(); ) {
                I ingredient = iterator.next();
                Object type = typeOf.apply(ingredient);
                Object uid = uidOf.apply(ingredient);
                keys.add(type, uid);
                // Stopping at KEYS_PER_PAGE values also guarantees that any recipe that is paged
                // fits into an empty page.
                if (!pure(type) || !pure(uid) || keys.size == KEYS_PER_PAGE) {
                    if (disabledReason == null) {
                        disabledReason = !pure(type) ? "type:" + type.getClass().getName()
                                : !pure(uid) ? "uid:" + uid.getClass().getName()
                                : "large";
                    }
                    // collecting is cleared first so prepareActive stops passing this prefix,
                    // which addPrefix receives directly together with the rest of the iterator.
                    keys.collecting = false;
                    stopAsync();
                    index.addPrefix(category, recipe, keys.values, 0, keys.size, iterator, typeOf, uidOf);
                    callerRecipes++;
                    return;
                }
                // With 4 partitions the mixed hash of the pair is masked with 3, giving slot 0 to
                // 3; counts then grows by two values for that slot.
                int slot = partitions.size() == 1 ? 0
                        : HashCommon.mix(31 * Objects.hashCode(type) + Objects.hashCode(uid))
                        & (partitions.size() - 1);
                // size / 2 - 1 is the index of the pair just added; after the third pair size is 6
                // and the route goes to entry 2.
                keys.routes[keys.size / 2 - 1] = slot;
                keys.counts[slot] += 2;
            }
            keys.collecting = false;
            // A recipe without ingredients leaves no trace on the paged path.
            if (keys.size == 0) {
                return;
            }
            // A nested lookup during collection may already have switched to the direct path; then
            // the whole recipe goes to the main index at once.
            if (!asynchronous) {
                stopAsync();
                index.addResolved(category, recipe, keys.values, 0, keys.size);
                callerRecipes++;
                return;
            }
            // A recipe whose pairs fall into several partitions becomes one fragment per
            // partition, each repeating the category and recipe.
            for (int slot = 0; slot < partitions.size(); slot++) {
                int count = keys.counts[slot];
                if (count == 0) {
                    continue;
                }
                Partition partition = partitions.get(slot);
                // Publishes the staging page when it already holds 512 recipes or this fragment
                // would overflow its key array, for example 8000 used plus 200 values exceeds
                // 8192.
                if (partition.staging != null
                        && (partition.staging.count == RECIPES_PER_PAGE
                        || partition.staging.used + count > KEYS_PER_PAGE)) {
                    publish(partition);
                }
                if (partition.staging == null) {
                    // Takes a pooled page under gate, because drains return pages to the pool from
                    // other threads.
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
                // When every pair belongs to this slot, which is always the case with one
                // partition, a single bulk copy replaces filtering by route.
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
                // ends stores the cumulative key offset, marking where this fragment stops.
                page.ends[page.count++] = page.used;
                if (page.count == RECIPES_PER_PAGE) {
                    publish(partition);
                }
            }
        } finally {
            // Pops this buffer off the active chain and resets it for reuse; values are nulled so
            // no ingredient stays referenced, and routes needs no reset because only entries below
            // size are read.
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
     * Moves the staging page to the queue and submits a background drain only if no worker is
     * scheduled for this partition and paging is still on. Once four pages wait, or submission
     * throws, the caller drains the queue itself, which bounds how far adding can run ahead of the
     * workers.
     */
    private void publish(Partition partition) {
        boolean launch;
        boolean full;
        synchronized (partition.gate) {
            partition.pending.addLast(partition.staging);
            partition.staging = null;
            launch = !partition.scheduled && asynchronous;
            if (launch) {
                partition.scheduled = true;
            }
            full = partition.pending.size() >= MAX_PENDING_PAGES;
        }
        if (launch) {
            try {
                // A worker that ends with an error turns paging off for good; its queued pages
                // stay pending until a caller drain picks them up.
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
     * Queues every unfinished staging page without launching workers and drains each queue on the
     * caller; after settlement there is nothing left to drain.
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
     * Applies queued pages one at a time, holding lock for each, so a worker and the caller never
     * feed the same partition index at once and pages go in in queue order.
     */
    private void drain(Partition partition, boolean background) {
        for (;;) {
            partition.lock.lock();
            try {
                checkFailure();
                Page page;
                int from;
                synchronized (partition.gate) {
                    page = partition.pending.pollFirst();
                    // A worker clears scheduled under gate in the same step that finds the queue
                    // empty, so any page published after that point launches a new worker.
                    if (page == null) {
                        if (background) {
                            partition.scheduled = false;
                        }
                        return;
                    }
                    from = 0;
                }
                try {
                    for (int i = 0; i < page.count; i++) {
                        partition.index.addResolved((C) page.categories[i], (R) page.recipes[i],
                                page.keys, from, page.ends[i]);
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
                    // The page is emptied and pooled even after a failure; the pool keeps at most
                    // MAX_PENDING_PAGES pages and drops the rest.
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
     * Runs once: paging is switched off before flushing so publish starts no new workers, every
     * queue is drained, and each partition index is absorbed into the main index under its lock,
     * which waits for a drain still running. settled is set last, so an exception thrown while
     * flushing leaves it false.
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
            // With several partitions, rows for all of them are reserved before any is absorbed.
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
     * Impure values settle the pipeline first. Before settlement, with one partition the main
     * index is also the partition index, so pending pages are drained and the partition lock is
     * held while the catalyst is written; with several partitions no worker writes the main index,
     * so no lock is taken.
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
     * Each lookup settles the pipeline and passes the pairs of any add still collecting on this
     * thread to the index before reading from it.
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

    public Stream<C> categories(Object type, Object uid,
                                Comparator<? super C> order) {
        stopAsync();
        prepareActive(active);
        return index.categories(type, uid, order);
    }

    public void compact() {
        stopAsync();
        index.compact();
    }

    /**
     * Counters are read under each partition lock, matching how drains update them; a recipe split
     * over four partitions counts as four fragments.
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
        return Map.of("partitions", partitions.size(),
                "backgroundRecipeFragments", background,
                "callerRecipeFragments", caller,
                "directCallerRecipes", callerRecipes,
                "reason", disabledReason == null ? "active" : disabledReason);
    }

    /**
     * Recurses to the outermost enclosing add first, so collected prefixes reach the index in the
     * order their adds began.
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
     * Unchecked errors are rethrown unchanged; any other throwable is wrapped in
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
     * Accepts null, enums, String and the listed box types, class_2960, a RecipeType whose uid is
     * of class class_2960, the listed JDK immutable lists whose elements all pass, and classes
     * with identity equals and hashCode. Classes are matched exactly, so subclasses and other list
     * types fail, and lists nested more than 16 deep fail too.
     */
    private static boolean pure(Object value, int depth) {
        if (depth > 16) {
            return false;
        }
        if (value == null || value instanceof Enum<?>) {
            return true;
        }
        Class<?> type = value.getClass();
        if (type == String.class || type == Integer.class || type == Long.class
                || type == Boolean.class || type == Short.class || type == Byte.class
                || type == Character.class || type == Float.class || type == Double.class
                || type == class_2960.class) {
            return true;
        }
        if (type == RecipeType.class) {
            return ((Object) ((RecipeType<?>) value).getUid()).getClass() == class_2960.class;
        }
        String name = type.getName();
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
        return IDENTITY_KEYS.get(type);
    }
}
