/*
 * Wraps a Stream so that its distinct step is chosen only when a terminal operation runs.
 * Sequential pipelines without a limit below 512 drop duplicates through a filter from the
 * caller's factory, either a Seen set or an IdentityRecipePrefix filter. Other pipelines, and the
 * short-circuiting and primitive-mapping terminals, use the JDK distinct stage instead.
 * RecipeStream records each intermediate operation as a function over the real stream, and all
 * links of one chain share a Root that holds the anchor stream, the parallel mode and the
 * consumed, small-limit and reuse flags. Only toList, and collect when FocusedPass.ENABLED is
 * true, set reuse and run Root.release in a finally block afterwards.
 */
package org.galderen.shared.jeirewired;

import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;

import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Spliterator;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.BinaryOperator;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.IntFunction;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.function.ToDoubleFunction;
import java.util.function.ToIntFunction;
import java.util.function.ToLongFunction;
import java.util.stream.BaseStream;
import java.util.stream.Collector;
import java.util.stream.DoubleStream;
import java.util.stream.IntStream;
import java.util.stream.LongStream;
import java.util.stream.Stream;

import org.galderen.jeirewired.forge1211.shared.jeirewired.FocusedPass;

public final class RecipeDistinct {
    // True for classes that inherit Object.equals, so identity comparison is enough.
    private static final ClassValue<Boolean> IDENTITY_EQUALITY = new ClassValue<>() {
        @Override
        protected Boolean computeValue(Class<?> type) {
            try {
                return type.getMethod("equals", Object.class).getDeclaringClass() == Object.class;
            } catch (ReflectiveOperationException | SecurityException | LinkageError exception) {
                // Any reflection or linkage failure answers false, which sends that class's values
                // to the hash-based set rather than the identity set.
                return false;
            }
        }
    };

    private RecipeDistinct() {
    }

    /**
     * An expected size of 0 is raised by Seen to its floor of 8.
     */
    public static <T> Stream<T> distinct(Stream<T> input) {
        return distinct(input, 0);
    }

    /**
     * The factory receives Root.reuse, which is true only when toList or collect set it, and only
     * then is the thread-local scratch Seen borrowed; other terminals get a fresh Seen.
     */
    public static <T> Stream<T> distinct(Stream<T> input, int expectedEntries) {
        return distinct(input, reuse -> reuse ? Seen.borrow(expectedEntries) : new Seen<>(expectedEntries));
    }

    /**
     * The reuse flag is ignored here: the prefix supplies a new filter on every compact terminal
     * run.
     */
    public static <T> Stream<T> distinct(Stream<T> input, IdentityRecipePrefix<T> prefix) {
        return distinct(input, reuse -> prefix.newFilter());
    }

    public static <T> Stream<T> distinct(
            Stream<T> input,
            IdentityRecipePrefix.Cache<T> cache,
            List<T> recipes) {
        // The cache lookup runs inside the factory, so it happens at terminal time rather than
        // when distinct is called; a null prefix falls back to a Seen sized by the recipe count,
        // e.g. 300 recipes give 300 expected entries.
        return distinct(input, reuse -> {
            IdentityRecipePrefix<T> prefix = cache.get(recipes);
            return prefix == null
                    ? reuse ? Seen.borrow(recipes.size()) : new Seen<>(recipes.size())
                    : prefix.newFilter();
        });
    }

    /**
     * A null value counts as identity-comparable, the same way Seen files nulls into its identity
     * set.
     */
    static boolean usesIdentityEquality(Object value) {
        return value == null || IDENTITY_EQUALITY.get(value.getClass());
    }

