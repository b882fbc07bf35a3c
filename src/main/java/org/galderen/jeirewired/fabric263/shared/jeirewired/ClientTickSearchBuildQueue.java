/*
 * Drives the shared work queue from the client thread and chooses each call's time budget.
 * beginGeneration starts a new generation and a burst of ticks with their own budget. After the
 * burst, the budget depends on whether a screen is open. Each drain also ticks the async start
 * hook before the queue work and the search warmup hook after it.
 */
package org.galderen.jeirewired.fabric263.shared.jeirewired;

import java.util.concurrent.TimeUnit;

import net.minecraft.client.Minecraft;

public final class ClientTickSearchBuildQueue {
    /**
     * Defaults: 4 ms in the world, 14 ms with a screen open, and 4 ms per burst tick for 160
     * ticks. No single slice runs past 250 µs.
     */
    private static final long TICK_BUDGET_NANOS = TimeUnit.MILLISECONDS.toNanos(Long.getLong("jeirewired.searchBuildWorldMs", 4L));
    private static final long SCREEN_BUDGET_NANOS = TimeUnit.MILLISECONDS.toNanos(Long.getLong("jeirewired.searchBuildScreenMs", 14L));
    private static final long MAX_WORK_SLICE_NANOS = TimeUnit.MICROSECONDS.toNanos(250L);
    private static final long BURST_BUDGET_NANOS = TimeUnit.MILLISECONDS.toNanos(Long.getLong("jeirewired.searchBuildBurstMs", 4L));
    private static final int BURST_TICKS = Integer.getInteger("jeirewired.searchBuildBurstTicks", 160);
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
        // Does nothing when called off the client thread.
        if (!minecraft.isSameThread()) {
            return;
        }
        AsyncJeiStart.tick();
        // Read once so the decrement and the budget choice agree. After beginGeneration, the next
        // 160 drains use the burst budget even with a screen open. The 161st uses 14 ms with a
        // screen or 4 ms without.
        int burst = burstTicksLeft;
        if (burst > 0) {
            burstTicksLeft = burst - 1;
        }
        long budget = burst > 0 ? BURST_BUDGET_NANOS : (minecraft.gui.screen() != null ? SCREEN_BUDGET_NANOS : TICK_BUDGET_NANOS);
        QUEUE.drain(budget, MAX_WORK_SLICE_NANOS, System::nanoTime);
        SearchWarmup.tick();
    }

    /**
     * Always uses the world budget, ignoring screen and burst, and skips the thread check and both
     * hooks.
     */
    static void drainWhileWaiting() {
        QUEUE.drain(TICK_BUDGET_NANOS, MAX_WORK_SLICE_NANOS, System::nanoTime);
    }
}
