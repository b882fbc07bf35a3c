/*
 * Holds resumable work items tagged with the generation they were queued for and runs them in
 * turns within a time budget. beginGeneration raises the counter and cancels everything queued;
 * enqueue accepts only work for the current generation and cancels the rest. drain cancels stale
 * items, including ones that went stale while their slice ran. The lock guards the deque and the
 * counter, but work runs and is cancelled outside it.
 */
package org.galderen.jeirewired.forge1211.shared.jeirewired;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Objects;
import java.util.function.LongSupplier;

/** Work queue drained in time-bounded slices; starting a new generation cancels older work. */
public final class BudgetedWorkQueue {
    private final Object lock = new Object();
    private final ArrayDeque<Entry> entries = new ArrayDeque<>();
    /**
     * Starts at 0, so the first beginGeneration returns 1.
     */
    private long generation;

    /**
     * The queue is emptied under the lock, and the cancel calls run after it is released.
     */
    public long beginGeneration() {
        ArrayList<Entry> cancelled;
        long next;
        synchronized (lock) {
            next = ++generation;
            cancelled = new ArrayList<>(entries);
            entries.clear();
        }
        for (Entry entry : cancelled) {
            entry.work().cancel();
        }
        return next;
    }

    /**
     * Work for any other generation is cancelled at once instead of queued.
     */
    public void enqueue(long workGeneration, Work work) {
        Objects.requireNonNull(work, "work");
        synchronized (lock) {
            if (workGeneration == generation) {
                entries.addLast(new Entry(workGeneration, work));
                return;
            }
        }
        work.cancel();
    }

    /**
     * Runs slices until the budget is spent. Each slice gets a deadline no later than the end
     * of the budget; unfinished work goes back to the end of the queue.
     */
    public int drain(long budgetNanos, long sliceNanos, LongSupplier clock) {
        // Budget and slice are clamped to at least 1 ns. Example: a 5 ms budget starting at 100 ms
        // ends at 105 ms, and a 2 ms slice begun at 104 ms gets a deadline of 105 ms.
        long deadline = clock.getAsLong() + Math.max(1L, budgetNanos);
        int processed = 0;
        while (clock.getAsLong() < deadline) {
            Entry entry;
            synchronized (lock) {
                entry = entries.pollFirst();
            }
            if (entry == null) return processed;
            if (entry.generation() != currentGeneration()) {
                entry.work().cancel();
                continue;
            }

            long sliceDeadline = Math.min(deadline, clock.getAsLong() + Math.max(1L, sliceNanos));
            boolean complete = entry.work().runSlice(sliceDeadline);
            // Counts slices run, not items finished.
            ++processed;
            if (entry.generation() != currentGeneration()) {
                entry.work().cancel();
                continue;
            }
            // Unfinished work rejoins the tail so items take turns; the generation is checked
            // again under the lock because beginGeneration may have run since the check above.
            if (!complete) {
                synchronized (lock) {
                    if (entry.generation() == generation) {
                        entries.addLast(entry);
                    } else {
                        entry.work().cancel();
                    }
                }
            }
        }
        // Returns once the budget is spent; remaining items stay queued for the next call.
        return processed;
    }

    public int size() {
        synchronized (lock) {
            return entries.size();
        }
    }

    public boolean isCurrentGeneration(long candidate) {
        return candidate == currentGeneration();
    }

    private long currentGeneration() {
        synchronized (lock) {
            return generation;
        }
    }

    /**
     * drain keeps to its budget only if runSlice honours its deadline; cancel runs on whichever
     * thread begins a newer generation, enqueues stale work or drains.
     */
    public interface Work {
        /** Return whether the operation is complete. It must return by the given deadline. */
        boolean runSlice(long deadlineNanos);

        default void cancel() {
        }
    }

    private record Entry(long generation, Work work) {
    }
}
