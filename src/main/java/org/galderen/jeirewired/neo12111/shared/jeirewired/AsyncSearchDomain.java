package org.galderen.jeirewired.neo12111.shared.jeirewired;

import java.util.Collection;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;
import java.util.function.Supplier;

import mezz.jei.gui.ingredients.IListElement;

import org.galderen.shared.jeirewired.IndexedSearchSnapshot;

/**
 * Aggregate domains built from JEI's tracked collections. The caller supplies
 * the owner lifecycle and executor; this class only guarantees single-flight
 * construction and generation matching.
 */
public final class AsyncSearchDomain {
    /**
     * Last finished attempt. Its domain is null when the attempt failed.
     */
    private Published published;
    /**
     * Token of the one build in flight, for any generation. A build for an older generation blocks
     * new scheduling until it completes.
     */
    private Object pending;

    /** Return the exact generation's complete domain. */
    public synchronized IListElement<?>[] get(long generation) {
        return published == null || published.generation != generation ? null : published.domain;
    }

    /** Schedule at most one build and return only an already complete domain. */
    public IListElement<?>[] getOrSchedule(
        long generation,
        Supplier<Collection<IListElement<?>>> source,
        Function<Runnable, CompletableFuture<?>> executor) {
        return getOrSchedule(generation, source, executor, false);
    }

    /**
     * Return the domain immediately only when inline conversion is cheap. The
     * generation single-flight and ownership contract remain unchanged.
     */
    public IListElement<?>[] getOrSchedule(
        long generation,
        Supplier<Collection<IListElement<?>>> source,
        Function<Runnable, CompletableFuture<?>> executor,
        boolean inlineSmallDomain) {
        Object job;
        synchronized (this) {
            // A failed attempt publishes null for its generation, so the same generation returns
            // null without rebuilding until invalidate().
            if (published != null && published.generation == generation) {
                return published.domain;
            }
            if (pending != null) {
                return null;
            }
            pending = job = new Object();
        }

        try {
            // The source is read on the calling thread; only the conversion may move to the
            // executor.
            IListElement<?>[] snapshot = source.get().toArray(IListElement[]::new);
            // At most 32,768 elements are converted inline; larger domains go to the executor.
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
                    // finally publishes even when the conversion throws, so pending is always
                    // released.
                    complete(job, generation, domain);
                }
            });
            // Covers rejection or failure of the executor. If the task already completed, this
            // call is a no-op because the token no longer matches.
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
        // The token check makes every later completion of the same job a no-op.
        if (pending == job) {
            // A null array marks a cancelled or failed attempt for this generation.
            published = new Published(generation, domain);
            pending = null;
        }
    }

    /** Drop the published snapshot. */
    public synchronized void invalidate() {
        published = null;
    }

    private record Published(long generation, IListElement<?>[] domain) {}
}
