/*
 * Caches one array of search list elements per generation number, built from a source collection
 * either inline or through a caller-supplied scheduler. Only one build runs at a time; callers get
 * null while it runs or when the generation differs, and must ask again. A build that fails
 * publishes a null domain for its generation, so that generation is not rebuilt until invalidate()
 * clears it or another generation is asked for.
 */
package org.galderen.jeirewired.fabric1201.shared.jeirewired;

import java.util.Collection;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;
import java.util.function.Supplier;

import mezz.jei.gui.ingredients.IListElement;

public final class AsyncSearchDomain {
    private Published published;
    private Object pending;

    /**
     * Returns the domain only for an exact generation match, else null.
     */
    public synchronized IListElement<?>[] get(long generation) {
        return published != null && published.generation == generation ? published.domain : null;
    }

    public IListElement<?>[] getOrSchedule(long generation, Supplier<Collection<IListElement<?>>> source,
        Function<Runnable, CompletableFuture<?>> scheduler) {
        return getOrSchedule(generation, source, scheduler, false);
    }

    /**
     * Under the lock it returns a matching domain, or null while a build is pending; otherwise it
     * claims the slot with a fresh token. The source is copied to an array on the calling thread.
     * With inlineSmallDomain and at most 32768 elements, indexing runs here and the domain is
     * returned; otherwise indexing goes to the scheduler and the call returns null.
     */
    public IListElement<?>[] getOrSchedule(long generation, Supplier<Collection<IListElement<?>>> source,
        Function<Runnable, CompletableFuture<?>> scheduler, boolean inlineSmallDomain) {
        Object job;
        synchronized (this) {
            if (published != null && published.generation == generation) {
                return published.domain;
            }
            if (pending != null) {
                return null;
            }
            // complete() publishes only for the token in pending, so a second completion of the
            // same job is ignored.
            pending = job = new Object();
        }
        try {
            IListElement<?>[] snapshot = source.get().toArray(IListElement[]::new);
            if (inlineSmallDomain && snapshot.length <= 32768) {
                IListElement<?>[] domain = IndexedSearchSnapshot.domain(snapshot);
                complete(job, generation, domain);
                return domain;
            }
            CompletableFuture<?> work = scheduler.apply(() -> {
                IListElement<?>[] domain = null;
                try {
                    domain = IndexedSearchSnapshot.domain(snapshot);
                } finally {
                    // In finally, so the slot is released even if indexing throws, with domain
                    // still null.
                    complete(job, generation, domain);
                }
            });
            // Covers a scheduler future that fails without running the task; if the task already
            // completed, this call is ignored because pending no longer matches.
            work.whenComplete((ignored, failure) -> {
                if (failure != null) {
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
     * Clears only the published domain; a build in flight still publishes when it ends.
     */
    public synchronized void invalidate() {
        published = null;
    }

    private record Published(long generation, IListElement<?>[] domain) {
    }
}
