/*
 * Removes repeated elements from a stream, either through Stream.distinct() or through a lighter
 * filter that is picked only when the terminal operation runs. Intermediate operations are stored
 * as composed functions on RecipeStream stages that share one Root, and nothing is built on the
 * real stream until a terminal operation claims it. Terminals that consume every element may take
 * the compact path, but only if the pipeline is sequential and has no limit below 512.
 * Short-circuiting terminals, iterators, spliterators and primitive mappings always get
 * Stream.distinct(). On the compact path a filter is placed into a Selection predicate that
 * already sits first on the source. toList, and collect when FocusedPass.ENABLED is set, may
 * borrow a per-thread Seen and hand it back afterwards.
 */
package org.galderen.jeirewired.neo12111.shared.jeirewired;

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
import java.util.stream.Collector;
import java.util.stream.DoubleStream;
import java.util.stream.IntStream;
import java.util.stream.LongStream;
import java.util.stream.Stream;

import org.galderen.shared.jeirewired.IdentityArraySet;

// Drops repeated recipes from a stream, using a cheaper filter than Stream.distinct()
// when the whole pipeline runs sequentially without a small limit
public final class RecipeDistinct {
    // True when the type keeps Object.equals, so reference equality is enough
    private static final ClassValue<Boolean> IDENTITY_EQUALITY = new ClassValue<>() {
        // getMethod also finds an inherited public equals, so the declaring class is Object only
        // when no class in the hierarchy overrides it. For example, a record overrides equals and
        // gets false, while a plain class that never overrides it gets true. Any reflection or
        // linkage failure also gives false, which sends those values to the hash-based set.
        @Override
        protected Boolean computeValue(final Class<?> type) {
            try {
                return type.getMethod("equals", Object.class).getDeclaringClass() == Object.class;
            } catch (ReflectiveOperationException | SecurityException | LinkageError exception) {
                return false;
            }
        }
    };

    private RecipeDistinct() {
    }

    /**
     * An expected size of 0 is raised to 8 by Seen's clamp.
     */
    public static <T> Stream<T> distinct(final Stream<T> input) {
        return distinct(input, 0);
    }

    /**
     * The factory gets the reuse flag. When it is true, the thread's scratch Seen is borrowed so
     * that release can return it. When it is false, a new Seen is built that nothing will release.
     */
    public static <T> Stream<T> distinct(final Stream<T> input, final int expectedEntries) {
        return distinct(input, reuse -> reuse ? Seen.borrow(expectedEntries) : new Seen<>(expectedEntries));
    }

    /**
     * The prefix filter is used whether or not reuse is set, because release only hands back Seen
     * instances.
     */
    public static <T> Stream<T> distinct(final Stream<T> input, final IdentityRecipePrefix<T> prefix) {
        return distinct(input, reuse -> prefix.newFilter());
    }

    // Uses the cached prefix filter for these recipes, or a Seen filter when none is cached
    public static <T> Stream<T> distinct(
            final Stream<T> input,
            final IdentityRecipePrefix.Cache<T> cache,
            final List<T> recipes
    ) {
        return distinct(
                input,
                reuse -> {
                    // The cache is read only when a terminal operation takes the compact path, not
                    // when this method is called. On the Stream.distinct() path it is never read.
                    final IdentityRecipePrefix<T> prefix = cache.get(recipes);
                    if (prefix == null) {
                        return reuse ? Seen.borrow(recipes.size()) : new Seen<>(recipes.size());
                    }
                    return prefix.newFilter();
                }
        );
    }

    /**
     * Null counts as identity-equal, which matches addClassified putting null into the identity
     * set.
     */
    static boolean usesIdentityEquality(final Object value) {
        return value == null || IDENTITY_EQUALITY.get(value.getClass());
    }

