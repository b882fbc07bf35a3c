/*
 * Caches one search domain tagged with the generation it was built for. getOrSchedule returns that
 * domain, returns null while a build is running, or starts one build from a snapshot of the
 * source. A token held in pending ensures that only the latest build started can publish.
 * invalidate drops the published domain so the next call rebuilds for any generation.
 */
package org.galderen.jeirewired.neo262.shared.jeirewired;

import java.util.Collection;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;
import java.util.function.Supplier;

import mezz.jei.gui.ingredients.IListElement;

import org.galderen.shared.jeirewired.IndexedSearchSnapshot;

/**
 * Builds a search domain, off the client thread unless it is small and inlining is allowed, and
 * publishes it for the generation it was built for.
 */
public final class AsyncSearchDomain {
    private Published published;
    /**
     * Token for the build in flight, or null when none is running; complete compares it by
     * identity.
     */
    private Object pending;

    public synchronized IListElement<?>[] get(long generation) {
        return published != null && published.generation == generation ? published.domain : null;
    }

    public IListElement<?>[] getOrSchedule(
            long generation,
            Supplier<Collection<IListElement<?>>> source,
            Function<Runnable, CompletableFuture<?>> schedule
    ) {
        return getOrSchedule(generation, source, schedule, false);
    }

    public IListElement<?>[] getOrSchedule(
            long generation,
            Supplier<Collection<IListElement<?>>> source,
            Function<Runnable, CompletableFuture<?>> schedule,
            boolean inlineSmallDomain
    ) {
        Object job;
        synchronized (this) {
            if (published != null && published.generation == generation) {
                return published.domain;
            }
            // Only one build runs at a time, so a call for a new generation while any build is
            // pending also gets null and must call again later.
            if (pending != null) {
                return null;
            }
            job = pending = new Object();
        }
        try {
            IListElement<?>[] snapshot = source.get().toArray(IListElement[]::new);
            // Example: with inlining allowed, 20,000 elements are indexed on the calling thread
            // and returned at once, while 40,000 go to the scheduler and this call returns null.
            if (inlineSmallDomain && snapshot.length <= 32_768) {
                IListElement<?>[] domain = IndexedSearchSnapshot.domain(snapshot);
                complete(job, generation, domain);
                return domain;
            }
            CompletableFuture<?> scheduled = schedule.apply(() -> {
                IListElement<?>[] domain = null;
                try {
                    domain = IndexedSearchSnapshot.domain(snapshot);
                } finally {
                    // Publishing in finally means a failed build still clears pending. It
                    // publishes a null domain for this generation, which later calls return as is
                    // until invalidate or a different generation.
                    complete(job, generation, domain);
                }
            });
            // If the scheduled work fails, release the pending job so the generation is not
            // permanently blocked on it.
            scheduled.whenComplete((ignored, failure) -> {
                if (failure != null) complete(job, generation, null);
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

    public synchronized void invalidate() {
        published = null;
    }

    private record Published(long generation, IListElement<?>[] domain) {}
}
