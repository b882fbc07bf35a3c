package net.minecraft.util.thread;

import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;

import net.minecraft.class_1255;

/**
 * Stand-in for Minecraft's task loop, under its Mojang and SRG names.
 */
public class BlockableEventLoop<R extends Runnable> extends class_1255<R> {
    public boolean isSameThread() {
        return method_18854();
    }

    public boolean m_18695_() {
        return method_18854();
    }

    public void schedule(Runnable task) {
        method_18858(task);
    }

    public void tell(Runnable task) {
        method_18858(task);
    }

    public void m_6937_(Runnable task) {
        method_18858(task);
    }

    public int getPendingTasksCount() {
        return method_21684();
    }

    public void managedBlock(BooleanSupplier done) {
        method_18857(done);
    }

    public CompletableFuture<Void> submit(Runnable task) {
        return method_18859(task);
    }

    public int m_18696_() {
        return method_21684();
    }

    public void m_18701_(BooleanSupplier done) {
        method_18857(done);
    }

    public CompletableFuture<Void> m_18707_(Runnable task) {
        return method_18859(task);
    }
}
