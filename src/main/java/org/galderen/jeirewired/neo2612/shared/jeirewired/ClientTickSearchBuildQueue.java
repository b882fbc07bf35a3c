/*
 * Runs queued search-index build work on the client thread in timed slices each tick.
 * beginGeneration opens a new queue generation and a burst window of larger budgets. drain
 * advances AsyncJeiStart, picks a budget, drains the queue in slices of at most 250 microseconds,
 * then ticks SearchWarmup. Budgets come from system properties given in milliseconds.
 */
package org.galderen.jeirewired.neo2612.shared.jeirewired;

import java.util.concurrent.TimeUnit;

import net.minecraft.client.Minecraft;

public final class ClientTickSearchBuildQueue {
    private static final long TICK_BUDGET_NANOS = TimeUnit.MILLISECONDS.toNanos(Long.getLong("jeirewired.searchBuildWorldMs", 4L));
    private static final long SCREEN_BUDGET_NANOS = TimeUnit.MILLISECONDS.toNanos(Long.getLong("jeirewired.searchBuildScreenMs", 14L));
    private static final long MAX_WORK_SLICE_NANOS = TimeUnit.MICROSECONDS.toNanos(250L);
    private static final long BURST_BUDGET_NANOS = TimeUnit.MILLISECONDS.toNanos(Long.getLong("jeirewired.searchBuildBurstMs", 4L));
    private static final int BURST_TICKS = Integer.getInteger("jeirewired.searchBuildBurstTicks", 160);
    /**
     * Written by both beginGeneration and drain; volatile makes a reset visible to the client
     * thread.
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

    /**
     * Returns false when there is no instance or the Minecraft class cannot be used.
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
        // The value is read before it is decremented, so a burst of 160 gives exactly 160 drains
        // the burst budget unless a new generation resets it.
        int burst = burstTicksLeft;
        if (burst > 0) {
            burstTicksLeft = burst - 1;
        }
        long budget = burst > 0 ? BURST_BUDGET_NANOS
                : minecraft.screen != null ? SCREEN_BUDGET_NANOS : TICK_BUDGET_NANOS;
        QUEUE.drain(budget, MAX_WORK_SLICE_NANOS, System::nanoTime);
        SearchWarmup.tick();
    }

    /**
     * Unlike drain, this skips the thread check and the AsyncJeiStart and SearchWarmup ticks, and
     * always uses the world budget.
     */
    static void drainWhileWaiting() {
        QUEUE.drain(TICK_BUDGET_NANOS, MAX_WORK_SLICE_NANOS, System::nanoTime);
    }
}
