/*
 * Runs callbacks on a client executor and reports each outcome through a future. After a callback
 * succeeds, the executing thread busy-waits for up to the grace period. The wait stops early when
 * hasQueuedTasks reports work, the handoff is closed, or the thread is interrupted. Once close is
 * called, new submissions fail immediately.
 */
package org.galderen.jeirewired.fabric12111.shared.jeirewired;

import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;
import java.util.function.LongSupplier;

final class ClientCallbackHandoff implements AutoCloseable {
    /**
     * 100_000 ns, or 0.1 ms, is the upper bound for the spin.
     */
    private static final long MAXIMUM_GRACE_NANOS = 100_000L;

    private final Executor client;
    private final BooleanSupplier hasQueuedTasks;
    private final LongSupplier clock;
    private final long graceNanos;
    private volatile boolean closed;

    ClientCallbackHandoff(Executor client, BooleanSupplier hasQueuedTasks) {
        // The default grace applies only with more than two processors; otherwise it is 0 and no
        // spin happens.
        this(client, hasQueuedTasks, Runtime.getRuntime().availableProcessors() > 2 ? MAXIMUM_GRACE_NANOS : 0L, System::nanoTime);
    }

    ClientCallbackHandoff(Executor client, BooleanSupplier hasQueuedTasks, long graceNanos, LongSupplier clock) {
        this.client = Objects.requireNonNull(client);
        this.hasQueuedTasks = Objects.requireNonNull(hasQueuedTasks);
        this.clock = Objects.requireNonNull(clock);
        // Clamped to 0..100_000: for example, 250_000 becomes 100_000 and -5 becomes 0.
        this.graceNanos = Math.max(0L, Math.min(MAXIMUM_GRACE_NANOS, graceNanos));
    }

    CompletableFuture<Void> submit(Runnable callback) {
        Objects.requireNonNull(callback);
        if (closed) {
            return CompletableFuture.failedFuture(new IllegalStateException("JEI startup handoff closed"));
        }
        CompletableFuture<Void> done = new CompletableFuture<>();
        try {
            client.execute(() -> runCallback(callback, done));
        } catch (RuntimeException | LinkageError failure) {
            done.completeExceptionally(failure);
        }
        return done;
    }

    private void runCallback(Runnable callback, CompletableFuture<Void> done) {
        try {
            callback.run();
            // The future completes before the spin, so anyone waiting on it is not held up by the
            // grace period.
            done.complete(null);
        } catch (Throwable callbackFailure) {
            done.completeExceptionally(callbackFailure);
            // No spin follows a failed callback.
            return;
        }
        if (graceNanos == 0L || closed || hasQueuedTasks.getAsBoolean()) {
            return;
        }
        long started = clock.getAsLong();
        // Compares elapsed differences of clock values rather than absolute times, which stays
        // correct with System.nanoTime.
        while (!closed && !hasQueuedTasks.getAsBoolean()
                && !Thread.currentThread().isInterrupted()
                && clock.getAsLong() - started < graceNanos) {
            Thread.onSpinWait();
        }
    }

    @Override
    public void close() {
        closed = true;
    }
}