    static <T> Stream<T> distinct(Stream<T> input, Function<Boolean, Predicate<T>> filter) {
        // Captured now because the wrapper keeps the mode in Root and applies it to the anchor
        // only at claim time.
        boolean parallel = input.isParallel();
        // Pass-through filter whose predicate is chosen only when the terminal operation runs.
        final class Selection implements Predicate<T> {
            private Predicate<T> active;

            @Override
            public boolean test(T value) {
                // Until a compact terminal sets active, every element passes, which the
                // JDK-distinct path relies on.
                return active == null || active.test(value);
            }
        }
        Selection selection = new Selection();
        // The selection filter sits directly on the input, so every later operation sees only
        // deduplicated elements once it is active.
        Stream<T> anchor = input.filter(selection);
        Root root = new Root(anchor, parallel);
        // Returns a Seen to its thread and clears active, so the filter stops holding the elements
        // it saw after the terminal finishes.
        root.release = () -> {
            Predicate previous = selection.active;
            if (previous instanceof Seen<?> seen) {
                seen.release();
            }
            selection.active = null;
        };
        return new RecipeStream<>(root, compact -> {
            // Non-compact runs put the JDK distinct stage on the anchor and leave active null, so
            // the selection filter passes everything.
            if (!compact) {
                return anchor.distinct();
            }
            // The filter is built once per terminal run, using the reuse flag as it stands at that
            // moment.
            selection.active = filter.apply(root.reuse);
            return anchor;
        });
    }

    /**
     * Shared by every RecipeStream derived from one distinct call; links copy the reference, so a
     * terminal on any link sees the limit, mode and reuse choices made on earlier links.
     */
    private static final class Root {
        private final Stream<?> anchor;
        private boolean parallel;
        /**
         * Set by the first terminal operation or by close; after that, checkOpen rejects every
         * link of the chain.
         */
        private boolean consumed;
        /**
         * Set by any limit below 512 anywhere in the chain, and it forces the JDK distinct path.
         */
        private boolean smallLimit;
        /**
         * Read by the filter factory to decide whether the thread-local scratch Seen may be
         * borrowed.
         */
        private boolean reuse;
        private Runnable release;

        private Root(Stream<?> anchor, boolean parallel) {
            this.anchor = anchor;
            this.parallel = parallel;
        }
    }

    private static final class RecipeStream<T> implements Stream<T> {
        private final Root root;
        private final Function<Boolean, Stream<T>> pipeline;
        /**
         * Set once an operation has been chained from this link, so the same link cannot be
         * extended or consumed a second time.
         */
        private boolean linked;

        private RecipeStream(Root root, Function<Boolean, Stream<T>> pipeline) {
            this.root = root;
            this.pipeline = pipeline;
        }

        private void checkOpen() {
            if (linked || root.consumed) {
                throw new IllegalStateException("stream has already been operated upon or closed");
            }
        }

        /**
         * Composes lazily: the new link's pipeline first builds this link's stream and then
         * applies the operation to it, so nothing touches the anchor until claim.
         */
        private <R> Stream<R> link(Function<Stream<T>, Stream<R>> operation) {
            checkOpen();
            linked = true;
            return new RecipeStream<>(root, compact -> {
                return operation.apply(pipeline.apply(compact));
            });
        }

        /**
         * Marks the whole chain consumed and applies the recorded parallel mode to the anchor
         * before building the pipeline.
         */
        private Stream<T> claim(boolean compact) {
            checkOpen();
            root.consumed = true;
            if (root.parallel) {
                root.anchor.parallel();
            } else {
                root.anchor.sequential();
            }
            // Compact filtering is used only for sequential chains without a small limit; a
            // parallel stream or a .limit(10) turns compact=true into false, so the JDK distinct
            // stage runs instead.
            return pipeline.apply(compact && !root.parallel && !root.smallLimit);
        }

        @Override
        public Stream<T> filter(Predicate<? super T> predicate) {
            Objects.requireNonNull(predicate);
            return link(stream -> stream.filter(predicate));
        }

        @Override
        public <R> Stream<R> map(Function<? super T, ? extends R> mapper) {
            Objects.requireNonNull(mapper);
            return link(stream -> stream.map(mapper));
        }

