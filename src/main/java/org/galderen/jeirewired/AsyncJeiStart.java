package org.galderen.jeirewired;

import com.mojang.logging.LogUtils;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.Consumer;

import mezz.jei.api.IModPlugin;
import mezz.jei.common.Internal;
import mezz.jei.library.load.PluginCaller;

import net.minecraft.client.Minecraft;

import org.slf4j.Logger;

/**
 * Starts JEI on a background worker while a client world is loaded, and starts it again on the
 * client thread if the background start or one of its plugins fails.
 */
public final class AsyncJeiStart {

    /**
     * start runs a full JEI start. Before a client-thread start, stop and abandon are both called,
     * and abandon is called again if that start fails.
     */
    public interface Starter {
        void start();
        void stop();
        void abandon();
    }

    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * When called from the worker, plugin phases with these names are run on the client thread
     * instead; see callOnPlugins.
     */
    private static final Set<String> CLIENT_THREAD_PHASES = Set.of("Registering Runtime", "Sending Runtime");

    // The worker thread running the background start, or null when none is running.
    private static volatile Thread worker;
    // A plugin threw while being called on the worker.
    private static volatile boolean pluginFailed;
    // Set when a background start failed; background starts stay off until the game restarts.
    private static volatile boolean offForSession;

    // A failed client-thread start is tried again every RETRY_TICKS client ticks, at most
    // RETRY_LIMIT times.
    private static final int RETRY_TICKS = 40;
    private static final int RETRY_LIMIT = 30;

    /**
     * Only retry is volatile, because awaitPending clears it from any caller to cancel a scheduled
     * retry.
     */
    private static volatile Starter retry;
    private static int retryTicks;
    private static int retryAttempts;

    /**
     * The last background start, completed by finish whether that start worked or failed.
     */
    private volatile CompletableFuture<Void> pending;

    /**
     * Returns false, so the caller starts JEI itself, when background starts are off, when called
     * from the worker, when mc.m_18695_() is false, when mc.f_91073_ is null, when JEI has no
     * client recipes, or when the config turns async start off.
     */
    public boolean begin(Starter starter) {
        Minecraft mc = Minecraft.m_91087_();
        if (offForSession
                || Thread.currentThread() == worker
                || !mc.m_18695_()
                || mc.f_91073_ == null
                || !Internal.hasClientRecipes()
                || !RewiredConfig.asyncStart()) {
            return false;
        }
        // Waits for an earlier background start so two never run at once; this also drops a
        // scheduled retry.
        awaitPending();
        // The earlier start may have failed during the wait; its retry is dropped and the caller
        // starts inline.
        if (offForSession) {
            retry = null;
            return false;
        }
        CompletableFuture<Void> done = new CompletableFuture<>();
        this.pending = done;
        // Hand the worker this thread's context classloader.
        ClassLoader talks = Thread.currentThread().getContextClassLoader();
        CompletableFuture<Void> scheduled = QapiCpuWork.submit("jei-start", () -> run(starter, done, talks));
        // If the start can't be scheduled, fall back to starting on the client thread.
        scheduled.exceptionally(cause -> {
            LOGGER.error("JEI Rewired could not schedule the JEI start, starting on the client thread", cause);
            // done is completed on this path too, so awaitPending never waits on a start that was
            // never scheduled.
            mc.execute(() -> finish(starter, done, true));
            return null;
        });
        return true;
    }

    private void run(Starter starter, CompletableFuture<Void> done, ClassLoader talks) {
        Thread self = Thread.currentThread();
        ClassLoader previous = self.getContextClassLoader();
        boolean threw = false;
        // Reset first so a plugin failure from an earlier run does not force a restart.
        pluginFailed = false;
        // Set before start so onWorker, callOnPlugins and watch treat calls from this thread as
        // background calls.
        worker = self;
        self.setContextClassLoader(talks);
        try {
            starter.start();
        } catch (Throwable failure) {
            threw = true;
            LOGGER.error("The background JEI start failed", failure);
        } finally {
            // Cleared in finally so a throwing start still releases onWorker, and the pool thread
            // gets its own classloader back.
            worker = null;
            self.setContextClassLoader(previous);
        }
        // A plugin failure seen by watch counts even when start itself returned normally.
        boolean retry = threw || pluginFailed;
        Minecraft.m_91087_().execute(() -> finish(starter, done, retry));
    }

