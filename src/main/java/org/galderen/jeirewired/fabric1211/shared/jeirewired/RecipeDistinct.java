/*
 * Removes duplicate elements from a stream, either with the standard Stream.distinct or, for
 * sequential pipelines, with a stateful predicate placed at the front of the pipeline. distinct
 * wraps the input in a filter whose delegate starts out empty and returns a RecipeStream; that
 * stream only records intermediate operations as a chain of functions sharing one Root. The chain
 * is built when a terminal operation runs: without parallel mode or a limit below 512, the chosen
 * predicate (a Seen set or a prefix filter) is installed into the wrapping filter, otherwise the
 * anchor gets Stream.distinct. toList, and collect when FocusedPass.ENABLED, borrow a per-thread
 * Seen and then run the root's release hook so it can be reused.
 */
package org.galderen.jeirewired.fabric1211.shared.jeirewired;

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
     * Caches per class whether its public equals(Object) is the one inherited from Object, meaning
     * equality is reference identity. Any reflection or linkage failure answers false, which sends
     * values of that class to the hash set that calls equals and hashCode.
     */
    private static final ClassValue<Boolean> IDENTITY_EQUALITY = new ClassValue<>() {
        @Override
        protected Boolean computeValue(Class<?> type) {
            try {
                return type.getMethod("equals", Object.class).getDeclaringClass() == Object.class;
            } catch (ReflectiveOperationException | SecurityException | LinkageError exception) {
                return false;
            }
        }
    };

    private RecipeDistinct() {}

    /**
     * A hint of 0 is raised to 8 by the Seen constructor and by borrow.
     */
    public static <T> Stream<T> distinct(Stream<T> input) {
        return distinct(input, 0);
    }

    public static <T> Stream<T> distinct(Stream<T> input, int expectedEntries) {
        // The function receives root.reuse: true borrows the thread's scratch Seen, false
        // allocates a fresh one sized from expectedEntries.
        return distinct(input, reuse -> reuse ? Seen.borrow(expectedEntries) : new Seen<>(expectedEntries));
    }

    public static <T> Stream<T> distinct(Stream<T> input, IdentityRecipePrefix<T> prefix) {
        // The prefix filter is used whether or not reuse was requested, so no borrowed Seen is
        // involved and release only clears the reference.
        return distinct(input, reuse -> prefix.newFilter());
    }

    public static <T> Stream<T> distinct(
        Stream<T> input,
        IdentityRecipePrefix.Cache<T> cache,
        List<T> recipes
    ) {
        // The cache is consulted when the terminal runs, not when distinct is called; a null entry
        // falls back to a Seen sized by the recipe count, e.g. 300 recipes give sets sized for
        // 300.
        return distinct(input, reuse -> {
            IdentityRecipePrefix<T> prefix = cache.get(recipes);
            return prefix == null
                ? reuse ? Seen.borrow(recipes.size()) : new Seen<>(recipes.size())
                : prefix.newFilter();
        });
    }

    /**
     * Null counts as identity-compared, matching addClassified, which puts null into the identity
     * set.
     */
    static boolean usesIdentityEquality(Object value) {
        return value == null || IDENTITY_EQUALITY.get(value.getClass());
    }

    /**
     * filter maps the reuse flag to the deduplicating predicate; it is only called on the compact
     * path of a terminal operation.
     */
    static <T> Stream<T> distinct(Stream<T> input, Function<Boolean, Predicate<T>> filter) {
        boolean parallel = input.isParallel();
        // Selection is added to the source once, so a predicate installed later still runs first
        // in every pipeline the caller builds on top.
        class Selection implements Predicate<T> {
            private Predicate<T> active;

            @Override
            public boolean test(T value) {
                // No active filter means every element passes.
                return active == null || active.test(value);
            }
        }
        Selection selection = new Selection();
        // anchor is the single underlying stream; every RecipeStream in the chain builds on it,
        // and parallel or sequential mode is applied to it only when a terminal runs.
        Stream<T> anchor = input.filter(selection);
        Root root = new Root(anchor, parallel);
        // Returns a borrowed Seen to its thread and clears the filter; it is run from toList and,
        // when FocusedPass.ENABLED, from collect.
        root.release = () -> {
            Predicate<T> previous = selection.active;
            if (previous instanceof Seen<?> seen) {
                seen.release();
            }
            selection.active = null;
        };
        // compact comes from claim: false keeps Stream.distinct with Selection passing everything,
        // true installs the stateful predicate and skips Stream.distinct entirely.
        return new RecipeStream<>(root, compact -> {
            if (!compact) {
                return anchor.distinct();
            }
            selection.active = filter.apply(root.reuse);
            return anchor;
        });
    }

    /**
     * State shared by every stage of one chain: the mode to apply, whether a terminal has run,
     * whether a limit below 512 was seen, whether the filter may borrow the per-thread Seen, and
     * the hook that returns it.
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
     * Each stage may be used once, like a JDK stream, and the pipeline function turns the compact
     * flag into the built stream only at terminal time.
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
            if (linked || root.consumed) {
                throw new IllegalStateException("stream has already been operated upon or closed");
            }
        }

        /**
         * Marks this stage used and returns a new stage whose pipeline applies operation after
         * this one's, so nothing is built until a terminal runs.
         */
        private <R> Stream<R> link(Function<Stream<T>, Stream<R>> operation) {
            checkOpen();
            linked = true;
            return new RecipeStream<>(root, compact -> operation.apply(pipeline.apply(compact)));
        }

        /**
         * Starts the one terminal allowed per chain. The compact path is taken only when requested
         * and the pipeline is sequential with no limit below 512, as Seen is unsynchronized; e.g.
         * forEach on a parallel stream still uses Stream.distinct.
         */
        private Stream<T> claim(boolean compact) {
            checkOpen();
            root.consumed = true;
            if (root.parallel) {
                // Apply the recorded parallel mode to the underlying stream before the terminal runs.
                root.anchor.parallel();
            } else {
                root.anchor.sequential();
            }
            return pipeline.apply(
                compact && !root.parallel && !root.smallLimit
            );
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
            // Primitive mappings leave the object pipeline, so they take the standard distinct
            // path.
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
            // Any limit below 512 anywhere in the chain, e.g. limit(10), makes the terminal use
            // Stream.distinct instead of the stateful filter; the flag stays set on the shared
            // Root.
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
            // forEach and the reducing terminals consume the whole stream, so they may take the
            // compact path.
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
            // checkOpen runs before reuse is set and outside the try, so a used stream fails
            // without borrowing or releasing the shared scratch.
            checkOpen();
            root.reuse = true;
            try {
                return claim(true).toList();
            } finally {
                // Runs even when the terminal throws, so the thread's scratch Seen is not left
                // busy.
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
            BinaryOperator<U> combiner
        ) {
            return claim(true).reduce(identity, accumulator, combiner);
        }

        @Override
        public <R> R collect(
            Supplier<R> supplier,
            BiConsumer<R, ? super T> accumulator,
            BiConsumer<R, R> combiner
        ) {
            // Without FocusedPass.ENABLED, reuse stays false, collect gets a fresh Seen and no
            // release is run.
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
            // Short-circuiting terminals, iterator and spliterator pass false, so they always use
            // Stream.distinct and never install the stateful filter.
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
            // Only records the mode without checkOpen; the last call before the terminal wins.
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
            // Handlers register on the anchor directly, so closing any stage of the chain runs
            // them.
            root.anchor.onClose(closeHandler);
            return this;
        }

        @Override
        public void close() {
            // Marks the whole chain consumed, so every stage then rejects further operations.
            root.consumed = true;
            root.anchor.close();
        }
    }

    /**
     * Stateful duplicate filter: test returns true only the first time a value is seen. Values
     * with identity equality go into an IdentityArraySet and others into a fastutil hash set, each
     * created lazily at the clamped expected size.
     */
    private static final class Seen<T> implements Predicate<T> {
        /**
         * One scratch Seen per thread, handed out by borrow so repeated toList and collect calls
         * can keep their sets.
         */
        private static final ThreadLocal<Seen<?>> SCRATCH = ThreadLocal.withInitial(
            () -> new Seen<>(8)
        );

        private T first;
        private T second;
        private T third;
        private T fourth;
        private int size;
        private int expectedEntries;
        /**
         * True while the scratch is lent out; borrow then hands a nested call on the same thread a
         * fresh Seen instead.
         */
        private boolean busy;
        private IdentityArraySet<T> identity;
        private ObjectOpenHashSet<T> structural;
        /**
         * Last classified class and its equality kind, so runs of one type skip the ClassValue
         * lookup.
         */
        private Class<?> previousClass;
        private boolean previousIdentity;

        private Seen(int expectedEntries) {
            // Clamps to 8..65,536; e.g. 0 becomes 8 and 100,000 becomes 65,536.
            this.expectedEntries = Math.min(65_536, Math.max(8, expectedEntries));
        }

        private static <T> Seen<T> borrow(int expectedEntries) {
            @SuppressWarnings("unchecked")
            Seen<T> scratch = (Seen<T>) SCRATCH.get();
            if (scratch.busy) {
                return new Seen<>(expectedEntries);
            }
            scratch.busy = true;
            // The scratch keeps its sets from the previous use, so this only changes the size of
            // sets created later.
            scratch.expectedEntries = Math.min(65_536, Math.max(8, expectedEntries));
            return scratch;
        }

        private void release() {
            // Resets the scratch for the next borrow. Sets sized for, or grown past, 4,096 entries
            // are dropped rather than cleared so the thread does not keep a large table.
            first = second = third = fourth = null;
            size = 0;
            previousClass = null;
            previousIdentity = false;
            if (identity != null) {
                if (expectedEntries > 4_096 || identity.size() > 4_096) {
                    identity = null;
                } else {
                    identity.clear();
                }
            }
            if (structural != null) {
                if (expectedEntries > 4_096 || structural.size() > 4_096) {
                    structural = null;
                } else {
                    structural.clear();
                }
            }
            busy = false;
        }

        @Override
        public boolean test(T value) {
            return add(value);
        }

        private boolean add(T value) {
            // Up to four values are kept inline; the fifth moves everything into the sets.
            if (size > 4) {
                // After the switch to sets, size stays at 5 and every value goes straight to them.
                return addClassified(value);
            }
            // Objects.equals handles null, so a null element is deduplicated like any other.
            if (size > 0 && Objects.equals(value, first)) {
                return false;
            }
            if (size > 1 && Objects.equals(value, second)) {
                return false;
            }
            if (size > 2 && Objects.equals(value, third)) {
                return false;
            }
            if (size > 3 && Objects.equals(value, fourth)) {
                return false;
            }
            // Trace with distinct a, b, c, d, e: a to d fill the inline slots as size goes to 4; e
            // reaches default with size 4, all five move into the sets, the slots are cleared and
            // size is 5.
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
            // null keeps byIdentity true, so it is stored in the IdentityArraySet.
            boolean byIdentity = true;
            if (value != null) {
                Class<?> type = value.getClass();
                if (type != previousClass) {
                    previousIdentity = IDENTITY_EQUALITY.get(type);
                    previousClass = type;
                }
                byIdentity = previousIdentity;
            }
            // A value whose class overrides equals goes to the hash set, so equal but distinct
            // objects are treated as duplicates there.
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
