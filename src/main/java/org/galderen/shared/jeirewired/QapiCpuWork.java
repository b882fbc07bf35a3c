/*
 * Runs one Runnable as a single-item job with parallelism 1 through the QuantifiedAPI parallel
 * pipeline under the "jeirewired" owner and the given name, and returns the future from
 * discardResults.
 */
package org.galderen.shared.jeirewired;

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
                    // The work runs synchronously inside the mapper, so the returned per-item
                    // future is already complete.
                    task.run();
                    return CompletableFuture.completedFuture(Boolean.TRUE);
                })
                .discardResults();
    }
}
