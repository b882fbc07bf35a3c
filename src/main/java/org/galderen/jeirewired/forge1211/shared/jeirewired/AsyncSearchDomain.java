/*
 * Caches one array of search elements for a generation, built from a supplied collection either
 * inline or on a supplied executor. At most one build runs at a time: getOrSchedule returns null
 * while it runs, and the caller asks again later. A token object ties each build to the pending
 * slot, so only the build that claimed the slot can publish.
 */
package org.galderen.jeirewired.forge1211.shared.jeirewired;

import java.util.Collection;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;
import java.util.function.Supplier;

import mezz.jei.gui.ingredients.IListElement;

/**
 * Snapshot of JEI's complete element domain for the background search executor.
 *
 * <p>The value is replaced atomically and only reused when the supplied generation exactly
 * matches the generation it was built for.
 */
public final class AsyncSearchDomain {
    /**
     * Last finished build; a failed build publishes a null domain for its generation, which get
     * and getOrSchedule then return as null.
     */
    private Published published;
    /**
     * Token of the build in flight, or null when none runs.
     */
    private Object pending;

    public synchronized IListElement<?>[] get(long generation) {
        return published != null && published.generation == generation
                ? published.domain
                : null;
    }

    public IListElement<?>[] getOrSchedule(
            long generation,
            Supplier<Collection<IListElement<?>>> source,
            Function<Runnable, CompletableFuture<?>> executor
    ) {
        return getOrSchedule(generation, source, executor, false);
    }

    /**
     * The snapshot is copied from source on the calling thread. With inlineSmallDomain and at most
     * 32768 elements the domain is built and returned here; otherwise it is built on the executor
     * and null is returned.
     */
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
                return null;
            }
            pending = job = new Object();
        }
        try {
            IListElement<?>[] snapshot = source.get().toArray(IListElement[]::new);
            if (inlineSmallDomain && snapshot.length <= 32768) {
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
            // A failed executor future publishes null so the slot frees; if the job itself already
            // ran, its own complete freed the slot and this call is ignored.
            scheduled.whenComplete((ignored, error) -> {
                if (error != null) {
                    complete(job, generation, null);
                }
            });
        } catch (RuntimeException | LinkageError ignored) {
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
     * Drops the published domain but leaves a build in flight, which still publishes when it ends.
     */
    public synchronized void invalidate() {
        published = null;
    }

    private record Published(long generation, IListElement<?>[] domain) {
    }
}
