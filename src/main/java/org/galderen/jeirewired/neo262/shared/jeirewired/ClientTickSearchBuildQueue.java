/*
 * Runs queued search-index build work on the client thread in time-limited slices on each drain
 * call. beginGeneration starts a new queue generation and reopens a burst window. drain chooses
 * the budget in this order: the burst budget while that window lasts, then the larger screen
 * budget while a screen is open, and the world budget otherwise. drain also ticks AsyncJeiStart
 * before the queue and SearchWarmup after it.
 */
package org.galderen.jeirewired.neo262.shared.jeirewired;

import java.util.concurrent.TimeUnit;

import net.minecraft.client.Minecraft;

public final class ClientTickSearchBuildQueue {
    /**
     * Budgets are read once, in milliseconds, from system properties and converted to nanoseconds;
     * for example searchBuildWorldMs=6 gives 6_000_000 ns.
     */
    private static final long TICK_BUDGET_NANOS =
            TimeUnit.MILLISECONDS.toNanos(
                    Long.getLong(
                            "jeirewired.searchBuildWorldMs",
                            4
                    )
            );
    private static final long SCREEN_BUDGET_NANOS =
            TimeUnit.MILLISECONDS.toNanos(
                    Long.getLong(
                            "jeirewired.searchBuildScreenMs",
                            14
                    )
            );
    /**
     * Passed to the queue as the per-slice limit within each drain budget.
     */
    private static final long MAX_WORK_SLICE_NANOS =
            TimeUnit.MICROSECONDS.toNanos(250L);
    private static final long BURST_BUDGET_NANOS =
            TimeUnit.MILLISECONDS.toNanos(
                    Long.getLong(
                            "jeirewired.searchBuildBurstMs",
                            4
                    )
            );
    private static final int BURST_TICKS =
            Integer.getInteger(
                    "jeirewired.searchBuildBurstTicks",
                    160
            );
    /**
     * Volatile so that a reset made by beginGeneration on another thread is seen by the client
     * thread in drain.
     */
    private static volatile int burstTicksLeft;
    private static final BudgetedWorkQueue QUEUE =
            new BudgetedWorkQueue();

    private ClientTickSearchBuildQueue() {
    }

    /**
     * Restarts the burst window and returns the queue's new generation, which callers pass to
     * enqueue and isCurrentGeneration.
     */
    public static long beginGeneration() {
        burstTicksLeft = BURST_TICKS;
        return QUEUE.beginGeneration();
    }

    static void enqueue(long generation, BudgetedWorkQueue.Work work) {
        QUEUE.enqueue(generation, work);
    }

    /**
     * Returns false instead of throwing when no client instance exists or its classes fail to
     * link, so any thread can ask.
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

    /**
     * Calls from any thread other than the client thread return without doing work.
     */
    public static void drain() {
        Minecraft minecraft = Minecraft.getInstance();
        if (!minecraft.isSameThread()) {
            return;
        }
        AsyncJeiStart.tick();
        // The count is read before it is decremented, so BURST_TICKS=160 gives exactly 160 drains
        // at the burst budget; when burst is 1, this drain still uses the burst budget and leaves
        // 0.
        int burst = burstTicksLeft;
        if (burst > 0) {
            burstTicksLeft = burst - 1;
        }
        long budget;
        if (burst > 0) {
            budget = BURST_BUDGET_NANOS;
        } else if (minecraft.gui.screen() != null) {
            budget = SCREEN_BUDGET_NANOS;
        } else {
            budget = TICK_BUDGET_NANOS;
        }
        QUEUE.drain(
                budget,
                MAX_WORK_SLICE_NANOS,
                System::nanoTime
        );
        SearchWarmup.tick();
    }

    /**
     * Always uses the world budget. Unlike drain, it skips the thread check, the burst countdown
     * and both start and warmup ticks.
     */
    static void drainWhileWaiting() {
        QUEUE.drain(
                TICK_BUDGET_NANOS,
                MAX_WORK_SLICE_NANOS,
                System::nanoTime
        );
    }
}
