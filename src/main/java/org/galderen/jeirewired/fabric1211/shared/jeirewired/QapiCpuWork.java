/*
 * Runs one Runnable as a single-item job with parallelism one in QuantifiedAPI's parallel
 * pipeline, under the jeirewired group and the given name. It returns the future with the per-item
 * result discarded.
 */
package org.galderen.jeirewired.fabric1211.shared.jeirewired;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.galderen.quantified.api.QuantifiedAPI;

public final class QapiCpuWork {
    private QapiCpuWork() {}

    public static CompletableFuture<Void> submit(String name, Runnable work) {
        return QuantifiedAPI.parallel("jeirewired", name)
            .maxParallelism(1)
            .items(List.of(work))
            .mapAsync(task -> {
                // The task's outcome is reported as an already completed TRUE, which
                // discardResults then drops.
                task.run();
                return CompletableFuture.completedFuture(Boolean.TRUE);
            })
            .discardResults();
    }
}
