/*
 * Holds back a single search task until two things have happened: the filter task is registered
 * and the index for the current generation is reported ready. tick then runs that task outside the
 * lock. beginGeneration clears both conditions, releases the previous tooltip-collection future
 * and advances the generation, so an indexReady call from an older generation is ignored. All
 * fields are guarded by the class monitor.
 */
package org.galderen.jeirewired.neo12111.shared.jeirewired;

import java.util.concurrent.CompletableFuture;

public final class SearchWarmup {
    private static Runnable search;
    private static boolean indexReady;
    private static long generation;
    private static CompletableFuture<Void> tooltipCollection = CompletableFuture.completedFuture(null);

    private SearchWarmup() {
    }

    public static synchronized long beginGeneration() {
        // Completing the old future before replacing it wakes any thread blocked in
        // waitForTooltipCollection on it. If that future is already complete, this call has no
        // effect.
        tooltipCollection.complete(null);
        tooltipCollection = CompletableFuture.completedFuture(null);
        search = null;
        indexReady = false;
        return ++generation;
    }

    static synchronized void registerTooltipCollection(CompletableFuture<Void> collection) {
        tooltipCollection = collection;
    }

    public static void waitForTooltipCollection() {
        CompletableFuture<Void> pending;
        synchronized (SearchWarmup.class) {
            pending = tooltipCollection;
        }
        // join runs outside the lock, so beginGeneration and registerTooltipCollection can proceed
        // while a thread waits. If the collection failed, join rethrows that failure wrapped in a
        // CompletionException.
        pending.join();
    }

    public static synchronized void filterCreated(Runnable task) {
        search = task;
    }

    public static synchronized void indexReady(long completedGeneration) {
        if (completedGeneration == generation) {
            indexReady = true;
        }
    }

    public static void tick() {
        Runnable task;
        synchronized (SearchWarmup.class) {
            // Both conditions must hold. Clearing both before running means each pairing of
            // filterCreated with a matching indexReady runs the task at most once.
            if (!indexReady || search == null) {
                return;
            }
            task = search;
            indexReady = false;
            search = null;
        }
        try {
            // The task runs after the monitor is released, so other threads are not blocked while
            // it runs. Any RuntimeException or LinkageError it throws is dropped, and tick returns
            // normally.
            task.run();
        } catch (RuntimeException | LinkageError ignored) {
        }
    }
}
