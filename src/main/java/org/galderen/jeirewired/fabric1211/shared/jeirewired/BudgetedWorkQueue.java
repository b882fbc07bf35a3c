/*
 * Work is queued under the generation it was created for. beginGeneration bumps the counter and
 * cancels everything queued, and enqueue cancels work for any other generation at once. drain
 * takes entries from the head and runs one slice of each, sending unfinished work to the tail, so
 * the queued units take turns with the budget.
 */
package org.galderen.jeirewired.fabric1211.shared.jeirewired;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Objects;
import java.util.function.LongSupplier;

/**
 * Runs cooperative work in short, time-budgeted slices, grouped by generation.
 */
public final class BudgetedWorkQueue {
  private final Object lock = new Object();
  private final ArrayDeque<Entry> entries = new ArrayDeque<>();
  private long generation;

  /** Starts a new logical generation and cancels all unfinished work. */
  public long beginGeneration() {
    long next;
    var cancelled = new ArrayList<Entry>();
    synchronized (lock) {
      next = ++generation;
      cancelled.addAll(entries);
      entries.clear();
    }
    // cancel runs after the lock is released, so cancel callbacks never run while the lock is
    // held.
    for (var entry : cancelled) {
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
   * Drains slices until {@code budgetNanos} elapses. A running slice may finish
   * after the deadline, but no additional slice is started.
   */
  public int drain(long budgetNanos, long maxSliceNanos, LongSupplier clock) {
    var start = clock.getAsLong();
    // The floor of 1 means a zero or negative budget still allows one slice when the clock has not
    // advanced.
    var deadline = start + Math.max(1, budgetNanos);
    var processed = 0;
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
      // For example, with a 5 ms budget, a 1 ms slice limit and 4.5 ms already used, the slice
      // ends at min(5, 5.5) = 5 ms.
      var sliceDeadline = Math.min(deadline, clock.getAsLong() + Math.max(1, maxSliceNanos));
      boolean complete = entry.work().runSlice(sliceDeadline);
      ++processed;
      // beginGeneration may run during the slice; this entry was already off the queue, so it is
      // cancelled here rather than requeued.
      if (entry.generation() != currentGeneration()) {
        entry.work().cancel();
        continue;
      }
      if (complete) {
        continue;
      }
      synchronized (lock) {
        if (entry.generation() == generation) {
          entries.addLast(entry);
        } else {
          entry.work().cancel();
        }
      }
    }
    // Counts slices run, not units finished.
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
    /** Returns true once this unit of work is complete. */
    boolean runSlice(long sliceDeadlineNanos);

    default void cancel() {}
  }

  private record Entry(long generation, Work work) {}
}
