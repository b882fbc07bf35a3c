package org.galderen.jeirewired.fabric1201;

import java.util.concurrent.TimeUnit;

import net.minecraft.class_310;

/**
 * drains queued search build work on the client thread within a time budget per tick. the
 * budget is larger for a number of ticks after a new generation begins and while a screen is
 * open.
 */
public final class ClientTickSearchBuildQueue {

    /**
     * The property is in milliseconds, default 4 ms.
     */
    private static final long TICK_BUDGET_NANOS = TimeUnit.MILLISECONDS.toNanos(
        Long.getLong("jeirewired.searchBuildWorldMs", 4L));

    /** budget per tick while a screen is open. */
    private static final long SCREEN_BUDGET_NANOS = TimeUnit.MILLISECONDS.toNanos(
        Long.getLong("jeirewired.searchBuildScreenMs", 14L));

    /**
     * Caps each slice at 250 µs, so one work item cannot take a whole tick's budget.
     */
    private static final long MAX_WORK_SLICE_NANOS = TimeUnit.MICROSECONDS.toNanos(250L);

    /** budget per tick during the burst after a new generation begins. */
    private static final long BURST_BUDGET_NANOS = TimeUnit.MILLISECONDS.toNanos(
        Long.getLong("jeirewired.searchBuildBurstMs", 40L));

    /** ticks right after a new generation begins that use the burst budget. */
    private static final int BURST_TICKS = Integer.getInteger("jeirewired.searchBuildBurstTicks", 160);

    private static volatile int burstTicksLeft;
    private static final BudgetedWorkQueue QUEUE = new BudgetedWorkQueue();

    private ClientTickSearchBuildQueue() {}

    public static long beginGeneration() {
        // The burst is reset alongside each new generation.
        burstTicksLeft = BURST_TICKS;
        return QUEUE.beginGeneration();
    }

    static void enqueue(long generation, BudgetedWorkQueue.Work work) {
        QUEUE.enqueue(generation, work);
    }

    static boolean isClientThread() {
        try {
            class_310 minecraft = class_310.method_1551();
            return minecraft != null && minecraft.method_18854();
        } catch (RuntimeException | LinkageError exception) {
            return false;
        }
    }

    static boolean isCurrentGeneration(long generation) {
        return QUEUE.isCurrentGeneration(generation);
    }

    /** retries a failed jei start, drains the queue within this tick's budget, then ticks the warmup and smoke check. */
    public static void drain() {
        class_310 minecraft = class_310.method_1551();
        // Off the client thread, neither the retry nor the queue is run.
        if (!minecraft.method_18854()) {
            return;
        }
        AsyncJeiStart.tick();
        // Read once, so the countdown and the budget agree for this tick.
        int burst = burstTicksLeft;
        if (burst > 0) {
            burstTicksLeft = burst - 1;
        }
        // The burst budget wins over the screen budget. With defaults that is 40 ms for 160 ticks,
        // then 14 ms while a screen is open, otherwise 4 ms.
        long budget = burst > 0 ? BURST_BUDGET_NANOS
            : (minecraft.field_1755 != null ? SCREEN_BUDGET_NANOS : TICK_BUDGET_NANOS);
        QUEUE.drain(budget, MAX_WORK_SLICE_NANOS, System::nanoTime);
        SearchWarmup.tick();
        ClientSmokeCheck.tick(minecraft);
    }
}
