/*
 * Holds a first-in, first-out line of work items, each tagged with the generation it was queued
 * in. beginGeneration bumps the counter and cancels everything queued, enqueue cancels work tagged
 * with an old generation at once, and drain takes items in turn, runs one slice of each and puts
 * unfinished current work back at the tail. The lock guards only the deque and the counter.
 */
package org.galderen.jeirewired.fabric1201;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Objects;
import java.util.function.LongSupplier;

/** Runs sliceable work within a time budget; starting a new generation cancels the queued work. */
final class BudgetedWorkQueue {
    private final Object lock = new Object();
    private final ArrayDeque<Entry> entries = new ArrayDeque<>();
    private long generation;

    /**
     * The entries are copied and cleared under the lock, and cancelled outside it, so a slow
     * cancel does not hold up enqueue or drain on other threads.
     */
    long beginGeneration() {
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

    void enqueue(long workGeneration, Work work) {
        Objects.requireNonNull(work, "work");
        synchronized (lock) {
            // Work tagged with a stale generation is cancelled, not queued: with generation 3
            // current, enqueue(2, work) cancels it.
            if (workGeneration == generation) {
                entries.addLast(new Entry(workGeneration, work));
                return;
            }
        }
        work.cancel();
    }

    /** Returns the number of slices executed. */
    int drain(long budgetNanos, long maxSliceNanos, LongSupplier clock) {
        long start = clock.getAsLong();
        // The floor of 1 gives a budget of zero or less a 1 ns window instead of a deadline
        // already past.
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
            // A generation can begin on another thread between taking the entry and here; such
            // work is cancelled without running.
            if (entry.generation() != currentGeneration()) {
                entry.work().cancel();
                continue;
            }
            // A slice ends at whichever comes first, the slice cap or the overall deadline: with 4
            // ms left and a 250 µs cap, the slice gets 250 µs; with 100 µs left, it gets 100 µs.
            long sliceDeadline = Math.min(deadline, clock.getAsLong() + Math.max(1L, maxSliceNanos));
            boolean complete = entry.work().runSlice(sliceDeadline);
            processed++;
            // Checked again after the slice, since the generation may have moved on while it ran;
            // stale work is cancelled even when it reported completion.
            if (entry.generation() != currentGeneration()) {
                entry.work().cancel();
            } else if (!complete) {
                synchronized (lock) {
                    if (entry.generation() == generation) {
                        // Unfinished work goes to the tail, so each queued item gets a slice
                        // before any gets a second.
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

    interface Work {
        /**
         * Returns true once the work is finished; false puts it back in the queue.
         */
        boolean runSlice(long deadlineNanos);

        default void cancel() {
        }
    }

    private record Entry(long generation, Work work) {
    }
}
