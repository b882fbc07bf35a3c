/*
 * Runs callbacks on a client executor and reports each outcome through a future. After a callback
 * succeeds, the client task spins for a short grace period. The spin ends early when the executor
 * reports queued tasks, the handoff is closed, or the thread is interrupted. Once closed, further
 * submissions get an already failed future.
 */
package org.galderen.jeirewired.fabric263.shared.jeirewired;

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
        // A 100 µs grace on machines with more than two processors, otherwise none.
        this(client, hasQueuedTasks,
                Runtime.getRuntime().availableProcessors() > 2 ? 100_000L : 0L,
                System::nanoTime);
    }

    ClientCallbackHandoff(Executor client, BooleanSupplier hasQueuedTasks, long graceNanos, LongSupplier clock) {
        this.client = Objects.requireNonNull(client);
        this.hasQueuedTasks = Objects.requireNonNull(hasQueuedTasks);
        this.clock = Objects.requireNonNull(clock);
        // Clamped to 0..100 µs, so a larger request still spins at most 100 µs and a negative one
        // disables the spin.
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
                    // Completed before the grace spin, so waiters see the result without waiting
                    // for the spin.
                    done.complete(null);
                } catch (Throwable failure) {
                    done.completeExceptionally(failure);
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