    static <T> Stream<T> distinct(final Stream<T> input, final Function<Boolean, Predicate<T>> filter) {
        // The mode is captured before filter() is added. Later sequential() or parallel() calls on
        // RecipeStream only change Root, and claim applies the mode to the anchor.
        final boolean parallel = input.isParallel();
        // While active is null every value passes, so on the Stream.distinct() path this stage
        // does nothing.
        final class Selection implements Predicate<T> {
            private Predicate<T> active;

            @Override
            public boolean test(final T value) {
                final Predicate<T> current = this.active;
                return current == null || current.test(value);
            }
        }

        final Selection selection = new Selection();
        // The deduplicating filter sits directly on the input, ahead of every recorded operation,
        // so it sees the original elements.
        final Stream<T> anchor = input.filter(selection);
        final Root root = new Root(anchor, parallel);
        // Only toList and collect run this. It returns a borrowed Seen to the thread's scratch
        // slot and detaches the filter.
        root.release = () -> {
            if (selection.active instanceof Seen<?> seen) {
                seen.release();
            }
            selection.active = null;
        };

        return new RecipeStream<>(root, reuse -> {
            if (!reuse) {
                return anchor.distinct();
            }

            // Compact path: the selected filter takes the place of Stream.distinct()
            selection.active = filter.apply(root.reuse);
            return anchor;
        });
    }

    /**
     * Shared by every stage that comes from one source. consumed blocks reuse of all stages at
     * once. smallLimit is set by any limit below 512, and reuse decides whether the filter may be
     * borrowed.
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

    // Records intermediate operations and builds the real pipeline only once the
    // terminal operation decides whether the compact filter can be used
    private static final class RecipeStream<T> implements Stream<T> {
        private final Root root;
        private final Function<Boolean, Stream<T>> pipeline;
        /**
         * Set once a later stage has been made from this one, so each stage can be used only once,
         * as with JDK streams.
         */
        private boolean linked;

        private RecipeStream(final Root root, final Function<Boolean, Stream<T>> pipeline) {
            this.root = root;
            this.pipeline = pipeline;
        }

        private void checkOpen() {
            if (this.linked || this.root.consumed) {
                throw new IllegalStateException("stream has already been operated upon or closed");
            }
        }

        /**
         * The new stage's pipeline runs this stage's pipeline first and then the operation.
         * Nothing touches the real stream until claim.
         */
        private <R> Stream<R> link(final Function<Stream<T>, Stream<R>> operation) {
            this.checkOpen();
            this.linked = true;
            return new RecipeStream<>(this.root, reuse -> operation.apply(this.pipeline.apply(reuse)));
        }

        /**
         * The open check happens before consumed is set. That order lets a first claim pass, while
         * any later claim or link from any stage of the same source throws.
         */
        private Stream<T> claim(final boolean reuse) {
            this.checkOpen();
            this.root.consumed = true;

            // The mode is applied to the anchor so that the stages built from it in the same
            // pipeline run in that mode.
            if (this.root.parallel) {
                this.root.anchor.parallel();
            } else {
                this.root.anchor.sequential();
            }

            // The compact path is taken only for a sequential pipeline with no small limit. For
            // example, limit(100) followed by toList() still uses Stream.distinct().
            return this.pipeline.apply(reuse && !this.root.parallel && !this.root.smallLimit);
        }

        @Override
        public Stream<T> filter(final Predicate<? super T> predicate) {
            Objects.requireNonNull(predicate);
            return this.link(stream -> stream.filter(predicate));
        }

        @Override
        public <R> Stream<R> map(final Function<? super T, ? extends R> mapper) {
            Objects.requireNonNull(mapper);
            return this.link(stream -> stream.map(mapper));
        }

        @Override
        public IntStream mapToInt(final ToIntFunction<? super T> mapper) {
            // The primitive stream that is returned is not wrapped, so the real pipeline with
            // Stream.distinct() is built here and the rest runs on the JDK stream.
            return this.claim(false).mapToInt(mapper);
        }

        @Override
        public LongStream mapToLong(final ToLongFunction<? super T> mapper) {
            return this.claim(false).mapToLong(mapper);
        }

