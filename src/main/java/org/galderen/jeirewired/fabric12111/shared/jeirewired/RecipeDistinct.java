/*
 * Wraps a stream so that distinct() can be done by a cheaper filter when the pipeline is
 * sequential and drained by a full terminal operation. The given stream gets one filter stage, the
 * anchor, whose predicate is swapped in only when the terminal runs. Intermediate operations on
 * the returned RecipeStream are only recorded as functions and replayed onto the anchor at that
 * point. Sequential, unlimited, full-drain terminals install a Seen set or a prefix filter.
 * Parallel runs, limits below 512, short-circuiting terminals, iterators and primitive maps fall
 * back to the JDK distinct(). Root holds the state that all stages of one pipeline share.
 */
package org.galderen.jeirewired.fabric12111.shared.jeirewired;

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
     * Per class, true when the public equals(Object) it resolves to is Object's own, so instances
     * are equal only to themselves; any reflection failure answers false, which sends the type to
     * the hash-based set.
     */
    private static final ClassValue<Boolean> IDENTITY_EQUALITY = new ClassValue<>() {
        @Override
        protected Boolean computeValue(Class<?> type) {
            try {
                return type.getMethod("equals", Object.class).getDeclaringClass() == Object.class;
            } catch (ReflectiveOperationException | SecurityException | LinkageError ignored) {
                return false;
            }
        }
    };

    private RecipeDistinct() {}

    public static <T> Stream<T> distinct(Stream<T> input) {
        return distinct(input, 0);
    }

    public static <T> Stream<T> distinct(Stream<T> input, int expectedEntries) {
        // With reuse set (toList, or collect when FocusedPass.ENABLED) the thread's scratch Seen
        // is borrowed and released after the terminal; otherwise each run gets a fresh one.
        return distinct(input, reuse -> reuse ? Seen.borrow(expectedEntries) : new Seen<>(expectedEntries));
    }

    public static <T> Stream<T> distinct(Stream<T> input, IdentityRecipePrefix<T> prefix) {
        return distinct(input, reuse -> prefix.newFilter());
    }

    public static <T> Stream<T> distinct(
        Stream<T> input,
        IdentityRecipePrefix.Cache<T> cache,
        List<T> recipes
    ) {
        return distinct(input, reuse -> {
            // When the cache has no prefix for these recipes, this falls back to a Seen sized by
            // the recipe count; otherwise the prefix's own filter is used.
            IdentityRecipePrefix<T> prefix = cache.get(recipes);
            return prefix == null
                ? (reuse ? Seen.borrow(recipes.size()) : new Seen<>(recipes.size()))
                : prefix.newFilter();
        });
    }

    static boolean usesIdentityEquality(Object value) {
        // null counts as identity-equal, matching how Seen files null values.
        return value == null || IDENTITY_EQUALITY.get(value.getClass());
    }

    /**
     * Core wrapper, where filter maps the reuse flag to the predicate that drops duplicates. The
     * input's parallel mode is read now because later parallel()/sequential() calls on the wrapper
     * only go into Root and are applied to the anchor at the terminal.
     */
    static <T> Stream<T> distinct(
        Stream<T> input,
        Function<Boolean, Predicate<T>> filter
    ) {
        boolean parallel = input.isParallel();

        // Pass-through predicate placed in the anchor; with active null every value passes, so the
        // same anchor serves both the JDK distinct() path and the installed-filter path.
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
        // Returns a borrowed Seen to its thread-local slot and clears the predicate, so the anchor
        // holds no reference to it after the terminal.
        root.release = () -> {
            Predicate<T> previous = selection.active;
            if (previous instanceof Seen<?> seen) {
                seen.release();
            }
            selection.active = null;
        };

        return new RecipeStream<>(root, compact -> {
            // Non-compact runs use the JDK distinct() on the anchor and leave the selection
            // inactive.
            if (!compact) {
                return anchor.distinct();
            }
            // The filter is built at terminal time, after toList or collect may have set
            // root.reuse.
            selection.active = filter.apply(root.reuse);
            return anchor;
        });
    }

    /**
     * State shared by every RecipeStream stage of one pipeline: the anchor, the requested parallel
     * mode, whether a terminal or close already ran, whether a small limit was seen, whether the
     * terminal permits a borrowed Seen, and the release hook.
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
     * A stage records its operations as a function from the compact flag to a real stream, and
     * nothing touches the anchor until a terminal calls claim. linked marks a stage that has
     * already been extended, so each stage can be used once, like a JDK stream.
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
         * Builds the next stage by composing the operation after this stage's pipeline; e.g.
         * filter then map yields compact -> pipeline(compact).filter(p).map(m).
         */
        private <R> Stream<R> link(Function<Stream<T>, Stream<R>> operation) {
            checkOpen();
            linked = true;
            return new RecipeStream<>(root, compact -> operation.apply(pipeline.apply(compact)));
        }

        /**
         * Marks the pipeline consumed, applies the last parallel/sequential request to the anchor,
         * then builds the real stream. compact is honoured only for a sequential pipeline with no
         * limit below 512; e.g. claim(true) after limit(10) still uses JDK distinct().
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

        @Override public Stream<T> filter(Predicate<? super T> predicate) {
            Objects.requireNonNull(predicate);
            return link(stream -> stream.filter(predicate));
        }

        @Override public <R> Stream<R> map(Function<? super T, ? extends R> mapper) {
            Objects.requireNonNull(mapper);
            return link(stream -> stream.map(mapper));
        }

        /**
         * Primitive mappings end the wrapper: the pipeline is built now with JDK distinct(), and
         * the returned primitive stream is a plain JDK one.
         */
        @Override public IntStream mapToInt(ToIntFunction<? super T> mapper) {
            return claim(false).mapToInt(mapper);
        }

        @Override public LongStream mapToLong(ToLongFunction<? super T> mapper) {
            return claim(false).mapToLong(mapper);
        }

        @Override public DoubleStream mapToDouble(ToDoubleFunction<? super T> mapper) {
            return claim(false).mapToDouble(mapper);
        }

        @Override public <R> Stream<R> flatMap(Function<? super T, ? extends Stream<? extends R>> mapper) {
            Objects.requireNonNull(mapper);
            return link(stream -> stream.flatMap(mapper));
        }

        @Override public IntStream flatMapToInt(Function<? super T, ? extends IntStream> mapper) {
            return claim(false).flatMapToInt(mapper);
        }

        @Override public LongStream flatMapToLong(Function<? super T, ? extends LongStream> mapper) {
            return claim(false).flatMapToLong(mapper);
        }

        @Override public DoubleStream flatMapToDouble(Function<? super T, ? extends DoubleStream> mapper) {
            return claim(false).flatMapToDouble(mapper);
        }

        @Override public Stream<T> distinct() {
            return link(Stream::distinct);
        }

        @Override public Stream<T> sorted() {
            return link(Stream::sorted);
        }

        @Override public Stream<T> sorted(Comparator<? super T> comparator) {
            Objects.requireNonNull(comparator);
            return link(stream -> stream.sorted(comparator));
        }

        @Override public Stream<T> peek(Consumer<? super T> action) {
            Objects.requireNonNull(action);
            return link(stream -> stream.peek(action));
        }

        @Override public Stream<T> limit(long size) {
            if (size < 0) {
                throw new IllegalArgumentException(Long.toString(size));
            }
            // The flag is set on the shared Root, so it affects the whole pipeline, including
            // stages built earlier in the chain.
            if (size < 512) {
                root.smallLimit = true;
            }
            return link(stream -> stream.limit(size));
        }

        @Override public Stream<T> skip(long count) {
            if (count < 0) {
                throw new IllegalArgumentException(Long.toString(count));
            }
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

        @Override public void forEach(Consumer<? super T> action) {
            // Full-drain terminals ask for compact; claim decides whether the filter is actually
            // used.
            claim(true).forEach(action);
        }

        @Override public void forEachOrdered(Consumer<? super T> action) {
            claim(true).forEachOrdered(action);
        }

        @Override public Object[] toArray() {
            return claim(true).toArray();
        }

        @Override public <A> A[] toArray(IntFunction<A[]> generator) {
            return claim(true).toArray(generator);
        }

        @Override public List<T> toList() {
            // checkOpen comes before reuse is set so a closed pipeline fails untouched; reuse lets
            // the filter borrow the thread's scratch Seen, and the finally block returns it even
            // if the terminal throws.
            checkOpen();
            root.reuse = true;
            try {
                return claim(true).toList();
            } finally {
                root.release.run();
            }
        }

        @Override public T reduce(T identity, BinaryOperator<T> accumulator) {
            return claim(true).reduce(identity, accumulator);
        }

        @Override public Optional<T> reduce(BinaryOperator<T> accumulator) {
            return claim(true).reduce(accumulator);
        }

        @Override public <U> U reduce(U identity, BiFunction<U, ? super T, U> accumulator, BinaryOperator<U> combiner) {
            return claim(true).reduce(identity, accumulator, combiner);
        }

        @Override public <R> R collect(Supplier<R> supplier, BiConsumer<R, ? super T> accumulator, BiConsumer<R, R> combiner) {
            // Without FocusedPass.ENABLED, collect runs like the other full-drain terminals:
            // compact, but with a fresh Seen and no release.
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

        @Override public <R, A> R collect(Collector<? super T, A, R> collector) {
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

        @Override public Optional<T> min(Comparator<? super T> comparator) {
            return claim(true).min(comparator);
        }

        @Override public Optional<T> max(Comparator<? super T> comparator) {
            return claim(true).max(comparator);
        }

        @Override public long count() {
            return claim(true).count();
        }

        /**
         * Short-circuiting terminals use JDK distinct().
         */
        @Override public boolean anyMatch(Predicate<? super T> predicate) {
            return claim(false).anyMatch(predicate);
        }

        @Override public boolean allMatch(Predicate<? super T> predicate) {
            return claim(false).allMatch(predicate);
        }

        @Override public boolean noneMatch(Predicate<? super T> predicate) {
            return claim(false).noneMatch(predicate);
        }

        @Override public Optional<T> findFirst() {
            return claim(false).findFirst();
        }

        @Override public Optional<T> findAny() {
            return claim(false).findAny();
        }

        /**
         * Also built with JDK distinct(); the caller may pull elements after this method returns.
         */
        @Override public Iterator<T> iterator() {
            return claim(false).iterator();
        }

        @Override public Spliterator<T> spliterator() {
            return claim(false).spliterator();
        }

        @Override public boolean isParallel() {
            return root.parallel;
        }

        /**
         * Only records the mode, which claim applies to the anchor; it returns this rather than a
         * new stage, so the stage is not used up.
         */
        @Override public Stream<T> sequential() {
            root.parallel = false;
            return this;
        }

        @Override public Stream<T> parallel() {
            root.parallel = true;
            return this;
        }

        @Override public Stream<T> unordered() {
            return link(BaseStream::unordered);
        }

        /**
         * Handlers go straight to the anchor, so closing any stage runs them.
         */
        @Override public Stream<T> onClose(Runnable closeHandler) {
            checkOpen();
            root.anchor.onClose(closeHandler);
            return this;
        }

        /**
         * Marks the pipeline consumed, so any later operation on any stage throws.
         */
        @Override public void close() {
            root.consumed = true;
            root.anchor.close();
        }
    }

    /**
     * Duplicate filter where test returns true the first time a value is seen. The first four
     * distinct values sit in fields and are compared with Objects.equals. The fifth moves all five
     * into sets chosen by each value's class: IdentityArraySet for null or classes with Object's
     * equals, ObjectOpenHashSet otherwise.
     */
    private static final class Seen<T> implements Predicate<T> {
        /**
         * One scratch instance per thread; busy guards against a nested borrow on the same thread,
         * which gets a fresh Seen instead.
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

        private Seen(int expectedEntries) {
            // Capacity hint clamped to 8..65536; e.g. 0 becomes 8 and 100000 becomes 65536.
            this.expectedEntries = Math.min(65536, Math.max(8, expectedEntries));
        }

        private static <T> Seen<T> borrow(int expectedEntries) {
            @SuppressWarnings("unchecked")
            Seen<T> scratch = (Seen<T>) SCRATCH.get();
            if (scratch.busy) {
                return new Seen<>(expectedEntries);
            }
            scratch.busy = true;
            scratch.expectedEntries = Math.min(65536, Math.max(8, expectedEntries));
            return scratch;
        }

        private void release() {
            first = second = third = fourth = null;
            size = 0;
            previousClass = null;
            previousIdentity = false;
            if (identity != null) {
                // Sets holding or sized for more than 4096 entries are dropped rather than
                // cleared, so the thread-local does not keep a large table; smaller ones are
                // cleared and kept for the next borrow.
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
        public boolean test(T value) {
            return add(value);
        }

        private boolean add(T value) {
            // size stops at 5 once the values have moved to the sets, and from then on the fields
            // are null.
            if (size > 4) {
                return addClassified(value);
            }
            if ((size > 0 && Objects.equals(value, first))
                || (size > 1 && Objects.equals(value, second))
                || (size > 2 && Objects.equals(value, third))
                || (size > 3 && Objects.equals(value, fourth))) {
                return false;
            }
            // size++ picks the slot; at size 4 the default branch promotes the four stored values
            // plus the new one, leaving size at 5.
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
                // Caches the class from the last call, so runs of one type skip the ClassValue
                // lookup.
                if (type != previousClass) {
                    previousIdentity = IDENTITY_EQUALITY.get(type);
                    previousClass = type;
                }
                byIdentity = previousIdentity;
            }

            // Values are compared only within their own set, so one whose class uses Object's
            // equals is checked by identity against other such values.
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
