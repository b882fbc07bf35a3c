/*
 * Compares two ways of counting a list of Ingredient objects: countOriginal, and
 * VanillaRecipeInputCounter.count. main first warms both up on at most 12,000 inputs. Then, in
 * each of RUNS rounds, it builds a separate fresh list for each counter, measures the two in
 * alternating order, and requires both to return the full input count. measure records time and
 * per-thread allocated bytes, and main prints the medians and the percent time improvement. Every
 * result is written to the volatile resultSink, which keeps the counted values in use.
 */
package org.galderen.jeirewired;

import com.sun.management.ThreadMXBean;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.function.IntSupplier;

import net.minecraft.world.item.crafting.Ingredient;

public final class RecipeInputCountBenchmark {
    /**
     * Nine rounds, so median takes index 4.
     */
    private static final int RUNS = 9;
    private static volatile int resultSink;
    /**
     * Null when the platform bean lacks the com.sun.management extension or per-thread counting is
     * unsupported. Counting is never switched on here, so allocatedBytes returns -1 whenever it is
     * disabled.
     */
    private static final ThreadMXBean ALLOCATION_BEAN = allocationBean();

    private RecipeInputCountBenchmark() {
    }

    public static void main(final String[] args) throws Exception {
        // Defaults to 150,000 ingredients.
        final int inputCount = args.length == 0 ? 150_000 : Integer.parseInt(args[0]);
        for (int i = 0; i < 3; i++) {
            // Each warm-up call gets a freshly built list of at most 12,000 entries.
            resultSink = countOriginal(createIngredients(Math.min(inputCount, 12_000)));
            resultSink = VanillaRecipeInputCounter.count(createIngredients(Math.min(inputCount, 12_000)));
        }
        final ArrayList<Long> originalTimes = new ArrayList<>(RUNS);
        final ArrayList<Long> optimizedTimes = new ArrayList<>(RUNS);
        final ArrayList<Long> originalAllocations = new ArrayList<>(RUNS);
        final ArrayList<Long> optimizedAllocations = new ArrayList<>(RUNS);
        for (int run = 0; run < RUNS; run++) {
            // The lists are built outside measure, so building them is not timed, and neither
            // counter walks a list the other has just traversed.
            final List<Ingredient> originalInputs = createIngredients(inputCount);
            final List<Ingredient> optimizedInputs = createIngredients(inputCount);
            final Measurement original;
            final Measurement optimized;
            // Even rounds measure the original first and odd rounds measure the optimised path
            // first.
            if ((run & 1) == 0) {
                original = measure(() -> countOriginal(originalInputs));
                optimized = measure(() -> VanillaRecipeInputCounter.count(optimizedInputs));
            } else {
                optimized = measure(() -> VanillaRecipeInputCounter.count(optimizedInputs));
                original = measure(() -> countOriginal(originalInputs));
            }
            // Both counters must report exactly inputCount, so the -1 that countOriginal returns
            // for a null from m_43908_ fails here.
            if (original.result() != inputCount || optimized.result() != inputCount) {
                throw new IllegalStateException("Recipe input counters disagreed with the recipe list size");
            }
            resultSink = original.result() + optimized.result();
            originalTimes.add(original.elapsedNanos());
            optimizedTimes.add(optimized.elapsedNanos());
            originalAllocations.add(original.allocatedBytes());
            optimizedAllocations.add(optimized.allocatedBytes());
        }
        final long originalMedian = median(originalTimes);
        final long optimizedMedian = median(optimizedTimes);
        // Gives the percentage of median time saved: 10ms versus 4ms gives 60.00, a slower
        // optimised path gives a negative value, and an original median of zero reports 0.
        final double improvement = originalMedian == 0L ? 0.0 : (originalMedian - optimizedMedian) * 100.0 / originalMedian;
        System.out.printf(
                "JEI recipe input count: vanillaIngredients=%d runs=%d originalMedian=%.3fms optimizedMedian=%.3fms improvement=%.2f%% originalAllocatedMedian=%s optimizedAllocatedMedian=%s correctness=passed sink=%d%n",
                inputCount,
                RUNS,
                originalMedian / 1_000_000.0,
                optimizedMedian / 1_000_000.0,
                improvement,
                formatBytes(median(originalAllocations)),
                formatBytes(median(optimizedAllocations)),
                resultSink
        );
    }

    private static List<Ingredient> createIngredients(final int count) {
        final ArrayList<Ingredient> ingredients = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            ingredients.add(Ingredient.m_151265_());
        }
        return ingredients;
    }

    /**
     * Returns the list length when every m_43908_ result is non-null, and -1 as soon as one is
     * null.
     */
    private static int countOriginal(final List<Ingredient> ingredients) {
        int count = 0;
        for (final Ingredient ingredient : ingredients) {
            if (ingredient.m_43908_() == null) {
                return -1;
            }
            count++;
        }
        return count;
    }

    private static Measurement measure(final IntSupplier action) {
        final long threadId = Thread.currentThread().getId();
        final long allocatedBefore = allocatedBytes(threadId);
        // The timer starts after the first allocation read and stops before the second, so the
        // elapsed time covers only the action.
        final long started = System.nanoTime();
        final int result = action.getAsInt();
        final long elapsed = System.nanoTime() - started;
        final long allocatedAfter = allocatedBytes(threadId);
        // -1 marks an unusable delta: counting unavailable at the first read, or a second reading
        // below the first, which happens if counting was turned off in between.
        return new Measurement(result, elapsed, allocatedBefore >= 0L && allocatedAfter >= allocatedBefore ? allocatedAfter - allocatedBefore : -1L);
    }

    private static long allocatedBytes(final long threadId) {
        return ALLOCATION_BEAN != null && ALLOCATION_BEAN.isThreadAllocatedMemoryEnabled() ? ALLOCATION_BEAN.getThreadAllocatedBytes(threadId) : -1L;
    }

    private static ThreadMXBean allocationBean() {
        final java.lang.management.ThreadMXBean bean = ManagementFactory.getThreadMXBean();
        return bean instanceof ThreadMXBean extended && extended.isThreadAllocatedMemorySupported() ? extended : null;
    }

    private static long median(final List<Long> values) {
        // Sorts a primitive copy; for an even size it returns the upper middle element.
        final long[] sorted = values.stream().mapToLong(Long::longValue).sorted().toArray();
        return sorted[sorted.length / 2];
    }

    private static String formatBytes(final long value) {
        // Negative values, the -1 sentinel from measure, print as unavailable; other values print
        // as kilobytes with one decimal, so 2048 prints as 2.0KB.
        return value < 0L ? "unavailable" : String.format("%.1fKB", value / 1024.0);
    }

    private record Measurement(int result, long elapsedNanos, long allocatedBytes) {
    }
}
