package org.galderen.jeirewired.neo2612.shared.jeirewired;

import java.util.Collection;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;
import java.util.function.Supplier;

import mezz.jei.gui.ingredients.IListElement;

import org.galderen.shared.jeirewired.IndexedSearchSnapshot;

/** Builds the search domain for a generation once, inline or on a worker, and publishes it. */
public final class AsyncSearchDomain {
    /**
     * Both fields are guarded by this object's monitor.
     */
    private Published published;
    private Object pending;

    /**
     * Returns a domain only when it matches the given search generation.
     */
    public synchronized IListElement<?>[] get(long generation) {
        return published != null && published.generation == generation ? published.domain : null;
    }

    /**
     * Builds at most one domain at a time. Callers receive null until it is published.
     */
    public IListElement<?>[] getOrSchedule(long generation, Supplier<Collection<IListElement<?>>> source,
            Function<Runnable, CompletableFuture<?>> executor) {
        return getOrSchedule(generation, source, executor, false);
    }

    /**
     * When asked, builds a domain of up to 32768 elements inline and returns it; larger ones go to the
     * executor.
     */
    public IListElement<?>[] getOrSchedule(long generation, Supplier<Collection<IListElement<?>>> source,
            Function<Runnable, CompletableFuture<?>> executor, boolean inlineSmallDomain) {
        Object job;
        synchronized (this) {
            if (published != null && published.generation == generation) {
                return published.domain;
            }
            // Any pending build, even for an older generation, makes callers get null until it
            // completes.
            if (pending != null) {
                return null;
            }
            // complete uses this token and ignores results from a job that is no longer pending.
            pending = job = new Object();
        }
        try {
            // The snapshot is taken on the calling thread; the executor task only reads the array.
            IListElement<?>[] snapshot = source.get().toArray(IListElement<?>[]::new);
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
                    // finally publishes even if building throws. The generation then holds a null
                    // domain and later calls return null without rebuilding.
                    complete(job, generation, domain);
                }
            });
            // An executor failure also releases the slot. If the task already completed, pending
            // no longer matches and this is ignored.
            scheduled.whenComplete((ignored, throwable) -> {
                if (throwable != null) {
                    complete(job, generation, null);
                }
            });
        } catch (RuntimeException | LinkageError rejection) {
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
     * A build in flight is untouched and still publishes when it ends.
     */
    public synchronized void invalidate() {
        published = null;
    }

    private record Published(long generation, IListElement<?>[] domain) {
    }
}