        @Override
        public DoubleStream mapToDouble(final ToDoubleFunction<? super T> mapper) {
            return this.claim(false).mapToDouble(mapper);
        }

        @Override
        public <R> Stream<R> flatMap(final Function<? super T, ? extends Stream<? extends R>> mapper) {
            Objects.requireNonNull(mapper);
            return this.link(stream -> stream.flatMap(mapper));
        }

        @Override
        public IntStream flatMapToInt(final Function<? super T, ? extends IntStream> mapper) {
            return this.claim(false).flatMapToInt(mapper);
        }

        @Override
        public LongStream flatMapToLong(final Function<? super T, ? extends LongStream> mapper) {
            return this.claim(false).flatMapToLong(mapper);
        }

        @Override
        public DoubleStream flatMapToDouble(final Function<? super T, ? extends DoubleStream> mapper) {
            return this.claim(false).flatMapToDouble(mapper);
        }

        @Override
        public Stream<T> distinct() {
            return this.link(Stream::distinct);
        }

        @Override
        public Stream<T> sorted() {
            return this.link(Stream::sorted);
        }

        @Override
        public Stream<T> sorted(final Comparator<? super T> comparator) {
            Objects.requireNonNull(comparator);
            return this.link(stream -> stream.sorted(comparator));
        }

        @Override
        public Stream<T> peek(final Consumer<? super T> action) {
            Objects.requireNonNull(action);
            return this.link(stream -> stream.peek(action));
        }

        @Override
        public Stream<T> limit(final long size) {
            // A negative size is rejected at once, as the JDK does, instead of when the pipeline
            // is built.
            if (size < 0) {
                throw new IllegalArgumentException(Long.toString(size));
            }
            // The flag goes on the shared Root, so a limit anywhere in the chain affects the
            // choice made at the terminal.
            if (size < 512L) {
                this.root.smallLimit = true;
            }
            return this.link(stream -> stream.limit(size));
        }

        @Override
        public Stream<T> skip(final long count) {
            if (count < 0) {
                throw new IllegalArgumentException(Long.toString(count));
            }
            return this.link(stream -> stream.skip(count));
        }

        @Override
        public Stream<T> takeWhile(final Predicate<? super T> predicate) {
            Objects.requireNonNull(predicate);
            return this.link(stream -> stream.takeWhile(predicate));
        }

        @Override
        public Stream<T> dropWhile(final Predicate<? super T> predicate) {
            Objects.requireNonNull(predicate);
            return this.link(stream -> stream.dropWhile(predicate));
        }

        @Override
        public void forEach(final Consumer<? super T> action) {
            this.claim(true).forEach(action);
        }

        @Override
        public void forEachOrdered(final Consumer<? super T> action) {
            this.claim(true).forEachOrdered(action);
        }

        @Override
        public Object[] toArray() {
            return this.claim(true).toArray();
        }

        @Override
        public <A> A[] toArray(final IntFunction<A[]> generator) {
            return this.claim(true).toArray(generator);
        }

        @Override
        public List<T> toList() {
            // The open check runs first, so a consumed stream throws before Root is changed. The
            // finally block hands the filter back even if the pipeline throws, and by then toList
            // has already drained every element.
            this.checkOpen();
            this.root.reuse = true;
            try {
                return this.claim(true).toList();
            } finally {
                this.root.release.run();
            }
        }

        @Override
        public T reduce(final T identity, final BinaryOperator<T> accumulator) {
            return this.claim(true).reduce(identity, accumulator);
        }

        @Override
        public Optional<T> reduce(final BinaryOperator<T> accumulator) {
            return this.claim(true).reduce(accumulator);
        }

        @Override
        public <U> U reduce(
                final U identity,
                final BiFunction<U, ? super T, U> accumulator,
                final BinaryOperator<U> combiner
        ) {
            return this.claim(true).reduce(identity, accumulator, combiner);
        }

