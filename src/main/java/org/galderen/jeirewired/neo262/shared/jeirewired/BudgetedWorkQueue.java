package org.galderen.jeirewired.neo262.shared.jeirewired;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Objects;
import java.util.function.LongSupplier;

/**
 * Runs queued work in time-bounded slices. Starting a new generation cancels all work queued for
 * older generations.
 */
public final class BudgetedWorkQueue {
    private final Object lock = new Object();
    private final ArrayDeque<Entry> entries = new ArrayDeque<>();
    private long generation;

    /** Starts a new generation and cancels all work queued before it. */
    public long beginGeneration() {
        long next;
        ArrayList<Entry> cancelled;
        synchronized (lock) {
            next = ++generation;
            cancelled = new ArrayList<>(entries);
            entries.clear();
        }
        // Cancelled outside the lock, so cancel() callbacks never run while other threads are
        // blocked on it.
        for (Entry entry : cancelled) entry.work().cancel();
        return next;
    }

    /** Work for a generation other than the current one is cancelled instead of queued. */
    public void enqueue(long generation, Work work) {
        Objects.requireNonNull(work, "work");
        synchronized (lock) {
            if (generation == this.generation) {
                entries.addLast(new Entry(generation, work));
                return;
            }
        }
        work.cancel();
    }

    /** Returns the number of slices executed; work may reenter enqueue to add more slices. */
    public int drain(long maxNanos, long sliceNanos, LongSupplier nanoTime) {
        long start = nanoTime.getAsLong();
        // With maxNanos of zero or less, the deadline is start + 1 ns, so at most the entries
        // polled before the clock moves get a turn.
        long deadline = start + Math.max(1, maxNanos);
        int slices = 0;
        while (nanoTime.getAsLong() < deadline) {
            Entry entry;
            synchronized (lock) {
                entry = entries.pollFirst();
            }
            if (entry == null) break;
            // beginGeneration() may run between the poll and here, so an entry can already be
            // stale. It is checked again after its slice.
            if (entry.generation() != currentGeneration()) {
                entry.work().cancel();
                continue;
            }
            // A slice never runs past the overall deadline; sliceNanos of zero or less counts as 1
            // ns.
            long sliceDeadline = Math.min(deadline, nanoTime.getAsLong() + Math.max(1, sliceNanos));
            // Runs outside the lock so the work can call enqueue.
            boolean complete = entry.work().runSlice(sliceDeadline);
            slices++;
            if (entry.generation() != currentGeneration()) {
                entry.work().cancel();
                continue;
            }
            if (complete) continue;
            // Unfinished work goes to the back of the queue, so entries take turns. The generation
            // is checked again under the lock.
            synchronized (lock) {
                if (entry.generation() == generation) entries.addLast(entry);
                else entry.work().cancel();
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

    public interface Work {
        /** Runs until the deadline at most; returns true when the work is done. */
        boolean runSlice(long deadlineNanos);

        default void cancel() {}
    }

    private record Entry(long generation, Work work) {}
}
