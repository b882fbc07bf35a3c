/*
 * Gives each callback posted to the client executor a future that the client thread completes with
 * the callback's outcome. After a successful callback, the client thread may spin briefly, in case
 * the worker posts its next callback, until the handoff is closed, the thread is interrupted, or
 * other tasks are queued. AsyncJeiStart creates one per background start and closes it when that
 * start ends.
 */
package org.galderen.jeirewired.neo1211.shared.jeirewired;

import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;
import java.util.function.LongSupplier;

/**
 * Runs a worker's callbacks on the client thread. After a successful callback it may spin for a
 * short grace period (at most 100 microseconds, and only with more than two processors) while
 * Minecraft has no other client task queued.
 */
final class ClientCallbackHandoff implements AutoCloseable {
    private final Executor client;
    private final BooleanSupplier hasQueuedTasks;
    private final LongSupplier clock;
    private final long graceNanos;
    /**
     * Written by the worker when it closes the handoff and read by the spinning client thread,
     * hence volatile.
     */
    private volatile boolean closed;

    ClientCallbackHandoff(Executor client, BooleanSupplier hasQueuedTasks) {
        this(client, hasQueuedTasks, Runtime.getRuntime().availableProcessors() > 2 ? 100_000L : 0L, System::nanoTime);
    }

    ClientCallbackHandoff(Executor client, BooleanSupplier hasQueuedTasks, long graceNanos, LongSupplier clock) {
        this.client = Objects.requireNonNull(client);
        this.hasQueuedTasks = Objects.requireNonNull(hasQueuedTasks);
        this.clock = Objects.requireNonNull(clock);
        // The grace is clamped to 0 to 100 µs, so 250000 becomes 100000 and -5 becomes 0, which
        // turns off spinning.
        this.graceNanos = Math.max(0L, Math.min(100_000L, graceNanos));
    }

    CompletableFuture<Void> submit(Runnable callback) {
        Objects.requireNonNull(callback);
        // After close, the callback is never posted and the caller gets a failed future instead.
        if (closed) return CompletableFuture.failedFuture(new IllegalStateException("JEI startup handoff closed"));
        CompletableFuture<Void> done = new CompletableFuture<>();
        try {
            client.execute(() -> {
                try {
                    callback.run();
                    done.complete(null);
                } catch (Throwable t) {
                    // Returning here skips the spin after a failed callback.
                    done.completeExceptionally(t);
                    return;
                }
                if (graceNanos == 0L || closed || hasQueuedTasks.getAsBoolean()) return;
                long started = clock.getAsLong();
                while (!closed && !hasQueuedTasks.getAsBoolean()
                        && !Thread.currentThread().isInterrupted()
                        && clock.getAsLong() - started < graceNanos) {
                    Thread.onSpinWait();
                }
            });
        } catch (RuntimeException | LinkageError e) {
            // If the executor rejects the task, the future fails, and onClientThread's join
            // rethrows the error.
            done.completeExceptionally(e);
        }
        return done;
    }

    @Override
    public void close() {
        closed = true;
    }
}
