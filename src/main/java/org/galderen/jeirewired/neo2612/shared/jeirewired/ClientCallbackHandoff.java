/*
 * Runs callbacks on a client executor and returns a future that completes with each callback's
 * outcome. After a callback succeeds, the client thread keeps spinning for a short grace period
 * while the client has no other queued task. The spin ends as soon as a task arrives or the
 * handoff is closed.
 */
package org.galderen.jeirewired.neo2612.shared.jeirewired;

import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;
import java.util.function.LongSupplier;

/**
 * Runs worker callbacks on the client executor, spinning briefly afterwards while the client has
 * nothing else queued.
 */
final class ClientCallbackHandoff implements AutoCloseable {
    private final Executor client;
    private final BooleanSupplier hasQueuedTasks;
    private final LongSupplier clock;
    private final long graceNanos;
    private volatile boolean closed;

    ClientCallbackHandoff(Executor client, BooleanSupplier hasQueuedTasks) {
        // The grace is 100 µs with more than two processors and zero otherwise, which turns the
        // spin off.
        this(client, hasQueuedTasks,
                Runtime.getRuntime().availableProcessors() > 2 ? 100_000L : 0L,
                System::nanoTime);
    }

    ClientCallbackHandoff(Executor client, BooleanSupplier hasQueuedTasks,
            long graceNanos, LongSupplier clock) {
        this.client = Objects.requireNonNull(client);
        this.hasQueuedTasks = Objects.requireNonNull(hasQueuedTasks);
        this.clock = Objects.requireNonNull(clock);
        // Clamped to 0 to 100 µs whatever the caller passes.
        this.graceNanos = Math.max(0L, Math.min(100_000L, graceNanos));
    }

    CompletableFuture<Void> submit(Runnable callback) {
        Objects.requireNonNull(callback);
        // After close, submits fail at once without reaching the executor.
        if (closed) {
            return CompletableFuture.failedFuture(new IllegalStateException("JEI startup handoff closed"));
        }
        CompletableFuture<Void> done = new CompletableFuture<>();
        try {
            client.execute(() -> {
                try {
                    callback.run();
                    done.complete(null);
                } catch (Throwable throwable) {
                    // A failing callback fails the future and skips the spin.
                    done.completeExceptionally(throwable);
                    return;
                }
                if (graceNanos == 0L || closed || hasQueuedTasks.getAsBoolean()) {
                    return;
                }
                long started = clock.getAsLong();
                // Stops on close, on a newly queued client task, on interrupt, or once the grace
                // has passed.
                while (!closed && !hasQueuedTasks.getAsBoolean()
                        && !Thread.currentThread().isInterrupted()
                        && clock.getAsLong() - started < graceNanos) {
                    Thread.onSpinWait();
                }
            });
        } catch (RuntimeException | LinkageError failure) {
            // An executor that refuses the task fails the future instead of throwing to the
            // caller.
            done.completeExceptionally(failure);
        }
        return done;
    }

    @Override
    public void close() {
        // Only sets the flag: callbacks already handed to the executor still run, but skip or cut
        // short their spin.
        closed = true;
    }
}
