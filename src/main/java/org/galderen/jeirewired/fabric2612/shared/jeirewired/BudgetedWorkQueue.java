/*
 * Runs resumable pieces of work in time-boxed slices, cycling through them in FIFO order until a
 * time budget is spent. A generation counter ties each entry to the round it was queued in:
 * beginGeneration starts a new round and cancels everything queued, and enqueue cancels work
 * tagged with an older round. drain cancels any entry whose round has ended, checking before and
 * after each slice because a new round can start on another thread meanwhile. Work that reports
 * itself unfinished goes to the back for another turn.
 */
package org.galderen.jeirewired.fabric2612.shared.jeirewired;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Objects;
import java.util.function.LongSupplier;

public final class BudgetedWorkQueue {
    private final Object lock = new Object();
    private final ArrayDeque<Entry> entries = new ArrayDeque<>();
    /**
     * Guarded by lock; only beginGeneration increases it.
     */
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
            if (workGeneration == generation) {
                entries.addLast(new Entry(workGeneration, work));
                return;
            }
        }
        work.cancel();
    }

    public int drain(long budgetNanos, long maxSliceNanos, LongSupplier clock) {
        long start = clock.getAsLong();
        // A budget of zero or less is raised to 1 ns, so the deadline always lies after start.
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
            if (entry.generation() != currentGeneration()) {
                entry.work().cancel();
                continue;
            }
            // A slice ends at whichever comes first, the overall deadline or the slice length;
            // e.g. with a 4 ms budget and 250 µs slices, a slice starting 3.9 ms in gets only 0.1
            // ms.
            long sliceDeadline = Math.min(deadline, clock.getAsLong() + Math.max(1L, maxSliceNanos));
            boolean complete = entry.work().runSlice(sliceDeadline);
            // Counts slices run, not items finished, so one item can be counted several times.
            processed++;
            if (entry.generation() != currentGeneration()) {
                entry.work().cancel();
                continue;
            }
            // false from runSlice means work is left; the entry rejoins the back so the other
            // items get their turns first.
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
        /**
         * Receives an absolute deadline on the drain clock's scale and returns true once the work
         * is finished.
         */
        boolean runSlice(long deadlineNanos);

        default void cancel() {
        }
    }

    private record Entry(long generation, Work work) {
    }
}
