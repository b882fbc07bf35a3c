/*
 * Runs resumable work items within a time budget, taking turns in arrival order. Each item belongs
 * to a generation. beginGeneration starts a new one and cancels everything queued, enqueue cancels
 * work tagged with an old generation, and drain cancels stale items it meets instead of running
 * them. Cancel callbacks run outside the lock.
 */
package org.galderen.jeirewired.fabric262.shared.jeirewired;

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

    /**
     * Example with a 4 ms budget and 250 µs slices: each runSlice gets a deadline at most 250 µs
     * ahead, cut to the overall deadline, so a slice starting 100 µs before the end gets 100 µs.
     * The clock is checked only between slices, so an overrunning slice ends the loop rather than
     * being stopped. The result counts slices run, not items finished, and budgets of zero or less
     * act as 1 ns.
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
            if (entry == null) {
                break;
            }
            if (entry.generation() != currentGeneration()) {
                entry.work().cancel();
                continue;
            }
            long sliceDeadline = Math.min(deadline, clock.getAsLong() + Math.max(1L, maxSliceNanos));
            boolean complete = entry.work().runSlice(sliceDeadline);
            processed++;
            // Rechecked after running because beginGeneration may have run on another thread
            // meanwhile; this entry was outside the deque then, so nothing else cancels it.
            if (entry.generation() != currentGeneration()) {
                entry.work().cancel();
                continue;
            }
            if (!complete) {
                synchronized (lock) {
                    if (entry.generation() == generation) {
                        // An unfinished item goes to the back, so every other queued item gets a
                        // slice before it resumes.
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

    @FunctionalInterface
    public interface Work {
        boolean runSlice(long deadlineNanos);

        default void cancel() {
        }
    }

    private record Entry(long generation, Work work) {
    }
}
