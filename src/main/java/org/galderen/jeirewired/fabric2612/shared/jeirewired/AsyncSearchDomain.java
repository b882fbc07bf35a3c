/*
 * Caches one built search domain per generation number and runs at most one build at a time.
 * getOrSchedule returns the published domain when the generation matches. Otherwise it starts a
 * build, inline for small inputs when asked or on the given executor, and returns null until that
 * build publishes. complete publishes under the object's lock and only while the job token is
 * still pending, so a second completion of the same job is ignored.
 */
package org.galderen.jeirewired.fabric2612.shared.jeirewired;

import java.util.Collection;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;
import java.util.function.Supplier;

import mezz.jei.gui.ingredients.IListElement;

import org.galderen.shared.jeirewired.IndexedSearchSnapshot;

/**
 * Publishes one JEI ingredient domain for a recipe-data generation.
 */
public final class AsyncSearchDomain {
    private Published published;
    private Object pending;

    public synchronized IListElement<?>[] get(long generation) {
        // Null when nothing is published or the generation differs; a failed build publishes a
        // null domain, which reads the same way.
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
            boolean preferInlineInitialBuild) {
        final Object job;
        synchronized (this) {
            if (published != null && published.generation == generation) {
                return published.domain;
            }
            // A build is already running, possibly for another generation, so the call returns
            // null without starting a second one.
            if (pending != null) {
                return null;
            }
            // A fresh Object serves as the job token that complete checks against.
            pending = job = new Object();
        }

        try {
            // The source is copied on the calling thread, so the build works on a fixed array.
            IListElement<?>[] snapshot = source.get().toArray(IListElement[]::new);
            // Inputs of up to 32,768 elements build inline when asked; 20,000 elements return the
            // domain at once, while 40,000 go to the executor and the call returns null.
            if (preferInlineInitialBuild && snapshot.length <= 32_768) {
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
            // An executor failure completes the job with null; after a normal run, this second
            // completion is ignored.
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

    /** Drops the published domain. */
    public synchronized void invalidate() {
        // pending is left as is, so a build already running still publishes afterward.
        published = null;
    }

    private record Published(long generation, IListElement<?>[] domain) {
    }
}
