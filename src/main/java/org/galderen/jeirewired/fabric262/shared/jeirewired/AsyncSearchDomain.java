/*
 * Holds one search domain array built from list elements and tagged with a generation number,
 * building at most one at a time. A caller either gets the published domain for its generation or,
 * on a miss, starts a build inline or through the given executor and receives null until that
 * build publishes. A failed build publishes null for its generation, so later calls for that
 * generation return null without rebuilding until invalidate clears it.
 */
package org.galderen.jeirewired.fabric262.shared.jeirewired;

import java.util.Collection;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;
import java.util.function.Supplier;

import mezz.jei.gui.ingredients.IListElement;

import org.galderen.shared.jeirewired.IndexedSearchSnapshot;

public final class AsyncSearchDomain {
    private Published published;
    /**
     * Token of the build in flight, or null; while set, other callers get null instead of starting
     * a second build.
     */
    private Object pending;

    public synchronized IListElement<?>[] get(long generation) {
        return published != null && published.generation == generation ? published.domain : null;
    }

    public IListElement<?>[] getOrSchedule(
            long generation,
            Supplier<Collection<IListElement<?>>> source,
            Function<Runnable, CompletableFuture<?>> executor
    ) {
        return getOrSchedule(generation, source, executor, false);
    }

    /**
     * With inlineSmallDomain and at most 32768 elements, the domain is built on the calling thread
     * and returned at once; otherwise null is returned and the result appears on a later call.
     */
    public IListElement<?>[] getOrSchedule(
            long generation,
            Supplier<Collection<IListElement<?>>> source,
            Function<Runnable, CompletableFuture<?>> executor,
            boolean inlineSmallDomain
    ) {
        Object job;
        synchronized (this) {
            if (published != null && published.generation == generation) {
                return published.domain;
            }
            if (pending != null) {
                return null;
            }
            pending = job = new Object();
        }

        try {
            // The element collection is copied on the calling thread, so the executor works on a
            // fixed array.
            IListElement<?>[] snapshot = source.get().toArray(IListElement[]::new);
            if (inlineSmallDomain && snapshot.length <= 32768) {
                IListElement<?>[] domain = IndexedSearchSnapshot.domain(snapshot);
                complete(job, generation, domain);
                return domain;
            }
            CompletableFuture<?> scheduled = executor.apply(() -> {
                IListElement<?>[] result = null;
                try {
                    result = IndexedSearchSnapshot.domain(snapshot);
                } finally {
                    complete(job, generation, result);
                }
            });
            // Covers an executor that fails the future without running the task, which would
            // otherwise leave pending set for good.
            scheduled.whenComplete((ignored, error) -> {
                if (error != null) {
                    complete(job, generation, null);
                }
            });
        } catch (RuntimeException | LinkageError error) {
            complete(job, generation, null);
        }
        return null;
    }

    // Only the job that is still pending may publish its result.
    private synchronized void complete(Object job, long generation, IListElement<?>[] domain) {
        if (pending == job) {
            published = new Published(generation, domain);
            pending = null;
        }
    }

    /**
     * Leaves pending alone, so a build already running still publishes its result afterwards.
     */
    public synchronized void invalidate() {
        published = null;
    }

    private record Published(long generation, IListElement<?>[] domain) {
    }
}
