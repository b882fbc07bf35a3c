/*
 * Keeps at most one build in flight across all generations. getOrSchedule returns a published
 * array whose generation matches, returns null while any build is pending, and otherwise snapshots
 * the source and builds. Each build carries a fresh token, and complete publishes only while that
 * token is still pending. A failed build publishes null for its generation, and that null is then
 * returned as is until invalidate or a new generation.
 */
package org.galderen.jeirewired.fabric1211.shared.jeirewired;

import java.util.Collection;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;
import java.util.function.Supplier;

import mezz.jei.gui.ingredients.IListElement;

/**
 * Builds a JEI search domain, off-thread unless it is small and inlining is
 * requested, and publishes it for the generation it was built for.
 */
public final class AsyncSearchDomain {
    private Published published;
    /**
     * Identity token of the in-flight build, or null when none is running.
     */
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
            // A build for any generation blocks new ones, so callers get null and ask again later.
            if (pending != null) {
                return null;
            }
            pending = job = new Object();
        }
        try {
            // The source is copied before any handoff; with inlining, 20,000 elements are built
            // here and returned, while 40,000 are scheduled.
            var snapshot = source.get().toArray(IListElement<?>[]::new);
            if (inlineSmallDomain && snapshot.length <= 32768) {
                var domain = IndexedSearchSnapshot.domain(snapshot);
                complete(job, generation, domain);
                return domain;
            }
            CompletableFuture<?> scheduled = executor.apply(() -> {
                IListElement<?>[] domain = null;
                try {
                    domain = IndexedSearchSnapshot.domain(snapshot);
                } finally {
                    // Publishes even when the build throws, with a null domain, so pending is
                    // freed.
                    complete(job, generation, domain);
                }
            });
            // Covers a refused or failed task; if the job has already completed, the token check
            // makes this a no-op.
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

    private synchronized void complete(Object job, long generation, IListElement<?>[] domain) {
        if (pending == job) {
            published = new Published(generation, domain);
            pending = null;
        }
    }

    /**
     * Leaves pending alone, so a build already in flight still publishes afterwards.
     */
    public synchronized void invalidate() {
        published = null;
    }

    private record Published(long generation, IListElement<?>[] domain) {
    }
}