        @Override
        public <R> R collect(
                final Supplier<R> supplier,
                final BiConsumer<R, ? super T> accumulator,
                final BiConsumer<R, R> combiner
        ) {
            // When FocusedPass.ENABLED is off, the compact path can still be taken, but root.reuse
            // stays false, so the filter is a fresh Seen.
            if (!FocusedPass.ENABLED) {
                return this.claim(true).collect(supplier, accumulator, combiner);
            }
            this.checkOpen();
            this.root.reuse = true;
            try {
                return this.claim(true).collect(supplier, accumulator, combiner);
            } finally {
                this.root.release.run();
            }
        }

        @Override
        public <R, A> R collect(final Collector<? super T, A, R> collector) {
            if (!FocusedPass.ENABLED) {
                return this.claim(true).collect(collector);
            }
            this.checkOpen();
            this.root.reuse = true;
            try {
                return this.claim(true).collect(collector);
            } finally {
                this.root.release.run();
            }
        }

        @Override
        public Optional<T> min(final Comparator<? super T> comparator) {
            return this.claim(true).min(comparator);
        }

        @Override
        public Optional<T> max(final Comparator<? super T> comparator) {
            return this.claim(true).max(comparator);
        }

        @Override
        public long count() {
            return this.claim(true).count();
        }

        @Override
        public boolean anyMatch(final Predicate<? super T> predicate) {
            // Short-circuiting terminals always use Stream.distinct().
            return this.claim(false).anyMatch(predicate);
        }

        @Override
        public boolean allMatch(final Predicate<? super T> predicate) {
            return this.claim(false).allMatch(predicate);
        }

        @Override
        public boolean noneMatch(final Predicate<? super T> predicate) {
            return this.claim(false).noneMatch(predicate);
        }

        @Override
        public Optional<T> findFirst() {
            return this.claim(false).findFirst();
        }

        @Override
        public Optional<T> findAny() {
            return this.claim(false).findAny();
        }

        @Override
        public Iterator<T> iterator() {
            // Elements are pulled after this method returns, so nothing could hand back a borrowed
            // filter, and Stream.distinct() is used.
            return this.claim(false).iterator();
        }

        @Override
        public Spliterator<T> spliterator() {
            return this.claim(false).spliterator();
        }

        @Override
        public boolean isParallel() {
            // This reports the requested mode, which is only applied to the anchor inside claim.
            return this.root.parallel;
        }

        @Override
        public Stream<T> sequential() {
            // The shared Root is changed and this stage is returned without being marked linked,
            // so the same stage can still be used.
            this.root.parallel = false;
            return this;
        }

        @Override
        public Stream<T> parallel() {
            this.root.parallel = true;
            return this;
        }

        @Override
        public Stream<T> unordered() {
            return this.link(Stream::unordered);
        }

        @Override
        public Stream<T> onClose(final Runnable closeHandler) {
            this.checkOpen();
            // The handler is registered on the anchor, whose close() runs it. The handler is
            // registered there even though link was never used.
            this.root.anchor.onClose(closeHandler);
            return this;
        }

