/*
 * Provides a drop-in replacement for Stream.distinct that picks its deduplication strategy only
 * when a terminal operation runs. distinct wraps the source in a filter whose predicate starts
 * empty. RecipeStream records later intermediate operations as composed functions over that anchor
 * instead of applying them. When a terminal operation claims the stream, a sequential run with no
 * small limit installs a compact predicate (a Seen or a prefix filter) into the anchor's filter;
 * otherwise the chain is rebuilt on anchor.distinct(). toList, and collect when
 * FocusedPass.ENABLED is set, borrow a per-thread Seen and hand it back afterwards through
 * Root.release.
 */
package org.galderen.jeirewired.forge1211.shared.jeirewired;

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
     * Caches per class whether its public equals(Object) is the one declared by Object, which
     * makes equality mean identity. Any reflection or linkage failure yields false, which sends
     * that class's values to the equals-based set.
     */
    private static final ClassValue<Boolean> IDENTITY_EQUALITY = new ClassValue<>() {
        @Override
        protected Boolean computeValue(Class<?> type) {
            try {
                return type.getMethod("equals", Object.class).getDeclaringClass() == Object.class;
            } catch (ReflectiveOperationException | SecurityException | LinkageError exception) {
                return Boolean.FALSE;
            }
        }
    };

    private RecipeDistinct() {
    }

    /**
     * Passes zero expected entries, which Seen clamps up to 8.
     */
    public static <T> Stream<T> distinct(Stream<T> input) {
        return distinct(input, 0);
    }

    /**
     * On the compact path the factory borrows the thread's scratch Seen when the terminal
     * operation will release it (reuse true), and otherwise builds a fresh Seen sized by
     * expectedEntries.
     */
    public static <T> Stream<T> distinct(Stream<T> input, int expectedEntries) {
        return distinct(input, reuse -> reuse ? Seen.borrow(expectedEntries) : new Seen<>(expectedEntries));
    }

    /**
     * The reuse flag is ignored here; Root.release only acts on the installed predicate if it is a
     * Seen.
     */
    public static <T> Stream<T> distinct(Stream<T> input, IdentityRecipePrefix<T> prefix) {
        return distinct(input, reuse -> prefix.newFilter());
    }

    /**
     * The prefix is looked up at terminal time, not when the stream is built. A null from
     * cache.get falls back to a Seen sized by recipes.size(), borrowed or new according to reuse.
     */
    public static <T> Stream<T> distinct(Stream<T> input, IdentityRecipePrefix.Cache<T> cache, List<T> recipes) {
        return distinct(input, reuse -> {
            IdentityRecipePrefix<T> prefix = cache.get(recipes);
            return prefix == null
                    ? reuse ? Seen.borrow(recipes.size()) : new Seen<>(recipes.size())
                    : prefix.newFilter();
        });
    }

    /**
     * null counts as identity-equal, matching how Seen.addClassified routes nulls to the identity
     * set.
     */
    static boolean usesIdentityEquality(Object value) {
        return value == null || IDENTITY_EQUALITY.get(value.getClass());
    }

    static <T> Stream<T> distinct(Stream<T> input, Function<Boolean, Predicate<T>> filter) {
        // Read from the source before wrapping so the returned stream starts in the same mode;
        // claim later applies whatever mode is current.
        boolean parallel = input.isParallel();
        // Passes every element while active is null, so the anchor filter does nothing on the
        // non-compact path and until a compact predicate is installed at terminal time.
        class Selection implements Predicate<T> {
            private Predicate<T> active;

            @Override
            public boolean test(T value) {
                return active == null || active.test(value);
            }
        }

        Selection selection = new Selection();
        // Built once up front, and every later pipeline applies its operations on top of this one
        // stream. It can be consumed only once, which the shared consumed flag guards.
        Stream<T> anchor = input.filter(selection);
        Root root = new Root(anchor, parallel);
        // Releases a Seen (returning a borrowed one to its thread) and empties the slot. For a
        // non-compact run active is already null and this does nothing.
        root.release = () -> {
            Predicate<T> current = selection.active;
            if (current instanceof Seen<?> seen) {
                seen.release();
            }
            selection.active = null;
        };
        // compact false rebuilds the chain on the library's distinct. compact true installs the
        // predicate and returns the anchor, so deduplication happens inside the anchor filter,
        // ahead of any linked operations.
        return new RecipeStream<>(root, compact -> {
            if (!compact) {
                return anchor.distinct();
            }

            selection.active = filter.apply(root.reuse);
            return anchor;
        });
    }

    /**
     * State shared by every RecipeStream of one chain, so a mode change, limit or terminal call on
     * any link affects how the whole chain runs.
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
     * Each intermediate call returns a new RecipeStream whose pipeline wraps the previous one and
     * marks the old link as used. Nothing touches the real stream until claim.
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
         * Mirrors the library's single-use rule: a link that has already been extended throws, and
         * so does any link after the chain's terminal call.
         */
        private void checkOpen() {
            if (linked || root.consumed) {
                throw new IllegalStateException("stream has already been operated upon or closed");
            }
        }

        /**
         * Example: s.filter(p).map(m) yields a pipeline that applies m on top of filter p on top
         * of the base pipeline(compact).
         */
        private <R> Stream<R> link(Function<Stream<T>, Stream<R>> operation) {
            checkOpen();
            linked = true;
            return new RecipeStream<>(root, compact -> operation.apply(pipeline.apply(compact)));
        }

        /**
         * The recorded mode is applied to the anchor here, because sequential and parallel only
         * set the flag. Compact dedup is used only if the caller asks for it and the run is
         * sequential with no small limit. Seen keeps unsynchronized state, so parallel runs use
         * the library's distinct.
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
            // Primitive-mapping terminals pass compact false and so run on the library's distinct.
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
            // Sets a flag on the shared Root before linking. Any limit under 512, such as
            // limit(10), makes the whole chain use the library's distinct at the terminal call.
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
            // Non-short-circuiting terminals request compact dedup. reuse stays false here, so the
            // factory builds a fresh Seen rather than borrowing the thread-local one.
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
            // Checking before setting reuse keeps a second call on a consumed stream from changing
            // the shared flag. The finally block returns the borrowed Seen even if toList throws.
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
            // With FocusedPass.ENABLED unset, collect behaves like forEach and builds a fresh
            // Seen; otherwise it borrows and releases like toList.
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
            // Short-circuiting operations also take the non-compact path.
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
            // Only records the mode; claim applies it to the anchor, so the last call before the
            // terminal wins.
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
            // Handlers go to the anchor, so closing any link in the chain runs them.
            root.anchor.onClose(closeHandler);
            return this;
        }

        @Override
        public void close() {
            // Marks the chain consumed, so later calls on any link throw.
            root.consumed = true;
            root.anchor.close();
        }
    }

    /**
     * Predicate that returns true the first time a value is seen and false for repeats. Up to four
     * distinct values live in fields compared with Objects.equals. The fifth moves all five into
     * sets chosen per class: the identity set for classes using Object's equals, and a fastutil
     * ObjectOpenHashSet otherwise.
     */
    private static final class Seen<T> implements Predicate<T> {
        /**
         * One scratch instance per thread, handed out by borrow while busy is false.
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
            // Clamps the sizing hint to 8..65,536; for example, 0 becomes 8 and 100,000 becomes
            // 65,536.
            this.expectedEntries = Math.min(65_536, Math.max(8, expectedEntries));
        }

        @SuppressWarnings("unchecked")
        private static <T> Seen<T> borrow(int expectedEntries) {
            Seen<T> scratch = (Seen<T>) SCRATCH.get();
            // A nested borrow on the same thread, such as a toList run inside another's callback,
            // gets a fresh instance instead of sharing the busy one.
            if (scratch.busy) {
                return new Seen<>(expectedEntries);
            }

            scratch.busy = true;
            scratch.expectedEntries = Math.min(65_536, Math.max(8, expectedEntries));
            return scratch;
        }

        /**
         * Resets state for the next borrow. Sets are kept and cleared only when both the hint and
         * the actual size are at most 4,096, so the thread-local never keeps a large set alive.
         */
        private void release() {
            fourth = null;
            third = null;
            second = null;
            first = null;
            size = 0;
            previousClass = null;
            previousIdentity = false;

            if (identity != null) {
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

            busy = false;
        }

        @Override
        public boolean test(T value) {
            return add(value);
        }

        private boolean add(T value) {
            // A size of 5 or more means the inline fields are empty and all values are in the
            // sets.
            if (size > 4) {
                return addClassified(value);
            }

            if (size > 0 && Objects.equals(value, first)
                    || size > 1 && Objects.equals(value, second)
                    || size > 2 && Objects.equals(value, third)
                    || size > 3 && Objects.equals(value, fourth)) {
                return false;
            }

            // When size was 4, the fifth distinct value reaches default: the four inline values
            // and the new one go to the sets, the fields are nulled, and size becomes 5.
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
            boolean byIdentity = true;

            if (value != null) {
                Class<?> type = value.getClass();
                // Caches the last class's answer, so runs of the same type skip the ClassValue
                // lookup.
                if (type != previousClass) {
                    previousIdentity = IDENTITY_EQUALITY.get(type);
                    previousClass = type;
                }
                byIdentity = previousIdentity;
            }

            // Nulls and classes with Object's equals go to the identity set; each set is created
            // lazily with the sizing hint.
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
