/*
 * Wraps a stream so that removing duplicates waits until the terminal operation is known, then
 * picks either a custom first-seen filter or the standard Stream.distinct. Each intermediate call
 * returns a new RecipeStream that stores the operation as a function over a shared Root, and
 * nothing runs on the real stream until a terminal method calls claim. Claim applies the recorded
 * parallel or sequential mode to the anchor stream and builds the chain. In the compact case the
 * Selection predicate on the anchor gets a filter from the factory; otherwise anchor.distinct() is
 * used. toList, and collect when FocusedPass.ENABLED is set, mark the Root for reuse and run its
 * release hook afterwards, so a borrowed thread-local Seen is cleared and can be lent again.
 */
package org.galderen.jeirewired.fabric1201.shared.jeirewired;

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

import org.galderen.jeirewired.fabric1211.shared.jeirewired.FocusedPass;

public final class RecipeDistinct {
    // True when the class inherits equals from Object, so identity comparison is sufficient.
    private static final ClassValue<Boolean> IDENTITY_EQUALITY = new ClassValue<>() {
        @Override
        protected Boolean computeValue(Class<?> type) {
            try {
                // getMethod also finds an inherited public equals, so Object as its declaring
                // class means no class in the hierarchy overrides it. A failed lookup answers
                // false, which sends the values to the structural hash set.
                return type.getMethod("equals", Object.class).getDeclaringClass() == Object.class;
            } catch (ReflectiveOperationException | SecurityException | LinkageError exception) {
                return false;
            }
        }
    };

    private RecipeDistinct() {
    }

    public static <T> Stream<T> distinct(Stream<T> input) {
        // An expected size of 0 is raised to Seen's minimum of 8.
        return distinct(input, 0);
    }

    public static <T> Stream<T> distinct(Stream<T> input, int expectedEntries) {
        // The factory receives root.reuse, which only toList and collect set. Only those two
        // terminals borrow the thread's scratch Seen; every other terminal gets a new one.
        return distinct(input, reuse -> reuse ? Seen.borrow(expectedEntries) : new Seen<>(expectedEntries));
    }

    public static <T> Stream<T> distinct(Stream<T> input, IdentityRecipePrefix<T> prefix) {
        // The prefix filter ignores the reuse flag, and since it is not a Seen, the release hook
        // only detaches it.
        return distinct(input, reuse -> prefix.newFilter());
    }

    public static <T> Stream<T> distinct(Stream<T> input, IdentityRecipePrefix.Cache<T> cache, List<T> recipes) {
        return distinct(input, reuse -> {
            IdentityRecipePrefix<T> prefix = cache.get(recipes);
            // If the cache has no prefix for this list, this falls back to a Seen sized by
            // recipes.size(), borrowed or new as in the two-argument overload.
            return prefix == null ? reuse ? Seen.borrow(recipes.size()) : new Seen<>(recipes.size()) : prefix.newFilter();
        });
    }

    static boolean usesIdentityEquality(Object value) {
        // Null counts as identity-equal, which matches addClassified storing null in the identity
        // set.
        return value == null || IDENTITY_EQUALITY.get(value.getClass());
    }

    /**
     * The factory is called at most once, and only when a compact terminal operation claims the
     * stream.
     */
    static <T> Stream<T> distinct(Stream<T> input, Function<Boolean, Predicate<T>> filter) {
        boolean parallel = input.isParallel();
        // While active is null the predicate passes every element, so on the non-compact path the
        // real distinct() sees the full input.
        class Selection implements Predicate<T> {
            private Predicate<T> active;

            @Override
            public boolean test(T value) {
                return active == null || active.test(value);
            }
        }
        Selection selection = new Selection();
        // The Selection is attached before any chain is built, so every pipeline derived from
        // anchor includes it. Turning it on later only means setting active.
        Stream<T> anchor = input.filter(selection);
        Root root = new Root(anchor, parallel);
        root.release = () -> {
            Predicate current = selection.active;
            if (current instanceof Seen<?> seen) seen.release();
            selection.active = null;
        };
        // Compact terminal operations install the custom filter; others fall back to Stream.distinct.
        return new RecipeStream<>(root, compact -> {
            if (!compact) return anchor.distinct();
            selection.active = filter.apply(root.reuse);
            return anchor;
        });
    }

