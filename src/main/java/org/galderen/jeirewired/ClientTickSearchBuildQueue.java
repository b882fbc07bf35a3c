/*
 * Drives a static BudgetedWorkQueue from the client thread and gives each drain a nanosecond
 * budget read from system properties. The burst budget applies to a fixed number of drains after
 * beginGeneration; after that a larger budget is used while f_91080_ is set and a smaller one
 * while it is null. drain also ticks AsyncJeiStart, SearchWarmup and ClientSmokeCheck, in that
 * order, after the queue work.
 */
package org.galderen.jeirewired;

import java.util.concurrent.TimeUnit;

import net.minecraft.client.Minecraft;

public final class ClientTickSearchBuildQueue {
    private static final long TICK_BUDGET_NANOS = TimeUnit.MILLISECONDS.toNanos(Long.getLong("jeirewired.searchBuildWorldMs", 4L));
    private static final long SCREEN_BUDGET_NANOS = TimeUnit.MILLISECONDS.toNanos(Long.getLong("jeirewired.searchBuildScreenMs", 14L));
    /**
     * Per-item slice limit, passed to the queue along with the overall budget.
     */
    private static final long MAX_WORK_SLICE_NANOS = TimeUnit.MICROSECONDS.toNanos(250L);
    // Larger budget used for the first BURST_TICKS drains after beginGeneration().
    private static final long BURST_BUDGET_NANOS = TimeUnit.MILLISECONDS.toNanos(
            Long.getLong("jeirewired.searchBuildBurstMs", 40L));
    private static final int BURST_TICKS = Integer.getInteger("jeirewired.searchBuildBurstTicks", 160);
    /**
     * Set by beginGeneration and counted down by drain; it is volatile so a write from another
     * thread is seen.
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
     * Returns false instead of throwing when the client instance or its thread check fails,
     * including linkage errors.
     */
    static boolean isClientThread() {
        try {
            Minecraft minecraft = Minecraft.m_91087_();
            return minecraft != null && minecraft.m_18695_();
        } catch (RuntimeException | LinkageError exception) {
            return false;
        }
    }

    static boolean isCurrentGeneration(long generation) {
        return QUEUE.isCurrentGeneration(generation);
    }

    public static void drain() {
        Minecraft minecraft = Minecraft.m_91087_();
        // Work runs only on the thread for which m_18695_ reports true.
        if (!minecraft.m_18695_()) {
            return;
        }
        AsyncJeiStart.tick();
        // The counter is read once so that the decrement and the budget choice agree; with the
        // defaults, the first 160 drains after beginGeneration each get 40 ms.
        int burst = burstTicksLeft;
        if (burst > 0) {
            burstTicksLeft = burst - 1;
        }
        long budget = burst > 0 ? BURST_BUDGET_NANOS
                : minecraft.f_91080_ != null ? SCREEN_BUDGET_NANOS : TICK_BUDGET_NANOS;
        QUEUE.drain(budget, MAX_WORK_SLICE_NANOS, System::nanoTime);
        SearchWarmup.tick();
        ClientSmokeCheck.tick(minecraft);
    }
}