        @Override
        public IntStream mapToInt(ToIntFunction<? super T> mapper) {
            // Primitive mappings claim with compact=false and therefore always use the JDK
            // distinct stage.
            return claim(false).mapToInt(mapper);
        }

        @Override
        public LongStream mapToLong(ToLongFunction<? super T> mapper) {
            return claim(false).mapToLong(mapper);
        }

        @Override
        public DoubleStream mapToDouble(ToDoubleFunction<? super T> mapper) {
            return claim(false).mapToDouble(mapper);
        }

        @Override
        public <R> Stream<R> flatMap(Function<? super T, ? extends Stream<? extends R>> mapper) {
            Objects.requireNonNull(mapper);
            return link(stream -> stream.flatMap(mapper));
        }

        @Override
        public IntStream flatMapToInt(Function<? super T, ? extends IntStream> mapper) {
            return claim(false).flatMapToInt(mapper);
        }

        @Override
        public LongStream flatMapToLong(Function<? super T, ? extends LongStream> mapper) {
            return claim(false).flatMapToLong(mapper);
        }

        @Override
        public DoubleStream flatMapToDouble(Function<? super T, ? extends DoubleStream> mapper) {
            return claim(false).flatMapToDouble(mapper);
        }

        @Override
        public Stream<T> distinct() {
            return link(Stream::distinct);
        }

        @Override
        public Stream<T> sorted() {
            return link(Stream::sorted);
        }

        @Override
        public Stream<T> sorted(Comparator<? super T> comparator) {
            Objects.requireNonNull(comparator);
            return link(stream -> stream.sorted(comparator));
        }

        @Override
        public Stream<T> peek(Consumer<? super T> action) {
            Objects.requireNonNull(action);
            return link(stream -> stream.peek(action));
        }

        @Override
        public Stream<T> limit(long size) {
            if (size < 0L) {
                throw new IllegalArgumentException(Long.toString(size));
            }
            // A size below 512, e.g. 100, flags the root so the terminal falls back to JDK
            // distinct.
            if (size < 512L) {
                root.smallLimit = true;
            }
            return link(stream -> stream.limit(size));
        }

        @Override
        public Stream<T> skip(long count) {
            if (count < 0L) {
                throw new IllegalArgumentException(Long.toString(count));
            }
            return link(stream -> stream.skip(count));
        }

        @Override
        public Stream<T> takeWhile(Predicate<? super T> predicate) {
            Objects.requireNonNull(predicate);
            return link(stream -> stream.takeWhile(predicate));
        }

        @Override
        public Stream<T> dropWhile(Predicate<? super T> predicate) {
            Objects.requireNonNull(predicate);
            return link(stream -> stream.dropWhile(predicate));
        }

        @Override
        public void forEach(Consumer<? super T> action) {
            // Full-traversal terminals claim with compact=true but leave reuse false, so the
            // factory builds a fresh filter.
            claim(true).forEach(action);
        }

        @Override
        public void forEachOrdered(Consumer<? super T> action) {
            claim(true).forEachOrdered(action);
        }

        @Override
        public Object[] toArray() {
            return claim(true).toArray();
        }

        @Override
        public <A> A[] toArray(IntFunction<A[]> generator) {
            return claim(true).toArray(generator);
        }

        @Override
        public List<T> toList() {
            // checkOpen runs before the try, so a rejected call throws without running release.
            checkOpen();
            // Set before claim because the filter factory is called inside the pipeline function
            // and reads this flag.
            root.reuse = true;
            try {
                return claim(true).toList();
            } finally {
                // Runs after the list is built, and also on failure, handing the scratch Seen back
                // to the thread.
                root.release.run();
            }
        }

        @Override
        public T reduce(T identity, BinaryOperator<T> accumulator) {
            return claim(true).reduce(identity, accumulator);
        }

        @Override
        public Optional<T> reduce(BinaryOperator<T> accumulator) {
            return claim(true).reduce(accumulator);
        }

