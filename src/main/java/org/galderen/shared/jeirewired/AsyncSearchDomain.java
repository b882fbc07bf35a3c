/*
 * Builds and caches the indexed search domain for one generation at a time. getOrSchedule returns
 * the published array when the generation matches; otherwise, if no build is pending, it snapshots
 * the source and indexes it inline when allowed and small, or through the executor, returning null
 * until complete publishes. A token object marks each build so only the build that owns pending
 * can publish. A failed build publishes null for its generation, so that generation returns null
 * without rebuilding until invalidate.
 */
package org.galderen.shared.jeirewired;

import java.util.Collection;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;
import java.util.function.Supplier;

import mezz.jei.gui.ingredients.IListElement;

/**
 * One search domain per search-element generation.
 */
public final class AsyncSearchDomain {
    private Published published;
    private Object pending;

    public synchronized IListElement<?>[] get(long generation) {
        return published != null && published.generation == generation ? published.domain : null;
    }

    public IListElement<?>[] getOrSchedule(long generation,
                                           Supplier<Collection<IListElement<?>>> source,
                                           Function<Runnable, CompletableFuture<?>> executor) {
        return getOrSchedule(generation, source, executor, false);
    }

    public IListElement<?>[] getOrSchedule(long generation,
                                           Supplier<Collection<IListElement<?>>> source,
                                           Function<Runnable, CompletableFuture<?>> executor,
                                           boolean inlineSmallDomain) {
        Object job;
        synchronized (this) {
            if (published != null && published.generation == generation) return published.domain;
            // While any build is pending, even for another generation, callers get null and
            // nothing new is scheduled.
            if (pending != null) return null;
            pending = job = new Object();
        }
        try {
            IListElement<?>[] snapshot = source.get().toArray(IListElement<?>[]::new);
            // With inlining on, 32,768 elements are indexed on the calling thread, and 32,769 go
            // to the executor.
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
            // If the executor's future fails, for example because the task was rejected, null is
            // published for this job.
            scheduled.whenComplete((ignored, error) -> {
                if (error != null) complete(job, generation, null);
            });
        } catch (RuntimeException | LinkageError error) {
            complete(job, generation, null);
        }
        return null;
    }

    private synchronized void complete(Object job, long generation, IListElement<?>[] domain) {
        // A job that no longer owns pending is ignored, so a stale build cannot overwrite a newer
        // one.
        if (pending != job) return;
        published = new Published(generation, domain);
        pending = null;
    }

    /**
     * pending is left alone, so a build already in flight still publishes afterward.
     */
    public synchronized void invalidate() {
        published = null;
    }

    private record Published(long generation, IListElement<?>[] domain) {}
}
