/*
 * Runs a stored search once after the index is ready: filterCreated stores it and clears
 * readiness, indexReady sets the flag, and the next tick takes and runs it.
 */
package org.galderen.jeirewired;

public final class SearchWarmup {
    private static volatile Runnable search;
    private static volatile boolean indexReady;

    private SearchWarmup() {
    }

    public static void filterCreated(Runnable warmSearch) {
        indexReady = false;
        search = warmSearch;
    }

    static void indexReady() {
        indexReady = true;
    }

    static void tick() {
        if (!indexReady) {
            return;
        }
        // Both are cleared before running, so each stored search runs at most once.
        Runnable warm = search;
        indexReady = false;
        search = null;
        if (warm != null) {
            try {
                warm.run();
            } catch (RuntimeException | LinkageError ignored) {
                // Warmup is only a best-effort cache warmer; failures are ignored.
            }
        }
    }
}