    /**
     * State shared by every RecipeStream link that comes from one distinct call. consumed blocks a
     * second terminal operation, smallLimit records any limit below 512, and reuse is set by
     * toList and collect.
     */
    private static final class Root {
        private final Stream<?> anchor;
        private boolean parallel;
        private boolean consumed, smallLimit, reuse;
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
         * Set once this link has produced a successor, so calling a second operation on the same
         * instance throws, as with ordinary streams.
         */
        private boolean linked;

        private RecipeStream(Root root, Function<Boolean, Stream<T>> pipeline) {
            this.root = root;
            this.pipeline = pipeline;
        }

        private void checkOpen() {
            if (linked || root.consumed) throw new IllegalStateException("stream has already been operated upon or closed");
        }

        /**
         * Composes the operation over the previous pipeline function. For example,
         * distinct(s).filter(p).map(f) gives compact -> map(filter(anchorOrDistinct(compact), p),
         * f).
         */
        private <R> Stream<R> link(Function<Stream<T>, Stream<R>> operation) {
            checkOpen();
            linked = true;
            return new RecipeStream<>(root, compact -> operation.apply(pipeline.apply(compact)));
        }

        /**
         * Compact mode needs the terminal to ask for it, a sequential stream and no small limit.
         * For example, limit(100) or parallel() anywhere in the chain sends it to Stream.distinct.
         * The anchor mode is set here because sequential() and parallel() on the wrapper only
         * record a flag.
         */
        private Stream<T> claim(boolean compact) {
            checkOpen();
            root.consumed = true;
            if (root.parallel) root.anchor.parallel();
            else root.anchor.sequential();
            return pipeline.apply(compact && !root.parallel && !root.smallLimit);
        }

