/*
 * Caches one search domain array for a generation number and builds a missing one at most one job
 * at a time. Small inputs can be built inline; larger ones go to a caller-supplied executor.
 * Callers poll getOrSchedule with the current generation. It returns the published array when the
 * generations match; otherwise it starts a build and returns null until that build publishes. A
 * job token makes complete ignore any build that no longer owns pending.
 */
package org.galderen.jeirewired.fabric12111.shared.jeirewired;

import java.util.Collection;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;
import java.util.function.Supplier;

import mezz.jei.gui.ingredients.IListElement;

import org.galderen.shared.jeirewired.IndexedSearchSnapshot;

public final class AsyncSearchDomain {

    private Published published;
    private Object pending;

    public synchronized IListElement<?>[] get(long generation) {
        return published != null && published.generation == generation ? published.domain : null;
    }

    public IListElement<?>[] getOrSchedule(
            long generation,
            Supplier<Collection<IListElement<?>>> source,
            Function<Runnable, CompletableFuture<?>> executor) {
        return getOrSchedule(generation, source, executor, false);
    }

    public IListElement<?>[] getOrSchedule(
            long generation,
            Supplier<Collection<IListElement<?>>> source,
            Function<Runnable, CompletableFuture<?>> executor,
            boolean inlineSmallDomain) {
        Object job;
        synchronized (this) {
            if (published != null && published.generation == generation) {
                return published.domain;
            }
            if (pending != null) {
                // A build, possibly for another generation, is already running, so the caller gets
                // null and must ask again.
                return null;
            }
            job = new Object();
            pending = job;
        }

        try {
            IListElement<?>[] snapshot = source.get().toArray(IListElement[]::new);
            // When inline is requested, 32,768 elements are indexed on the calling thread, while
            // 32,769 go to the executor.
            if (inlineSmallDomain && snapshot.length <= 32_768) {
                IListElement<?>[] domain = IndexedSearchSnapshot.domain(snapshot);
                complete(job, generation, domain);
                return domain;
            }
            CompletableFuture<?> scheduled = executor.apply(() -> {
                IListElement<?>[] domain = null;
                try {
                    domain = IndexedSearchSnapshot.domain(snapshot);
                } finally {
                    complete(job, generation, domain);
                }
            });
            scheduled.whenComplete((ignored, error) -> {
                if (error != null) {
                    // A failed executor future publishes null so pending clears. If the task
                    // already completed, the job check ignores this.
                    complete(job, generation, null);
                }
            });
        } catch (RuntimeException | LinkageError error) {
            complete(job, generation, null);
        }
        return null;
    }

    private synchronized void complete(Object job, long generation, IListElement<?>[] domain) {
        if (pending == job) {
            published = new Published(generation, domain);
            pending = null;
        }
    }

    public synchronized void invalidate() {
        published = null;
    }

    private record Published(long generation, IListElement<?>[] domain) {
    }
}
