/*
 * Holds one pending warm-up task, set when a filter is created, and runs it once on the first tick
 * after indexReady is signalled, ignoring any runtime or linkage failure it throws.
 */
package org.galderen.jeirewired.fabric1201;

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

        Runnable warm = search;
        // Clearing both fields before running means each registered task runs at most once.
        indexReady = false;
        search = null;
        if (warm != null) {
            try {
                warm.run();
            } catch (RuntimeException | LinkageError ignored) {
            }
        }
    }
}