    private void finish(Starter starter, CompletableFuture<Void> done, boolean failed) {
        // Completed before the restart, so awaitPending callers stop waiting even if the restart
        // throws.
        done.complete(null);
        if (!failed) {
            return;
        }
        offForSession = true;
        LOGGER.warn("JEI or one of its plugins failed while starting in the background. Starting JEI again on the client thread; background starts are off until the game restarts.");
        // Each failed background start gets a fresh retry budget.
        retryAttempts = 0;
        startOnClientThread(starter);
    }

    /**
     * Clears what the failed start left before starting again. On failure it schedules another try
     * in tick. Errors other than LinkageError are not caught and propagate.
     */
    private static void startOnClientThread(Starter starter) {
        try {
            starter.stop();
            starter.abandon();
            starter.start();
            retry = null;
        } catch (LinkageError | RuntimeException failure) {
            starter.abandon();
            // The start is tried at most 31 times: this call plus 30 retries, 40 ticks apart, so
            // about 1200 ticks in all.
            if (++retryAttempts > RETRY_LIMIT) {
                retry = null;
                LOGGER.error("JEI still fails to start, giving up until the next recipe sync", failure);
                return;
            }
            retry = starter;
            retryTicks = RETRY_TICKS;
            LOGGER.error("JEI failed to start on the client thread, trying again in {} ticks", RETRY_TICKS, failure);
        }
    }

    /**
     * Call once per client tick. A retry is dropped if mc.f_91073_ is null when it comes due.
     */
    public static void tick() {
        Starter pendingStart = retry;
        // retryTicks starts at RETRY_TICKS, so the retry runs on the 40th call after it was
        // scheduled.
        if (pendingStart == null || --retryTicks > 0) {
            return;
        }
        if (Minecraft.m_91087_().f_91073_ == null) {
            retry = null;
            return;
        }
        startOnClientThread(pendingStart);
    }

    /** Cancels a scheduled retry and waits for a running background start to finish. */
    public void awaitPending() {
        retry = null;
        CompletableFuture<Void> running = pending;
        // Returning on the worker stops it from waiting on its own start.
        if (running == null || running.isDone() || Thread.currentThread() == worker) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        // Here finish, which completes running, may be queued to this same mc, so a plain join
        // might never return.
        if (mc.m_18695_()) {
            mc.m_18701_(running::isDone);
            return;
        }
        running.join();
    }

    public static boolean onWorker() {
        return Thread.currentThread() == worker;
    }

    /** On the worker, runs the runtime registration phases on the client thread instead. */
    public static void callOnPlugins(String phaseName, List<IModPlugin> plugins, Consumer<IModPlugin> call) {
        // From the worker, these phases go to the client thread, and the worker blocks until they
        // are done.
        if (onWorker() && CLIENT_THREAD_PHASES.contains(phaseName)) {
            onClientThread(() -> PluginCaller.callOnPlugins(phaseName, plugins, call));
            return;
        }
        PluginCaller.callOnPlugins(phaseName, plugins, call);
    }

    /**
     * Blocks until work has run. Its RuntimeException or Error is rethrown unwrapped, as a direct
     * call would throw it.
     */
    public static void onClientThread(Runnable work) {
        try {
            Minecraft.m_91087_().m_18707_(work).join();
        } catch (CompletionException failure) {
            if (failure.getCause() instanceof RuntimeException runtime) {
                throw runtime;
            }
            if (failure.getCause() instanceof Error error) {
                throw error;
            }
            throw failure;
        }
    }

    /** On the worker, wraps the call so that a failing plugin marks the background start as failed. */
    public static Consumer<IModPlugin> watch(Consumer<IModPlugin> call) {
        // Off the worker, the call is returned unchanged.
        if (!onWorker()) {
            return call;
        }
        return plugin -> {
            try {
                call.accept(plugin);
            } catch (LinkageError | RuntimeException failure) {
                // Checked again when the wrapper runs, since it may run after worker has been
                // cleared or on another thread.
                if (onWorker()) {
                    pluginFailed = true;
                }
                // Rethrown so the plugin caller still sees the failure.
                throw failure;
            }
        };
    }
}
