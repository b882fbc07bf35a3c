/*
 * Runs one deferred warm search per generation. beginGeneration resets the state and returns the
 * new number, filterCreated stores the search, and indexReady marks the index as built. tick runs
 * the stored search once both have happened. The class monitor guards every field. tick and
 * waitForTooltipCollection copy what they need under the lock, then run or wait outside it.
 */
package org.galderen.shared.jeirewired;

import java.util.concurrent.CompletableFuture;

/** Runs a filter's warm search once the index of the current generation is ready. */
public final class SearchWarmup {
    private static Runnable search;
    private static boolean indexReady;
    private static long generation;
    private static CompletableFuture<Void> tooltipCollection = CompletableFuture.completedFuture(null);

    private SearchWarmup() {
    }
    public static synchronized long beginGeneration() {
        // Completing the old future releases any thread blocked in waitForTooltipCollection before
        // the future is replaced.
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
        // Joining outside the lock lets beginGeneration take the monitor and complete this future,
        // which ends the wait.
        pending.join();
    }
    public static synchronized void filterCreated(Runnable warmSearch) {
        search = warmSearch;
    }
    public static synchronized void indexReady() {
        indexReady(generation);
    }

    public static synchronized void indexReady(long completedGeneration) {
        // A report from an older generation is ignored, so a late index build cannot start the
        // search of a newer filter.
        if (completedGeneration == generation) indexReady = true;
    }
    public static void tick() {
        Runnable warm;
        synchronized (SearchWarmup.class) {
            if (!indexReady || search == null) return;
            warm = search;
            // Clearing both fields under the lock means each stored search runs at most once per
            // indexReady.
            indexReady = false;
            search = null;
        }
        try {
            // Runtime and linkage errors from the search are swallowed, so the caller of tick
            // continues.
            warm.run();
        } catch (RuntimeException | LinkageError ignored) {
        }
    }
}
