/*
 * Drives one shared BudgetedWorkQueue from the client tick and picks each tick's time budget.
 * drain runs only on the client thread and places the queue drain between AsyncJeiStart.tick and
 * SearchWarmup.tick. Each new generation starts a burst of BURST_TICKS drains on the burst budget;
 * after that a tick gets the screen budget while a screen is open and the world budget otherwise.
 */
package org.galderen.jeirewired.fabric2612.shared.jeirewired;

import java.util.concurrent.TimeUnit;

import net.minecraft.client.Minecraft;

public final class ClientTickSearchBuildQueue {
    /**
     * Budgets come from system properties in milliseconds; defaults are 4 in world, 14 with a
     * screen open, and 4 during a 160-tick burst.
     */
    private static final long TICK_BUDGET_NANOS = TimeUnit.MILLISECONDS.toNanos(
        Long.getLong("jeirewired.searchBuildWorldMs", 4L));
    private static final long SCREEN_BUDGET_NANOS = TimeUnit.MILLISECONDS.toNanos(
        Long.getLong("jeirewired.searchBuildScreenMs", 14L));
    /**
     * Caps one slice at 250 µs, so a 4 ms budget is shared among several work items in turn.
     */
    private static final long MAX_WORK_SLICE_NANOS = TimeUnit.MICROSECONDS.toNanos(250L);
    private static final long BURST_BUDGET_NANOS = TimeUnit.MILLISECONDS.toNanos(
        Long.getLong("jeirewired.searchBuildBurstMs", 4L));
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
            // Reports false when the client instance is missing or cannot be reached, instead of
            // throwing.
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

        // Read once so the decrement and budget choice agree; e.g. with 1 left, this tick still
        // uses the burst budget and leaves 0.
        int burst = burstTicksLeft;
        if (burst > 0) {
            burstTicksLeft = burst - 1;
        }
        // With the defaults a burst tick gets 4 ms even with a screen open, where a normal tick
        // would get 14 ms.
        long budget = burst > 0
            ? BURST_BUDGET_NANOS
            : (minecraft.screen != null ? SCREEN_BUDGET_NANOS : TICK_BUDGET_NANOS);
        QUEUE.drain(budget, MAX_WORK_SLICE_NANOS, System::nanoTime);
        SearchWarmup.tick();
    }

    /**
     * Uses the world budget with no thread check, consumes no burst ticks and skips the
     * AsyncJeiStart and SearchWarmup ticks.
     */
    static void drainWhileWaiting() {
        QUEUE.drain(TICK_BUDGET_NANOS, MAX_WORK_SLICE_NANOS, System::nanoTime);
    }
}
