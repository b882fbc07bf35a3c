/*
 * Caches an array of search elements, built by IndexedSearchSnapshot.domain and tagged with a
 * generation number. getOrSchedule returns the cached array when the generation matches.
 * Otherwise, if no build is running, it copies the source on the caller's thread and builds the
 * array either inline for small domains or through the executor, returning null until that build
 * publishes. Callers poll until they get a non-null array. A per-build token lets only the build
 * that set pending publish, and a failure publishes a null array so that pending is always
 * released.
 */
package org.galderen.jeirewired.neo1211.shared.jeirewired;

import java.util.Collection;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;
import java.util.function.Supplier;

import mezz.jei.gui.ingredients.IListElement;

public final class AsyncSearchDomain {
    private Published published;
    /**
     * Identity token for the build in flight, or null when no build is running.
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

    public IListElement<?>[] getOrSchedule(
        long generation,
        Supplier<Collection<IListElement<?>>> source,
        Function<Runnable, CompletableFuture<?>> executor,
        boolean inlineSmallDomain
    ) {
        Object job;
        synchronized (this) {
            if (published != null && published.generation == generation) return published.domain;
            // Only one build runs at a time; a request for another generation during that build
            // also gets null, and it starts its own build on a later call once the published
            // generation no longer matches.
            if (pending != null) return null;
            pending = job = new Object();
        }
        try {
            IListElement<?>[] snapshot = source.get().toArray(IListElement[]::new);
            // Inline building is used only when the caller asks for it and the snapshot holds at
            // most 32768 elements.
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
            // Covers an executor that fails the task without ever running it.
            scheduled.whenComplete((ignored, error) -> {
                if (error != null) complete(job, generation, null);
            });
        } catch (RuntimeException | LinkageError e) {
            complete(job, generation, null);
        }
        return null;
    }

    /**
     * A job whose token no longer matches pending is ignored.
     */
    private synchronized void complete(Object job, long generation, IListElement<?>[] domain) {
        if (pending != job) return;
        published = new Published(generation, domain);
        pending = null;
    }

    /**
     * Only the published array is cleared; a build in flight still publishes when it finishes.
     */
    public synchronized void invalidate() {
        published = null;
    }

    private record Published(long generation, IListElement<?>[] domain) {}
}
