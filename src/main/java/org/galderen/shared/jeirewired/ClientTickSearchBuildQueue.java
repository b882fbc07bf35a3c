/*
 * Runs queued search-index build work on the client thread in timed slices on each drain call. The
 * time budget per drain depends on state. For BURST_TICKS drains after each new generation it is
 * the burst budget. After that it is the screen budget when f_91080_ is set, or else the world
 * budget. Generations let work be tied to the latest build.
 */
package org.galderen.shared.jeirewired;

import java.util.concurrent.TimeUnit;

import net.minecraft.client.Minecraft;

public final class ClientTickSearchBuildQueue {
    /**
     * System property in milliseconds, turned into nanoseconds; default 4 ms.
     */
    private static final long TICK_BUDGET_NANOS = TimeUnit.MILLISECONDS.toNanos(
            Long.getLong("jeirewired.searchBuildWorldMs", 4L)
    );
    private static final long SCREEN_BUDGET_NANOS = TimeUnit.MILLISECONDS.toNanos(
            Long.getLong("jeirewired.searchBuildScreenMs", 14L)
    );
    /**
     * Passed to the queue as the slice limit for each drain.
     */
    private static final long MAX_WORK_SLICE_NANOS = TimeUnit.MICROSECONDS.toNanos(250L);
    private static final long BURST_BUDGET_NANOS = TimeUnit.MILLISECONDS.toNanos(
            Long.getLong("jeirewired.searchBuildBurstMs", 4L)
    );
    private static final int BURST_TICKS = Integer.getInteger("jeirewired.searchBuildBurstTicks", 160);
    /**
     * Reset by beginGeneration and lowered once per drain on the client thread.
     */
    private static volatile int burstTicksLeft;

    private static final BudgetedWorkQueue QUEUE = new BudgetedWorkQueue();

    private ClientTickSearchBuildQueue() {
    }

    /**
     * Restarts the burst countdown and returns the new generation id for enqueue and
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
     * Any error while querying the client is reported as false rather than thrown.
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

    /**
     * Nothing runs off the client thread. AsyncJeiStart ticks before the queue drains, and
     * SearchWarmup ticks after it.
     */
    public static void drain() {
        Minecraft minecraft = Minecraft.m_91087_();
        if (!minecraft.m_18695_()) {
            return;
        }
        AsyncJeiStart.tick();
        int burst = burstTicksLeft;
        if (burst > 0) {
            burstTicksLeft = burst - 1;
        }
        // The count is read before it is lowered, so with one burst tick left this drain still
        // gets the burst budget. With defaults, a burst drain gets 4 ms even while a screen is
        // open, where the screen budget would give 14 ms.
        long budget = burst > 0 ? BURST_BUDGET_NANOS
                : minecraft.f_91080_ != null ? SCREEN_BUDGET_NANOS : TICK_BUDGET_NANOS;
        QUEUE.drain(budget, MAX_WORK_SLICE_NANOS, System::nanoTime);
        SearchWarmup.tick();
    }

    /**
     * Always uses the world budget and skips the thread check, the burst countdown and the other
     * ticks.
     */
    static void drainWhileWaiting() {
        QUEUE.drain(TICK_BUDGET_NANOS, MAX_WORK_SLICE_NANOS, System::nanoTime);
    }
}
