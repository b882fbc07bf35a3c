/*
 * Submits one Runnable as the only item of a QuantifiedAPI parallel job named from "jeirewired"
 * and the given name, with parallelism one. It returns a Void future.
 */
package org.galderen.jeirewired.fabric2612.shared.jeirewired;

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
                // Returns an already completed future once run() finishes, and its TRUE value is
                // discarded.
                task.run();
                return CompletableFuture.completedFuture(Boolean.TRUE);
            })
            .discardResults();
    }
}
