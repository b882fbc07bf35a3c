/*
 * Holds one deferred warm-up search and runs it only once the index for the current generation is
 * ready. beginGeneration releases any pending tooltip wait, clears the stored search and
 * readiness, and bumps the generation. filterCreated supplies the search, indexReady marks
 * readiness, and tick runs the search once both are present. All state is guarded by the class
 * monitor.
 */
package org.galderen.jeirewired.fabric262.shared.jeirewired;

import java.util.concurrent.CompletableFuture;

public final class SearchWarmup {
    private static Runnable search;
    private static boolean indexReady;
    private static long generation;
    private static CompletableFuture<Void> tooltipCollection = CompletableFuture.completedFuture(null);

    private SearchWarmup() {
    }

    public static synchronized long beginGeneration() {
        // Completing the old future with null releases any thread blocked in
        // waitForTooltipCollection before it is replaced.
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
        // The join happens outside the lock, so beginGeneration and registerTooltipCollection can
        // still take the monitor while a thread waits.
        pending.join();
    }

    public static synchronized void filterCreated(Runnable warmSearch) {
        search = warmSearch;
    }

    public static synchronized void indexReady(long completedGeneration) {
        // Completions from an older generation are ignored; for example, indexReady(2) has no
        // effect once generation 3 has begun.
        if (completedGeneration == generation) {
            indexReady = true;
        }
    }

    public static void tick() {
        Runnable warm;
        synchronized (SearchWarmup.class) {
            if (!indexReady || search == null) {
                return;
            }
            warm = search;
            // Both fields are cleared under the lock, so each filterCreated plus indexReady pair
            // runs the search at most once.
            indexReady = false;
            search = null;
        }
        try {
            // The search runs outside the lock on tick's thread; runtime exceptions and linkage
            // errors are dropped so tick returns normally.
            warm.run();
        } catch (RuntimeException | LinkageError ignored) {
        }
    }
}
