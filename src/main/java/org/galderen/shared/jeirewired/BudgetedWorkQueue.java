package org.galderen.shared.jeirewired;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Objects;
import java.util.function.LongSupplier;

/** Small deterministic scheduler for work that may require several slices. */
public final class BudgetedWorkQueue {
    private final Object lock = new Object();
    private final ArrayDeque<Entry> entries = new ArrayDeque<>();
    /**
     * Advanced by beginGeneration(). Entries tagged with an older value are cancelled, never run.
     */
    private long generation;

    public interface Work {
        /**
         * Runs at most one bounded slice.
         *
         * @return true when the work is finished. It is not called again.
         */
        boolean runSlice(long sliceDeadlineNanos);

        default void cancel() {
        }
    }

    private record Entry(long generation, Work work) {
    }

    public long beginGeneration() {
        ArrayList<Entry> cancelled;
        long next;
        synchronized (lock) {
            next = ++generation;
            // Entries are copied out so cancel() runs without holding the lock.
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
            // Work for a stale generation is cancelled rather than queued, also outside the lock.
            if (workGeneration == generation) {
                entries.addLast(new Entry(workGeneration, work));
                return;
            }
        }
        work.cancel();
    }

    /**
     * Runs available work until the outer deadline is reached. A slice can overrun {@code maxSlice};
     * callers must keep the resulting granularity acceptable.
     *
     * @return the number of slices run, including slices whose work was requeued.
     */
    public int drain(long budgetNanos, long maxSliceNanos, LongSupplier clockNanos) {
        // A zero or negative budget still gives a 1 ns window. With a 4 ms budget the deadline is
        // now + 4,000,000 ns.
        long budgetDeadline = clockNanos.getAsLong() + Math.max(1L, budgetNanos);
        int processed = 0;
        while (clockNanos.getAsLong() < budgetDeadline) {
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

            long sliceBase = clockNanos.getAsLong();
            // A slice never ends past the budget. With maxSlice at 250 µs and 100 µs of budget
            // left, the slice gets 100 µs.
            long sliceDeadline = Math.min(budgetDeadline, sliceBase + Math.max(1L, maxSliceNanos));
            boolean complete = entry.work().runSlice(sliceDeadline);
            processed++;
            // The generation can advance during runSlice, so its result is discarded and the work
            // cancelled.
            if (entry.generation() != currentGeneration()) {
                entry.work().cancel();
                continue;
            }
            if (complete) {
                continue;
            }
            // Unfinished work goes to the tail, round-robin. The generation is rechecked under the
            // lock before requeueing.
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
}
