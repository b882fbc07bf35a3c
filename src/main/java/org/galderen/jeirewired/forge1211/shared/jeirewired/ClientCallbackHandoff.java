package org.galderen.jeirewired.forge1211.shared.jeirewired;

import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;
import java.util.function.LongSupplier;

/**
 * Runs the worker's client-thread callbacks as tasks on the client executor.
 *
 * <p>After a callback has run, the client thread may spin for a short grace period while no
 * other task is queued, so a follow-up callback from the worker runs without delay. Once
 * closed, new callbacks are refused and a running grace period ends.
 */
final class ClientCallbackHandoff implements AutoCloseable {
    private final Executor client;
    private final BooleanSupplier hasQueuedTasks;
    private final LongSupplier clock;
    private final long graceNanos;
    /**
     * Written by the worker and read by the client thread while it spins.
     */
    private volatile boolean closed;

    ClientCallbackHandoff(final Executor client, final BooleanSupplier hasQueuedTasks) {
        this(client,
                hasQueuedTasks,
                // No grace period on machines with two cores or fewer.
                Runtime.getRuntime().availableProcessors() > 2 ? 100_000L : 0L,
                System::nanoTime);
    }

    ClientCallbackHandoff(final Executor client, final BooleanSupplier hasQueuedTasks,
                          final long graceNanos, final LongSupplier clock) {
        this.client = Objects.requireNonNull(client);
        this.hasQueuedTasks = Objects.requireNonNull(hasQueuedTasks);
        this.clock = Objects.requireNonNull(clock);
        // Clamped to 0 through 100_000 ns; a negative value turns the grace period off.
        this.graceNanos = Math.max(0L, Math.min(100_000L, graceNanos));
    }

    /** Queues the callback and completes once it has run. */
    CompletableFuture<Void> submit(final Runnable callback) {
        Objects.requireNonNull(callback);
        // A callback queued just before close still runs; only its grace spin is skipped.
        if (this.closed) {
            return CompletableFuture.failedFuture(new IllegalStateException("JEI startup handoff closed"));
        }
        CompletableFuture<Void> done = new CompletableFuture<>();
        try {
            this.client.execute(() -> {
                try {
                    callback.run();
                    done.complete(null);
                } catch (final Throwable throwable) {
                    // No grace spin after a callback fails.
                    done.completeExceptionally(throwable);
                    return;
                }
                // No spin while other client tasks are waiting, so they are not delayed.
                if (this.graceNanos == 0L || this.closed || this.hasQueuedTasks.getAsBoolean()) {
                    return;
                }
                final long started = this.clock.getAsLong();
                // Bounded grace period: wait for the next queued task instead of leaving
                // the task loop.
                while (!this.closed && !this.hasQueuedTasks.getAsBoolean()
                        && !Thread.currentThread().isInterrupted()
                        && this.clock.getAsLong() - started < this.graceNanos) {
                    Thread.onSpinWait();
                }
            });
        } catch (final RuntimeException | LinkageError exception) {
            // If the executor refuses the task, the future fails instead of the caller getting an
            // exception.
            done.completeExceptionally(exception);
        }
        return done;
    }

    @Override
    public void close() {
        this.closed = true;
    }
}
