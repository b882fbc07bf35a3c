/*
 * Runs one Runnable as a single-item Quantified API parallel job in the jeirewired group, with
 * parallelism 1, and returns a future that completes with no value once the task finishes.
 */
package org.galderen.jeirewired.fabric1201.shared.jeirewired;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.galderen.quantified.api.QuantifiedAPI;

/** Submits independent JEIRewired CPU tasks through Quantified API. */
public final class QapiCpuWork {
    private QapiCpuWork() {
    }

    public static CompletableFuture<Void> submit(String name, Runnable work) {
        return QuantifiedAPI.parallel("jeirewired", name)
            .maxParallelism(1)
            .items(List.of(work))
            .mapAsync(task -> {
                task.run();
                return CompletableFuture.completedFuture(Boolean.TRUE);
            })
            .discardResults();
    }
}
