/*
 * Runs queued search-build work on the client thread, within a time budget for each call.
 * beginGeneration starts a new generation in the shared BudgetedWorkQueue and opens a burst
 * window. enqueue adds work tagged with a generation. drain is called repeatedly: it picks a
 * budget, then runs the queue between AsyncJeiStart.tick and SearchWarmup.tick.
 */
package org.galderen.jeirewired.fabric1211.shared.jeirewired;

import java.util.concurrent.TimeUnit;

import net.minecraft.class_310;

public final class ClientTickSearchBuildQueue {
	/**
	 * Budgets are read in milliseconds from system properties once, at class initialization. With
	 * the defaults, a drain gets 4 ms, or 14 ms when minecraft.field_1755 is non-null.
	 */
	private static final long TICK_BUDGET_NANOS = TimeUnit.MILLISECONDS
			.toNanos(Long.getLong("jeirewired.searchBuildWorldMs", 4L));
	private static final long SCREEN_BUDGET_NANOS = TimeUnit.MILLISECONDS
			.toNanos(Long.getLong("jeirewired.searchBuildScreenMs", 14L));
	/**
	 * Per-slice limit passed to the queue together with the overall budget.
	 */
	private static final long MAX_WORK_SLICE_NANOS = TimeUnit.MICROSECONDS.toNanos(250L);
	private static final long BURST_BUDGET_NANOS = TimeUnit.MILLISECONDS
			.toNanos(Long.getLong("jeirewired.searchBuildBurstMs", 4L));
	private static final int BURST_TICKS = Integer.getInteger("jeirewired.searchBuildBurstTicks", 160);
	/**
	 * Counts down once for each drain that passes the thread check; while it is positive, the
	 * burst budget replaces both other budgets.
	 */
	private static volatile int burstTicksLeft;
	private static final BudgetedWorkQueue QUEUE = new BudgetedWorkQueue();

	private ClientTickSearchBuildQueue() {
	}

	public static long beginGeneration() {
		// Each new generation restarts a bounded number of burst-budget ticks.
		burstTicksLeft = BURST_TICKS;
		return QUEUE.beginGeneration();
	}

	static void enqueue(long generation, BudgetedWorkQueue.Work work) {
		QUEUE.enqueue(generation, work);
	}

	static boolean isClientThread() {
		try {
			// Any failure to reach the client instance, including a missing class, counts as not
			// being on the client thread.
			net.minecraft.class_310 minecraft = net.minecraft.class_310.method_1551();
			return minecraft != null && minecraft.method_18854();
		} catch (RuntimeException | LinkageError exception) {
			return false;
		}
	}

	static boolean isCurrentGeneration(long generation) {
		return QUEUE.isCurrentGeneration(generation);
	}

	public static void drain() {
		net.minecraft.class_310 minecraft = net.minecraft.class_310.method_1551();
		// Same method_18854 check as isClientThread; calls from other threads return before any
		// ticking or draining.
		if (!minecraft.method_18854()) {
			return;
		}
		AsyncJeiStart.tick();
		// The counter is read once, so the decrement and the budget choice agree. Example with the
		// default of 160: the first 160 drains after beginGeneration get 4 ms even when field_1755
		// is non-null, and later drains get 14 ms or 4 ms depending on that field.
		int burst = burstTicksLeft;
		if (burst > 0) {
			burstTicksLeft = burst - 1;
		}
		long budget = burst > 0 ? BURST_BUDGET_NANOS
				: minecraft.field_1755 != null ? SCREEN_BUDGET_NANOS : TICK_BUDGET_NANOS;
		QUEUE.drain(budget, MAX_WORK_SLICE_NANOS, System::nanoTime);
		SearchWarmup.tick();
	}

	/**
	 * Runs only the queue, with the tick budget; it skips the thread check, the burst countdown
	 * and both tick hooks.
	 */
	static void drainWhileWaiting() {
		QUEUE.drain(TICK_BUDGET_NANOS, MAX_WORK_SLICE_NANOS, System::nanoTime);
	}
}
