/*
 * Runs a warm-up search once per generation, after both a search runnable and an index-ready
 * signal for the current generation have arrived. tick takes the runnable under the lock, clears
 * the pair and runs it outside the lock. beginGeneration resets that state and completes the
 * previous tooltip future, which releases callers blocked in waitForTooltipCollection.
 */
package org.galderen.jeirewired.neo263.shared.jeirewired;

import java.util.concurrent.CompletableFuture;

public final class SearchWarmup {
    private static Runnable search;
    private static boolean indexReady;
    private static long generation;
    private static CompletableFuture<Void> tooltipCollection = CompletableFuture.completedFuture(null);

    private SearchWarmup() {}

    public static synchronized long beginGeneration() {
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
        pending.join();
    }

    public static synchronized void filterCreated(Runnable warmSearch) {
        search = warmSearch;
    }

    public static synchronized void indexReady(long completedGeneration) {
        // A signal from an older generation is ignored because beginGeneration has already moved
        // on.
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
            indexReady = false;
            search = null;
        }
        try {
            // Failures are swallowed; the pair is already cleared, so the run is not retried.
            warm.run();
        } catch (RuntimeException | LinkageError ignored) {
        }
    }
}
