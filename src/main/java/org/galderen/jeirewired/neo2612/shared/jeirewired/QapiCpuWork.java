/*
 * Runs one Runnable as the only item of a QuantifiedAPI parallel job named by the caller, capped
 * at one worker; the mapping step runs it inline, reports TRUE, and the results are discarded into
 * a Void future.
 */
package org.galderen.jeirewired.neo2612.shared.jeirewired;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.galderen.quantified.api.QuantifiedAPI;

public final class QapiCpuWork {
    private QapiCpuWork() {
    }

    public static CompletableFuture<Void> submit(String name, Runnable task) {
        return QuantifiedAPI.parallel("jeirewired", name)
            .maxParallelism(1)
            .items(List.of(task))
            .mapAsync(work -> {
                work.run();
                return CompletableFuture.completedFuture(Boolean.TRUE);
            })
            .discardResults();
    }
}
