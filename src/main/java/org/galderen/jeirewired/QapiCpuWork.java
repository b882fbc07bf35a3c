/*
 * Submits one Runnable through QuantifiedAPI as a one-item parallel job named under jeirewired,
 * with parallelism capped at one; the mapper runs the task, returns an already completed
 * placeholder, and the results are discarded.
 */
package org.galderen.jeirewired;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.galderen.quantified.api.QuantifiedAPI;

final class QapiCpuWork {
    private QapiCpuWork() {
    }

    static CompletableFuture<Void> submit(final String name, final Runnable work) {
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
