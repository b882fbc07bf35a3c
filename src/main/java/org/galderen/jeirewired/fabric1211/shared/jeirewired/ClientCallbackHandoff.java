package org.galderen.jeirewired.fabric1211.shared.jeirewired;

import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;
import java.util.function.LongSupplier;

/**
 * Delivers callbacks to the client executor and completes a future when each
 * has run.
 *
 * <p>On machines with more than two cores, the client thread briefly spins
 * after a callback so the next one can follow without waiting. The spin ends
 * as soon as the client has other queued tasks, the handoff is closed, or the
 * grace period runs out.</p>
 */
final class ClientCallbackHandoff implements AutoCloseable {
  private final Executor client;
  private final BooleanSupplier hasQueuedTasks;
  private final LongSupplier clock;
  private final long graceNanos;
  private volatile boolean closed;

  ClientCallbackHandoff(Executor client, BooleanSupplier hasQueuedTasks) {
    // With two or fewer cores, the grace period is 0 and no spin happens.
    this(client, hasQueuedTasks,
        Runtime.getRuntime().availableProcessors() > 2 ? 100_000L : 0L, System::nanoTime);
  }

  ClientCallbackHandoff(
      Executor client, BooleanSupplier hasQueuedTasks, long graceNanos, LongSupplier clock) {
    this.client = Objects.requireNonNull(client);
    this.hasQueuedTasks = Objects.requireNonNull(hasQueuedTasks);
    this.clock = Objects.requireNonNull(clock);
    // Grace is clamped to 0 to 100 µs.
    this.graceNanos = Math.max(0L, Math.min(100_000L, graceNanos));
  }

  CompletableFuture<Void> submit(Runnable callback) {
    Objects.requireNonNull(callback);
    // After close() nothing is queued, and the caller gets a failed future.
    if (closed) {
      return CompletableFuture.failedFuture(new IllegalStateException("JEI startup handoff closed"));
    }

    var done = new CompletableFuture<Void>();
    try {
      client.execute(() -> {
        try {
          callback.run();
          done.complete(null);
        } catch (Throwable failure) {
          done.completeExceptionally(failure);
          return;
        }

        // The spin holds the client thread, so it is skipped when other tasks are already waiting.
        if (graceNanos == 0L || closed || hasQueuedTasks.getAsBoolean()) {
          return;
        }
        long started = clock.getAsLong();
        // The spin starts after done is completed. This lets the waiting worker submit the next
        // callback while the client thread is still here.
        while (!closed && !hasQueuedTasks.getAsBoolean()
            && !Thread.currentThread().isInterrupted()
            && clock.getAsLong() - started < graceNanos) {
          Thread.onSpinWait();
        }
      });
    } catch (RuntimeException | LinkageError failure) {
      done.completeExceptionally(failure);
    }
    return done;
  }

  @Override
  public void close() {
    // Read by a spinning client thread, which stops as soon as it sees this.
    closed = true;
  }
}
