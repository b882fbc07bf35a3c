/*
 * Replaces Stream.distinct with a lazy wrapper that waits for a terminal operation and then
 * chooses how duplicates are removed. Each intermediate call on the returned RecipeStream only
 * composes a function over a shared Root. The terminal call marks the Root consumed, applies the
 * requested parallel mode to the anchor stream and builds the real chain. For sequential terminals
 * such as forEach, toArray, toList, collect, reduce, min, max and count with no small limit, a
 * predicate installed on the anchor's filter drops repeats; that predicate is a Seen set or a
 * prefix filter. Every other case uses ordinary distinct(). toList, and collect when
 * FocusedPass.ENABLED, borrow a per-thread Seen and hand it back afterwards.
 */
package org.galderen.jeirewired.fabric263.shared.jeirewired;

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
	 * Caches per class whether its public equals(Object) resolves to Object's own, meaning
	 * equality is identity. Any reflection or linkage failure yields false, so such classes take
	 * the hash-set path.
	 */
	private static final ClassValue<Boolean> IDENTITY_EQUALITY = new ClassValue<Boolean>() {
		@Override
		protected Boolean computeValue(Class<?> type) {
			try {
				return type.getMethod("equals", Object.class).getDeclaringClass() == Object.class;
			} catch (ReflectiveOperationException | SecurityException | LinkageError ignored) {
				return false;
			}
		}
	};

	private RecipeDistinct() {
	}

	/**
	 * Passes the smallest sizing hint, which Seen raises to 8.
	 */
	public static <T> Stream<T> distinct(Stream<T> input) {
		return distinct(input, 0);
	}

	public static <T> Stream<T> distinct(Stream<T> input, int expectedEntries) {
		// When the terminal asks for reuse, the thread's scratch Seen is borrowed; otherwise a
		// fresh one is made. Both are sized from expectedEntries.
		return distinct(input, reuse -> reuse ? Seen.borrow(expectedEntries) : new Seen<>(expectedEntries));
	}

	public static <T> Stream<T> distinct(Stream<T> input, IdentityRecipePrefix<T> prefix) {
		// The prefix supplies its own filter for each compact run and the reuse flag is ignored,
		// so nothing is borrowed and release finds no Seen to return.
		return distinct(input, reuse -> prefix.newFilter());
	}

	public static <T> Stream<T> distinct(Stream<T> input, IdentityRecipePrefix.Cache<T> cache, List<T> recipes) {
		return distinct(input, reuse -> {
			// The cache lookup happens only when a compact terminal runs; on a miss the code falls
			// back to a Seen sized to the recipe count.
			IdentityRecipePrefix<T> prefix = cache.get(recipes);
			return prefix == null
					? reuse ? Seen.borrow(recipes.size()) : new Seen<>(recipes.size())
					: prefix.newFilter();
		});
	}

	/**
	 * null counts as identity-compared, matching how Seen files nulls into its identity set.
	 */
	static boolean usesIdentityEquality(Object value) {
		return value == null || IDENTITY_EQUALITY.get(value.getClass());
	}

	/**
	 * The parallel flag is read before wrapping so the Root starts in the caller's mode; later
	 * parallel() or sequential() calls on the wrappers only change that flag.
	 */
	static <T> Stream<T> distinct(Stream<T> input, Function<Boolean, Predicate<T>> filter) {
		boolean parallel = input.isParallel();
		// Holds the dedup predicate; while active is null every element passes, which the
		// non-compact path relies on.
		class Selection implements Predicate<T> {
			private Predicate<T> active;

			@Override
			public boolean test(T value) {
				return active == null || active.test(value);
			}
		}

		Selection selection = new Selection();
		// The filter stage is added eagerly but stays inert until a compact terminal fills in
		// selection.active.
		Stream<T> anchor = input.filter(selection);
		Root root = new Root(anchor, parallel);
		// Runs after toList or collect: it returns a borrowed Seen to its thread and clears the
		// predicate so the anchor stops filtering.
		root.release = () -> {
			Predicate current = selection.active;
			if (current instanceof Seen<?> seen) {
				seen.release();
			}
			selection.active = null;
		};
		// Builds the base pipeline. Non-compact runs get ordinary distinct() on the inert anchor.
		// Compact runs install the factory's predicate, passing whether the terminal asked to
		// reuse scratch state, and use the anchor as is.
		return new RecipeStream<>(root, compact -> {
			if (!compact) {
				return anchor.distinct();
			}
			selection.active = filter.apply(root.reuse);
			return anchor;
		});
	}

	/**
	 * Holds the state shared by every wrapper in one chain: the filtered anchor, the mode to apply
	 * at the terminal, whether the chain is spent, whether a limit below 512 was added, whether
	 * the terminal reuses thread scratch, and the cleanup to run afterwards.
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
	 * Lazy Stream view whose pipeline maps the compact flag to the real stream for this point in
	 * the chain.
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
		 * Rejects a wrapper that already produced a successor, and every wrapper once the shared
		 * root was consumed or closed, following the single-use rule of ordinary streams.
		 */
		private void checkOpen() {
			if (linked || root.consumed) {
				throw new IllegalStateException("stream has already been operated upon or closed");
			}
		}

		/**
		 * Composes the operation over this wrapper's pipeline without touching the real stream;
		 * the returned wrapper shares the root and this one becomes unusable.
		 */
		private <R> Stream<R> link(Function<Stream<T>, Stream<R>> operation) {
			checkOpen();
			linked = true;
			return new RecipeStream<>(root, compact -> operation.apply(pipeline.apply(compact)));
		}

		/**
		 * Compact dedup is used only when the caller asks for it, the chain is sequential and no
		 * limit under 512 was added; for example, limit(100).forEach falls back to distinct(). The
		 * mode is applied here because the wrappers' parallel() and sequential() only set a flag,
		 * and a stream's last mode call governs its whole pipeline.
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
			// Primitive views, like the short-circuiting terminals below, always build the chain
			// with ordinary distinct().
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
			// The mark is recorded on the shared root, so one small limit anywhere in the chain
			// disables compact dedup for the whole run.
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
			// Opting into reuse lets the factory borrow the thread's scratch Seen; the finally
			// block returns it even when the traversal throws.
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
			// Without FocusedPass.ENABLED, collect still dedups compactly, but with a fresh Seen
			// that is not borrowed.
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
			// Short-circuiting terminals, iterator and spliterator build the chain with ordinary
			// distinct().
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
			// Only the flag changes here; claim applies it to the anchor when the terminal runs.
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
			// Handlers are registered on the anchor, so closing through any wrapper in the chain
			// runs them.
			root.anchor.onClose(closeHandler);
			return this;
		}

		@Override
		public void close() {
			// Marks the whole chain spent so no wrapper can start a terminal afterwards.
			root.consumed = true;
			root.anchor.close();
		}
	}

	/**
	 * Stateful predicate that returns true the first time a value appears and false for repeats.
	 * The first four values sit in fields and are compared with equals. The fifth distinct value
	 * moves all five into sets chosen per class: null and classes that don't override equals go to
	 * an IdentityArraySet, the rest to an ObjectOpenHashSet.
	 */
	private static final class Seen<T> implements Predicate<T> {
		/**
		 * One reusable instance per thread; busy marks it as lent.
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
			// The sizing hint is clamped to 8..65536; for example, 0 becomes 8 and 100000 becomes
			// 65536.
			this.expectedEntries = Math.min(65536, Math.max(8, expectedEntries));
		}

		private static <T> Seen<T> borrow(int expectedEntries) {
			Seen<T> scratch = (Seen<T>) SCRATCH.get();
			// A nested compact run on the same thread while the scratch is lent gets its own
			// instance instead of sharing state.
			if (scratch.busy) {
				return new Seen<>(expectedEntries);
			}
			scratch.busy = true;
			scratch.expectedEntries = Math.min(65536, Math.max(8, expectedEntries));
			return scratch;
		}

		/**
		 * Resets to empty for the next borrower. Sets are kept and cleared only when both the hint
		 * and their current size are at most 4096; larger ones are dropped so the thread-local
		 * does not hold big tables.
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
			// After migration size stays at 5, so every later value goes straight to the sets.
			if (size > 4) {
				return addClassified(value);
			}
			// Compares linearly with equals against the filled slots only; the size guards matter
			// because null is a valid value.
			if (size > 0 && Objects.equals(value, first)
					|| size > 1 && Objects.equals(value, second)
					|| size > 2 && Objects.equals(value, third)
					|| size > 3 && Objects.equals(value, fourth)) {
				return false;
			}
			// size++ picks the slot, then counts it. With four values held, a new one reaches
			// default, where all five move into the sets and the fields are cleared, leaving size
			// at 5.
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
			// null starts as identity because it has no class.
			boolean byIdentity = true;
			if (value != null) {
				Class<?> type = value.getClass();
				// Caching the last class skips the ClassValue lookup for runs of same-typed
				// values.
				if (type != previousClass) {
					previousIdentity = IDENTITY_EQUALITY.get(type);
					previousClass = type;
				}
				byIdentity = previousIdentity;
			}
			if (byIdentity) {
				if (identity == null) {
					// Sets are created lazily, so a run of only one kind never allocates the
					// other.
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
