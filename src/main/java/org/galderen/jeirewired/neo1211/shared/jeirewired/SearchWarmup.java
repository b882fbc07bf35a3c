/*
 * Runs one warm-up search per generation, and only once two things have happened: the filter has
 * registered its warm search, and the index for the current generation is reported ready.
 * beginGeneration resets both and completes the previous tooltip-collection future. tick takes and
 * clears the work under the class lock, then runs it outside the lock, swallowing runtime and
 * linkage errors.
 */
package org.galderen.jeirewired.neo1211.shared.jeirewired;

import java.util.concurrent.CompletableFuture;

public final class SearchWarmup {
    private static Runnable search;
    private static boolean indexReady;
    private static long generation;
    private static CompletableFuture<Void> tooltipCollection = CompletableFuture.completedFuture(null);

    private SearchWarmup() {
    }

    public static synchronized long beginGeneration() {
        // Completing the old future releases any waitForTooltipCollection caller still blocked on
        // it.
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
        // The join happens outside the lock, so registration and beginGeneration can proceed while
        // a caller waits.
        pending.join();
    }

    public static synchronized void filterCreated(Runnable warmSearch) {
        search = warmSearch;
    }

    public static synchronized void indexReady(long completedGeneration) {
        // Stale completions are ignored; for example, generation 4 reporting after beginGeneration
        // returned 5 sets nothing.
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
            // Both flags are cleared before the search runs, so one readiness report triggers at
            // most one warm-up.
            indexReady = false;
            search = null;
        }
        try {
            warm.run();
        } catch (RuntimeException | LinkageError ignored) {
        }
    }
}
