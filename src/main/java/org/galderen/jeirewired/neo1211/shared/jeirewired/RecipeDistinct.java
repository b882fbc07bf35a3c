/*
 * Removes duplicates from a stream of recipes while deferring how that is done until a terminal
 * operation runs. The input is wrapped once in a filter whose predicate starts empty, and every
 * later intermediate call is recorded as a function on a shared Root rather than applied at once.
 * When a terminal operation claims the chain it either installs a set-based predicate in that
 * filter (sequential runs without a limit below 512) or falls back to the built-in distinct(). For
 * toList, and for collect when FocusedPass.ENABLED holds, the set is borrowed from a per-thread
 * scratch instance and cleared again afterwards.
 */
package org.galderen.jeirewired.neo1211.shared.jeirewired;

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

import org.galderen.shared.jeirewired.IdentityArraySet;

public final class RecipeDistinct {
    /**
     * Caches per class whether equals is inherited unchanged from Object, so Seen can keep such
     * values in an identity set instead of hashing them with equals.
     */
    private static final ClassValue<Boolean> IDENTITY_EQUALITY = new ClassValue<>() {
        @Override
        protected Boolean computeValue(Class<?> type) {
            try {
            // getMethod also finds inherited public methods, so a class that does not override
            // equals reports Object as the declaring class.
            return type.getMethod("equals", Object.class).getDeclaringClass() == Object.class;
            } catch (ReflectiveOperationException | SecurityException | LinkageError ignored) {
                // Any lookup failure counts as structural equality, which sends values of that
                // class to the hash set.
                return false;
            }
        }
    };

    private RecipeDistinct() {
    }

    /**
     * An expected size of 0 is raised to the minimum of 8 when the Seen set is built.
     */
    public static <T> Stream<T> distinct(Stream<T> input) {
        return distinct(input, 0);
    }

    /**
     * The function receives root.reuse: true borrows the thread's scratch set, false builds a
     * fresh one, both sized from expectedEntries.
     */
    public static <T> Stream<T> distinct(Stream<T> input, int expectedEntries) {
        return distinct(input, reuse -> reuse ? Seen.borrow(expectedEntries) : new Seen<>(expectedEntries));
    }

    public static <T> Stream<T> distinct(Stream<T> input, IdentityRecipePrefix<T> prefix) {
        // The prefix supplies a new filter for each terminal operation; the reuse flag is ignored.
        return distinct(input, reuse -> prefix.newFilter());
    }

    public static <T> Stream<T> distinct(
            Stream<T> input,
            IdentityRecipePrefix.Cache<T> cache,
            List<T> recipes) {
        return distinct(
                input,
                reuse -> {
                    // The cache is consulted only when a terminal operation runs, and a null
                    // result falls back to a Seen set sized by the recipe count.
                    IdentityRecipePrefix<T> prefix = cache.get(recipes);
                    return prefix == null
                            ? reuse ? Seen.borrow(recipes.size()) : new Seen<>(recipes.size())
                            : prefix.newFilter();
                });
    }

    /**
     * Null counts as identity-compared, matching how Seen files a null value into its identity
     * set.
     */
    static boolean usesIdentityEquality(Object value) {
        return value == null || IDENTITY_EQUALITY.get(value.getClass());
    }

    /**
     * Builds the lazy chain: the returned stream only records later operations, and the filter
     * factory runs once a terminal operation picks the compact path.
     */
    static <T> Stream<T> distinct(Stream<T> input, Function<Boolean, Predicate<T>> filter) {
        boolean parallel = input.isParallel();
        // A local class lets the predicate be swapped after the filter stage is attached; with no
        // active predicate every element passes.
        class Selection implements Predicate<T> {
            private Predicate<T> active;

            @Override
            public boolean test(T value) {
                return active == null || active.test(value);
            }
        }

        Selection selection = new Selection();
        // Attaching the filter now makes anchor the fixed head of every chain built from this
        // stream.
        Stream<T> anchor = input.filter(selection);
        Root root = new Root(anchor, parallel);
        // Assigned after construction because it needs selection; it clears a Seen set for reuse
        // and detaches it so a later run starts without a predicate.
        root.release = () -> {
            Predicate current = selection.active;
            if (current instanceof Seen<?> seen) {
                seen.release();
            }
            selection.active = null;
        };
        // compact is false on the fallback path: the predicate stays null, so the filter passes
        // everything and the built-in distinct does the work.
        return new RecipeStream<>(root, compact -> {
            if (!compact) {
                return anchor.distinct();
            }
            // The factory is applied at terminal time, after toList or collect may have set
            // root.reuse, so the choice between borrowed and fresh sets is made then.
            selection.active = filter.apply(root.reuse);
            return anchor;
        });
    }

    /**
     * State shared by every stage derived from one input: parallel mode, a flag set by a limit
     * below 512, the reuse choice and the release hook.
     */
    private static final class Root {
        private final Stream<?> anchor;
        private boolean parallel;
        private boolean consumed;
        private boolean smallLimit;
        private boolean reuse;
        private Runnable release;

        private Root(Stream<?> anchor, boolean parallel) {
            this.anchor = anchor;
            this.parallel = parallel;
        }
    }

    /**
     * Each intermediate call returns a new RecipeStream over the same Root whose pipeline wraps
     * this one's, so the operations apply only when a terminal operation calls claim.
     */
    private static final class RecipeStream<T> implements Stream<T> {
        private final Root root;
        private final Function<Boolean, Stream<T>> pipeline;
        private boolean linked;

        private RecipeStream(Root root, Function<Boolean, Stream<T>> pipeline) {
            this.root = root;
            this.pipeline = pipeline;
        }

