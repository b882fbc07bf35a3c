/*
 * Runs callbacks on the client executor and reports each through a future that completes as soon
 * as the callback returns or throws. After a callback succeeds, the task spins on the client
 * thread for a short grace period. The spin ends early once hasQueuedTasks reports pending work,
 * the handoff is closed, or the thread is interrupted. Closing rejects later submissions and ends
 * spins, but callbacks already handed to the executor still run.
 */
package org.galderen.jeirewired.fabric262.shared.jeirewired;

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
        // The default grace is 100 µs with more than two processors and zero otherwise, which
        // turns the spin off.
        this(client, hasQueuedTasks, Runtime.getRuntime().availableProcessors() > 2 ? 100_000L : 0L, System::nanoTime);
    }

    ClientCallbackHandoff(Executor client, BooleanSupplier hasQueuedTasks, long graceNanos, LongSupplier clock) {
        this.client = Objects.requireNonNull(client);
        this.hasQueuedTasks = Objects.requireNonNull(hasQueuedTasks);
        this.clock = Objects.requireNonNull(clock);
        // Clamped to 0..100 µs, so no caller can hold the client thread in a spin longer than that
        // per callback.
        this.graceNanos = Math.max(0L, Math.min(100_000L, graceNanos));
    }

    CompletableFuture<Void> submit(Runnable callback) {
        Objects.requireNonNull(callback);
        if (closed) {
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
                    return;
                }
                if (graceNanos == 0L || closed || hasQueuedTasks.getAsBoolean()) {
                    return;
                }
                long started = clock.getAsLong();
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
        closed = true;
    }
}
