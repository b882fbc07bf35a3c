/*
 * Wraps a stream so that its distinct step is chosen only when a terminal operation runs: either a
 * membership predicate installed into a pass-through filter, or the ordinary Stream.distinct().
 * RecipeStream records later intermediate operations as composed functions over one shared Root.
 * That Root carries the parallel flag, the consumed flag, whether a limit below 512 was seen, and
 * whether the filter may be borrowed from the thread. Terminal operations call claim, which fixes
 * the execution mode on the anchored stream and then builds the real pipeline. toList, and collect
 * when FocusedPass.ENABLED, borrow a per-thread Seen table and hand it back in a finally block
 * through Root.release.
 */
package org.galderen.jeirewired.neo262.shared.jeirewired;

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

/**
 * Replacement for {@link Stream#distinct()} that can filter with reusable per-thread membership storage.
 *
 * Parallel streams, small limits and short-circuiting operations fall back to the ordinary distinct().
 */
public final class RecipeDistinct {
    /**
     * Maps each class to whether its public equals(Object) is the one declared by Object, meaning
     * instances compare by reference; the answer is computed once per class and cached.
     */
    private static final ClassValue<Boolean> IDENTITY_EQUALITY = new ClassValue<>() {
        @Override
        protected Boolean computeValue(Class<?> type) {
            try {
                return type.getMethod("equals", Object.class).getDeclaringClass() == Object.class;
            } catch (ReflectiveOperationException | SecurityException | LinkageError exception) {
                return false; // A hidden host or broken signature is simply not proven identity based.
            }
        }
    };

    private RecipeDistinct() {
    }

    public static <T> Stream<T> distinct(Stream<T> input) {
        return distinct(input, 0);
    }

    public static <T> Stream<T> distinct(Stream<T> input, int expectedEntries) {
        // reuse is true only for toList and enabled collect; other terminal operations get a fresh
        // Seen that is never returned to the thread, and Seen clamps the size, so 0 becomes 8.
        return distinct(input, reuse -> reuse ? Seen.borrow(expectedEntries) : new Seen<>(expectedEntries));
    }

    public static <T> Stream<T> distinct(Stream<T> input, IdentityRecipePrefix<T> prefix) {
        // The prefix supplies its own filter whatever the reuse flag; Root.release only hands a
        // filter back when it is a Seen.
        return distinct(input, reuse -> prefix.newFilter());
    }

    public static <T> Stream<T> distinct(Stream<T> input, IdentityRecipePrefix.Cache<T> cache, List<T> recipes) {
        return distinct(input, reuse -> {
            IdentityRecipePrefix<T> prefix = cache.get(recipes);
            // The cache is consulted only when a compact terminal operation runs; a null prefix
            // falls back to a Seen presized to the recipe count, e.g. 300 recipes gives tables
            // presized for 300.
            return prefix == null ? reuse ? Seen.borrow(recipes.size()) : new Seen<>(recipes.size()) : prefix.newFilter();
        });
    }

    /**
     * Uses the same per-class answer as Seen, so both agree on which values count as
     * identity-compared.
     */
    static boolean usesIdentityEquality(Object value) {
        // Null clearly uses the identity equality in Objects.equals().
        return value == null || IDENTITY_EQUALITY.get(value.getClass());
    }

