/*
 * Wraps a stream so that its deduplication is chosen only when a terminal operation runs. The
 * distinct overloads put a placeholder filter directly on the source and hand back a RecipeStream.
 * That wrapper records each intermediate operation as a function over one shared Root, and builds
 * the real pipeline in claim. Sequential full-traversal terminals with no limit under 512 swap a
 * real predicate into the placeholder, either a Seen set or a prefix filter. Every other case
 * appends the library Stream.distinct. toList, and collect when FocusedPass.ENABLED is set, borrow
 * a per-thread Seen and hand it back through Root.release afterwards.
 */
package org.galderen.jeirewired.neo2612.shared.jeirewired;

import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;

import java.lang.reflect.Method;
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
    // True for classes that inherit equals from Object, so identity comparison is enough.
    private static final ClassValue<Boolean> IDENTITY_EQUALITY = new ClassValue<>() {
        @Override
        protected Boolean computeValue(Class<?> type) {
            // getMethod finds the public equals a class declares or inherits, so a declaring class
            // of Object means it was never overridden. Results are cached per class by ClassValue.
            // Any reflective or linkage failure answers false, which sends values of that class to
            // the hash-based set.
            try {
                Method equals = type.getMethod("equals", Object.class);
                return equals.getDeclaringClass() == Object.class;
            } catch (ReflectiveOperationException | SecurityException | LinkageError exception) {
                return false;
            }
        }
    };

    private RecipeDistinct() {
    }

    /**
     * Passes a size hint of 0, which Seen raises to its minimum of 8.
     */
    public static <T> Stream<T> distinct(Stream<T> input) {
        return distinct(input, 0);
    }

    public static <T> Stream<T> distinct(Stream<T> input, int expectedEntries) {
        // The Boolean is Root.reuse, read at terminal time: when true the thread's scratch Seen is
        // borrowed, otherwise a new Seen is made, and both clamp the hint.
        return distinct(input, reuse -> reuse
                ? Seen.borrow(expectedEntries)
                : new Seen<>(expectedEntries));
    }

    public static <T> Stream<T> distinct(Stream<T> input, IdentityRecipePrefix<T> prefix) {
        // The reuse flag is ignored, so each compact run gets a new filter from the prefix and
        // release has nothing to return.
        return distinct(input, reuse -> prefix.newFilter());
    }

    public static <T> Stream<T> distinct(Stream<T> input, IdentityRecipePrefix.Cache<T> cache, List<T> recipes) {
        return distinct(input, reuse -> {
            // The cache is looked up only when a compact terminal operation builds the pipeline,
            // not when the stream is created. With no cached prefix it falls back to a Seen sized
            // by the recipe count.
            IdentityRecipePrefix<T> prefix = cache.get(recipes);
            return prefix == null
                    ? reuse ? Seen.borrow(recipes.size()) : new Seen<>(recipes.size())
                    : prefix.newFilter();
        });
    }

    static boolean usesIdentityEquality(Object value) {
        // Null counts as identity-comparable, which matches Seen.addClassified putting null into
        // the identity set.
        return value == null || IDENTITY_EQUALITY.get(value.getClass());
    }

    static <T> Stream<T> distinct(Stream<T> input, Function<Boolean, Predicate<T>> filter) {
        // The starting mode is read here because later sequential() or parallel() calls on the
        // wrapper only change Root.parallel, and claim applies that flag to the anchor.
        boolean parallel = input.isParallel();
        // Placeholder filter whose real predicate is chosen once the terminal operation is known.
        class Selection implements Predicate<T> {
            private Predicate<T> active;

            @Override
            public boolean test(T value) {
                // With no active predicate every element passes. That is the state on the
                // non-compact path, where Stream.distinct does the work, and after release.
                return active == null || active.test(value);
            }
        }
        Selection selection = new Selection();
        // The placeholder is added before any wrapped operation, so deduplication always sits
        // directly after the source and ahead of every linked step.
        Stream<T> anchor = input.filter(selection);
        Root root = new Root(anchor, parallel);
        // Hands a Seen back to its clean state and clears the placeholder. Only toList and the
        // FocusedPass-gated collect paths run this hook.
        root.release = () -> {
            Predicate<T> current = selection.active;
            // Only a Seen is released; a prefix filter is simply dropped when the field is
            // cleared.
            if (current instanceof Seen<?> seen) {
                seen.release();
            }
            selection.active = null;
        };
        // With compact true the real predicate goes into the placeholder and the anchor is
        // returned unchanged. With false the placeholder keeps passing everything and the library
        // distinct is appended.
        return new RecipeStream<>(root, compact -> {
            if (!compact) {
                return anchor.distinct();
            }
            // The filter factory runs here, once per terminal operation, so a borrowed Seen is
            // held only for that single traversal.
            selection.active = filter.apply(root.reuse);
            return anchor;
        });
    }

    /**
     * State shared by every wrapper from one distinct call: the anchor, the mode to apply, whether
     * a terminal operation or close has happened, whether a limit under 512 was seen, whether the
     * terminal allows reuse, and the release hook.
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
     * Each instance holds a function that rebuilds its chain on top of the anchor. Intermediate
     * operations compose that function into a new wrapper, and terminal operations evaluate it
     * once through claim.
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
            // linked marks this wrapper as already extended, while consumed is shared. Once any
            // wrapper in the chain runs a terminal operation or closes, all of them reject further
            // use with the same message the JDK streams give.
            if (linked || root.consumed) {
                throw new IllegalStateException("stream has already been operated upon or closed");
            }
        }

        private <R> Stream<R> link(Function<Stream<T>, Stream<R>> operation) {
            checkOpen();
            linked = true;
            // Nothing touches the real stream yet; the new wrapper applies operation to whatever
            // this wrapper's pipeline produces when claim finally calls it.
            return new RecipeStream<>(root, compact -> operation.apply(pipeline.apply(compact)));
        }

        // Builds the real pipeline; the compact filter is only used for sequential streams without a small limit.
        private Stream<T> claim(boolean compact) {
            checkOpen();
            // Consumed is set before the pipeline is built, so a second terminal call on any
            // wrapper fails in checkOpen.
            root.consumed = true;
            // The last sequential() or parallel() call on any wrapper wins, and setting it on the
            // anchor fixes the mode of the whole underlying pipeline.
            if (root.parallel) {
                root.anchor.parallel();
            } else {
                root.anchor.sequential();
            }
            // For example, a sequential forEach with no limit passes true and uses the compact
            // filter. The same chain with limit(10), or made parallel, passes false and gets
            // Stream.distinct.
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
            // Primitive mappings return plain JDK streams whose terminal operation the wrapper
            // cannot see, so they take the non-compact path.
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
            // A second distinct is just appended; the first one is still resolved by claim.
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
            // A limit under 512 forces Stream.distinct at claim even for full-traversal terminals.
            // The flag lives on the shared Root, so it applies to the whole chain.
            if (size < 512L) {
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
            // Full-traversal terminals ask for the compact path, and claim still downgrades that
            // request for parallel or small-limit chains.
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
            // checkOpen runs outside the try, so a rejected call never reaches release. reuse is
            // set before claim so that the filter factory borrows the scratch Seen, and the
            // finally block returns it even if the traversal throws.
            checkOpen();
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
        public <U> U reduce(U identity, BiFunction<U, ? super T, U> accumulator, BinaryOperator<U> combiner) {
            return claim(true).reduce(identity, accumulator, combiner);
        }

        @Override
        public <R> R collect(Supplier<R> supplier, BiConsumer<R, ? super T> accumulator, BiConsumer<R, R> combiner) {
            if (!FocusedPass.ENABLED) {
                // With FocusedPass.ENABLED false, collect acts like the other full-traversal
                // terminals: no borrowing and no release.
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
            // Short-circuiting matches and finds, like iterator and spliterator below, always take
            // the non-compact path with Stream.distinct.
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
            // The returned iterator and spliterator pull elements lazily after this method
            // returns, so they use the non-compact path as well.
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
            // Only the shared flag changes, and claim applies it later. The same wrapper is
            // returned and stays usable, since linked is not set.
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
            // Close handlers are registered on the anchor, so closing it runs them for the whole
            // pipeline.
            root.anchor.onClose(closeHandler);
            return this;
        }

        @Override
        public void close() {
            // Marks the root consumed first, so no wrapper from this chain can start a terminal
            // operation after close.
            root.consumed = true;
            root.anchor.close();
        }
    }

    // Seen-set that keeps the first four values inline before switching to identity or hash sets.
    private static final class Seen<T> implements Predicate<T> {
        /**
         * One scratch instance per thread. borrow marks it busy, so a nested borrow on the same
         * thread while it is in use gets a new instance instead.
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
            // Size hints are clamped to 8 to 65536; for example, 0 becomes 8 and 100000 becomes
            // 65536.
            this.expectedEntries = Math.min(1 << 16, Math.max(8, expectedEntries));
        }

        @SuppressWarnings("unchecked")
        private static <T> Seen<T> borrow(int expectedEntries) {
            Seen<T> scratch = (Seen<T>) SCRATCH.get();
            if (scratch.busy) {
                return new Seen<>(expectedEntries);
            }
            scratch.busy = true;
            scratch.expectedEntries = Math.min(1 << 16, Math.max(8, expectedEntries));
            return scratch;
        }

        /**
         * The backing sets are kept for the next borrow only while both the hint and the set size
         * are at most 4096. Larger ones are dropped so the per-thread scratch does not hold big
         * tables.
         */
        private void release() {
            first = second = third = fourth = null;
            size = 0;
            previousClass = null;
            previousIdentity = false;
            if (identity != null) {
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
            // After migration size stays at 5, so every later value goes straight to the
            // classified sets.
            if (size > 4) {
                return addClassified(value);
            }
            // The first values are compared with equals against the filled inline slots, so short
            // inputs never allocate a set.
            if (size > 0 && Objects.equals(value, first)
                    || size > 1 && Objects.equals(value, second)
                    || size > 2 && Objects.equals(value, third)
                    || size > 3 && Objects.equals(value, fourth)) {
                return false;
            }
            // size++ picks the slot and then counts the value. The fifth distinct value (size 4)
            // moves the four inline values and itself into the sets and leaves size at 5. The four
            // migrated values are already known to be distinct, so their add results are ignored.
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

        /**
         * Routes each value by its runtime class: classes without an equals override go to the
         * identity set, all others to the fastutil hash set, and null to the identity set.
         * previousClass caches the last lookup, so runs of same-class values skip the ClassValue.
         */
        private boolean addClassified(T value) {
            boolean byIdentity = true;
            if (value != null) {
                Class<?> type = value.getClass();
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
                // Both sets are created lazily with the clamped hint. add answers true only for a
                // value not seen before, which the stream filter uses to keep it.
                return identity.add(value);
            }
            if (structural == null) {
                structural = new ObjectOpenHashSet<>(expectedEntries);
            }
            return structural.add(value);
        }
    }
}
