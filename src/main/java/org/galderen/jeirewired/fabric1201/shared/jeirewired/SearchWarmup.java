/*
 * Runs one deferred warm-up search once two things have happened for the current generation:
 * filterCreated has registered the search and indexReady has marked that generation. tick polls
 * for that state, takes the search and runs it outside the lock. beginGeneration clears all
 * pending state and releases anyone waiting on the old tooltip collection. Every field is guarded
 * by the class monitor.
 */
package org.galderen.jeirewired.fabric1201.shared.jeirewired;

import java.util.concurrent.CompletableFuture;

public final class SearchWarmup {
    private static Runnable search;
    private static boolean indexReady;
    private static long generation;
    private static CompletableFuture<Void> tooltipCollection = CompletableFuture.completedFuture(null);

    private SearchWarmup() {
    }

    /**
     * Completing the old future releases threads blocked in waitForTooltipCollection; completing
     * an already-completed future has no effect. Generations start at 1.
     */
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

    /**
     * join rethrows a failed collection as a CompletionException.
     */
    public static void waitForTooltipCollection() {
        CompletableFuture<Void> pending;
        synchronized (SearchWarmup.class) {
            pending = tooltipCollection;
        }
        // The join happens outside the lock, so beginGeneration and registerTooltipCollection are
        // not blocked while this thread waits.
        pending.join();
    }

    public static synchronized void filterCreated(Runnable warmSearch) {
        search = warmSearch;
    }

    /**
     * Marks whichever generation is current when the lock is taken.
     */
    public static synchronized void indexReady() {
        indexReady(generation);
    }

    /**
     * Reports from a stale generation are ignored. Example: while the generation is 3,
     * indexReady(2) leaves the flag false.
     */
    public static synchronized void indexReady(long completedGeneration) {
        if (completedGeneration == generation) {
            indexReady = true;
        }
    }

    /**
     * Both the flag and the search are cleared under the lock, so each registered search runs at
     * most once. Only RuntimeException and LinkageError are swallowed; other errors propagate to
     * the caller of tick.
     */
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
            warm.run();
        } catch (RuntimeException | LinkageError ignored) {
        }
    }
}
