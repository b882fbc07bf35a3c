/*
 * Holds a single BudgetedWorkQueue whose work is tagged with a generation, and picks how many
 * nanoseconds each drain may spend. beginGeneration starts a new generation and a burst window.
 * drain also ticks AsyncJeiStart before the queue and SearchWarmup after it. drainWhileWaiting
 * uses the plain tick budget and skips the thread check.
 */
package org.galderen.jeirewired.fabric1201.shared.jeirewired;

import java.util.concurrent.TimeUnit;

import net.minecraft.class_310;

/**
 * Main-thread queue for long-lived JEI search/index work, drained in
 * time-budgeted slices across client ticks.
 */
public final class ClientTickSearchBuildQueue {
    private static final long TICK_BUDGET_NANOS = TimeUnit.MILLISECONDS.toNanos(
            Long.getLong("jeirewired.searchBuildWorldMs", 4L));
    private static final long SCREEN_BUDGET_NANOS = TimeUnit.MILLISECONDS.toNanos(
            Long.getLong("jeirewired.searchBuildScreenMs", 14L));
    private static final long MAX_WORK_SLICE_NANOS = TimeUnit.MICROSECONDS.toNanos(250L);
    private static final long BURST_BUDGET_NANOS = TimeUnit.MILLISECONDS.toNanos(
            Long.getLong("jeirewired.searchBuildBurstMs", 4L));
    /**
     * Number of drains after beginGeneration that use the burst budget.
     */
    private static final int BURST_TICKS = Integer.getInteger("jeirewired.searchBuildBurstTicks", 160);
    private static volatile int burstTicksLeft;
    private static final BudgetedWorkQueue QUEUE = new BudgetedWorkQueue();

    private ClientTickSearchBuildQueue() {
    }

    /**
     * Restarts the burst window; the returned value is the generation to pass to enqueue and
     * isCurrentGeneration.
     */
    public static long beginGeneration() {
        burstTicksLeft = BURST_TICKS;
        return QUEUE.beginGeneration();
    }

    static void enqueue(long generation, BudgetedWorkQueue.Work work) {
        QUEUE.enqueue(generation, work);
    }

    /**
     * Returns false instead of throwing when method_1551 or method_18854 fails or class_310 cannot
     * be linked.
     */
    static boolean isClientThread() {
        try {
            class_310 minecraft = class_310.method_1551();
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
        // With the default of 160, drains 1 to 160 after beginGeneration use the burst budget, and
        // the 160th leaves burstTicksLeft at 0. After that, 14 ms applies while field_1755 is
        // non-null and 4 ms otherwise.
        int burst = burstTicksLeft;
        if (burst > 0) {
            burstTicksLeft = burst - 1;
        }
        long budget = burst > 0 ? BURST_BUDGET_NANOS
                : minecraft.field_1755 != null ? SCREEN_BUDGET_NANOS : TICK_BUDGET_NANOS;
        // The 250 microsecond slice limit and System.nanoTime as the clock are handed to
        // BudgetedWorkQueue along with the budget.
        QUEUE.drain(budget, MAX_WORK_SLICE_NANOS, System::nanoTime);
        SearchWarmup.tick();
    }

    static void drainWhileWaiting() {
        QUEUE.drain(TICK_BUDGET_NANOS, MAX_WORK_SLICE_NANOS, System::nanoTime);
    }
}