    /**
     * filter receives root.reuse and returns the predicate to install; it is called only on the
     * compact path, once per terminal operation.
     */
    static <T> Stream<T> distinct(Stream<T> input, Function<Boolean, Predicate<T>> filter) {
        boolean parallel = input.isParallel();

        // Passes everything until a filter is installed when the terminal operation claims the stream.
        final class Selection implements Predicate<T> {
            /**
             * Stays null on the fallback path, where anchor.distinct() does the de-duplication and
             * this filter passes every element.
             */
            private Predicate<T> active;

            @Override
            public boolean test(T value) {
                return active == null || active.test(value);
            }
        }

        Selection selection = new Selection();
        // The selection filter is added before any caller stage, so the installed predicate sees
        // elements ahead of map, filter and the rest.
        Stream<T> anchor = input.filter(selection);
        Root root = new Root(anchor, parallel);
        // Runs after toList or collect finish; clearing active afterwards stops the Selection from
        // holding a table the thread may lend to another stream.
        root.release = () -> {
            if (selection.active instanceof Seen<?> seen) {
                seen.release();
            }
            selection.active = null;
        };

        // The choice between the custom filter and distinct() is deferred until the terminal operation.
        return new RecipeStream<>(root, compact -> {
            // Fallback path: a real distinct() is appended after the pass-through filter.
            if (!compact) {
                return anchor.distinct();
            }

            // Installed just before the pipeline is built, so root.reuse already says whether the
            // table may be borrowed.
            selection.active = filter.apply(root.reuse);
            return anchor;
        });
    }

    /**
     * State shared by every RecipeStream stage derived from one distinct call; parallel holds the
     * last requested mode and reaches the anchor only at claim.
     */
    private static final class Root {
        private final Stream<?> anchor;
        private boolean parallel;
        private boolean consumed;
        /**
         * Set by any limit below 512 anywhere in the chain, which forces the fallback.
         */
        private boolean smallLimit;
        private boolean reuse;
        private Runnable release;

        private Root(Stream<?> anchor, boolean parallel) {
            this.anchor = anchor;
            this.parallel = parallel;
        }
    }

    /**
     * A lazy stage: pipeline rebuilds everything from the anchor up to this stage for a given
     * compact flag, and nothing touches the anchor until claim.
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
            // linked means this stage already produced a child; consumed covers claims and close
            // made through any stage of the same root.
            if (linked || root.consumed) {
                throw new IllegalStateException("stream has already been operated upon or closed");
            }
        }

        private <R> Stream<R> link(Function<Stream<T>, Stream<R>> operation) {
            checkOpen();
            // Like ordinary streams, each stage may be operated upon only once.
            linked = true;
            // Example: distinct(s).map(f).filter(p) yields c -> filter(map(base(c))), where base
            // either installs the predicate or appends distinct().
            return new RecipeStream<>(root, compact -> operation.apply(pipeline.apply(compact)));
        }

        private Stream<T> claim(boolean compact) {
            checkOpen();
            root.consumed = true;
            // Apply the requested execution mode to the underlying stream.
            if (root.parallel) {
                // The whole underlying pipeline runs in one mode, so the last parallel() or
                // sequential() call on any stage wins, as with ordinary streams.
                root.anchor.parallel();
            } else {
                root.anchor.sequential();
            }
            // The custom filter is used only when the caller asked for it, the stream is
            // sequential and no small limit was seen; limit(600) keeps compact, limit(10) does
            // not.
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
            // Primitive mappings end the lazy chain here and take the ordinary distinct().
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

            // Only the passed value is checked, wherever in the chain the limit sits.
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
            // Full-consumption terminals take the compact path but never set reuse, so the filter
            // gets a fresh table.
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
            // Copying terminal data must finish before the reusable membership table returns to its thread.
            checkOpen();
            // Set before claim so the filter factory sees true when pipeline.apply runs it; the
            // preceding checkOpen keeps a rejected call from setting reuse or running release.
            root.reuse = true;
            try {
                return claim(true).toList();
            } finally {
                // Runs even if the terminal throws, so the borrowed table is cleared and its busy
                // flag reset.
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
        public <U> U reduce(U identity, BiFunction<U, ? super T, U> accumulator, BinaryOperator<U> combiner) {
            return claim(true).reduce(identity, accumulator, combiner);
        }

        @Override
        public <R> R collect(Supplier<R> supplier, BiConsumer<R, ? super T> accumulator, BiConsumer<R, R> combiner) {
            // With FocusedPass disabled, collect behaves like the other full-consumption terminals
            // and borrows nothing.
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

            // The reusable membership table is released once collection has finished.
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
            // The iterator and spliterator are consumed after this call returns, so they take the
            // fallback and there is no table to release.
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
            // Only the flag changes here; claim applies it to the anchor.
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
            checkOpen();
            // Handlers attach to the anchor, so closing any stage runs them.
            root.anchor.onClose(closeHandler);
            return this;
        }

        @Override
        public void close() {
            // Marked consumed first so any later operation on this root throws.
            root.consumed = true;
            root.anchor.close();
        }
    }

    /**
     * Membership predicate that returns true the first time a value is seen and false for repeats,
     * storing values in an identity set or a hash set depending on how their class defines equals.
     */
    private static final class Seen<T> implements Predicate<T> {
        /**
         * One table per thread; borrow hands it out and release returns it.
         */
        private static final ThreadLocal<Seen<?>> SCRATCH = ThreadLocal.withInitial(() -> new Seen<>(8));

