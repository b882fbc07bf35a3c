package net.minecraft;

import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

/**
 * Stand-in for Minecraft's task loop (BlockableEventLoop), intermediary name. The thread that
 * creates the loop is its thread; tasks posted from other threads wait until that thread runs
 * them (runAllTasks, or while it blocks in managedBlock).
 */
public class class_1255<R extends Runnable> implements Executor {
    private final Queue<Runnable> pending = new ConcurrentLinkedQueue<>();
    private final Thread thread = Thread.currentThread();

    public boolean method_18854() {
        return Thread.currentThread() == thread;
    }

    public void method_18858(Runnable task) {
        pending.add(task);
        LockSupport.unpark(thread);
    }

    public int method_21684() {
        return pending.size();
    }

    public void method_18857(BooleanSupplier done) {
        while (!done.getAsBoolean()) {
            Runnable task = pending.poll();
            if (task != null) {
                task.run();
            } else {
                LockSupport.parkNanos(100_000L);
            }
        }
    }

    public CompletableFuture<Void> method_18859(Runnable task) {
        if (method_18854()) {
            task.run();
            return CompletableFuture.completedFuture(null);
        }
        return CompletableFuture.runAsync(task, this::method_18858);
    }

    public CompletableFuture<Void> method_20493(Runnable task) {
        return method_18859(task);
    }

    @Override
    public void execute(Runnable task) {
        if (method_18854()) {
            task.run();
        } else {
            method_18858(task);
        }
    }

    /**
     * Runs every posted task on the calling thread, as the game does once per frame.
     */
    public void runAllTasks() {
        Runnable task;
        while ((task = pending.poll()) != null) {
            task.run();
        }
    }
}
