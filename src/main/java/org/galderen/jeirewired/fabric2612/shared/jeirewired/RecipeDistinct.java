/*
 * Replaces Stream.distinct with a lazily built stream that deduplicates either with the JDK's
 * distinct() or with a predicate chosen at the terminal call. The input gets one Selection filter;
 * intermediate calls on RecipeStream only compose functions onto the pipeline, and a terminal call
 * builds it through claim. Claim takes the compact path, activating a predicate such as Seen
 * inside Selection, only for sequential chains without a limit below 512, and uses
 * anchor.distinct() otherwise. Every stream in a chain shares one Root, which holds the consumed,
 * parallel, limit and reuse flags and the hook that hands back a borrowed thread-local Seen.
 */
package org.galderen.jeirewired.fabric2612.shared.jeirewired;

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
     * Cached per class: true when the public equals(Object) a class exposes is the one declared by
     * Object, so equality is reference identity. For example, a class that inherits equals gives
     * true and a record gives false. Any reflection failure gives false, which sends such values
     * to the equals-based hash set.
     */
    private static final ClassValue<Boolean> IDENTITY_EQUALITY = new ClassValue<>() {
        @Override
        protected Boolean computeValue(Class<?> type) {
            try {
                return type.getMethod("equals", Object.class).getDeclaringClass() == Object.class;
            } catch (final ReflectiveOperationException | SecurityException | LinkageError exception) {
                return false;
            }
        }
    };

    private RecipeDistinct() {
    }

    /**
     * An expected size of 0 ends up as the minimum capacity of 8 once Seen clamps it.
     */
    public static <T> Stream<T> distinct(final Stream<T> input) {
        return distinct(input, 0);
    }

    public static <T> Stream<T> distinct(final Stream<T> input, final int expectedEntries) {
        // The reuse flag is true only for toList and, when FocusedPass.ENABLED is set, collect;
        // only those paths run the release hook that returns a borrowed Seen.
        return distinct(input, reuse -> reuse ? Seen.borrow(expectedEntries) : new Seen<>(expectedEntries));
    }

    public static <T> Stream<T> distinct(final Stream<T> input, final IdentityRecipePrefix<T> prefix) {
        // The prefix's filter is used whether or not reuse is requested, so no thread-local Seen
        // is borrowed here.
        return distinct(input, reuse -> prefix.newFilter());
    }

    public static <T> Stream<T> distinct(
        final Stream<T> input,
        final IdentityRecipePrefix.Cache<T> cache,
        final List<T> recipes) {

        // The cache lookup runs inside the lambda, so it happens at the terminal call rather than
        // when distinct is called; with no cached prefix it falls back to a Seen sized by the
        // recipe count.
        return distinct(input, reuse -> {
            final IdentityRecipePrefix<T> prefix = cache.get(recipes);
            return prefix == null ? reuse ? Seen.borrow(recipes.size()) : new Seen<>(recipes.size()) : prefix.newFilter();
        });
    }

    static boolean usesIdentityEquality(final Object value) {
        // Null counts as identity-compared, matching how Seen files null values into its identity
        // set.
        return value == null || IDENTITY_EQUALITY.get(value.getClass());
    }

    /**
     * The filter function receives root.reuse and must return the predicate that keeps first
     * occurrences; it is applied only when the compact path is taken.
     */
    static <T> Stream<T> distinct(final Stream<T> input, final Function<Boolean, Predicate<T>> filter) {
        final boolean parallel = input.isParallel();
        final class Selection implements Predicate<T> {
            private Predicate<T> active;

            @Override
            public boolean test(T value) {
                // With no active predicate every value passes, so on the non-compact path this
                // filter is a no-op and anchor.distinct() does the deduplication.
                return active == null || active.test(value);
            }
        }
        final Selection selection = new Selection();
        // The filter is attached eagerly so that anchor is the one stream object on which claim
        // sets parallel or sequential and onClose and close act.
        final Stream<T> anchor = input.filter(selection);
        final Root root = new Root(anchor, parallel);
        // Only a Seen is released; predicates from a prefix are just dropped. Clearing active
        // afterwards stops a returned scratch Seen from being reached through this chain.
        root.release = () -> {
            final Predicate<?> activePredicate = selection.active;
            if (activePredicate instanceof Seen<?> seen) {
                seen.release();
            }
            selection.active = null;
        };
        return new RecipeStream<>(root, compact -> {
            if (!compact) {
                return anchor.distinct();
            }
            // The predicate is created at terminal time so that toList and collect can set
            // root.reuse first and get the borrowed thread-local Seen.
            selection.active = filter.apply(root.reuse);
            return anchor;
        });
    }

    /**
     * One Root is shared by the whole chain of RecipeStream objects, so a flag set on any link,
     * such as smallLimit, affects the pipeline claim builds.
     */
    private static final class Root {
        private final Stream<?> anchor;
        private boolean parallel;
        private boolean consumed;
        private boolean smallLimit;
        private boolean reuse;
        private Runnable release;

        private Root(final Stream<?> anchor, final boolean parallel) {
            this.anchor = anchor;
            this.parallel = parallel;
        }
    }

    /**
     * Each intermediate operation returns a new RecipeStream whose pipeline applies the operation
     * on top of this one and marks this one linked. Reusing an already linked or consumed stream
     * then throws, as a normal Stream does.
     */
    private static final class RecipeStream<T> implements Stream<T> {
        private final Root root;
        private final Function<Boolean, Stream<T>> pipeline;
        private boolean linked;

        private RecipeStream(final Root root, final Function<Boolean, Stream<T>> pipeline) {
            this.root = root;
            this.pipeline = pipeline;
        }

        private void checkOpen() {
            if (linked || root.consumed) {
                throw new IllegalStateException("stream has already been operated upon or closed");
            }
        }

        private <R> Stream<R> link(final Function<Stream<T>, Stream<R>> operation) {
            checkOpen();
            linked = true;
            return new RecipeStream<>(root, compact -> operation.apply(pipeline.apply(compact)));
        }

        /**
         * The compact path needs all three conditions. For example, limit(10).forEach(...) sets
         * smallLimit, so compact is false and anchor.distinct() is used; a parallel chain also
         * falls back to it.
         */
        private Stream<T> claim(final boolean compact) {
            checkOpen();
            root.consumed = true;
            // sequential() and parallel() only record a flag on Root, so the recorded mode is
            // applied to anchor here before the pipeline is built.
            if (root.parallel) {
                root.anchor.parallel();
            } else {
                root.anchor.sequential();
            }
            return pipeline.apply(compact && !root.parallel && !root.smallLimit);
        }

        @Override
        public Stream<T> filter(final Predicate<? super T> predicate) {
            Objects.requireNonNull(predicate);
            return link(stream -> stream.filter(predicate));
        }

        @Override
        public <R> Stream<R> map(final Function<? super T, ? extends R> mapper) {
            Objects.requireNonNull(mapper);
            return link(stream -> stream.map(mapper));
        }

        @Override
        public IntStream mapToInt(final ToIntFunction<? super T> mapper) {
            // Primitive-stream conversions hand out a plain JDK stream built on anchor.distinct(),
            // because the result leaves this wrapper.
            return claim(false).mapToInt(mapper);
        }

        @Override
        public LongStream mapToLong(final ToLongFunction<? super T> mapper) {
            return claim(false).mapToLong(mapper);
        }

        @Override
        public DoubleStream mapToDouble(final ToDoubleFunction<? super T> mapper) {
            return claim(false).mapToDouble(mapper);
        }

        @Override
        public <R> Stream<R> flatMap(
            final Function<? super T, ? extends Stream<? extends R>> mapper) {

            Objects.requireNonNull(mapper);
            return link(stream -> stream.flatMap(mapper));
        }

        @Override
        public IntStream flatMapToInt(
            final Function<? super T, ? extends IntStream> mapper) {

            return claim(false).flatMapToInt(mapper);
        }

        @Override
        public LongStream flatMapToLong(
            final Function<? super T, ? extends LongStream> mapper) {

            return claim(false).flatMapToLong(mapper);
        }

        @Override
        public DoubleStream flatMapToDouble(
            final Function<? super T, ? extends DoubleStream> mapper) {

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
        public Stream<T> sorted(final Comparator<? super T> comparator) {
            Objects.requireNonNull(comparator);
            return link(stream -> stream.sorted(comparator));
        }

        @Override
        public Stream<T> peek(final Consumer<? super T> action) {
            Objects.requireNonNull(action);
            return link(stream -> stream.peek(action));
        }

        @Override
        public Stream<T> limit(final long size) {
            if (size < 0) {
                throw new IllegalArgumentException(Long.toString(size));
            }
            // The flag is set on the shared Root whatever the limit's position in the chain, and
            // it is never reset; limit(511) disables the compact path, limit(512) does not.
            if (size < 512) {
                root.smallLimit = true;
            }
            return link(stream -> stream.limit(size));
        }

        @Override
        public Stream<T> skip(final long count) {
            if (count < 0) {
                throw new IllegalArgumentException(Long.toString(count));
            }
            return link(stream -> stream.skip(count));
        }

        @Override
        public Stream<T> takeWhile(final Predicate<? super T> predicate) {
            Objects.requireNonNull(predicate);
            return link(stream -> stream.takeWhile(predicate));
        }

        @Override
        public Stream<T> dropWhile(final Predicate<? super T> predicate) {
            Objects.requireNonNull(predicate);
            return link(stream -> stream.dropWhile(predicate));
        }

        @Override
        public void forEach(final Consumer<? super T> action) {
            // forEach and the other full-consumption terminals ask for the compact path; claim may
            // still refuse it.
            claim(true).forEach(action);
        }

        @Override
        public void forEachOrdered(final Consumer<? super T> action) {
            claim(true).forEachOrdered(action);
        }

        @Override
        public Object[] toArray() {
            return claim(true).toArray();
        }

        @Override
        public <T1 extends Object> T1[] toArray(
            final IntFunction<T1[]> generator) {

            return claim(true).toArray(generator);
        }

        @Override
        public List<T> toList() {
            // checkOpen runs before reuse is set, so a closed or linked stream throws without
            // changing Root. The finally block releases the borrowed Seen even when the pipeline
            // throws.
            checkOpen();
            root.reuse = true;
            try {
                return claim(true).toList();
            } finally {
                root.release.run();
            }
        }

        @Override
        public T reduce(final T identity, final BinaryOperator<T> accumulator) {
            return claim(true).reduce(identity, accumulator);
        }

        @Override
        public Optional<T> reduce(final BinaryOperator<T> accumulator) {
            return claim(true).reduce(accumulator);
        }

        @Override
        public <U> U reduce(final U identity, final BiFunction<U, ? super T, U> accumulator,
            final BinaryOperator<U> combiner) {

            return claim(true).reduce(identity, accumulator, combiner);
        }

        @Override
        public <R> R collect(final Supplier<R> supplier, final BiConsumer<R, ? super T> accumulator,
            final BiConsumer<R, R> combiner) {

            // When FocusedPass.ENABLED is false, collect behaves like the other terminals: reuse
            // stays false, a new Seen is created and no release runs.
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
        public <R, A> R collect(final Collector<? super T, A, R> collector) {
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
        public Optional<T> min(final Comparator<? super T> comparator) {
            return claim(true).min(comparator);
        }

        @Override
        public Optional<T> max(final Comparator<? super T> comparator) {
            return claim(true).max(comparator);
        }

        @Override
        public long count() {
            return claim(true).count();
        }

        @Override
        public boolean anyMatch(final Predicate<? super T> predicate) {
            // Short-circuiting terminals and the iterator and spliterator views use
            // anchor.distinct(), so no Seen is created and nothing needs releasing.
            return claim(false).anyMatch(predicate);
        }

        @Override
        public boolean allMatch(final Predicate<? super T> predicate) {
            return claim(false).allMatch(predicate);
        }

        @Override
        public boolean noneMatch(final Predicate<? super T> predicate) {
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
            // Neither this nor parallel() checks whether the stream is open; the flag takes effect
            // only when claim runs.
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
        public Stream<T> onClose(final Runnable closeHandler) {
            checkOpen();
            // Close handlers are registered on anchor, so closing any stream in the chain runs
            // them.
            root.anchor.onClose(closeHandler);
            return this;
        }

        @Override
        public void close() {
            // Marking Root consumed makes every later operation on any link of the chain throw.
            root.consumed = true;
            root.anchor.close();
        }
    }

    /**
     * Acts as a keep-first-occurrence predicate: test returns true only the first time a value is
     * seen. Up to four distinct values are kept in fields and compared with Objects.equals. On the
     * fifth distinct value all five move into sets chosen per class by IDENTITY_EQUALITY.
     */
    private static final class Seen<T> implements Predicate<T> {
        /**
         * One scratch instance per thread; the busy flag keeps a nested distinct on the same
         * thread from sharing it.
         */
        private static final ThreadLocal<Seen<?>> SCRATCH =
            ThreadLocal.withInitial(() -> new Seen<>(8));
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

        private Seen(final int expectedEntries) {
            // Clamped to 8..65536; for example, 0 becomes 8 and 100000 becomes 65536.
            this.expectedEntries = Math.min(65536, Math.max(8, expectedEntries));
        }

        private static <T> Seen<T> borrow(final int expectedEntries) {
            final Seen<T> scratch = (Seen<T>) SCRATCH.get();
            // If the scratch is already in use on this thread, a fresh instance is returned
            // instead; release on it only resets that instance.
            if (scratch.busy) {
                return new Seen<>(expectedEntries);
            }
            scratch.busy = true;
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
                // Sets with an expected or actual size above 4096 are dropped rather than cleared,
                // so the thread-local does not keep large tables alive; smaller ones are cleared
                // and reused with their earlier capacity.
                if (expectedEntries > 4096 || identity.size() > 4096) {
                    identity = null;
                } else {
                    identity.clear();
                }
            }
            if (structural != null) {
                if (expectedEntries > 4096 || structural.size() > 4096) {
                    structural = null;
                } else {
                    structural.clear();
                }
            }
            busy = false;
        }

        @Override
        public boolean test(final T value) {
            return add(value);
        }

        private boolean add(final T value) {
            // A size above 4 means the values have already moved into the sets; size stays at 5
            // from then on.
            if (size > 4) {
                return addClassified(value);
            }
            // When size is 4 all four fields are compared; a duplicate returns false without
            // incrementing size.
            if (size > 0 && Objects.equals(value, first) ||
                size > 1 && Objects.equals(value, second) ||
                size > 2 && Objects.equals(value, third) ||
                size > 3 && Objects.equals(value, fourth)) {
                return false;
            }
            switch (size++) {
                case 0 -> first = value;
                case 1 -> second = value;
                case 2 -> third = value;
                case 3 -> fourth = value;
                // Reached when size was 4. For example, with a, b, c and d stored, a distinct e
                // moves all five into the sets and size becomes 5. The add results are ignored
                // because the five are already known to be distinct under Objects.equals.
                default -> {
                    addClassified(first);
                    addClassified(second);
                    addClassified(third);
                    addClassified(fourth);
                    addClassified(value);
                    // The fields are cleared so that the moved values are held only by the sets.
                    fourth = third = second = first = null;
                }
            }
            return true;
        }

        /**
         * Returns whether the value was newly added to the set chosen for its class. Null always
         * goes to the identity set, and each set is created on first use with capacity
         * expectedEntries.
         */
        private boolean addClassified(final T value) {
            final boolean byIdentity;
            if (value == null) {
                byIdentity = true;
            } else {
                final Class<?> type = value.getClass();
                // Caching the last class skips a ClassValue lookup per element when consecutive
                // values share a type.
                if (type != previousClass) {
                    previousIdentity = IDENTITY_EQUALITY.get(type);
                    previousClass = type;
                }
                byIdentity = previousIdentity;
            }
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
