/*
 * Submits one Runnable as the only item of a Quantified API parallel job named under "jeirewired",
 * capped at parallelism one. The Runnable runs in the mapping step, and the returned future
 * completes without a value.
 */
package org.galderen.jeirewired.fabric12111.shared.jeirewired;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.galderen.quantified.api.QuantifiedAPI;

/** Runs CPU-bound Rewired work through the Quantified API with a parallelism of one. */
public final class QapiCpuWork {
    private QapiCpuWork() {}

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