        @Override public Stream<T> filter(Predicate<? super T> predicate) {
            Objects.requireNonNull(predicate);
            return link(stream -> stream.filter(predicate));
        }
        @Override public <R> Stream<R> map(Function<? super T, ? extends R> mapper) {
            Objects.requireNonNull(mapper);
            return link(stream -> stream.map(mapper));
        }
        /**
         * The primitive mappings end the wrapper and pass false, so the standard distinct runs
         * beneath the returned primitive stream.
         */
        @Override public IntStream mapToInt(ToIntFunction<? super T> mapper) { return claim(false).mapToInt(mapper); }
        @Override public LongStream mapToLong(ToLongFunction<? super T> mapper) { return claim(false).mapToLong(mapper); }
        @Override public DoubleStream mapToDouble(ToDoubleFunction<? super T> mapper) { return claim(false).mapToDouble(mapper); }
        @Override public <R> Stream<R> flatMap(Function<? super T, ? extends Stream<? extends R>> mapper) {
            Objects.requireNonNull(mapper);
            return link(stream -> stream.flatMap(mapper));
        }
        @Override public IntStream flatMapToInt(Function<? super T, ? extends IntStream> mapper) { return claim(false).flatMapToInt(mapper); }
        @Override public LongStream flatMapToLong(Function<? super T, ? extends LongStream> mapper) { return claim(false).flatMapToLong(mapper); }
        @Override public DoubleStream flatMapToDouble(Function<? super T, ? extends DoubleStream> mapper) { return claim(false).flatMapToDouble(mapper); }
        @Override public Stream<T> distinct() { return link(Stream::distinct); }
        @Override public Stream<T> sorted() { return link(Stream::sorted); }
        @Override public Stream<T> sorted(Comparator<? super T> comparator) {
            Objects.requireNonNull(comparator);
            return link(stream -> stream.sorted(comparator));
        }
        @Override public Stream<T> peek(Consumer<? super T> action) {
            Objects.requireNonNull(action);
            return link(stream -> stream.peek(action));
        }
        @Override public Stream<T> limit(long size) {
            if (size < 0) throw new IllegalArgumentException(Long.toString(size));
            // The flag goes on the shared Root when this link is created, so it affects the whole
            // pipeline whatever follows.
            if (size < 512L) root.smallLimit = true;
            return link(stream -> stream.limit(size));
        }
        @Override public Stream<T> skip(long count) {
            if (count < 0) throw new IllegalArgumentException(Long.toString(count));
            return link(stream -> stream.skip(count));
        }
        @Override public Stream<T> takeWhile(Predicate<? super T> predicate) {
            Objects.requireNonNull(predicate);
            return link(stream -> stream.takeWhile(predicate));
        }
        @Override public Stream<T> dropWhile(Predicate<? super T> predicate) {
            Objects.requireNonNull(predicate);
            return link(stream -> stream.dropWhile(predicate));
        }
        @Override public void forEach(Consumer<? super T> action) { claim(true).forEach(action); }
        @Override public void forEachOrdered(Consumer<? super T> action) { claim(true).forEachOrdered(action); }
        @Override public Object[] toArray() { return claim(true).toArray(); }
        @Override public <A> A[] toArray(IntFunction<A[]> generator) { return claim(true).toArray(generator); }
        @Override public List<T> toList() {
            // checkOpen runs first so that a consumed stream throws before reuse is set. The
            // finally block returns a borrowed Seen even when the terminal throws.
            checkOpen();
            root.reuse = true;
            try {
                return claim(true).toList();
            } finally {
                root.release.run();
            }
        }
        @Override public T reduce(T identity, BinaryOperator<T> accumulator) { return claim(true).reduce(identity, accumulator); }
        @Override public Optional<T> reduce(BinaryOperator<T> accumulator) { return claim(true).reduce(accumulator); }
        @Override public <U> U reduce(U identity, BiFunction<U, ? super T, U> accumulator, BinaryOperator<U> combiner) {
            return claim(true).reduce(identity, accumulator, combiner);
        }
        @Override public <R> R collect(Supplier<R> supplier, BiConsumer<R, ? super T> accumulator, BiConsumer<R, R> combiner) {
            // With FocusedPass.ENABLED off, reuse stays false, so a new Seen is used and the
            // release hook is not run.
            if (!FocusedPass.ENABLED) return claim(true).collect(supplier, accumulator, combiner);
            checkOpen();
            root.reuse = true;
            try {
                return claim(true).collect(supplier, accumulator, combiner);
            } finally {
                root.release.run();
            }
        }
        @Override public <R, A> R collect(Collector<? super T, A, R> collector) {
            if (!FocusedPass.ENABLED) return claim(true).collect(collector);
            checkOpen();
            root.reuse = true;
            try {
                return claim(true).collect(collector);
            } finally {
                root.release.run();
            }
        }
        @Override public Optional<T> min(Comparator<? super T> comparator) { return claim(true).min(comparator); }
        @Override public Optional<T> max(Comparator<? super T> comparator) { return claim(true).max(comparator); }
        @Override public long count() { return claim(true).count(); }
        /**
         * Short-circuiting matches, find operations, iterator and spliterator all pass false and
         * use Stream.distinct.
         */
        @Override public boolean anyMatch(Predicate<? super T> predicate) { return claim(false).anyMatch(predicate); }
        @Override public boolean allMatch(Predicate<? super T> predicate) { return claim(false).allMatch(predicate); }
        @Override public boolean noneMatch(Predicate<? super T> predicate) { return claim(false).noneMatch(predicate); }
        @Override public Optional<T> findFirst() { return claim(false).findFirst(); }
        @Override public Optional<T> findAny() { return claim(false).findAny(); }
        @Override public Iterator<T> iterator() { return claim(false).iterator(); }
        @Override public Spliterator<T> spliterator() { return claim(false).spliterator(); }
        @Override public boolean isParallel() { return root.parallel; }
        @Override public Stream<T> sequential() {
            // Only records the mode for claim to apply. It does not check whether the stream is
            // still open, and it returns this same link.
            root.parallel = false;
            return this;
        }
        @Override public Stream<T> parallel() {
            root.parallel = true;
            return this;
        }
        @Override public Stream<T> unordered() { return link(BaseStream::unordered); }
        @Override public Stream<T> onClose(Runnable closeHandler) {
            checkOpen();
            // Close handlers are registered on the anchor, so closing any link runs them.
            root.anchor.onClose(closeHandler);
            return this;
        }
        @Override public void close() {
            // Marks the Root consumed so that any later operation on any link throws.
            root.consumed = true;
            root.anchor.close();
        }
    }

