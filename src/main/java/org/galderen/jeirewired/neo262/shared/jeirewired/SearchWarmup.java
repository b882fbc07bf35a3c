/*
 * Runs one warm-up search per index generation, once both the search filter and the index are
 * ready. beginGeneration resets the state and advances the generation. filterCreated supplies the
 * runnable. indexReady arms it only for the current generation. tick runs it once. All fields are
 * guarded by the class monitor, and the tooltip-collection future lets other threads wait for the
 * collection registered for the current generation.
 */
package org.galderen.jeirewired.neo262.shared.jeirewired;

import java.util.concurrent.CompletableFuture;

public final class SearchWarmup {
    private static Runnable search;
    private static boolean indexReady;
    private static long generation;
    /**
     * Starts out completed, so waitForTooltipCollection returns at once until a collection is
     * registered.
     */
    private static CompletableFuture<Void> tooltipCollection = CompletableFuture.completedFuture(null);

    private SearchWarmup() {
    }

    public static synchronized long beginGeneration() {
        // Completing the old future releases any thread blocked in waitForTooltipCollection. If
        // the future is already complete, this does nothing.
        tooltipCollection.complete(null);
        tooltipCollection = CompletableFuture.completedFuture(null);
        search = null;
        indexReady = false;
        // After this, tick stays idle until filterCreated and indexReady for the new number have
        // both been called, in either order.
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
        // Joins outside the lock so beginGeneration and registerTooltipCollection can proceed while
        // this thread waits.
        pending.join();
    }

    public static synchronized void filterCreated(Runnable warmSearch) {
        search = warmSearch;
    }

    public static synchronized void indexReady(long completedGeneration) {
        // A completion reported for an older generation is ignored, so a slow index build cannot
        // arm the warm-up of a newer one.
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
            // Both flags are cleared under the lock before the run, so concurrent or later ticks
            // cannot run the same runnable twice.
            indexReady = false;
            search = null;
        }
        try {
            // The runnable runs outside the lock. A RuntimeException or LinkageError it throws is
            // dropped; other errors propagate to the caller of tick.
            warm.run();
        } catch (RuntimeException | LinkageError ignored) {
        }
    }
}