        private T first, second, third, fourth;
        private int size;
        private int expectedEntries;
        private boolean busy;
        private IdentityArraySet<T> identity;
        private ObjectOpenHashSet<T> structural;

        // Caches the equality kind of the most recently classified type.
        private Class<?> previousClass;
        private boolean previousIdentity;

        private Seen(int expectedEntries) {
            // Clamped to 8..65536: 0 becomes 8, 100000 becomes 65536.
            this.expectedEntries = Math.min(65_536, Math.max(8, expectedEntries));
        }

        @SuppressWarnings("unchecked")
        private static <T> Seen<T> borrow(int expectedEntries) {
            Seen<T> scratch = (Seen<T>) SCRATCH.get();
            // A nested use on the same thread while the table is lent out gets a private table
            // instead of sharing the one in use.
            if (scratch.busy) {
                return new Seen<>(expectedEntries);
            }

            scratch.busy = true;
            scratch.expectedEntries = Math.min(65_536, Math.max(8, expectedEntries));
            return scratch;
        }

        private void release() {
            first = second = third = fourth = null;
            size = 0;
            previousClass = null;
            previousIdentity = false;

            if (identity != null) {
                // Sets are kept for the next borrow only if both the requested and the actual size
                // are at most 4096; larger ones are dropped so the thread does not keep a big
                // table.
                if (expectedEntries <= 4_096 && identity.size() <= 4_096) {
                    identity.clear();
                } else {
                    identity = null;
                }
            }

            if (structural != null) {
                if (expectedEntries <= 4_096 && structural.size() <= 4_096) {
                    structural.clear();
                } else {
                    structural = null;
                }
            }

            // Cleared last, so the table is fully reset before it can be borrowed again.
            busy = false;
        }

        @Override
        public boolean test(T value) {
            return add(value);
        }

        private boolean add(T value) {
            // Up to four values are compared directly before switching to set storage.
            if (size > 4) {
                // After the switch-over, all values live only in the sets.
                return addClassified(value);
            }

            // Objects.equals gives reference comparison for identity types and equals otherwise,
            // matching the sets the values later move to; null matches only a stored null.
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
                // Fifth distinct value: size is now 5, so later calls go straight to the sets; the
                // four inline values are distinct, so their adds all succeed.
                default -> {
                    // Move the inline values into set storage.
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
            // Null counts as identity and goes to the identity set.
            boolean identity = true;
            if (value != null) {
                Class<?> type = value.getClass();
                // Consecutive values of the same class skip the ClassValue lookup.
                if (type != previousClass) {
                    previousIdentity = RecipeDistinct.IDENTITY_EQUALITY.get(type);
                    previousClass = type;
                }
                identity = previousIdentity;
            }

            if (identity) {
                if (this.identity == null) {
                    this.identity = new IdentityArraySet<>(expectedEntries);
                }
                return this.identity.add(value);
            }

            if (structural == null) {
                // Sets are created lazily with the clamped size, so values of only one equality
                // kind allocate only one set.
                structural = new ObjectOpenHashSet<>(expectedEntries);
            }
            return structural.add(value);
        }
    }
}
