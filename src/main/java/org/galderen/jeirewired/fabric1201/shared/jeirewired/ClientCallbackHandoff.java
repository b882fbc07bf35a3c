/*
 * Runs worker callbacks on a client Executor and reports each result through a future. After a
 * callback succeeds, the client thread may spin briefly while nothing else is queued, so the
 * worker's next callback can arrive before the client moves on. close() makes later submissions
 * fail at once and ends any spin in progress.
 */
package org.galderen.jeirewired.fabric1201.shared.jeirewired;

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

    /**
     * Grace is 100 µs with more than two processors, else 0, which turns spinning off.
     */
    ClientCallbackHandoff(Executor client, BooleanSupplier hasQueuedTasks) {
        this(
            client,
            hasQueuedTasks,
            Runtime.getRuntime().availableProcessors() > 2 ? 100_000L : 0L,
            System::nanoTime
        );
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
        // Clamped to 0..100_000 ns, so a spin never exceeds 100 µs.
        this.graceNanos = Math.max(0L, Math.min(100_000L, graceNanos));
    }

    /**
     * Apart from a null callback, every failure comes back as an exceptionally completed future
     * rather than a throw: a closed handoff, a rejected execute or a failing callback.
     */
    CompletableFuture<Void> submit(Runnable callback) {
        Objects.requireNonNull(callback);
        if (closed) {
            return CompletableFuture.failedFuture(new IllegalStateException("JEI startup handoff closed"));
        }

        CompletableFuture<Void> result = new CompletableFuture<>();
        try {
            client.execute(() -> {
                try {
                    callback.run();
                    result.complete(null);
                } catch (Throwable failure) {
                    result.completeExceptionally(failure);
                    return;
                }

                // result is already complete here, so the waiting worker is released before any
                // spin; failed callbacks returned above and never spin.
                if (graceNanos == 0L || closed || hasQueuedTasks.getAsBoolean()) {
                    return;
                }
                long start = clock.getAsLong();
                // Spin for up to graceNanos while the handoff is open and the
                // client has nothing else queued.
                while (!closed
                    && !hasQueuedTasks.getAsBoolean()
                    && !Thread.currentThread().isInterrupted()
                    && clock.getAsLong() - start < graceNanos) {
                    Thread.onSpinWait();
                }
            });
        } catch (RuntimeException | LinkageError failure) {
            result.completeExceptionally(failure);
        }
        return result;
    }

    @Override
    public void close() {
        closed = true;
    }
}
