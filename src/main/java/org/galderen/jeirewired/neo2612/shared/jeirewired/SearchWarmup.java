/*
 * Runs one warm-up search per generation, once the filter's runnable and the index are both ready,
 * and keeps a tooltip-collection future that callers can wait on. beginGeneration resets this
 * state and must come first. filterCreated and indexReady may then arrive in either order, and the
 * next tick fires the runnable.
 */
package org.galderen.jeirewired.neo2612.shared.jeirewired;

import java.util.concurrent.CompletableFuture;

public final class SearchWarmup {
    private static Runnable search;
    private static boolean indexReady;
    private static long generation;
    private static CompletableFuture<Void> tooltipCollection = CompletableFuture.completedFuture(null);

    private SearchWarmup() {
    }

    public static synchronized long beginGeneration() {
        // Completing the old future releases any thread joined on it in waitForTooltipCollection
        // before the future is replaced.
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
        // Joins outside the lock so beginGeneration and registerTooltipCollection are not blocked
        // while waiting.
        pending.join();
    }
    public static synchronized void filterCreated(Runnable warmSearch) {
        search = warmSearch;
    }

    public static synchronized void indexReady(long completedGeneration) {
        // Stale completions are ignored: after generation 3 begins, indexReady(2) changes nothing.
        if (completedGeneration == generation) indexReady = true;
    }

    public static void tick() {
        Runnable warm;
        synchronized (SearchWarmup.class) {
            if (!indexReady || search == null) return;
            warm = search;
            // Both fields are cleared under the lock, so each registered runnable runs at most
            // once, outside the lock, and its exceptions are swallowed.
            indexReady = false;
            search = null;
        }
        try {
            warm.run();
        } catch (RuntimeException | LinkageError ignored) {
        }
    }
}
