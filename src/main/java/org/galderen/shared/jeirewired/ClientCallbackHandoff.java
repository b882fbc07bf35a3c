/*
 * Posts callbacks to a client executor and returns a future for each that completes when the
 * callback finishes or fails. After a successful callback the executing thread spins for up to
 * graceNanos, stopping early once hasQueuedTasks reports work, close is called or the thread is
 * interrupted. close also makes later submits return an already failed future.
 */
package org.galderen.shared.jeirewired;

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
        // Grace is 100 microseconds with more than two processors and zero otherwise, which
        // disables the spin.
        this(client, hasQueuedTasks,
                Runtime.getRuntime().availableProcessors() > 2 ? 100_000L : 0L, System::nanoTime);
    }

    ClientCallbackHandoff(Executor client,
                                 BooleanSupplier hasQueuedTasks,
                                 long graceNanos,
                                 LongSupplier clock) {
        this.client = Objects.requireNonNull(client);
        this.hasQueuedTasks = Objects.requireNonNull(hasQueuedTasks);
        this.clock = Objects.requireNonNull(clock);
        // Clamped to the range 0 to 100,000 ns; 250,000 becomes 100,000 and -5 becomes 0.
        this.graceNanos = Math.max(0L, Math.min(100_000L, graceNanos));
    }

    CompletableFuture<Void> submit(Runnable callback) {
        Objects.requireNonNull(callback);
        if (closed) return CompletableFuture.failedFuture(new IllegalStateException("JEI startup handoff closed"));
        CompletableFuture<Void> done = new CompletableFuture<>();
        try {
            client.execute(() -> {
                try {
                    callback.run();
                    done.complete(null);
                } catch (Throwable failure) {
                    // A failed callback skips the spin.
                    done.completeExceptionally(failure);
                    return;
                }
                if (graceNanos == 0L || closed || hasQueuedTasks.getAsBoolean()) return;
                long started = clock.getAsLong();
                while (!closed && !hasQueuedTasks.getAsBoolean() && !Thread.currentThread().isInterrupted()
                        && clock.getAsLong() - started < graceNanos) {
                    Thread.onSpinWait();
                }
            });
        } catch (RuntimeException | LinkageError failure) {
            // A rejecting executor fails the returned future instead of throwing to the caller.
            done.completeExceptionally(failure);
        }
        return done;
    }

    @Override
    public void close() {
        closed = true;
    }
}
