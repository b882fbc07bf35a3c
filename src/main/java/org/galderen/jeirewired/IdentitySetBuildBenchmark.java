/*
 * Compares two ways of building an identity set from distinct objects: a Collections.newSetFromMap
 * view over an IdentityHashMap, and an IdentityArraySet. Both are presized to the input length.
 * main warms both paths up three times, then runs RUNS measured rounds that alternate which path
 * goes first, and prints the medians of elapsed time and of per-thread allocated bytes. legacy and
 * rewired both write their elapsed time into the shared AllocationCounter's mutable elapsedNanos
 * field, so main must read it after each call, before the next call overwrites it. Each build
 * throws if the set size differs from the input length.
 */
package org.galderen.jeirewired;

import com.sun.management.ThreadMXBean;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.galderen.shared.jeirewired.IdentityArraySet;

public final class IdentitySetBuildBenchmark {
    /**
     * An odd count, so median returns the true middle sample (index 4 of nine) without averaging.
     */
    private static final int RUNS = 9;

    private IdentitySetBuildBenchmark() {
    }

    public static void main(final String[] args) {
        // The entry count defaults to 250,000, and a non-numeric first argument makes parseInt
        // throw NumberFormatException.
        final int size = args.length == 0 ? 250_000 : Integer.parseInt(args[0]);
        // Every slot gets a fresh Object, so all entries are distinct by identity and each build
        // must end with exactly size elements.
        final Object[] values = new Object[size];
        for (int i = 0; i < size; i++) {
            values[i] = new Object();
        }
        final AllocationCounter allocations = AllocationCounter.create();
        // Three unmeasured warm-up rounds per path, with their results discarded.
        for (int i = 0; i < 3; i++) {
            legacy(values, allocations);
            rewired(values, allocations);
        }
        final List<Long> legacyTimes = new ArrayList<>(RUNS);
        final List<Long> rewiredTimes = new ArrayList<>(RUNS);
        final List<Long> legacyBytes = new ArrayList<>(RUNS);
        final List<Long> rewiredBytes = new ArrayList<>(RUNS);
        for (int i = 0; i < RUNS; i++) {
            // Even rounds run legacy first and odd rounds run rewired first, so neither path
            // always runs second; over nine rounds legacy leads five times.
            if ((i & 1) == 0) {
                legacyBytes.add(legacy(values, allocations));
                // This is read immediately after legacy returns, because the following rewired
                // call replaces the value.
                legacyTimes.add(allocations.elapsedNanos);
                rewiredBytes.add(rewired(values, allocations));
                rewiredTimes.add(allocations.elapsedNanos);
            } else {
                rewiredBytes.add(rewired(values, allocations));
                rewiredTimes.add(allocations.elapsedNanos);
                legacyBytes.add(legacy(values, allocations));
                legacyTimes.add(allocations.elapsedNanos);
            }
        }
        final long legacyMedianBytes = median(legacyBytes);
        final long rewiredMedianBytes = median(rewiredBytes);
        // Gives the percentage of bytes saved relative to legacy: 1,000,000 versus 400,000 gives
        // 60.00, and a rewired path that allocates more gives a negative value. A legacy median of
        // zero, which happens whenever tracking is off, reports 0 instead of dividing by zero.
        final double allocationReduction = legacyMedianBytes == 0L
                ? 0.0
                : (legacyMedianBytes - rewiredMedianBytes) * 100.0 / legacyMedianBytes;
        // Locale.ROOT keeps the decimal separator a dot whatever the default locale is.
        System.out.printf(Locale.ROOT,
                "JEI identity-set build bench: entries=%d legacyMedian=%.3fms rewiredMedian=%.3fms allocatedLegacy=%dB allocatedRewired=%dB allocatedChange=%.2f%% correctness=passed allocationTracking=%s%n",
                size,
                median(legacyTimes) / 1_000_000.0,
                median(rewiredTimes) / 1_000_000.0,
                legacyMedianBytes,
                rewiredMedianBytes,
                allocationReduction,
                allocations.enabled
        );
    }

    /**
     * Construction, bulk insertion and the size check are all inside the measured span. The
     * allocation reads sit outside the nanoTime reads, and the method returns 0 when tracking is
     * off.
     */
    private static long legacy(final Object[] values, final AllocationCounter counter) {
        final long before = counter.read();
        final long started = System.nanoTime();
        final Set<Object> set = Collections.newSetFromMap(new IdentityHashMap<>(values.length));
        Collections.addAll(set, values);
        verify(set, values.length);
        counter.elapsedNanos = System.nanoTime() - started;
        return counter.read() - before;
    }

    /**
     * Measures exactly the same steps as legacy; the only difference is the presized
     * IdentityArraySet.
     */
    private static long rewired(final Object[] values, final AllocationCounter counter) {
        final long before = counter.read();
        final long started = System.nanoTime();
        final Set<Object> set = new IdentityArraySet<>(values.length);
        Collections.addAll(set, values);
        verify(set, values.length);
        counter.elapsedNanos = System.nanoTime() - started;
        return counter.read() - before;
    }

    private static void verify(final Set<Object> set, final int expectedSize) {
        if (set.size() != expectedSize) {
            throw new IllegalStateException("Identity set mismatch: expected=" + expectedSize + " actual=" + set.size());
        }
    }

    /**
     * Sorts a copy so the caller's lists keep their run order; for an even size it returns the
     * upper middle element, such as index 2 of four.
     */
    private static long median(final List<Long> values) {
        final List<Long> sorted = new ArrayList<>(values);
        Collections.sort(sorted);
        return sorted.get(sorted.size() / 2);
    }

    /**
     * Measures the thread that called create, so legacy and rewired deltas are meaningful only
     * when they run on that same thread.
     */
    private static final class AllocationCounter {
        private final ThreadMXBean bean;
        private final long threadId;
        private final boolean enabled;
        private long elapsedNanos;

        private AllocationCounter(final ThreadMXBean bean, final long threadId) {
            this.bean = bean;
            this.threadId = threadId;
            // Counting needs the com.sun.management bean and support for per-thread allocation
            // counting; without both, read returns 0.
            this.enabled = bean != null && bean.isThreadAllocatedMemorySupported();
            // Switches counting on when it is supported but disabled, because
            // getThreadAllocatedBytes reports -1 while counting is disabled.
            if (enabled && !bean.isThreadAllocatedMemoryEnabled()) {
                bean.setThreadAllocatedMemoryEnabled(true);
            }
        }

        private static AllocationCounter create() {
            final java.lang.management.ThreadMXBean bean = ManagementFactory.getThreadMXBean();
            // A platform bean without the com.sun.management extension becomes null, which
            // disables counting.
            return new AllocationCounter(bean instanceof ThreadMXBean extended ? extended : null,
                    Thread.currentThread().getId());
        }

        private long read() {
            return enabled ? bean.getThreadAllocatedBytes(threadId) : 0L;
        }
    }
}
