/*
 * Runs incremental work items round-robin within a time budget, tagging each item with a
 * generation so that starting a new generation discards all older work. beginGeneration bumps the
 * counter and cancels queued work, and enqueue accepts only work for the current generation. drain
 * runs slices until the budget ends and puts unfinished items back at the tail.
 */
package org.galderen.jeirewired.neo2612.shared.jeirewired;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Objects;
import java.util.function.LongSupplier;

/** Drains CPU-bound work in bounded slices and ignores completions from older generations. */
public final class BudgetedWorkQueue {
    private final Object lock = new Object();
    private final ArrayDeque<Entry> entries = new ArrayDeque<>();
    private long generation;

    public long beginGeneration() {
        long next;
        ArrayList<Entry> cancelled;
        synchronized (lock) {
            next = ++generation;
            // Queued work is copied and cleared under the lock, but cancel runs after the lock is
            // released.
            cancelled = new ArrayList<>(entries);
            entries.clear();
        }
        for (Entry entry : cancelled) {
            entry.work().cancel();
        }
        return next;
    }

    public void enqueue(long workGeneration, Work work) {
        Objects.requireNonNull(work, "work");
        synchronized (lock) {
            // Work for a stale generation is cancelled instead of queued, outside the lock.
            if (workGeneration == generation) {
                entries.addLast(new Entry(workGeneration, work));
                return;
            }
        }
        work.cancel();
    }

    public int drain(long budgetNanos, long maxSliceNanos, LongSupplier clock) {
        long start = clock.getAsLong();
        // A budget of zero or less still gives a 1 ns window, so the loop can start a slice.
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
            // Entries from an older generation are cancelled without running. The check repeats
            // after the slice because another thread may begin a new generation while it runs.
            if (entry.generation() != currentGeneration()) {
                entry.work().cancel();
                continue;
            }
            // Each slice ends at the earlier of the overall deadline and maxSliceNanos from now.
            // For example, with a 4 ms budget and 1 ms slices, two unfinished items alternate A,
            // B, A, B until the budget runs out.
            long sliceDeadline = Math.min(deadline, clock.getAsLong() + Math.max(1L, maxSliceNanos));
            boolean complete = entry.work().runSlice(sliceDeadline);
            // Counts slices run, not items finished.
            processed++;
            if (entry.generation() != currentGeneration()) {
                entry.work().cancel();
                continue;
            }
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
        /** Returns true only when no further work remains. */
        boolean runSlice(long deadlineNanos);

        default void cancel() {
        }
    }

    private record Entry(long generation, Work work) {
    }
}
