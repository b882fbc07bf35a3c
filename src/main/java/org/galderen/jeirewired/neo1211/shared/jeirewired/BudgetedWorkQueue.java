/*
 * Runs resumable Work items in time-bounded slices, in FIFO order, each tagged with a generation.
 * beginGeneration raises the generation and cancels everything queued; enqueue accepts only work
 * of the current generation; drain gives each item one slice at a time within an overall budget
 * and puts unfinished items back at the tail, so items take turns. The lock guards only the deque
 * and the counter; runSlice and cancel are called after it has been released.
 */
package org.galderen.jeirewired.neo1211.shared.jeirewired;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Objects;
import java.util.function.LongSupplier;

public final class BudgetedWorkQueue {
    private final Object lock = new Object();
    private final ArrayDeque<Entry> entries = new ArrayDeque<>();
    private long generation;

    public long beginGeneration() {
        ArrayList<Entry> cancelled;
        long next;
        synchronized (lock) {
            next = ++generation;
            cancelled = new ArrayList<>(entries);
            entries.clear();
        }
        for (Entry entry : cancelled) entry.work().cancel();
        return next;
    }

    public void enqueue(long workGeneration, Work work) {
        Objects.requireNonNull(work, "work");
        synchronized (lock) {
            // Work for an old generation is cancelled at once instead of being queued.
            if (workGeneration == generation) {
                entries.addLast(new Entry(workGeneration, work));
                return;
            }
        }
        work.cancel();
    }

    /**
     * Example: with a 2 ms budget and a 0.5 ms slice, each item runs until min(overall deadline,
     * now + 0.5 ms) and goes to the back if unfinished. Budgets and slices below 1 ns are raised
     * to 1. The return value counts slices run, so an item run three times counts three, and
     * cancelled items count zero.
     */
    public int drain(long budgetNanos, long maxSliceNanos, LongSupplier clock) {
        long start = clock.getAsLong();
        long deadline = start + Math.max(1L, budgetNanos);
        int processed = 0;
        while (clock.getAsLong() < deadline) {
            Entry entry;
            synchronized (lock) {
                entry = entries.pollFirst();
            }
            if (entry == null) break;
            if (entry.generation() != currentGeneration()) {
                entry.work().cancel();
                continue;
            }
            long sliceDeadline = Math.min(deadline, clock.getAsLong() + Math.max(1L, maxSliceNanos));
            boolean complete = entry.work().runSlice(sliceDeadline);
            ++processed;
            // The generation can change while the slice runs. beginGeneration cannot cancel this
            // entry because it is out of the deque during the slice, so drain cancels it here.
            if (entry.generation() != currentGeneration()) {
                entry.work().cancel();
                continue;
            }
            if (complete) continue;
            synchronized (lock) {
                // Checked again under the lock so that an entry is never put back after a newer
                // generation has begun.
                if (entry.generation() == generation) {
                    entries.addLast(entry);
                } else {
                    entry.work().cancel();
                }
            }
        }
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

    public interface Work {
        /**
         * Returns true when the work is finished; deadlineNanos is in the units of the clock
         * passed to drain.
         */
        boolean runSlice(long deadlineNanos);

        default void cancel() {
        }
    }

    private record Entry(long generation, Work work) {}
}
