/*
 * Runs queued search-index build work on the client thread in time-boxed chunks. beginGeneration
 * starts a new generation in the shared BudgetedWorkQueue and opens a burst window, and enqueue
 * adds work tagged with a generation. drain, called on the client thread, ticks AsyncJeiStart,
 * then spends one budget chosen from the burst, screen-open or in-world value, then ticks
 * SearchWarmup. All budgets come from system properties read once, when the class is initialized.
 */
package org.galderen.jeirewired.neo263.shared.jeirewired;

import java.util.concurrent.TimeUnit;

import net.minecraft.client.Minecraft;

public final class ClientTickSearchBuildQueue {
    /**
     * Defaults are 4 ms in the world, 14 ms with a screen open, and 4 ms during a 160-drain burst.
     * 250 µs is passed to the queue as the per-slice limit.
     */
    private static final long TICK_BUDGET_NANOS = TimeUnit.MILLISECONDS.toNanos(
        Long.getLong("jeirewired.searchBuildWorldMs", 4L));
    private static final long SCREEN_BUDGET_NANOS = TimeUnit.MILLISECONDS.toNanos(
        Long.getLong("jeirewired.searchBuildScreenMs", 14L));
    private static final long MAX_WORK_SLICE_NANOS =
        TimeUnit.MICROSECONDS.toNanos(250L);
    private static final long BURST_BUDGET_NANOS = TimeUnit.MILLISECONDS.toNanos(
        Long.getLong("jeirewired.searchBuildBurstMs", 4L));
    private static final int BURST_TICKS = Integer.getInteger(
        "jeirewired.searchBuildBurstTicks", 160);
    /**
     * Volatile because beginGeneration may write it from another thread while drain reads it on
     * the client thread.
     */
    private static volatile int burstTicksLeft;
    private static final BudgetedWorkQueue QUEUE = new BudgetedWorkQueue();

    private ClientTickSearchBuildQueue() {
    }

    public static long beginGeneration() {
        // Every new generation restarts the burst window, discarding any burst left from the
        // previous one.
        burstTicksLeft = BURST_TICKS;
        return QUEUE.beginGeneration();
    }

    static void enqueue(long generation, BudgetedWorkQueue.Work work) {
        QUEUE.enqueue(generation, work);
    }

    /**
     * Answers false instead of throwing when the Minecraft client is unavailable or fails to load.
     */
    static boolean isClientThread() {
        try {
            Minecraft minecraft = Minecraft.getInstance();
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
        if (!minecraft.isSameThread()) {
            return;
        }
        AsyncJeiStart.tick();
        // The value is read once, so the decrement and the budget choice see the same count. With
        // the default of 160, the first 160 drains after beginGeneration use the burst budget.
        int burst = burstTicksLeft;
        if (burst > 0) {
            burstTicksLeft = burst - 1;
        }
        // The burst budget takes priority over the screen budget, so with defaults a screen-open
        // drain during a burst gets 4 ms rather than 14 ms.
        long budget = burst > 0
            ? BURST_BUDGET_NANOS
            : minecraft.gui.screen() != null
            ? SCREEN_BUDGET_NANOS
            : TICK_BUDGET_NANOS;
        QUEUE.drain(budget, MAX_WORK_SLICE_NANOS, System::nanoTime);
        SearchWarmup.tick();
    }

    /**
     * Uses the in-world budget whatever the screen or burst state. It skips the client-thread
     * check and the AsyncJeiStart and SearchWarmup ticks that drain performs.
     */
    static void drainWhileWaiting() {
        QUEUE.drain(TICK_BUDGET_NANOS, MAX_WORK_SLICE_NANOS, System::nanoTime);
    }

}
