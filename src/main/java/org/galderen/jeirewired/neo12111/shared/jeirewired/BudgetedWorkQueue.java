package org.galderen.jeirewired.neo12111.shared.jeirewired;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Objects;
import java.util.function.LongSupplier;

/**
 * Queue for resumable work. Every enqueue carries the submitter's
 * generation, in addition to the caller's own ownership checks.
 *
 * <p>Advancing the queue's generation cancels all queued work at once and
 * rejects later enqueues of older generations. A running slice must still poll
 * the owning session and return complete at once when ownership has ended.
 */
public final class BudgetedWorkQueue {
    private final Object lock = new Object();
    private final ArrayDeque<Entry> entries = new ArrayDeque<>();
    /**
     * Guarded by lock. It starts at 0, so work for generation 0 is accepted before the first
     * beginGeneration().
     */
    private long generation;

    /** Cancel all queued work and return the next accepted generation. */
    public long beginGeneration() {
        long next;
        ArrayList<Entry> cancelled;
        synchronized (lock) {
            next = ++generation;
            cancelled = new ArrayList<>(entries);
            entries.clear();
        }
        // cancel() runs outside the lock, so it may call back into this queue.
        for (Entry entry : cancelled) {
            entry.work().cancel();
        }
        return next;
    }

    /** Queue work only if its submitting generation is still current. */
    public void enqueue(long workGeneration, Work work) {
        Objects.requireNonNull(work, "work");
        synchronized (lock) {
            if (workGeneration == generation) {
                entries.addLast(new Entry(workGeneration, work));
                return;
            }
        }
        // Rejected work is cancelled outside the lock.
        work.cancel();
    }

    /**
     * Run work within the tick budget. A slice may use less time but must
     * return by its deadline. The round-robin queue order supplies fair
     * progress across owners.
     */
    public int drain(long budgetNanos, long maxSliceNanos, LongSupplier clock) {
        long start = clock.getAsLong();
        // A non-positive budget becomes 1 ns, which usually lets no slice run.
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

            // Example: with a budget of 2,000,000 ns and a slice of 500,000 ns starting at 0, the
            // first slice must end by 500,000.
            long sliceDeadline = Math.min(deadline, clock.getAsLong() + Math.max(1L, maxSliceNanos));
            boolean complete = entry.work().runSlice(sliceDeadline);
            processed++;
            // A generation change during the slice cancels the entry even if it reported
            // completion.
            if (entry.generation() != currentGeneration()) {
                entry.work().cancel();
                continue;
            }
            if (complete) {
                continue;
            }
            synchronized (lock) {
                if (entry.generation() == generation) {
                    // Unfinished work goes to the tail, giving round-robin order across entries.
                    entries.addLast(entry);
                } else {
                    entry.work().cancel();
                }
            }
        }
        // Counts slices run, not entries skipped as stale.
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

    /** A resumable slice. It must poll its owner and itself at slice boundaries. */
    public interface Work {
        /** Return true only after all work for the entry's owner is complete. */
        boolean runSlice(long sliceDeadline);

        /** Called for work rejected or revoked by a generation change. */
        default void cancel() {}
    }

    private record Entry(long generation, Work work) {
    }
}
