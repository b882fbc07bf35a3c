package org.galderen.jeirewired.neo262.shared.jeirewired;

import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;
import java.util.function.LongSupplier;

/**
 * Marshals JEI startup callbacks to Minecraft's event loop.
 */
final class ClientCallbackHandoff implements AutoCloseable {
    /**
     * Volatile because the worker closes it while client-side tasks read it.
     */
    private volatile boolean closed;

	private final Executor client;
    private final BooleanSupplier hasQueuedTasks;
    private final LongSupplier clock;
    private final long graceNanos;

	ClientCallbackHandoff(Executor client, BooleanSupplier hasQueuedTasks) {
        this(
            client,
            hasQueuedTasks,
            // Spin briefly after a callback only on machines with more than two cores.
            Runtime.getRuntime().availableProcessors() > 2 ? 100_000L : 0L,
            System::nanoTime
        );
    }

    ClientCallbackHandoff(Executor client, BooleanSupplier hasQueuedTasks, long graceNanos, LongSupplier clock) {
        this.client = Objects.requireNonNull(client);
        this.hasQueuedTasks = Objects.requireNonNull(hasQueuedTasks);
        this.clock = Objects.requireNonNull(clock);
        // Clamped to 0 to 100,000 ns: 250,000 becomes 100,000 and -5 becomes 0.
        this.graceNanos = Math.max(0L, Math.min(100_000L, graceNanos));
    }

	/** Runs the callback on the client executor; the returned future completes once it has run. */
	CompletableFuture<Void> submit(Runnable callback) {
        Objects.requireNonNull(callback);
        // onClientThread() rethrows this IllegalStateException unwrapped.
        if (closed) return CompletableFuture.failedFuture(new IllegalStateException("JEI startup handoff closed"));

        CompletableFuture<Void> result = new CompletableFuture<>();
        try {
            client.execute(() -> {
                try {
                    callback.run();
                    // Completed before the grace spin, so the waiting worker resumes while the
                    // client thread spins.
                    result.complete(null);
                } catch (Throwable throwable) {
                    result.completeExceptionally(throwable);
                    return;
                }
                // Wait briefly for the next queued task so dependent client callbacks can share
                // this tick instead of each waiting for another handoff.
                if (graceNanos == 0L) return;
                if (closed || hasQueuedTasks.getAsBoolean()) return;
                // Skipped when closed or when tasks are already queued. The spin also stops early
                // on interrupt.
                long started = clock.getAsLong();
                while (!closed && !hasQueuedTasks.getAsBoolean()
                        && !Thread.currentThread().isInterrupted()
                        && clock.getAsLong() - started < graceNanos) {
                    Thread.onSpinWait();
                }
            });
        } catch (RuntimeException | LinkageError throwable) {
            // A rejected execute fails the future instead of throwing to the caller.
            result.completeExceptionally(throwable);
        }
        return result;
    }

    @Override
    public void close() {
        closed = true;
	}
}
