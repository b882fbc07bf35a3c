/*
 * Drives one shared BudgetedWorkQueue of search-build work from a per-tick drain call. drain
 * returns at once unless method_18854 reports true on the instance from method_1551. Otherwise it
 * ticks AsyncJeiStart, then chooses a budget. The burst budget applies for a set number of calls
 * after each beginGeneration; after that the budget depends on whether field_1755 is set. drain
 * then runs queued slices and ticks SearchWarmup. Budgets come from system properties in
 * milliseconds.
 */
package org.galderen.jeirewired.fabric12111.shared.jeirewired;

import java.util.concurrent.TimeUnit;

import net.minecraft.class_310;

public final class ClientTickSearchBuildQueue {
    /**
     * The property values are milliseconds converted to nanoseconds; the default is 4 ms.
     */
    private static final long TICK_BUDGET_NANOS =
            TimeUnit.MILLISECONDS.toNanos(Long.getLong("jeirewired.searchBuildWorldMs", 4L));
    private static final long SCREEN_BUDGET_NANOS =
            TimeUnit.MILLISECONDS.toNanos(Long.getLong("jeirewired.searchBuildScreenMs", 14L));
    /**
     * Caps each work slice at 250 µs inside whichever budget is chosen.
     */
    private static final long MAX_WORK_SLICE_NANOS = TimeUnit.MICROSECONDS.toNanos(250L);
    private static final long BURST_BUDGET_NANOS =
            TimeUnit.MILLISECONDS.toNanos(Long.getLong("jeirewired.searchBuildBurstMs", 4L));
    /**
     * The number of drain calls after beginGeneration that use the burst budget; the default is
     * 160.
     */
    private static final int BURST_TICKS = Integer.getInteger("jeirewired.searchBuildBurstTicks", 160);
    /**
     * Volatile but updated by read-then-write, so concurrent drains could skip or repeat a count.
     */
    private static volatile int burstTicksLeft;
    private static final BudgetedWorkQueue QUEUE = new BudgetedWorkQueue();

    private ClientTickSearchBuildQueue() {
    }

    public static long beginGeneration() {
        burstTicksLeft = BURST_TICKS;
        return QUEUE.beginGeneration();
    }

    static void enqueue(long generation, BudgetedWorkQueue.Work work) {
        QUEUE.enqueue(generation, work);
    }

    static boolean isClientThread() {
        try {
            class_310 minecraft = class_310.method_1551();
            // Also returns false when there is no instance or the lookup throws.
            return minecraft != null && minecraft.method_18854();
        } catch (RuntimeException | LinkageError exception) {
            return false;
        }
    }

    static boolean isCurrentGeneration(long generation) {
        return QUEUE.isCurrentGeneration(generation);
    }

    public static void drain() {
        class_310 minecraft = class_310.method_1551();
        if (!minecraft.method_18854()) {
            return;
        }
        AsyncJeiStart.tick();
        // Example: with 1 left, this call uses the burst budget and sets the count to 0, so the
        // next call uses the screen or world budget.
        int burst = burstTicksLeft;
        if (burst > 0) {
            burstTicksLeft = burst - 1;
        }
        // With the defaults, a burst gives 4 ms even when field_1755 is set, where the non-burst
        // budget would be 14 ms.
        long budget = burst > 0 ? BURST_BUDGET_NANOS
                : minecraft.field_1755 != null ? SCREEN_BUDGET_NANOS : TICK_BUDGET_NANOS;
        QUEUE.drain(budget, MAX_WORK_SLICE_NANOS, System::nanoTime);
        SearchWarmup.tick();
    }

    /**
     * Uses the world budget with no thread check, no burst counting and no AsyncJeiStart or
     * SearchWarmup tick.
     */
    static void drainWhileWaiting() {
        QUEUE.drain(TICK_BUDGET_NANOS, MAX_WORK_SLICE_NANOS, System::nanoTime);
    }
}
