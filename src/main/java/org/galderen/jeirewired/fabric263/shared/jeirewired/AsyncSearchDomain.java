/*
 * Caches one search domain per generation number and runs at most one build at a time.
 * getOrSchedule returns the published domain when the generation matches and null while any build
 * is pending. Otherwise it snapshots the source and builds with IndexedSearchSnapshot.domain
 * inline or on the given executor. A build publishes only if it is still the pending job, and a
 * failed build publishes a null domain.
 */
package org.galderen.jeirewired.fabric263.shared.jeirewired;

import java.util.Collection;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;
import java.util.function.Supplier;

import mezz.jei.gui.ingredients.IListElement;

import org.galderen.jeirewired.fabric1201.shared.jeirewired.IndexedSearchSnapshot;

public final class AsyncSearchDomain {
    private Published published;
    private Object pending;

    public synchronized IListElement<?>[] get(long generation) {
        return this.published != null && this.published.generation == generation ? this.published.domain : null;
    }

    public IListElement<?>[] getOrSchedule(
            long generation,
            Supplier<Collection<IListElement<?>>> source,
            Function<Runnable, CompletableFuture<?>> executor) {
        return this.getOrSchedule(generation, source, executor, false);
    }

    public IListElement<?>[] getOrSchedule(
            long generation,
            Supplier<Collection<IListElement<?>>> source,
            Function<Runnable, CompletableFuture<?>> executor,
            boolean inlineSmallDomain) {
        Object job;
        synchronized (this) {
            if (this.published != null && this.published.generation == generation) {
                return this.published.domain;
            }
            if (this.pending != null) {
                return null;
            }
            // The fresh Object names this build; complete checks it by identity, and invalidate
            // leaves it in place.
            this.pending = job = new Object();
        }
        try {
            IListElement<?>[] snapshot = source.get()
                    .toArray(IListElement[]::new);
            // With inlineSmallDomain set, 20,000 elements are built here and returned; 40,000 go
            // to the executor and this call returns null.
            if (inlineSmallDomain && snapshot.length <= 32_768) {
                IListElement<?>[] domain = IndexedSearchSnapshot.domain(snapshot);
                this.complete(job, generation, domain);
                return domain;
            }
            CompletableFuture<?> scheduled = executor.apply(() -> {
                IListElement<?>[] completedDomain = null;
                try {
                    completedDomain = IndexedSearchSnapshot.domain(snapshot);
                } finally {
                    // In finally, so a throwing build still frees pending.
                    this.complete(job, generation, completedDomain);
                }
            });
            scheduled.whenComplete((ignored, scheduleError) -> {
                // If the task already ran, pending no longer matches job and this does nothing.
                if (scheduleError != null) {
                    this.complete(job, generation, null);
                }
            });
        } catch (RuntimeException | LinkageError error) {
            this.complete(job, generation, null);
        }
        return null;
    }

    private synchronized void complete(Object job, long generation, IListElement<?>[] domain) {
        if (this.pending == job) {
            this.published = new Published(generation, domain);
            this.pending = null;
        }
    }

    public synchronized void invalidate() {
        this.published = null;
    }

    private record Published(long generation, IListElement<?>[] domain) {
    }
}
