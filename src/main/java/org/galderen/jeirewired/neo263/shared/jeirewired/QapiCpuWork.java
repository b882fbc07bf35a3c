/*
 * Wraps one Runnable as a single-item, parallelism-1 QuantifiedAPI job in the "jeirewired" group,
 * named by the caller, and returns its future with results discarded.
 */
package org.galderen.jeirewired.neo263.shared.jeirewired;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.galderen.quantified.api.QuantifiedAPI;

public final class QapiCpuWork {
    private QapiCpuWork() {
    }

    public static CompletableFuture<Void> submit(String name, Runnable work) {
        return QuantifiedAPI.parallel("jeirewired", name)
                .maxParallelism(1)
                .items(List.of(work))
                .mapAsync(task -> {
                    // The task runs inside the mapping function, and an already completed future
                    // ends the item as soon as run() returns.
                    task.run();
                    return CompletableFuture.completedFuture(Boolean.TRUE);
                })
                .discardResults();
    }
}