        @Override
        public <U> U reduce(
                U identity,
                BiFunction<U, ? super T, U> accumulator,
                BinaryOperator<U> combiner) {
            return claim(true).reduce(identity, accumulator, combiner);
        }

        @Override
        public <R> R collect(
                Supplier<R> supplier,
                BiConsumer<R, ? super T> accumulator,
                BiConsumer<R, R> combiner) {
            // When FocusedPass.ENABLED is false, collect behaves like the other terminals and
            // never sets reuse.
            if (!FocusedPass.ENABLED) {
                return claim(true).collect(supplier, accumulator, combiner);
            }
            checkOpen();
            root.reuse = true;
            try {
                return claim(true).collect(supplier, accumulator, combiner);
            } finally {
                root.release.run();
            }
        }

        @Override
        public <R, A> R collect(Collector<? super T, A, R> collector) {
            if (!FocusedPass.ENABLED) {
                return claim(true).collect(collector);
            }
            checkOpen();
            root.reuse = true;
            try {
                return claim(true).collect(collector);
            } finally {
                root.release.run();
            }
        }

        @Override
        public Optional<T> min(Comparator<? super T> comparator) {
            return claim(true).min(comparator);
        }

        @Override
        public Optional<T> max(Comparator<? super T> comparator) {
            return claim(true).max(comparator);
        }

        @Override
        public long count() {
            return claim(true).count();
        }

        @Override
        public boolean anyMatch(Predicate<? super T> predicate) {
            // Short-circuiting matches, the find operations, iterator and spliterator claim with
            // compact=false, so they use the JDK distinct stage.
            return claim(false).anyMatch(predicate);
        }

        @Override
        public boolean allMatch(Predicate<? super T> predicate) {
            return claim(false).allMatch(predicate);
        }

        @Override
        public boolean noneMatch(Predicate<? super T> predicate) {
            return claim(false).noneMatch(predicate);
        }

        @Override
        public Optional<T> findFirst() {
            return claim(false).findFirst();
        }

        @Override
        public Optional<T> findAny() {
            return claim(false).findAny();
        }

        @Override
        public Iterator<T> iterator() {
            return claim(false).iterator();
        }

        @Override
        public Spliterator<T> spliterator() {
            return claim(false).spliterator();
        }

        @Override
        public boolean isParallel() {
            return root.parallel;
        }

        @Override
        public Stream<T> sequential() {
            // Only the root flag changes here; claim applies it to the anchor, and through it to
            // the whole pipeline, when a terminal runs.
            root.parallel = false;
            return this;
        }

        @Override
        public Stream<T> parallel() {
            root.parallel = true;
            return this;
        }

        @Override
        public Stream<T> unordered() {
            return link(BaseStream::unordered);
        }

        @Override
        public Stream<T> onClose(Runnable closeHandler) {
            // Handlers are registered on the anchor directly, and this same link is returned
            // without being marked linked.
            checkOpen();
            root.anchor.onClose(closeHandler);
            return this;
        }

        @Override
        public void close() {
            // Marks the chain consumed before closing the anchor, so any later terminal fails in
            // checkOpen.
            root.consumed = true;
            root.anchor.close();
        }
    }

    // Keeps the first four values inline, then moves to an identity or hash set per value class.
    private static final class Seen<T> implements Predicate<T> {
        /**
         * One reusable instance per thread, lent out by borrow; compact filtering only runs on
         * sequential pipelines, so the lending thread is the one that tests values.
         */
        private static final ThreadLocal<Seen<?>> SCRATCH =
                ThreadLocal.withInitial(() -> new Seen<>(8));

