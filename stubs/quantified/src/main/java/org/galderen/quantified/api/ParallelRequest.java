package org.galderen.quantified.api;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

/**
 * Stand-in for the Quantified API's parallel work: items are mapped on daemon workers, at most
 * maxParallelism at a time, and results keep the order of the items.
 */
public final class ParallelRequest {
    private static final ExecutorService WORKERS = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "quantified-worker");
        thread.setDaemon(true);
        return thread;
    });

    private final String name;
    private int maxParallelism = Runtime.getRuntime().availableProcessors();

    ParallelRequest(String name) {
        this.name = name;
    }

    public ParallelRequest maxParallelism(int maxParallelism) {
        if (maxParallelism < 1) {
            throw new IllegalArgumentException(name + ": maxParallelism must be at least 1");
        }
        this.maxParallelism = maxParallelism;
        return this;
    }

    public <T> Items<T> items(List<? extends T> items) {
        return new Items<>(List.copyOf(items), maxParallelism);
    }

    public static final class Items<T> {
        private final List<T> items;
        private final int maxParallelism;

        Items(List<T> items, int maxParallelism) {
            this.items = items;
            this.maxParallelism = maxParallelism;
        }

        public <R> Mapped<R> map(Function<? super T, ? extends R> mapper) {
            return mapAsync(item -> CompletableFuture.completedFuture(mapper.apply(item)));
        }

        /**
         * Starts up to maxParallelism items; each finished item starts the next one.
         */
        public <R> Mapped<R> mapAsync(Function<? super T, ? extends CompletableFuture<? extends R>> mapper) {
            List<CompletableFuture<R>> results = new ArrayList<>();
            for (int i = 0; i < items.size(); i++) {
                results.add(new CompletableFuture<>());
            }
            AtomicInteger next = new AtomicInteger();
            Runnable[] worker = new Runnable[1];
            worker[0] = () -> {
                int index = next.getAndIncrement();
                if (index >= items.size()) {
                    return;
                }
                CompletableFuture<? extends R> mapped;
                try {
                    mapped = mapper.apply(items.get(index));
                } catch (RuntimeException | Error failure) {
                    mapped = CompletableFuture.failedFuture(failure);
                }
                mapped.whenComplete((value, failure) -> {
                    if (failure != null) {
                        results.get(index).completeExceptionally(failure);
                    } else {
                        results.get(index).complete(value);
                    }
                    WORKERS.execute(worker[0]);
                });
            };
            for (int i = 0; i < Math.min(maxParallelism, items.size()); i++) {
                WORKERS.execute(worker[0]);
            }
            return new Mapped<>(results);
        }
    }

    public static final class Mapped<R> {
        private final List<CompletableFuture<R>> results;

        Mapped(List<CompletableFuture<R>> results) {
            this.results = results;
        }

        /**
         * Completes with the combiner's answer over every result, in item order, or fails with the
         * first failure.
         */
        public <X> CompletableFuture<X> collect(Function<? super List<R>, ? extends X> combiner) {
            return CompletableFuture.allOf(results.toArray(CompletableFuture[]::new)).thenApply(ignored -> {
                List<R> values = new ArrayList<>(results.size());
                for (CompletableFuture<R> result : results) {
                    values.add(result.join());
                }
                return combiner.apply(values);
            });
        }

        public CompletableFuture<Void> discardResults() {
            return CompletableFuture.allOf(results.toArray(CompletableFuture[]::new));
        }
    }
}
