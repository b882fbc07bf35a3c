/*
 * Runs one deferred warm-up search per index generation, with all state guarded by the class
 * monitor. beginGeneration resets state, releases any pending tooltip wait and returns the new
 * generation number. filterCreated stores the search, and indexReady marks the index done only for
 * the current generation. tick runs the stored search once both are present and clears both, so
 * each registered search runs at most once.
 */
package org.galderen.jeirewired.fabric1211.shared.jeirewired;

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
        // The join happens outside the lock, so a thread waiting here does not block
        // beginGeneration or registerTooltipCollection.
        pending.join();
    }

    public static synchronized void filterCreated(Runnable warmSearch) {
        search = warmSearch;
    }

    public static synchronized void indexReady(long completedGeneration) {
        // A completion reported for an earlier generation is ignored.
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
        // The search runs outside the lock, and runtime or linkage failures are swallowed so tick
        // never throws them.
        try {
            warm.run();
        } catch (RuntimeException | LinkageError ignored) {
        }
    }
}
