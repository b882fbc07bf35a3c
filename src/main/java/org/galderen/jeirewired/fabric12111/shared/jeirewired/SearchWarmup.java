/*
 * Holds one pending warm-up search and runs it once, from tick, after the filter has registered it
 * and the index has reported ready for the current generation. beginGeneration bumps the
 * generation and clears all pending state, so readiness reported for an older generation is
 * ignored. The class monitor guards every field.
 */
package org.galderen.jeirewired.fabric12111.shared.jeirewired;

import java.util.concurrent.CompletableFuture;

public final class SearchWarmup {
    private static Runnable search;
    private static boolean indexReady;
    private static long generation;
    private static CompletableFuture<Void> tooltipCollection = CompletableFuture.completedFuture(null);
    private SearchWarmup() {}
    public static synchronized long beginGeneration() {
        // Prevent an obsolete task from blocking the next reload or runtime refresh.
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
        // join runs outside the lock, so beginGeneration can still take the monitor and complete
        // the future being waited on.
        pending.join();
    }
    public static synchronized void filterCreated(Runnable warmSearch) {
        search = warmSearch;
    }
    public static synchronized void indexReady(long completedGeneration) {
        if (completedGeneration == generation) {
            indexReady = true;
        }
    }
    public static void tick() {
        Runnable warm;
        synchronized (SearchWarmup.class) {
            // Both flags are cleared under the lock so the search runs at most once; it then runs
            // outside the lock, and its runtime exceptions and linkage errors are swallowed.
            if (!indexReady || search == null) {
                return;
            }
            warm = search;
            indexReady = false;
            search = null;
        }
        try {
            warm.run();
        } catch (RuntimeException | LinkageError ignored) {
        }
    }
}
