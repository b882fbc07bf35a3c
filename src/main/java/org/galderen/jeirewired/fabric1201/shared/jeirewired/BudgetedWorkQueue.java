/*
 * Runs cooperative work items in time-sliced turns under a total time budget and discards work
 * from stale generations. beginGeneration bumps the counter and cancels everything queued, and
 * enqueue accepts work only for the current generation. drain pops items from the front, runs one
 * slice each and puts unfinished ones at the back, so items take turns.
 */
package org.galderen.jeirewired.fabric1201.shared.jeirewired;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Objects;
import java.util.function.LongSupplier;

/** Small, host-independent drain primitive for JEI's search-warm generations. */
public final class BudgetedWorkQueue {
    public interface Work {
        /**
         * Returns true when the work is finished; false puts it back in the queue for another
         * turn.
         */
        boolean runSlice(long deadlineNanos);

        default void cancel() {
        }
    }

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

    public void enqueue(long expectedGeneration, Work work) {
        Objects.requireNonNull(work, "work");
        synchronized (lock) {
            if (expectedGeneration == generation) {
                entries.addLast(new Entry(expectedGeneration, work));
                return;
            }
        }
        // Reached when the generation has moved on, so stale work is cancelled outside the lock
        // rather than queued.
        work.cancel();
    }

    /** Drains until the deadline, while yielding at slice boundaries. Returns work slices executed. */
    public int drain(long budgetNanos, long maxSliceNanos, LongSupplier nanoClock) {
        long started = nanoClock.getAsLong();
        // Budgets below one nanosecond are raised to one, so the deadline always lies after the
        // start.
        long hardDeadline = started + Math.max(1L, budgetNanos);
        int slices = 0;
        while (nanoClock.getAsLong() < hardDeadline) {
            Entry entry;
            synchronized (lock) {
                entry = entries.pollFirst();
            }
            if (entry == null) return slices;
            if (entry.generation() != currentGeneration()) {
                entry.work().cancel();
                continue;
            }

            // Caps each slice at the overall deadline: started at 100 with budget 50 and now at
            // 140, a 20 ns slice ends at 150, not 160.
            long sliceDeadline = Math.min(hardDeadline, nanoClock.getAsLong() + Math.max(1L, maxSliceNanos));
            boolean complete = entry.work().runSlice(sliceDeadline);
            ++slices;
            // Rechecked because beginGeneration may run on another thread while the slice
            // executes.
            if (entry.generation() != currentGeneration()) {
                entry.work().cancel();
                continue;
            }
            if (complete) continue;
            synchronized (lock) {
                if (entry.generation() == generation) {
                    entries.addLast(entry);
                } else {
                    entry.work().cancel();
                }
            }
        }
        return slices;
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

    private record Entry(long generation, Work work) {
    }
}
