/*
 * Holds UI work items tagged with a generation and runs them in time-boxed slices from drain(),
 * round robin. beginGeneration() bumps the generation and cancels everything queued. enqueue()
 * accepts only the current generation. drain() rechecks the generation before and after each
 * slice, so work from an older generation is cancelled instead of run or requeued. The queue and
 * the generation counter share one lock, but cancel() and runSlice() are always called outside it.
 */
package org.galderen.jeirewired.neo263.shared.jeirewired;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Objects;
import java.util.function.LongSupplier;

/**
 * A fair work queue with two deadlines. The budget limits one tick's total UI
 * work. A slice limit bounds how long one item can monopolize that budget before
 * the queue continues to later work from the same generation. Every slice runs
 * against the single monotonic deadline owned by drain().
 */
public final class BudgetedWorkQueue {
    public interface Work {
        /** Returns true once this item is complete. */
        boolean runSlice(long sliceDeadlineNanos);

        default void cancel() {
        }
    }

    private final Object lock = new Object();
    private final ArrayDeque<Entry> entries = new ArrayDeque<>();
    private long generation;

    /**
     * The queued entries are copied and cleared under the lock, and their cancel() calls run after
     * it is released.
     */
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
        // Work for a generation that is not current is cancelled at once instead of being queued.
        work.cancel();
    }

    public int drain(long budgetNanos, long maxSliceNanos, LongSupplier clock) {
        long start = clock.getAsLong();
        // A budget of zero or less still yields a 1 ns window, so drain() can run at most a slice
        // or two.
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

            // The slice ends at whichever comes first, its own limit or the tick deadline. With a
            // 4 ms budget and a 1 ms slice limit, an item started at 3.5 ms gets only until 4 ms.
            long sliceDeadline = Math.min(deadline,
                    clock.getAsLong() + Math.max(1L, maxSliceNanos));
            boolean complete = entry.work().runSlice(sliceDeadline);
            // Counts slices run, not items finished.
            processed++;
            // The generation may have changed while the slice ran, so its unfinished or finished
            // work is cancelled rather than kept.
            if (entry.generation() != currentGeneration()) {
                entry.work().cancel();
                continue;
            }
            if (complete) {
                continue;
            }
            synchronized (lock) {
                if (entry.generation() == generation) {
                    // Unfinished work goes to the tail, so every other queued item gets a slice
                    // before this one resumes.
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

    private record Entry(long generation, Work work) {
    }
}
