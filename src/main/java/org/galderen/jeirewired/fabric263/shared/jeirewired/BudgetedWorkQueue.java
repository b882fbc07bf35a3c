/*
 * Runs cooperative work items in time-boxed slices within a per-call budget, taking them in turn.
 * Every item carries a generation number. beginGeneration advances it and cancels everything
 * queued, and enqueue accepts only current-generation work. drain cancels any item whose
 * generation is stale when it is polled, after its slice, or when it would be requeued. One lock
 * guards the deque and counter, but work callbacks run outside it.
 */
package org.galderen.jeirewired.fabric263.shared.jeirewired;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Objects;
import java.util.function.LongSupplier;

public final class BudgetedWorkQueue {
    private final Object lock = new Object();
    private final ArrayDeque<Entry> entries = new ArrayDeque<>();
    private long generation;

    public long beginGeneration() {
        long next;
        ArrayList<Entry> cancelled;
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

    public void enqueue(long workGeneration, Work work) {
        Objects.requireNonNull(work, "work");
        synchronized (lock) {
            // Work tagged with any other generation is cancelled at once instead of queued.
            if (workGeneration == generation) {
                entries.addLast(new Entry(workGeneration, work));
                return;
            }
        }
        work.cancel();
    }

    public int drain(long budgetNanos, long maxSliceNanos, LongSupplier clock) {
        long start = clock.getAsLong();
        // A zero or negative budget is raised to 1 ns, keeping the deadline after the start time.
        long deadline = start + Math.max(1, budgetNanos);
        int processed = 0;
        while (clock.getAsLong() < deadline) {
            Entry entry;
            synchronized (lock) {
                entry = entries.pollFirst();
            }
            if (entry == null) {
                break;
            }
            if (entry.generation() != currentGeneration()) {
                entry.work().cancel();
                continue;
            }
            // Each slice ends at the earlier of its own cap and the overall deadline. With a 4 ms
            // budget and 250 µs slices, an item gets at most 250 µs per turn, and the last slice
            // is cut off at the 4 ms mark.
            long sliceDeadline = Math.min(deadline, clock.getAsLong() + Math.max(1, maxSliceNanos));
            boolean complete = entry.work().runSlice(sliceDeadline);
            // Counts slices run, not items completed.
            processed++;
            if (entry.generation() != currentGeneration()) {
                entry.work().cancel();
                continue;
            }
            if (complete) {
                continue;
            }
            // Generation is checked again under the lock because beginGeneration may have run
            // since the check above. An unfinished item goes to the tail so queued items take
            // turns.
            synchronized (lock) {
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
         * Works until finished or past the deadline, and returns true once the work is done, while
         * false requeues it.
         */
        boolean runSlice(long deadlineNanos);

        default void cancel() {
        }
    }

    private record Entry(long generation, Work work) {
    }
}