        private void checkOpen() {
            // Mirrors JDK stream rules: a stage that has already been linked from, or any stage
            // once the root is consumed or closed, cannot be used again.
            if (linked || root.consumed) {
                throw new IllegalStateException("stream has already been operated upon or closed");
            }
        }

        private <R> Stream<R> link(Function<Stream<T>, Stream<R>> operation) {
            checkOpen();
            linked = true;
            // The composed function rebuilds the whole chain from anchor outward at terminal time,
            // e.g. filter then map becomes map(filter(head)).
            return new RecipeStream<>(root, compact -> operation.apply(pipeline.apply(compact)));
        }

        private Stream<T> claim(boolean compact) {
            checkOpen();
            root.consumed = true;
            // sequential() and parallel() on this wrapper only set the flag, so the mode is
            // applied to the real anchor stream here, just before the chain is built.
            if (root.parallel) {
                root.anchor.parallel();
            } else {
                root.anchor.sequential();
            }
            // The set predicate is used only when the caller asks for it, the run is sequential
            // and no limit below 512 was added; otherwise the built-in distinct() is used.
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
            if (size < 0) {
                throw new IllegalArgumentException(Long.toString(size));
            }
            // The flag is set on the shared root, so it affects every terminal operation of this
            // chain, including stages before the limit.
            if (size < 512) {
                root.smallLimit = true;
            }
            return link(stream -> stream.limit(size));
        }

        @Override
        public Stream<T> skip(long count) {
            if (count < 0) {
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
            // Eager terminal operations like this one ask for the compact path; claim still
            // rejects it for parallel or small-limit chains.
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
            // Checked before the try so an already used stream throws without running release,
            // which would clear a set still in use elsewhere.
            checkOpen();
            // Lets the filter factory borrow the per-thread scratch set; toList finishes before
            // the finally block, so the set can be cleared there.
            root.reuse = true;
            try {
                return claim(true).toList();
            } finally {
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
            // When FocusedPass is disabled the set is built fresh and never released, as in the
            // other eager terminals.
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
            // Short-circuiting operations, lazy iterators and primitive-stream conversions always
            // use the built-in distinct, so no set is installed for them.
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

        /**
         * Only records the mode and returns this stage unchanged; claim applies it to the anchor.
         */
        @Override
        public Stream<T> sequential() {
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
            // Registers the handler on the underlying stream and returns this stage without
            // marking it linked, so the chain can continue from it.
            checkOpen();
            root.anchor.onClose(closeHandler);
            return this;
        }

        @Override
        public void close() {
            // Marking the root consumed makes every stage of the chain refuse further use, even
            // stages already linked.
            root.consumed = true;
            root.anchor.close();
        }
    }

    /**
     * Single-use duplicate filter: test returns true the first time a value is seen and false for
     * repeats, keeping up to four values inline before moving to sets.
     */
    private static final class Seen<T> implements Predicate<T> {
        /**
         * One scratch instance per thread; busy marks it as lent out so nested use on the same
         * thread gets a new instance.
         */
        private static final ThreadLocal<Seen<?>> SCRATCH = ThreadLocal.withInitial(() -> new Seen<>(8));
        private T first;
        private T second;
        private T third;
        private T fourth;
        private int size;
        private int expectedEntries;
        private boolean busy;
        private IdentityArraySet<T> identity;
        private ObjectOpenHashSet<T> structural;
        private Class<?> previousClass;
        private boolean previousIdentity;

        private Seen(int expectedEntries) {
            // Clamps the initial set capacity to 8..65536, e.g. 0 becomes 8 and 100000 becomes
            // 65536.
            this.expectedEntries = Math.min(65536, Math.max(8, expectedEntries));
        }

        @SuppressWarnings("unchecked")
        private static <T> Seen<T> borrow(int expectedEntries) {
            Seen<T> scratch = (Seen<T>) SCRATCH.get();
            if (scratch.busy) {
                return new Seen<>(expectedEntries);
            }
            scratch.busy = true;
            // The scratch instance is resized for this use by the same clamp as the constructor.
            scratch.expectedEntries = Math.min(65536, Math.max(8, expectedEntries));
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
                // Sets are kept and cleared for the next borrow only when both expected and actual
                // sizes are at most 4096; larger ones are dropped so their memory is not held by
                // the thread.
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
            // Once size passes 4 the inline slots are empty and every value goes to the classified
            // sets.
            if (size > 4) {
                return addClassified(value);
            }
            // Compares only against filled slots, e.g. with size 2 just first and second are
            // checked.
            if ((size > 0 && Objects.equals(value, first))
                    || (size > 1 && Objects.equals(value, second))
                    || (size > 2 && Objects.equals(value, third))
                    || (size > 3 && Objects.equals(value, fourth))) {
                return false;
            }
            switch (size++) {
                case 0 -> first = value;
                case 1 -> second = value;
                case 2 -> third = value;
                case 3 -> fourth = value;
                // On the fifth distinct value size++ yields 4: all five go into the sets, each
                // known to be new, and size becomes 5 so later calls skip the inline path.
                default -> {
                    addClassified(first);
                    addClassified(second);
                    addClassified(third);
                    addClassified(fourth);
                    addClassified(value);
                    fourth = third = second = first = null;
                }
            }
            return true;
        }

        private boolean addClassified(T value) {
            boolean byIdentity = true;
            if (value != null) {
                Class<?> type = value.getClass();
                // Caches the class of the previous value so runs of the same type skip the
                // ClassValue lookup.
                if (type != previousClass) {
                    previousIdentity = IDENTITY_EQUALITY.get(type);
                    previousClass = type;
                }
                byIdentity = previousIdentity;
            }
            // Null and classes without their own equals use the identity set; all others use the
            // equals-based hash set, which is created on first use with the clamped capacity.
            if (byIdentity) {
                if (identity == null) {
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
