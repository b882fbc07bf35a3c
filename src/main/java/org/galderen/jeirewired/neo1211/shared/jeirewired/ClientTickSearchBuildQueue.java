/*
 * Runs deferred search-index build work on the client thread in time-limited slices, through one
 * BudgetedWorkQueue shared by all callers and tied to generations. beginGeneration starts a new
 * generation and opens a window of higher-budget burst ticks. drain, called once per tick, first
 * advances AsyncJeiStart, then picks a time budget and drains the queue, and finally advances
 * SearchWarmup.
 */
package org.galderen.jeirewired.neo1211.shared.jeirewired;

import java.util.concurrent.TimeUnit;

import net.minecraft.client.Minecraft;

public final class ClientTickSearchBuildQueue {
    /**
     * Budget used when no screen is open, 4 ms (4,000,000 ns) unless the property overrides it.
     */
    private static final long TICK_BUDGET_NANOS = TimeUnit.MILLISECONDS.toNanos(Long.getLong("jeirewired.searchBuildWorldMs", 4L));
    /**
     * Budget used while a screen is open, 14 ms by default.
     */
    private static final long SCREEN_BUDGET_NANOS = TimeUnit.MILLISECONDS.toNanos(Long.getLong("jeirewired.searchBuildScreenMs", 14L));
    /**
     * Largest slice passed to the queue for a single piece of work, 250 µs.
     */
    private static final long MAX_WORK_SLICE_NANOS = TimeUnit.MICROSECONDS.toNanos(250L);
    private static final long BURST_BUDGET_NANOS = TimeUnit.MILLISECONDS.toNanos(Long.getLong("jeirewired.searchBuildBurstMs", 4L));
    /**
     * Number of drains after each beginGeneration that use the burst budget.
     */
    private static final int BURST_TICKS = Integer.getInteger("jeirewired.searchBuildBurstTicks", 160);
    /**
     * The field is volatile because beginGeneration may set it on one thread while drain counts it
     * down on the client thread.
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
            Minecraft minecraft = Minecraft.getInstance();
            // This returns false when there is no client instance or client classes are
            // unavailable, since the RuntimeException or LinkageError is caught.
            return minecraft != null && minecraft.isSameThread();
        } catch (RuntimeException | LinkageError exception) {
            return false;
        }
    }

    static boolean isCurrentGeneration(long generation) {
        return QUEUE.isCurrentGeneration(generation);
    }

    public static void drain() {
        Minecraft minecraft = Minecraft.getInstance();
        // Calls from any other thread return here without ticking or draining.
        if (!minecraft.isSameThread()) {
            return;
        }
        AsyncJeiStart.tick();
        int burst = burstTicksLeft;
        if (burst > 0) {
            burstTicksLeft = burst - 1;
        }
        // As long as the burst lasts, the 4 ms burst budget applies even with a screen open. For
        // example, the first 160 drains after beginGeneration use 4 ms instead of 14 ms.
        long budget = burst > 0
                ? BURST_BUDGET_NANOS
                : minecraft.screen != null ? SCREEN_BUDGET_NANOS : TICK_BUDGET_NANOS;
        QUEUE.drain(budget, MAX_WORK_SLICE_NANOS, System::nanoTime);
        SearchWarmup.tick();
    }

    /**
     * This uses the world budget and leaves the burst count, the client-thread check and the
     * warmup ticks untouched.
     */
    static void drainWhileWaiting() {
        QUEUE.drain(TICK_BUDGET_NANOS, MAX_WORK_SLICE_NANOS, System::nanoTime);
    }
}