    // Keeps the first four values inline, then spills into identity or structural sets per class.
    private static final class Seen<T> implements Predicate<T> {
        /**
         * One lendable instance per thread. The busy flag makes a nested borrow on the same
         * thread, such as an inner toList during the outer one, get a new Seen instead.
         */
        private static final ThreadLocal<Seen<?>> SCRATCH = ThreadLocal.withInitial(() -> new Seen<>(8));
        private static final int MIN_EXPECTED = 8;
        private static final int MAX_EXPECTED = 65_536;
        private T first, second, third, fourth;
        private int size, expectedEntries;
        private boolean busy;
        private IdentityArraySet<T> identity;
        private ObjectOpenHashSet<T> structural;
        private Class<?> previousClass;
        private boolean previousIdentity;

        private Seen(int expectedEntries) {
            // Clamped into [8, 65536]; for example, 0 becomes 8, 500 stays 500, and 100000 becomes
            // 65536.
            this.expectedEntries = Math.min(MAX_EXPECTED, Math.max(MIN_EXPECTED, expectedEntries));
        }

        private static <T> Seen<T> borrow(int expectedEntries) {
            Seen<T> scratch = (Seen<T>) SCRATCH.get();
            if (scratch.busy) return new Seen<>(expectedEntries);
            scratch.busy = true;
            scratch.expectedEntries = Math.min(MAX_EXPECTED, Math.max(MIN_EXPECTED, expectedEntries));
            return scratch;
        }

        private void release() {
            first = second = third = fourth = null;
            size = 0;
            previousClass = null;
            previousIdentity = false;
            if (identity != null) {
                // Sets that grew past 4096, or belong to a large expected size, are dropped rather
                // than cleared, so the thread-local does not keep large tables.
                if (expectedEntries <= 4_096 && identity.size() <= 4_096) identity.clear();
                else identity = null;
            }
            if (structural != null) {
                if (expectedEntries <= 4_096 && structural.size() <= 4_096) structural.clear();
                else structural = null;
            }
            busy = false;
        }

        @Override
        public boolean test(T value) {
            return add(value);
        }

        /**
         * Returns true when the value has not been seen before. The first four distinct values are
         * compared inline with Objects.equals. On the fifth distinct value size goes from 4 to 5
         * and all five move into the sets; from then on size stays above 4 and every call goes to
         * addClassified.
         */
        private boolean add(T value) {
            if (size > 4) return addClassified(value);
            if (size > 0 && Objects.equals(value, first)) return false;
            if (size > 1 && Objects.equals(value, second)) return false;
            if (size > 2 && Objects.equals(value, third)) return false;
            if (size > 3 && Objects.equals(value, fourth)) return false;
            switch (size++) {
                case 0 -> first = value;
                case 1 -> second = value;
                case 2 -> third = value;
                case 3 -> fourth = value;
                default -> {
                    addClassified(first);
                    addClassified(second);
                    addClassified(third);
                    addClassified(fourth);
                    addClassified(value);
                    first = second = third = fourth = null;
                }
            }
            return true;
        }

        private boolean addClassified(T value) {
            boolean byIdentity = true;
            if (value != null) {
                Class<?> type = value.getClass();
                // Caches the flag for the last class, so a run of values of one class costs a
                // single ClassValue lookup.
                if (type != previousClass) {
                    previousIdentity = IDENTITY_EQUALITY.get(type);
                    previousClass = type;
                }
                byIdentity = previousIdentity;
            }
            // Identity-equal values and null go to IdentityArraySet; values with their own equals
            // go to the ObjectOpenHashSet. Each set is created lazily with the clamped expected
            // size.
            if (byIdentity) {
                if (identity == null) identity = new IdentityArraySet<>(expectedEntries);
                return identity.add(value);
            }
            if (structural == null) structural = new ObjectOpenHashSet<>(expectedEntries);
            return structural.add(value);
        }
    }
}
