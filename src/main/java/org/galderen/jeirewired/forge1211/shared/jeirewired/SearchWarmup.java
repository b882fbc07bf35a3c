/*
 * Runs one warm-up search per generation, and only once both the search runnable and the index for
 * that generation are ready. beginGeneration clears both conditions and bumps the generation;
 * filterCreated supplies the runnable; indexReady marks readiness only for the current generation;
 * tick consumes both and runs the search. All shared state is guarded by the class monitor.
 */
package org.galderen.jeirewired.forge1211.shared.jeirewired;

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
        // Any later indexReady call carrying an older number no longer matches and is ignored.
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
        // The join happens outside the lock, so the waiting thread does not block
        // registerTooltipCollection or beginGeneration.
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
            if (!indexReady || search == null) {
                return;
            }
            warm = search;
            // Clearing both fields under the lock means each readiness runs the search at most
            // once, even if ticks overlap.
            indexReady = false;
            search = null;
        }
        try {
            warm.run();
        } catch (RuntimeException | LinkageError ignored) {
            // Warmup must never surface into the JEI tick.
        }
    }
}
