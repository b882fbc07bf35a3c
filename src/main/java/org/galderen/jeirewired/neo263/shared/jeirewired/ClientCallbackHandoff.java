/*
 * Runs callbacks on a client executor and returns a future for each that completes as soon as the
 * callback body finishes. After a successful callback, the executor's thread spins briefly so a
 * follow-up request can be picked up without waiting. The spin ends when the handoff is closed,
 * another task is queued, the thread is interrupted or the grace window passes. close() makes
 * later submit() calls fail immediately.
 */
package org.galderen.jeirewired.neo263.shared.jeirewired;

import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;
import java.util.function.LongSupplier;

/**
 * Runs callbacks on the client executor. After each callback the client thread
 * spins for a short grace window while no other task is queued, waiting for
 * the next request; callers are released by their own future immediately
 * after their body finishes.
 */
final class ClientCallbackHandoff implements AutoCloseable {
    private final Executor client;
    private final BooleanSupplier hasQueuedTasks;
    private final LongSupplier clock;
    private final long graceNanos;
    private volatile boolean closed;

    /**
     * The grace window is 100 µs with more than two processors and zero otherwise, which turns the
     * spin off.
     */
    ClientCallbackHandoff(Executor client, BooleanSupplier hasQueuedTasks) {
        this(client, hasQueuedTasks,
                Runtime.getRuntime().availableProcessors() > 2 ? 100_000L : 0L,
                System::nanoTime);
    }

    ClientCallbackHandoff(Executor client, BooleanSupplier hasQueuedTasks,
                          long graceNanos, LongSupplier clock) {
        this.client = Objects.requireNonNull(client);
        this.hasQueuedTasks = Objects.requireNonNull(hasQueuedTasks);
        this.clock = Objects.requireNonNull(clock);
        // Clamped to 0 through 100 µs; a negative value disables spinning.
        this.graceNanos = Math.max(0L, Math.min(100_000L, graceNanos));
    }

    CompletableFuture<Void> submit(Runnable callback) {
        Objects.requireNonNull(callback);
        if (closed) {
            return CompletableFuture.failedFuture(
                    new IllegalStateException("JEI startup handoff closed"));
        }
        CompletableFuture<Void> done = new CompletableFuture<>();
        try {
            client.execute(() -> {
                try {
                    callback.run();
                    // The future completes before the spin starts, so the waiting caller is
                    // released without waiting for the grace window.
                    done.complete(null);
                } catch (Throwable failure) {
                    done.completeExceptionally(failure);
                    return;
                }
                // A failed callback returns earlier and never spins; here the spin is also skipped
                // when disabled, closed or other work is already queued.
                if (graceNanos == 0L || closed
                        || hasQueuedTasks.getAsBoolean()) {
                    return;
                }
                long started = clock.getAsLong();
                while (!closed
                        && !hasQueuedTasks.getAsBoolean()
                        && !Thread.currentThread().isInterrupted()
                        && clock.getAsLong() - started < graceNanos) {
                    Thread.onSpinWait();
                }
            });
        } catch (RuntimeException | LinkageError failure) {
            // An executor that rejects the task yields a failed future instead of a thrown
            // exception.
            done.completeExceptionally(failure);
        }
        return done;
    }

    @Override
    public void close() {
        // Volatile, so a callback already spinning sees it and stops.
        closed = true;
    }
}
