/*
 * Runs sliced units of work round-robin within a time budget, using a generation counter to
 * discard stale work. beginGeneration advances the generation and cancels everything queued.
 * enqueue accepts work only for the current generation and cancels anything else at once. drain
 * polls entries, runs one slice each up to a per-slice deadline, and puts unfinished work back at
 * the tail. The lock guards the deque and the counter, while cancel and runSlice are called
 * outside it.
 */
package org.galderen.jeirewired;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Objects;
import java.util.function.LongSupplier;

final class BudgetedWorkQueue {

    interface Work {
        boolean runSlice(long sliceDeadlineNanos);

        default void cancel() {
        }
    }

    private final Object lock = new Object();
    private final ArrayDeque<Entry> entries = new ArrayDeque<>();
    private long generation;

    long beginGeneration() {
        long next;
        ArrayList<Entry> cancelled;
        synchronized (lock) {
            next = ++generation;
            cancelled = new ArrayList<>(entries);
            entries.clear();
        }
        for (Entry entry : cancelled) {
            // Cancellation happens after the lock is released, on the entries copied out while it
            // was held.
            entry.work().cancel();
        }
        return next;
    }

    void enqueue(long workGeneration, Work work) {
        Objects.requireNonNull(work, "work");
        synchronized (lock) {
            if (workGeneration == generation) {
                entries.addLast(new Entry(workGeneration, work));
                return;
            }
        }
        work.cancel();
    }

    int drain(long budgetNanos, long maxSliceNanos, LongSupplier clock) {
        long start = clock.getAsLong();
        // The deadline is at least 1 ns past start. For example, with start 100, budget 2,000,000
        // and slice 500,000, the deadline is 2,000,100, and each slice ends at the earlier of that
        // and now plus 500,000.
        long deadline = start + Math.max(1L, budgetNanos);
        int processed = 0;
        while (clock.getAsLong() < deadline) {
            Entry entry;
            synchronized (lock) {
                entry = entries.pollFirst();
            }
            if (entry == null) {
                break;
            }
            // The generation can advance between enqueue and poll, so work from an older
            // generation is cancelled instead of run.
            if (entry.generation() != currentGeneration()) {
                entry.work().cancel();
                continue;
            }
            long sliceDeadline = Math.min(deadline, clock.getAsLong() + Math.max(1L, maxSliceNanos));
            boolean complete = entry.work().runSlice(sliceDeadline);
            processed++;
            // Checked again because beginGeneration may have run during the slice. This entry was
            // out of the deque at that time, so beginGeneration did not cancel it.
            if (entry.generation() != currentGeneration()) {
                entry.work().cancel();
                continue;
            }
            if (!complete) {
                synchronized (lock) {
                    // Rechecked under the lock so that work is never requeued into a generation
                    // that has already started.
                    if (entry.generation() == generation) {
                        entries.addLast(entry);
                    } else {
                        entry.work().cancel();
                    }
                }
            }
        }
        // Counts slices run, not units of work completed.
        return processed;
    }

    int size() {
        synchronized (lock) {
            return entries.size();
        }
    }

    boolean isCurrentGeneration(long candidate) {
        return candidate == currentGeneration();
    }

    private long currentGeneration() {
        synchronized (lock) {
            return generation;
        }
    }

    private record Entry(long generation, Work work) {
    }
}
