/*
 * Wraps one Runnable as the only item of a QuantifiedAPI parallel job under the "jeirewired" scope
 * with parallelism capped at one; the mapper runs it and reports an already completed TRUE, which
 * the job then discards.
 */
package org.galderen.jeirewired.neo12111.shared.jeirewired;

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
                    task.run();
                    return CompletableFuture.completedFuture(Boolean.TRUE);
                })
                .discardResults();
    }
}
