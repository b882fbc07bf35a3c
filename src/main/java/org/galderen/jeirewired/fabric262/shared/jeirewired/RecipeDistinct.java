/*
 * Deduplicates recipe streams through a Stream wrapper that waits until a terminal operation runs
 * before it picks a strategy. Every public distinct overload ends in the Function-taking one. That
 * overload inserts a switchable filter stage into the input and returns a RecipeStream, whose
 * intermediate calls are only recorded as composed functions over a shared Root. On a terminal
 * call, claim either switches on a stateful predicate such as Seen or builds Stream.distinct
 * instead. toList, and collect when FocusedPass.ENABLED, borrow a per-thread Seen and hand it back
 * afterwards.
 */
package org.galderen.jeirewired.fabric262.shared.jeirewired;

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
     * Caches, per class, whether its public equals(Object) is the one declared by Object, meaning
     * instances compare by reference. Any reflective or linkage failure answers false, which sends
     * that class to the equals/hashCode set.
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

    private RecipeDistinct() {
    }

    /**
     * Passing 0 expected entries leaves Seen at its minimum capacity of 8.
     */
    public static <T> Stream<T> distinct(Stream<T> input) {
        return distinct(input, 0);
    }

    public static <T> Stream<T> distinct(Stream<T> input, int expectedEntries) {
        // The Boolean given to the factory is Root.reuse. It is true only for toList and for
        // collect with FocusedPass.ENABLED, where the thread's scratch Seen is borrowed and
        // released after the terminal call; otherwise a fresh Seen is built.
        return distinct(input, reuse -> reuse
            ? Seen.borrow(expectedEntries)
            : new Seen<>(expectedEntries));
    }

    public static <T> Stream<T> distinct(Stream<T> input, IdentityRecipePrefix<T> prefix) {
        // The reuse flag is ignored here, so each compact run gets a new filter from the prefix.
        return distinct(input, reuse -> prefix.newFilter());
    }

    public static <T> Stream<T> distinct(Stream<T> input, IdentityRecipePrefix.Cache<T> cache, List<T> recipes) {
        return distinct(input, reuse -> {
            // The cache lookup runs when a terminal operation claims the stream, not when distinct
            // is called. A null result falls back to a Seen sized to the recipe list: 20 recipes
            // give 20, and 3 recipes give the minimum of 8.
            IdentityRecipePrefix<T> prefix = cache.get(recipes);
            return prefix == null
                ? (reuse ? Seen.borrow(recipes.size()) : new Seen<T>(recipes.size()))
                : prefix.newFilter();
        });
    }

    /**
     * Null counts as identity-equal, which matches how Seen.addClassified sends null to its
     * identity set.
     */
    static boolean usesIdentityEquality(Object value) {
        return value == null || IDENTITY_EQUALITY.get(value.getClass());
    }

    static <T> Stream<T> distinct(Stream<T> input, Function<Boolean, Predicate<T>> filter) {
        boolean parallel = input.isParallel();
        // Pass-through stage placed in the input pipeline up front. While active is null every
        // element passes; a compact terminal run sets it to the dedup predicate, so no filter
        // stage has to be added after the pipeline is built.
        final class Selection implements Predicate<T> {
            private Predicate<T> active;

            @Override
            public boolean test(T value) {
                return active == null || active.test(value);
            }
        }
        Selection selection = new Selection();
        Stream<T> anchor = input.filter(selection);
        Root root = new Root(anchor, parallel);
        // Runs after the reuse terminals. It resets a Seen, which for the scratch instance also
        // clears its busy mark, and then unhooks the predicate; a prefix filter is only unhooked.
        root.release = () -> {
            Predicate current = selection.active;
            if (current instanceof Seen<?> seen) {
                seen.release();
            }
            selection.active = null;
        };
        return new RecipeStream<>(root, compact -> {
            // Non-compact runs deduplicate with Stream.distinct over the pass-through filter,
            // whose active predicate stays null.
            if (!compact) {
                return anchor.distinct();
            }
            // The predicate is created here, once per stream, after the terminal has already set
            // root.reuse.
            selection.active = filter.apply(root.reuse);
            return anchor;
        });
    }

    /**
     * State shared by every wrapper in one chain: the real pipeline stage, the requested parallel
     * mode, whether a terminal or close has run, whether a limit below 512 was added, whether the
     * scratch Seen may be borrowed, and the cleanup hook.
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
     * Each intermediate call wraps the previous pipeline function in a new RecipeStream. Nothing
     * touches the real stream until a terminal call goes through claim, which builds the recorded
     * chain on the anchor.
     */
    private static final class RecipeStream<T> implements Stream<T> {
        private final Root root;
        private final Function<Boolean, Stream<T>> pipeline;
        private boolean linked;

        private RecipeStream(Root root, Function<Boolean, Stream<T>> pipeline) {
            this.root = root;
            this.pipeline = pipeline;
        }

        /**
         * A wrapper may be linked once and a chain consumed once, matching the single-use rule of
         * java.util.stream.
         */
        private void checkOpen() {
            if (linked || root.consumed) {
                throw new IllegalStateException("stream has already been operated upon or closed");
            }
        }

        private <R> Stream<R> link(Function<Stream<T>, Stream<R>> operation) {
            checkOpen();
            linked = true;
            // The root function is applied first, then each recorded operation in call order, so
            // filter(p) then map(f) builds anchor.filter(p).map(f).
            return new RecipeStream<>(root, compact -> operation.apply(pipeline.apply(compact)));
        }

        /**
         * Marks the chain consumed and pushes the recorded parallel mode onto the anchor, which in
         * java.util.stream sets the mode for the whole pipeline. Compact dedup is used only if the
         * terminal asks for it, the run is sequential and no limit below 512 was added; Seen's
         * fields are unsynchronized, so parallel runs use Stream.distinct.
         */
        private Stream<T> claim(boolean compact) {
            checkOpen();
            root.consumed = true;
            if (root.parallel) {
                root.anchor.parallel();
            } else {
                root.anchor.sequential();
            }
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
            // The primitive mapping, match, find, iterator and spliterator terminals all claim
            // with compact false, so they always use Stream.distinct.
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
            // A limit under 512 anywhere in the chain turns off compact dedup: limit(100) runs
            // Stream.distinct, while limit(512) leaves the choice to the other conditions.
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
            // Checked before the try, so a second terminal call fails before it touches root.reuse
            // or runs the cleanup hook.
            checkOpen();
            root.reuse = true;
            try {
                return claim(true).toList();
            } finally {
                // Returns the borrowed scratch Seen even if the pipeline throws. Without this the
                // thread's scratch would stay busy and every later borrow on that thread would
                // allocate a new Seen.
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
            // When FocusedPass.ENABLED is false, collect leaves reuse off, so its compact run
            // builds a fresh Seen.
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
            // This is only recorded; claim applies it to the anchor, so whichever of sequential or
            // parallel is called last before the terminal wins.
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
            // Handlers are registered directly on the anchor, so they run when the underlying
            // pipeline closes.
            root.anchor.onClose(closeHandler);
            return this;
        }

        @Override
        public void close() {
            // Closing also marks the chain consumed, so any later terminal on this wrapper or on a
            // linked one throws.
            root.consumed = true;
            root.anchor.close();
        }
    }

    /**
     * Stateful predicate that passes each value only the first time it appears. Up to four values
     * are held in fields and compared with Objects.equals; the fifth distinct value moves all five
     * into sets split by equality kind.
     */
    private static final class Seen<T> implements Predicate<T> {

        /**
         * Per-thread scratch instance handed out by borrow; busy marks it as taken until release.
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
        /**
         * One-entry cache in front of IDENTITY_EQUALITY, so a run of values of the same class
         * needs only one lookup.
         */
        private Class<?> previousClass;
        private boolean previousIdentity;

        private Seen(int expectedEntries) {
            // Clamped to the range 8 to 65,536: 0 gives 8 and 100,000 gives 65,536. The result is
            // the initial capacity of both sets.
            this.expectedEntries = Math.min(65_536, Math.max(8, expectedEntries));
        }

        private static <T> Seen<T> borrow(int expectedEntries) {
            Seen<T> scratch = (Seen<T>) SCRATCH.get();
            // The scratch is already lent on this thread, as when one dedup run happens inside
            // another, so a private Seen is returned instead.
            if (scratch.busy) {
                return new Seen<>(expectedEntries);
            }
            scratch.busy = true;
            scratch.expectedEntries = Math.min(65_536, Math.max(8, expectedEntries));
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
                // A set tied to more than 4,096 entries, expected or actual, is dropped rather
                // than cleared. For example, 5,000 expected drops it, while 100 expected with 300
                // added clears it for reuse.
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
            // After the migration, size stays at 5 and only the sets are consulted.
            if (size > 4) {
                return addClassified(value);
            }
            if (size > 0 && Objects.equals(value, first)
                || size > 1 && Objects.equals(value, second)
                || size > 2 && Objects.equals(value, third)
                || size > 3 && Objects.equals(value, fourth)) {
                return false;
            }

            // size++ yields the old size, so the default branch runs only when size is 4 and a
            // fifth value matched none of the four. Their add results are ignored because the five
            // are already known distinct, and size becomes 5.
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
                    fourth = null;
                    third = null;
                    second = null;
                    first = null;
                }
            }
            return true;
        }

        private boolean addClassified(T value) {
            // A null value keeps byIdentity true and goes to the identity set.
            boolean byIdentity = true;
            if (value != null) {
                Class<?> type = value.getClass();
                if (type != previousClass) {
                    previousIdentity = IDENTITY_EQUALITY.get(type);
                    previousClass = type;
                }
                byIdentity = previousIdentity;
            }
            // Classes whose equals is Object's go to IdentityArraySet, and all others to a
            // fastutil open-hash set that uses equals and hashCode. Values of mixed classes can
            // fill both sets; each set is created on first use with expectedEntries capacity.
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