        @Override
        public void close() {
            // There is no open check here, so closing after a terminal operation or closing twice
            // is allowed.
            this.root.consumed = true;
            this.root.anchor.close();
        }
    }

    /**
     * Keeps the first four distinct values in fields and compares them with Objects.equals. On the
     * fifth distinct value, all of them move into an identity set or a hash set, chosen by each
     * value's class.
     */
    private static final class Seen<T> implements Predicate<T> {
        /**
         * There is one scratch instance per thread, marked busy while it is lent out.
         */
        private static final ThreadLocal<Seen<?>> SCRATCH = ThreadLocal.withInitial(() -> new Seen<>(8));
        private T first;
        private T second;
        private T third;
        private T fourth;
        private int size;
        private int expectedEntries;
        private boolean busy;
        // Sets used once more than four distinct values were seen
        private IdentityArraySet<T> identity;
        private ObjectOpenHashSet<T> structural;
        // Classification of the last value's class
        private Class<?> previousClass;
        private boolean previousIdentity;

        private Seen(final int expectedEntries) {
            // The capacity is clamped to the range 8 to 65536. For example, 0 becomes 8 and 100000
            // becomes 65536.
            this.expectedEntries = Math.min(65536, Math.max(8, expectedEntries));
        }

        private static <T> Seen<T> borrow(final int expectedEntries) {
            // The unchecked cast holds because a released scratch keeps no values in its fields,
            // and its sets are cleared.
            final Seen<T> scratch = (Seen<T>) SCRATCH.get();

            // Nested use on the same thread gets a fresh instance
            if (scratch.busy) {
                return new Seen<>(expectedEntries);
            }
            scratch.busy = true;
            // Only the recorded size changes. Sets kept from an earlier use are not resized,
            // because expectedEntries is read only when a set is created.
            scratch.expectedEntries = Math.min(65536, Math.max(8, expectedEntries));
            return scratch;
        }

        private void release() {
            // Drop references so the thread-local scratch does not keep values alive
            this.fourth = null;
            this.third = null;
            this.second = null;
            this.first = null;
            this.size = 0;
            this.previousClass = null;
            this.previousIdentity = false;

            if (this.identity != null) {
                // Keep small tables for reuse, drop large ones
                if (this.expectedEntries <= 4096 && this.identity.size() <= 4096) {
                    this.identity.clear();
                } else {
                    this.identity = null;
                }
            }

            if (this.structural != null) {
                if (this.expectedEntries <= 4096 && this.structural.size() <= 4096) {
                    this.structural.clear();
                } else {
                    this.structural = null;
                }
            }
            // The busy flag is cleared last, so the scratch can be borrowed again only once it has
            // been reset.
            this.busy = false;
        }

        @Override
        public boolean test(final T value) {
            return this.add(value);
        }

        private boolean add(final T value) {
            // Up to four values are kept in fields before moving to the sets
            if (this.size > 4) {
                return this.addClassified(value);
            }

            if ((this.size > 0 && Objects.equals(value, this.first))
                    || (this.size > 1 && Objects.equals(value, this.second))
                    || (this.size > 2 && Objects.equals(value, this.third))
                    || (this.size > 3 && Objects.equals(value, this.fourth))) {
                return false;
            }

            // Sizes 0 to 3 store into a field. At size 4 the default branch moves the four stored
            // values and the new one into the sets, and size becomes 5.
            switch (this.size++) {
                case 0 -> this.first = value;
                case 1 -> this.second = value;
                case 2 -> this.third = value;
                case 3 -> this.fourth = value;
                default -> {
                    // The results of these calls are ignored because the five values are already
                    // known to be distinct.
                    this.addClassified(this.first);
                    this.addClassified(this.second);
                    this.addClassified(this.third);
                    this.addClassified(this.fourth);
                    this.addClassified(value);

                    // The fields are cleared once their values live in the sets, so no value is
                    // held twice.
                    this.fourth = null;
                    this.third = null;
                    this.second = null;
                    this.first = null;
                }
            }
            return true;
        }

        /**
         * Values whose class keeps Object.equals, and null, go to the identity set, and every
         * other value goes to the hash set. The last class is cached so that a run of values of
         * one class needs only one ClassValue lookup.
         */
        private boolean addClassified(final T value) {
            boolean byIdentity = true;
            if (value != null) {
                final Class<?> type = value.getClass();
                if (type != this.previousClass) {
                    this.previousIdentity = RecipeDistinct.IDENTITY_EQUALITY.get(type);
                    this.previousClass = type;
                }
                byIdentity = this.previousIdentity;
            }

            if (byIdentity) {
                if (this.identity == null) {
                    this.identity = new IdentityArraySet<>(this.expectedEntries);
                }
                return this.identity.add(value);
            }

            if (this.structural == null) {
                this.structural = new ObjectOpenHashSet<>(this.expectedEntries);
            }
            return this.structural.add(value);
        }
    }
}
