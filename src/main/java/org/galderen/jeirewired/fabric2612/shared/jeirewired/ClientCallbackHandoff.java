/*
 * Passes callbacks to a client executor and reports each one's outcome through a
 * CompletableFuture. After a callback succeeds, the executor thread may spin for a short grace
 * period while no further task is queued. The spin ends early once a task arrives, the handoff is
 * closed or the thread is interrupted. close only sets a flag: later submits fail at once and
 * running spins stop at their next check.
 */
package org.galderen.jeirewired.fabric2612.shared.jeirewired;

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
        // The default grace is 100 µs with more than two processors and none otherwise.
        this(client, hasQueuedTasks,
            Runtime.getRuntime().availableProcessors() > 2 ? 100_000L : 0L,
            System::nanoTime);
    }

    ClientCallbackHandoff(
        Executor client,
        BooleanSupplier hasQueuedTasks,
        long graceNanos,
        LongSupplier clock
    ) {
        this.client = Objects.requireNonNull(client);
        this.hasQueuedTasks = Objects.requireNonNull(hasQueuedTasks);
        this.clock = Objects.requireNonNull(clock);
        // Grace is clamped to 0..100 µs; e.g. 250_000 becomes 100_000 and -5 becomes 0.
        this.graceNanos = Math.max(0L, Math.min(100_000L, graceNanos));
    }

    CompletableFuture<Void> submit(Runnable callback) {
        Objects.requireNonNull(callback);
        if (this.closed) {
            return CompletableFuture.failedFuture(new IllegalStateException("JEI startup handoff closed"));
        }
        CompletableFuture<Void> done = new CompletableFuture<>();
        try {
            this.client.execute(() -> {
                try {
                    callback.run();
                    // The future completes before the grace spin, so waiters are not held up by
                    // it.
                    done.complete(null);
                } catch (Throwable failure) {
                    done.completeExceptionally(failure);
                    return;
                }
                // Zero grace, a closed handoff or a task already waiting skips the spin entirely.
                if (this.graceNanos == 0L || this.closed || this.hasQueuedTasks.getAsBoolean()) {
                    return;
                }
                long started = this.clock.getAsLong();
                while (!this.closed
                    && !this.hasQueuedTasks.getAsBoolean()
                    && !Thread.currentThread().isInterrupted()
                    && this.clock.getAsLong() - started < this.graceNanos) {
                    Thread.onSpinWait();
                }
            });
        } catch (RuntimeException | LinkageError failure) {
            // If execute itself throws, the callback never ran and the future fails with that
            // error.
            done.completeExceptionally(failure);
        }
        return done;
    }

    @Override
    public void close() {
        this.closed = true;
    }
}
