/*
 * Runs one warm-up search per generation, once the filter has registered its warm search and the
 * index for the current generation is reported ready, whichever comes last. beginGeneration clears
 * both conditions, releases any pending tooltip wait and bumps the generation, so readiness
 * reports from older generations are ignored. All state is guarded by the class lock, but the warm
 * search and the tooltip join run outside it.
 */
package org.galderen.jeirewired.fabric2612.shared.jeirewired;

import java.util.concurrent.CompletableFuture;

public final class SearchWarmup {
    private static Runnable search;
    private static boolean indexReady;
    private static long generation;
    private static CompletableFuture<Void> tooltipCollection = CompletableFuture.completedFuture(null);

    private SearchWarmup() {
    }

    public static synchronized long beginGeneration() {
        // Completing the old future releases any thread blocked in waitForTooltipCollection before
        // it is replaced.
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
        // Joined outside the lock, so registration and generation changes are not blocked while
        // this thread waits.
        pending.join();
    }

    public static synchronized void filterCreated(Runnable warmSearch) {
        search = warmSearch;
    }

    public static synchronized void indexReady(long completedGeneration) {
        // A report for an older generation leaves indexReady false.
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
            // Both conditions are cleared under the lock, so each pairing of filter and index runs
            // the warm search at most once.
            indexReady = false;
            search = null;
        }
        try {
            // Failures of the warm search are swallowed; no error reaches the ticking caller.
            warm.run();
        } catch (RuntimeException | LinkageError ignored) {
        }
    }
}
