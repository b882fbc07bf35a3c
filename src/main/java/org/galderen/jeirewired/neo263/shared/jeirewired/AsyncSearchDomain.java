/*
 * Builds a search domain from a snapshot of the source for one generation and hands it out only
 * when the stored result carries the same generation. Callers poll with getOrSchedule(): the first
 * call for an unpublished generation snapshots the source, then builds the domain either inline or
 * through the supplied executor. Later calls get null until complete() publishes the result. At
 * most one build runs at a time, tracked by a token object in pending.
 */
package org.galderen.jeirewired.neo263.shared.jeirewired;

import java.util.Collection;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;
import java.util.function.Supplier;

import mezz.jei.gui.ingredients.IListElement;

import org.galderen.shared.jeirewired.IndexedSearchSnapshot;

/**
 * A search domain built from a snapshot of the source, published for the
 * generation it was requested for. Until it is published, callers get null.
 */
public final class AsyncSearchDomain {
    private Published published;
    /**
     * Token identifying the one in-flight build, or null. complete() publishes only when the
     * caller's token still matches.
     */
    private Object pending;

    public synchronized IListElement<?>[] get(long generation) {
        return published != null && published.generation == generation
                ? published.domain : null;
    }

    public IListElement<?>[] getOrSchedule(long generation,
                                           Supplier<Collection<IListElement<?>>> source,
                                           Function<Runnable, CompletableFuture<?>> executor) {
        return getOrSchedule(generation, source, executor, false);
    }

    /**
     * @param inlineSmallDomain true to build a domain of at most 32768 elements
     *     on the calling thread instead of scheduling it.
     */
    public IListElement<?>[] getOrSchedule(long generation,
                                           Supplier<Collection<IListElement<?>>> source,
                                           Function<Runnable, CompletableFuture<?>> executor,
                                           boolean inlineSmallDomain) {
        Object job;
        synchronized (this) {
            if (published != null && published.generation == generation) {
                return published.domain;
            }
            // While any build runs, even one for an older generation, this returns null rather
            // than starting a second build.
            if (pending != null) {
                return null;
            }
            pending = job = new Object();
        }

        try {
            // The source is copied on the calling thread, so the scheduled build works on a fixed
            // array.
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
                    // Runs even when the build throws, leaving domain null. A failed build
                    // therefore publishes null for its generation, and later calls for that
                    // generation return null without rebuilding until invalidate() or a new
                    // generation.
                    complete(job, generation, domain);
                }
            });
            // Covers an executor that fails or rejects the task, so the pending token is released.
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

    /**
     * A stale token, for example from a failure callback arriving after the build already
     * completed, is ignored.
     */
    private synchronized void complete(Object job, long generation, IListElement<?>[] domain) {
        if (pending == job) {
            published = new Published(generation, domain);
            pending = null;
        }
    }

    public synchronized void invalidate() {
        // A running job's stamped result is rejected by its generation.
        published = null;
    }

    private record Published(long generation, IListElement<?>[] domain) {
    }
}
