/*
 * Spreads queued search-index build work over client ticks under a time budget that depends on
 * whether a screen is open and whether a burst period is active. beginGeneration starts a new
 * queue generation and opens a burst of ticks. drain, called on the client thread, advances async
 * JEI startup, spends the tick's budget on queued work, then advances search warmup. All queued
 * work lives in the single shared BudgetedWorkQueue.
 */
package org.galderen.jeirewired.forge1211.shared.jeirewired;

import java.util.concurrent.TimeUnit;

import net.minecraft.client.Minecraft;

public final class ClientTickSearchBuildQueue {
    /**
     * Each default is in milliseconds, can be overridden by a system property, and is converted to
     * nanoseconds once at class load: 4 ms in the world, 14 ms with a screen open and 4 ms during
     * a burst.
     */
    private static final long TICK_BUDGET_NANOS =
        TimeUnit.MILLISECONDS.toNanos(Long.getLong(
            "jeirewired.searchBuildWorldMs",
            4L));
    private static final long SCREEN_BUDGET_NANOS =
        TimeUnit.MILLISECONDS.toNanos(Long.getLong(
            "jeirewired.searchBuildScreenMs",
            14L));
    /**
     * Fixed 250-microsecond slice limit passed to the queue on every drain.
     */
    private static final long MAX_WORK_SLICE_NANOS =
        TimeUnit.MICROSECONDS.toNanos(250L);
    private static final long BURST_BUDGET_NANOS =
        TimeUnit.MILLISECONDS.toNanos(Long.getLong(
            "jeirewired.searchBuildBurstMs",
            4L));
    private static final int BURST_TICKS =
        Integer.getInteger("jeirewired.searchBuildBurstTicks", 160);
    /**
     * Ticks left in the current burst; beginGeneration sets it and drain counts it down.
     */
    private static volatile int burstTicksLeft;
    private static final BudgetedWorkQueue QUEUE =
        new BudgetedWorkQueue();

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
     * Returns false rather than throwing when the client instance cannot be reached.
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
        // Example: right after beginGeneration the first drain reads 160, stores 159 and uses the
        // burst budget; once the count reaches 0, an open screen gets 14 ms and the world view
        // gets 4 ms. The burst budget applies even with a screen open.
        int burst = burstTicksLeft;
        if (burst > 0) {
            burstTicksLeft = burst - 1;
        }
        long budget = burst > 0
            ? BURST_BUDGET_NANOS
            : minecraft.screen != null
                ? SCREEN_BUDGET_NANOS
                : TICK_BUDGET_NANOS;
        QUEUE.drain(budget, MAX_WORK_SLICE_NANOS, System::nanoTime);
        SearchWarmup.tick();
    }

    /**
     * Unlike drain, this skips the thread check and the startup and warmup ticks, and it always
     * uses the world budget.
     */
    static void drainWhileWaiting() {
        QUEUE.drain(TICK_BUDGET_NANOS, MAX_WORK_SLICE_NANOS, System::nanoTime);
    }
}
