/*
 * Drives one shared BudgetedWorkQueue from the client tick and picks each tick's time budget from
 * system properties. A burst budget applies for the first ticks after each new generation.
 * Otherwise the budget is larger when gui.screen() is non-null and smaller when it is null. drain
 * also ticks AsyncJeiStart before the queue and SearchWarmup after it.
 */
package org.galderen.jeirewired.fabric262.shared.jeirewired;

import java.util.concurrent.TimeUnit;

import net.minecraft.client.Minecraft;

public final class ClientTickSearchBuildQueue {

    private static final long TICK_BUDGET_NANOS =
            TimeUnit.MILLISECONDS.toNanos(Long.getLong("jeirewired.searchBuildWorldMs", 4L));
    private static final long SCREEN_BUDGET_NANOS =
            TimeUnit.MILLISECONDS.toNanos(Long.getLong("jeirewired.searchBuildScreenMs", 14L));
    private static final long MAX_WORK_SLICE_NANOS = TimeUnit.MICROSECONDS.toNanos(250L);
    private static final long BURST_BUDGET_NANOS =
            TimeUnit.MILLISECONDS.toNanos(Long.getLong("jeirewired.searchBuildBurstMs", 4L));
    /**
     * Defaults to 160 ticks of burst budget after each beginGeneration; the counter is reset, not
     * added to, when generations start back to back.
     */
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
        } catch (RuntimeException | LinkageError exception) {
            return false;
        }
    }

    static boolean isCurrentGeneration(long generation) {
        return QUEUE.isCurrentGeneration(generation);
    }

    public static void drain() {
        Minecraft minecraft = Minecraft.getInstance();
        // Calls from any other thread do nothing, so queued work and both ticks run only on the
        // client thread.
        if (!minecraft.isSameThread()) {
            return;
        }

        AsyncJeiStart.tick();

        int burst = burstTicksLeft;
        if (burst > 0) {
            burstTicksLeft = burst - 1;
        }
        // The burst takes precedence over the screen check: with the defaults, a tick during a
        // burst gets 4 ms even when a screen is set, where it would otherwise get 14 ms.
        long budget = burst > 0
                ? BURST_BUDGET_NANOS
                : minecraft.gui.screen() != null
                ? SCREEN_BUDGET_NANOS
                : TICK_BUDGET_NANOS;
        QUEUE.drain(budget, MAX_WORK_SLICE_NANOS, System::nanoTime);
        SearchWarmup.tick();
    }

    /**
     * Uses the plain tick budget and skips the thread check and the other two ticks.
     */
    static void drainWhileWaiting() {
        QUEUE.drain(TICK_BUDGET_NANOS, MAX_WORK_SLICE_NANOS, System::nanoTime);
    }
}
