/*
 * Runs generation-tagged search-build work on the client thread in time-budgeted slices through
 * one BudgetedWorkQueue. beginGeneration() starts a new generation and turns on a burst period of
 * BURST_TICKS drains. Callers then enqueue work tagged with the returned generation. On each
 * client-thread drain(), AsyncJeiStart ticks first, then the queue runs within a budget chosen as
 * burst, screen open or in world, and SearchWarmup ticks last.
 */
package org.galderen.jeirewired.neo12111.shared.jeirewired;

import java.util.concurrent.TimeUnit;

import net.minecraft.client.Minecraft;

public final class ClientTickSearchBuildQueue {
    /**
     * Budgets come from millisecond system properties and are converted to nanoseconds: 4 ms in
     * world and 14 ms with a screen open by default.
     */
    private static final long TICK_BUDGET_NANOS =
            TimeUnit.MILLISECONDS.toNanos(Long.getLong("jeirewired.searchBuildWorldMs", 4L));
    private static final long SCREEN_BUDGET_NANOS =
            TimeUnit.MILLISECONDS.toNanos(Long.getLong("jeirewired.searchBuildScreenMs", 14L));
    /**
     * Per-slice limit handed to the queue on every drain.
     */
    private static final long MAX_WORK_SLICE_NANOS = TimeUnit.MICROSECONDS.toNanos(250L);
    private static final long BURST_BUDGET_NANOS = TimeUnit.MILLISECONDS.toNanos(Long.getLong(
            "jeirewired.searchBuildBurstMs", 4L));
    private static final int BURST_TICKS = Integer.getInteger("jeirewired.searchBuildBurstTicks", 160);
    /**
     * Volatile so a reset from beginGeneration is visible to the thread that runs drain.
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
            var minecraft = Minecraft.getInstance();
            // Reports false when no instance exists or the lookup throws.
            return minecraft != null && minecraft.isSameThread();
        } catch (RuntimeException | LinkageError ignored) {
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
        // Read once so the decrement and the budget choice use the same value. With defaults, a
        // screen open and burst equal to 1, this drain gets 4 ms; the next gets 14 ms.
        int burst = burstTicksLeft;
        if (burst > 0) burstTicksLeft = burst - 1;
        long budget = burst > 0 ? BURST_BUDGET_NANOS : minecraft.screen != null
                ? SCREEN_BUDGET_NANOS
                : TICK_BUDGET_NANOS;
        QUEUE.drain(budget, MAX_WORK_SLICE_NANOS, System::nanoTime);
        SearchWarmup.tick();
    }

    /**
     * Always uses the world budget, with no client-thread check and without touching the burst or
     * the two tick hooks.
     */
    static void drainWhileWaiting() {
        QUEUE.drain(TICK_BUDGET_NANOS, MAX_WORK_SLICE_NANOS, System::nanoTime);
    }
}