        private T first;
        private T second;
        private T third;
        private T fourth;
        /**
         * Holds 0 to 4 while values stay inline; above 4, every value lives in the sets.
         */
        private int size;
        /**
         * Capacity hint for the sets, clamped to the range 8 to 65536.
         */
        private int expectedEntries;
        /**
         * True while the thread-local instance is lent out; release clears it as its last step.
         */
        private boolean busy;
        private IdentityArraySet<T> identity;
        private ObjectOpenHashSet<T> structural;
        /**
         * The last class looked up, so a run of values of one class skips the ClassValue lookup.
         */
        private Class<?> previousClass;
        private boolean previousIdentity;

        private Seen(int expectedEntries) {
            // Clamps the hint: 0 becomes 8, and 100000 becomes 65536 (1 << 16).
            this.expectedEntries = Math.min(1 << 16, Math.max(8, expectedEntries));
        }

        @SuppressWarnings("unchecked")
        private static <T> Seen<T> borrow(int expectedEntries) {
            Seen<T> scratch = (Seen<T>) SCRATCH.get();
            // A nested distinct on the same thread, made while the scratch is lent out, gets its
            // own instance instead.
            if (scratch.busy) {
                return new Seen<>(expectedEntries);
            }
            scratch.busy = true;
            scratch.expectedEntries = Math.min(1 << 16, Math.max(8, expectedEntries));
            return scratch;
        }

        private void release() {
            fourth = null;
            third = null;
            second = null;
            first = null;
            size = 0;
            previousClass = null;
            previousIdentity = false;
            if (identity != null) {
                // A set is cleared for reuse only if both the hint and its current size are at
                // most 4096; larger sets are dropped so the per-thread instance does not keep big
                // tables.
                if (expectedEntries <= 4096 && identity.size() <= 4096) {
                    identity.clear();
                } else {
                    identity = null;
                }
            }
            if (structural != null) {
                if (expectedEntries <= 4096 && structural.size() <= 4096) {
                    structural.clear();
                } else {
                    structural = null;
                }
            }
            busy = false;
        }

        @Override
        public boolean test(T value) {
            return add(value);
        }

        private boolean add(T value) {
            // Once values have spilled into the sets, they all go there and size is no longer
            // incremented.
            if (size > 4) {
                return addClassified(value);
            }
            // A duplicate of an inline value is rejected without changing size.
            if (size > 0 && Objects.equals(value, first)
                    || size > 1 && Objects.equals(value, second)
                    || size > 2 && Objects.equals(value, third)
                    || size > 3 && Objects.equals(value, fourth)) {
                return false;
            }
            switch (size++) {
                case 0 -> first = value;
                case 1 -> second = value;
                case 2 -> third = value;
                case 3 -> fourth = value;
                // This branch takes the fifth distinct value, with size already at 5 after the
                // increment, and moves all five values into the sets before clearing the inline
                // slots. With A,B,C,D,E, E takes this branch, and a later A reaches addClassified,
                // where the set holding it refuses it.
                default -> {
                    addClassified(first);
                    addClassified(second);
                    addClassified(third);
                    addClassified(fourth);
                    addClassified(value);
                    fourth = null;
                    third = null;
                    second = null;
                    first = null;
                }
            }
            return true;
        }

        private boolean addClassified(T value) {
            boolean byIdentity = true;
            // A null value keeps byIdentity true and so lands in the identity set.
            if (value != null) {
                Class<?> type = value.getClass();
                if (type != previousClass) {
                    // The value's class decides the set: identity-equality classes go to
                    // IdentityArraySet, and all others go to a fastutil hash set that uses equals
                    // and hashCode.
                    previousIdentity = IDENTITY_EQUALITY.get(type);
                    previousClass = type;
                }
                byIdentity = previousIdentity;
            }
            if (byIdentity) {
                if (identity == null) {
                    // Both sets are created lazily at the clamped capacity.
                    identity = new IdentityArraySet<>(expectedEntries);
                }
                return identity.add(value);
            }
            if (structural == null) {
                structural = new ObjectOpenHashSet<>(expectedEntries);
            }
            return structural.add(value);
        }
    }
}
