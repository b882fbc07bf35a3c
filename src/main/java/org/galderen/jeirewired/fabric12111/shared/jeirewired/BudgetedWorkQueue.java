/*
 * Runs cooperative work items in time-boxed slices, round robin, within a per-call time budget.
 * beginGeneration starts a new generation and cancels everything queued. enqueue accepts only work
 * tagged with the current generation and cancels anything else. drain pops entries in FIFO order
 * and runs one slice of each until the deadline, putting unfinished work at the back. The
 * generation counter and the deque are guarded by one lock, and every runSlice and cancel call
 * happens outside it.
 */
package org.galderen.jeirewired.fabric12111.shared.jeirewired;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Objects;
import java.util.function.LongSupplier;

public final class BudgetedWorkQueue {
    private final Object lock = new Object();
    private final ArrayDeque<Entry> entries = new ArrayDeque<>();
    /**
     * Guarded by lock and only ever incremented, so an old generation number never becomes current
     * again.
     */
    private long generation;

    public long beginGeneration() {
        ArrayList<Entry> cancelled;
        long next;
        synchronized (lock) {
            next = ++generation;
            cancelled = new ArrayList<>(entries);
            entries.clear();
        }
        // Cancels after releasing the lock, so cancel callbacks never run while the lock is held.
        for (Entry entry : cancelled) {
            entry.work().cancel();
        }
        return next;
    }

    public void enqueue(long workGeneration, Work work) {
        Objects.requireNonNull(work, "work");
        synchronized (lock) {
            if (workGeneration == generation) {
                entries.addLast(new Entry(workGeneration, work));
                return;
            }
        }
        // Work from a stale generation is cancelled at once rather than queued.
        work.cancel();
    }

    public int drain(long budgetNanos, long maxSliceNanos, LongSupplier clock) {
        long start = clock.getAsLong();
        // The budget has a floor of 1 ns. Example: start 1_000 with budget 4_000_000 gives
        // deadline 4_001_000. The deadline is checked only between slices, so a slice that
        // overruns its deadline is not interrupted.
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
            // beginGeneration may have run since this entry was queued or requeued.
            if (entry.generation() != currentGeneration()) {
                entry.work().cancel();
                continue;
            }
            long now = clock.getAsLong();
            // Example: deadline 4_001_000, now 3_900_000, maxSlice 250_000 gives min(4_001_000,
            // 4_150_000) = 4_001_000, so the last slice is cut to the overall budget.
            long sliceDeadline = Math.min(deadline, now + Math.max(1L, maxSliceNanos));
            boolean complete;
            complete = entry.work().runSlice(sliceDeadline);
            processed++;

            // A beginGeneration during the slice cannot cancel this entry, because it was out of
            // the deque, so drain cancels it here.
            if (entry.generation() != currentGeneration()) {
                entry.work().cancel();
                continue;
            }
            if (!complete) {
                synchronized (lock) {
                    // Checked again under the lock, so an entry is never requeued after a racing
                    // beginGeneration has cleared the deque.
                    if (entry.generation() == generation) {
                        entries.addLast(entry);
                    } else {
                        entry.work().cancel();
                    }
                }
            }
        }
        // Counts slices run, not items finished.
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
         * Returns true when the work is finished; false requeues it behind the other entries.
         */
        boolean runSlice(long deadlineNanos);

        default void cancel() {
        }
    }

    private record Entry(long generation, Work work) {
    }
}
