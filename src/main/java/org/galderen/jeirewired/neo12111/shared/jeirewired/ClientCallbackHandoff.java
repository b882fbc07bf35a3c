/*
 * Runs worker callbacks on the client executor and reports each result through its own future.
 * After a callback succeeds, the client thread may spin for a short grace of at most 0.1 ms. The
 * spin ends early when other client tasks are waiting, which gives the worker's next submission a
 * chance to run without waiting for a later tick. close stops new submissions and ends any spin in
 * progress.
 */
package org.galderen.jeirewired.neo12111.shared.jeirewired;

import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;
import java.util.function.LongSupplier;

final class ClientCallbackHandoff implements AutoCloseable {
    private final Executor client;
    private final BooleanSupplier hasQueuedTasks;
    private final LongSupplier clock;
    private final long graceNanos;
    private volatile boolean closed;

    ClientCallbackHandoff(Executor client, BooleanSupplier hasQueuedTasks) {
        // The grace is 0.1 ms on machines with more than two processors and zero otherwise, so the
        // spin does not take a core the worker needs.
        this(
            client,
            hasQueuedTasks,
            Runtime.getRuntime().availableProcessors() > 2 ? 100_000L : 0L,
            System::nanoTime);
    }

    ClientCallbackHandoff(
        Executor client, BooleanSupplier hasQueuedTasks, long graceNanos, LongSupplier clock) {
        this.client = Objects.requireNonNull(client);
        this.hasQueuedTasks = Objects.requireNonNull(hasQueuedTasks);
        this.clock = Objects.requireNonNull(clock);
        // Clamped to the range 0 to 100_000 ns.
        this.graceNanos = Math.max(0L, Math.min(100_000L, graceNanos));
    }

    CompletableFuture<Void> submit(Runnable callback) {
        Objects.requireNonNull(callback);
        if (closed) {
            // After close, submit returns a failed future instead of posting a task.
            return CompletableFuture.failedFuture(new IllegalStateException("JEI startup handoff closed"));
        }
        CompletableFuture<Void> done = new CompletableFuture<>();
        try {
            client.execute(() -> {
                try {
                    callback.run();
                    done.complete(null);
                } catch (Throwable callbackFailure) {
                    done.completeExceptionally(callbackFailure);
                    // A failed callback returns without spinning.
                    return;
                }
                // No spin when the grace is zero, after close, or when other client tasks are
                // already waiting.
                if (graceNanos == 0L || closed || hasQueuedTasks.getAsBoolean()) {
                    return;
                }

                // Spin briefly so the next callback can be picked up without waiting for another tick.
                long started = clock.getAsLong();
                while (!closed
                    && !hasQueuedTasks.getAsBoolean()
                    && !Thread.currentThread().isInterrupted()
                    && clock.getAsLong() - started < graceNanos) {
                    Thread.onSpinWait();
                }
            });
        } catch (RuntimeException | LinkageError failure) {
            // A rejection by the executor is reported through the returned future.
            done.completeExceptionally(failure);
        }
        return done;
    }

    @Override
    public void close() {
        closed = true;
    }
}
