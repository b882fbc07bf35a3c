/*
 * Wraps one Runnable as a single-item QuantifiedAPI.parallel job under "jeirewired" with
 * parallelism 1; the mapper runs it inline and returns an already completed result, which
 * discardResults drops.
 */
package org.galderen.jeirewired.fabric262.shared.jeirewired;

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
                    task.run();
                    return CompletableFuture.completedFuture(Boolean.TRUE);
                })
                .discardResults();
    }
}
