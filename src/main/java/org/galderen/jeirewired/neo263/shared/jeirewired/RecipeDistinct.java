/*
 * Deduplicates a stream through a lazy Stream wrapper that records intermediate operations and
 * builds the JDK pipeline only when a terminal operation claims it. At claim time it picks either
 * the JDK distinct() or a stateful first-occurrence predicate placed directly after the source, so
 * later operations see the same elements either way. The predicate is used only for sequential
 * chains with no limit under 512 whose terminal call passes true to claim. toList, and collect
 * when FocusedPass.ENABLED is set, borrow a per-thread Seen and reset it afterwards. All wrappers
 * of one chain share a Root.
 */
package org.galderen.jeirewired.neo263.shared.jeirewired;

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
     * Caches per class whether its public equals(Object) is the one declared by Object, meaning
     * plain reference comparison; Seen uses this to choose between an identity set and a hash set.
     */
    private static final ClassValue<Boolean> IDENTITY_EQUALITY = new ClassValue<>() {
        @Override
        protected Boolean computeValue(Class<?> type) {
            try {
                return type.getMethod("equals", Object.class).getDeclaringClass() == Object.class;
            } catch (ReflectiveOperationException | SecurityException | LinkageError ex) {
                // If reflection fails, the class is treated as overriding equals, so its values go
                // to the equals/hashCode set.
                return false;
            }
        }
    };

    private RecipeDistinct() {
    }

    public static <T> Stream<T> distinct(Stream<T> stream) {
        // An expected count of 0 is clamped by Seen to its minimum of 8.
        return distinct(stream, 0);
    }

    public static <T> Stream<T> distinct(Stream<T> stream, int expectedCount) {
        // The factory receives root.reuse: true borrows the thread's scratch Seen, which is
        // released after the terminal call; false allocates a fresh Seen.
        return distinct(stream, reuse -> reuse ? Seen.borrow(expectedCount) : new Seen<>(expectedCount));
    }

    public static <T> Stream<T> distinct(Stream<T> stream, IdentityRecipePrefix<T> prefix) {
        // The prefix supplies a new filter on each run whatever the reuse flag; release resets
        // only Seen instances, so this filter is just dropped.
        return distinct(stream, reuse -> prefix.newFilter());
    }

    public static <T> Stream<T> distinct(Stream<T> stream, IdentityRecipePrefix.Cache<T> prefixes, List<T> entries) {
        return distinct(stream, reuse -> {
            // The cache lookup runs inside the factory, so it happens when a terminal operation
            // claims the stream, not when distinct is called; with no cached prefix, a Seen sized
            // to entries.size() is used.
            IdentityRecipePrefix<T> prefix = prefixes.get(entries);
            return prefix == null ? reuse ? Seen.borrow(entries.size()) : new Seen<>(entries.size())
                    : prefix.newFilter();
        });
    }

    /**
     * Null counts as identity-compared, matching how Seen routes null into the identity set.
     */
    static boolean usesIdentityEquality(Object value) {
        return value == null || IDENTITY_EQUALITY.get(value.getClass());
    }

    static <T> Stream<T> distinct(Stream<T> stream, Function<Boolean, Predicate<T>> filters) {
        boolean parallel = stream.isParallel();
        // Gate placed right after the source; with no active filter it passes everything, which is
        // its state whenever the JDK distinct() is chosen.
        class Selection implements Predicate<T> {
            private Predicate<T> active;

            @Override
            public boolean test(T value) {
                // Reads the field once so the null check and the call use the same filter.
                Predicate<T> filter = active;
                return filter == null || filter.test(value);
            }
        }
        var selection = new Selection();
        Stream<T> passthrough = stream.filter(selection);
        // passthrough is the base of every later JDK stage, so mode changes, close handlers and
        // close() are applied to it.
        var root = new Root(passthrough, parallel);
        // Resets a Seen so a borrowed scratch instance can be lent again, then detaches the filter
        // from the gate.
        root.release = () -> {
            Predicate<T> filter = selection.active;
            if (filter instanceof Seen<?> seen) {
                seen.release();
            }
            selection.active = null;
        };
        return new RecipeStream<>(root, reuse -> {
            if (!reuse) {
                return passthrough.distinct();
            }
            // Stateful path: the predicate drops repeats as the gate sees them; it keeps first
            // occurrences because claim reaches this path only for sequential streams.
            selection.active = filters.apply(root.reuse);
            return passthrough;
        });
    }

    /**
     * State shared by every wrapper derived from one distinct call; once consumed is set, all of
     * them reject further use.
     */
    private static final class Root {
        private final Stream<?> anchor;
        /**
         * Requested mode, applied to the anchor only at claim; sequential() and parallel() on a
         * wrapper just flip it.
         */
        private boolean parallel;
        private boolean consumed;
        private boolean smallLimit;
        /**
         * Set by toList and collect before claiming, so the filter factory borrows the per-thread
         * Seen.
         */
        private boolean reuse;
        private Runnable release;

        private Root(Stream<?> anchor, boolean parallel) {
            this.anchor = anchor;
            this.parallel = parallel;
        }
    }

    /**
     * Each intermediate call wraps the pipeline function with one more operation; a terminal call
     * replays the chain once on the anchor through claim.
     */
    private static final class RecipeStream<T> implements Stream<T> {
        private final Root root;
        private final Function<Boolean, Stream<T>> pipeline;
        /**
         * True once an operation was chained from this wrapper, mirroring the JDK rule that a
         * stage is used once.
         */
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

        private <R> Stream<R> link(Function<Stream<T>, Stream<R>> operation) {
            checkOpen();
            linked = true;
            return new RecipeStream<>(root, reuse -> operation.apply(pipeline.apply(reuse)));
        }

        /**
         * Marks the chain consumed and applies the stored mode before building the pipeline. The
         * stateful filter needs reuse, a sequential stream and no small limit; for example
         * limit(100) then toList() still gets JDK distinct().
         */
        private Stream<T> claim(boolean reuse) {
            checkOpen();
            root.consumed = true;
            if (root.parallel) {
                root.anchor.parallel();
            } else {
                root.anchor.sequential();
            }
            return pipeline.apply(reuse && !root.parallel && !root.smallLimit);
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

        /**
         * Primitive mappings claim at once and return a plain JDK stream deduplicated by
         * distinct(), so the wrapper is consumed here rather than at the terminal call.
         */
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
        public Stream<T> limit(long maxSize) {
            if (maxSize < 0L) {
                throw new IllegalArgumentException(Long.toString(maxSize));
            }
            // The flag stays set for the whole chain: limit(511) selects JDK distinct(),
            // limit(512) keeps the stateful filter.
            if (maxSize < 512L) {
                root.smallLimit = true;
            }
            return link(stream -> stream.limit(maxSize));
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
            // root.reuse stays false here, so an eligible run allocates a fresh Seen instead of
            // the per-thread one.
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
            // Checked before setting root.reuse and before the try, so a rejected call throws
            // without running release.
            checkOpen();
            root.reuse = true;
            try {
                return claim(true).toList();
            } finally {
                // Runs even if toList throws, so a borrowed scratch is handed back to its thread.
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
            // With FocusedPass.ENABLED false, collect behaves like forEach: a fresh Seen when
            // eligible, with no borrowing or release.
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
            // Matches, finds, iterator and spliterator pass false, so they run on JDK distinct().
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
            // Reports the requested mode, which can differ from the anchor's until the chain is
            // claimed.
            return root.parallel;
        }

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
            checkOpen();
            // Handlers are registered on the anchor, so close() on any wrapper runs them through
            // root.anchor.close().
            root.anchor.onClose(closeHandler);
            return this;
        }

        @Override
        public void close() {
            // Marks the chain consumed even if it was never claimed, so later operations on any
            // wrapper throw.
            root.consumed = true;
            root.anchor.close();
        }
    }

    /**
     * test returns true for a value not seen before and records it. Up to four values live in
     * fields compared with Objects.equals; from the fifth distinct value on, values move to an
     * identity set or an equals/hashCode set, depending on their class.
     */
    private static final class Seen<T> implements Predicate<T> {
        private static final ThreadLocal<Seen<?>> SCRATCH = ThreadLocal.withInitial(() -> new Seen<>(8));

        private T first;
        private T second;
        private T third;
        private T fourth;
        /**
         * Count of values held in the four fields, or 5 once they have moved into the sets.
         */
        private int size;
        private int expectedEntries;
        /**
         * True while the scratch instance is lent out; a nested borrow on the same thread then
         * gets a new Seen.
         */
        private boolean busy;
        private IdentityArraySet<T> identity;
        private ObjectOpenHashSet<T> structural;
        /**
         * One-entry cache of the last class's identity decision, so runs of one class skip the
         * ClassValue lookup.
         */
        private Class<?> previousClass;
        private boolean previousIdentity;

        private Seen(int expectedEntries) {
            // Clamped to 8..65536: 0 becomes 8 and 100000 becomes 65536; it sizes the sets when
            // they are first created.
            this.expectedEntries = Math.min(65_536, Math.max(8, expectedEntries));
        }

        private static <T> Seen<T> borrow(int expectedEntries) {
            @SuppressWarnings("unchecked")
            Seen<T> scratch = (Seen<T>) SCRATCH.get();
            if (scratch.busy) {
                return new Seen<>(expectedEntries);
            }
            scratch.busy = true;
            // Sets kept from an earlier borrow keep their old capacity; only sets created later
            // use this size.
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
                // Sets are kept for the next borrow only if both the expected size and the actual
                // size are at most 4096; larger ones are dropped so the thread does not keep big
                // tables.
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
            if (size > 4) {
                return addClassified(value);
            }
            // Only filled slots are compared, so the null placeholders in empty fields never match
            // a null value.
            if (size > 0 && Objects.equals(value, first) || size > 1 && Objects.equals(value, second)
                    || size > 2 && Objects.equals(value, third) || size > 3 && Objects.equals(value, fourth)) {
                return false;
            }
            // size++ picks the slot by the old count; at count 4, the fifth new value reaches
            // default and size becomes 5.
            switch (size++) {
                case 0 -> first = value;
                case 1 -> second = value;
                case 2 -> third = value;
                case 3 -> fourth = value;
                // Trace a, b, c, d, e: the first four fill the fields, then e moves all five into
                // the sets. The add results are ignored because each value was already checked
                // unequal to the earlier ones.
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
            // A null skips classification and, with byIdentity still true, goes to the identity
            // set.
            if (value != null) {
                Class<?> type = value.getClass();
                if (type != previousClass) {
                    previousIdentity = IDENTITY_EQUALITY.get(type);
                    previousClass = type;
                }
                byIdentity = previousIdentity;
            }
            // Classes using Object's equals go to IdentityArraySet; others go to fastutil's
            // ObjectOpenHashSet, keyed by equals and hashCode.
            if (byIdentity) {
                if (identity == null) {
                    // Each set is created lazily, sized from expectedEntries, so a run of one kind
                    // of class allocates only the set it needs.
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
