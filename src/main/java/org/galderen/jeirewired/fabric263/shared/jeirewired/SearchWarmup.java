/*
 * Coordinates a single warm search per generation and a shared wait on tooltip collection, with
 * all state guarded by the class lock. beginGeneration releases the old wait, clears the pending
 * search and index flag, and bumps the generation. filterCreated stores the warm search and
 * indexReady sets the flag only for the current generation; tick runs the search once both are
 * present and clears them, so it runs once per handoff. registerTooltipCollection installs the
 * future that waitForTooltipCollection blocks on.
 */
package org.galderen.jeirewired.fabric263.shared.jeirewired;

import java.util.concurrent.CompletableFuture;

public final class SearchWarmup {
    private static Runnable search;
    private static boolean indexReady;
    private static long generation;
    private static CompletableFuture<Void> tooltipCollection = CompletableFuture.completedFuture(null);

    private SearchWarmup() {
    }

    public static synchronized long beginGeneration() {
        // Release anyone still waiting on the previous generation's collection.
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
        // Wait outside the lock so the collection can be replaced or completed meanwhile.
        pending.join();
    }

    public static synchronized void filterCreated(Runnable warmSearch) {
        search = warmSearch;
    }

    public static synchronized void indexReady(long completedGeneration) {
        // A completion reported for a generation already replaced by beginGeneration is ignored,
        // so a stale index cannot start warmup.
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
            // One handoff per generation.
            indexReady = false;
            search = null;
        }
        try {
            // Runs outside the lock so other threads calling into this class are not held up while
            // the search runs.
            warm.run();
        } catch (RuntimeException | LinkageError ignored) {
            // Warmup failures are ignored.
        }
    }
}
