/*
 * Runs a JEI start on a background worker instead of inline on the client thread. begin stores the
 * starter in a class-wide slot, the next tick call passes it to startAsync, and startAsync submits
 * run to QapiCpuWork; run marks the worker with thread-locals, calls start, then queues finish on
 * the Minecraft executor. Plugin callbacks made on the worker are sent back to the client through
 * callOnPlugins, runOnClientTick and onClientThread, and tick drains the shared CLIENT_CALLBACKS
 * queue within a time budget. Any background failure sets offForSession and restarts
 * synchronously, and a failing synchronous start is tried again by tick after RETRY_TICKS ticks,
 * unless the error is a LinkageError. awaitPending must run before a new start so that an earlier
 * start is cancelled or finished first.
 */
package org.galderen.shared.jeirewired;

import com.mojang.logging.LogUtils;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import mezz.jei.api.IModPlugin;
import mezz.jei.common.Internal;
import mezz.jei.library.load.PluginCaller;
import mezz.jei.library.plugins.vanilla.VanillaPlugin;

import net.minecraft.client.Minecraft;

import org.slf4j.Logger;

public final class AsyncJeiStart {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Set only while run executes on the worker thread; onWorker reads it to route plugin calls
     * and to make begin refuse nested starts.
     */
    private static final ThreadLocal<Boolean> WORKER = new ThreadLocal<>();
    /**
     * True on the client thread only while it runs a plugin callback queued by callOnPlugins;
     * exposed through inClientPluginCallback.
     */
    private static final ThreadLocal<Boolean> CLIENT_PLUGIN_CALLBACK = new ThreadLocal<>();
    /**
     * Holds the handoff created by run, visible only on the worker, so onClientThread submits
     * through it instead of m_18707_.
     */
    private static final ThreadLocal<ClientCallbackHandoff> CLIENT_HANDOFF = new ThreadLocal<>();
    /**
     * Work the worker needs done on the client thread, added by runOnClientTick and drained by
     * tick and awaitPending.
     */
    private static final ConcurrentLinkedQueue<Runnable> CLIENT_CALLBACKS = new ConcurrentLinkedQueue<>();
    /**
     * Makes the vanilla offload message log at most once per process.
     */
    private static final AtomicBoolean VANILLA_RECIPE_OFFLOAD_LOGGED = new AtomicBoolean();
    /**
     * Passing -Djeirewired.disableCallbackHandoff=true makes run skip the handoff, so
     * onClientThread falls back to m_18707_.
     */
    private static final boolean HANDOFF_ENABLED = !Boolean.getBoolean("jeirewired.disableCallbackHandoff");
    /**
     * Once true, begin refuses and startAsync starts synchronously; no code here sets it back to
     * false.
     */
    private static volatile boolean offForSession;
    /**
     * A plugin threw while being called on the worker.
     */
    private static volatile boolean pluginFailed;

    private static final int RETRY_TICKS = 40;
    private static final int MAX_SYNC_RETRIES = 3;
    /**
     * Starter waiting for another synchronous attempt; retryTicks counts down to it in tick and
     * retryAttempts counts failed attempts.
     */
    private static volatile Starter retry;
    /**
     * At most one queued start across all instances, guarded by the class lock; a later begin
     * replaces an earlier one.
     */
    private static QueuedStart queuedStart;
    private static int retryTicks;
    private static int retryAttempts;

    /**
     * Future of the background start in flight, completed by finish or queueFinish; awaitPending
     * waits on it.
     */
    private volatile CompletableFuture<Void> pending;
    private volatile Starter queued;

    public interface Starter {
        void start();

        void stop();

        void abandon();
    }

    private record QueuedStart(AsyncJeiStart owner, Starter starter) {}

    /**
     * Returns false, meaning the caller must start JEI itself, when starts are off for the
     * session, when called on the worker, when m_18695_() is false, when f_91073_ is null, when
     * there are no client recipes or when the config disables async start; otherwise it queues the
     * start for the next tick and returns true.
     */
    public boolean begin(Starter starter) {
        Minecraft mc = Minecraft.m_91087_();
        if (offForSession) {
            return false;
        }
        if (onWorker()) {
            return false;
        }
        if (!mc.m_18695_() || mc.f_91073_ == null) {
            return false;
        }
        if (!Internal.hasClientRecipes()) {
            return false;
        }
        if (!RewiredConfig.asyncStart()) {
            return false;
        }
        // Drops any older queued start or retry and blocks until an earlier background start
        // completes, so two starts never overlap.
        awaitPending();
        synchronized (AsyncJeiStart.class) {
            queued = starter;
            queuedStart = new QueuedStart(this, starter);
        }
        return true;
    }

    /**
     * Conditions are checked again because they can change between begin and the tick that runs
     * this; a failed check turns async off for the session.
     */
    private void startAsync(Starter starter) {
        Minecraft mc = Minecraft.m_91087_();
        if (offForSession
                || !mc.m_18695_()
                || mc.f_91073_ == null
                || !Internal.hasClientRecipes()
                || !RewiredConfig.asyncStart()) {
            offForSession = true;
            startOnClientThread(starter);
            return;
        }

        // done is installed as pending before submission so awaitPending can wait on it before the
        // worker even begins.
        CompletableFuture<Void> done = new CompletableFuture<>();
        pending = done;
        // Captured on the client thread; run installs it on the worker for the duration of start.
        ClassLoader ctx = Thread.currentThread().getContextClassLoader();

        try {
            CompletableFuture<Void> scheduled = QapiCpuWork.submit("jei-start", () -> run(starter, done, ctx));
            // A submission that already failed is handled here: join rethrows its cause wrapped in
            // CompletionException and the start continues synchronously on this thread.
            if (scheduled.isCompletedExceptionally()) {
                try {
                    scheduled.join();
                } catch (CompletionException error) {
                    pending = null;
                    done.complete(null);
                    LOGGER.error("JEI Rewired could not schedule the JEI start; continuing synchronously",
                            error.getCause());
                    offForSession = true;
                    startOnClientThread(starter);
                    return;
                }
            }
            // A later failure of the submitted task goes through queueFinish with a retry, so the
            // synchronous start happens on the client thread.
            scheduled.whenComplete((ignored, failure) -> {
                if (failure != null) {
                    LOGGER.error("JEI Rewired could not schedule the JEI start, falling back on the client thread", failure);
                    queueFinish(mc, starter, done, true);
                }
            });
        } catch (RuntimeException | LinkageError error) {
            pending = null;
            done.complete(null);
            LOGGER.error("JEI Rewired could not schedule the JEI start; continuing synchronously", error);
            offForSession = true;
            startOnClientThread(starter);
        }
    }

    /**
     * Runs on the worker thread: installs the flags, handoff and class loader, runs start, and
     * clears them all in the finally block before queuing finish with the failure state.
     */
    private void run(Starter starter, CompletableFuture<Void> done, ClassLoader ctx) {
        Thread thread = Thread.currentThread();
        ClassLoader previous = thread.getContextClassLoader();
        boolean failed = false;
        Minecraft minecraft = Minecraft.m_91087_();
        // The handoff posts tasks with m_6937_ and uses m_18696_() != 0 to end its spin after each
        // task early.
        ClientCallbackHandoff handoff = HANDOFF_ENABLED
                ? new ClientCallbackHandoff(minecraft::m_6937_, () -> minecraft.m_18696_() != 0)
                : null;
        // Reset for each start so a plugin failure from an earlier start does not force a retry of
        // this one.
        pluginFailed = false;
        WORKER.set(Boolean.TRUE);
        if (handoff != null) {
            CLIENT_HANDOFF.set(handoff);
        }
        try {
            thread.setContextClassLoader(ctx);
            starter.start();
        } catch (Throwable error) {
            failed = true;
            LOGGER.error("The background JEI start failed", error);
        } finally {
            WORKER.remove();
            CLIENT_HANDOFF.remove();
            if (handoff != null)
                handoff.close();
            try {
                thread.setContextClassLoader(previous);
            } catch (Throwable error) {
                failed = true;
                LOGGER.error("Could not restore the JEI worker context class loader", error);
            }
        }
        // Always called, even after a failure; failed, or a plugin failure seen by watch, selects the
        // synchronous retry in finish.
        queueFinish(Minecraft.m_91087_(), starter, done, failed || pluginFailed);
    }

    /**
     * Runs on the client thread through queueFinish. pending is cleared only if it still holds
     * this start's future, and completing done releases any awaitPending caller. A retry disables
     * background starts and resets retryAttempts so the synchronous path gets its full count.
     */
    private void finish(Starter starter, CompletableFuture<Void> done, boolean retryOnClientThread) {
        if (pending == done)
            pending = null;
        done.complete(null);
        if (!retryOnClientThread)
            return;

        offForSession = true;
        LOGGER.warn(
                "JEI startup failed on the background path. Retrying on the client thread; background starts are off until the game restarts.");
        retryAttempts = 0;
        startOnClientThread(starter);
    }

    /**
     * stop tears down partial state and its failures are only logged; abandon and start then run
     * synchronously, and success clears the retry state. On failure abandon runs again, its own
     * error is attached as suppressed, and the attempt is counted: attempts 1 to 3 are retried
     * after RETRY_TICKS, and the fourth failure gives up, matching the attempt x of 4 log.
     */
    private static void startOnClientThread(Starter starter) {
        try {
            try {
                starter.stop();
            } catch (LinkageError | RuntimeException error) {
                LOGGER.warn("JEI cleanup failed before the synchronous retry", error);
            }
            starter.abandon();
            starter.start();
            retry = null;
            retryAttempts = 0;
        } catch (LinkageError | RuntimeException error) {
            try {
                starter.abandon();
            } catch (LinkageError | RuntimeException cleanupError) {
                error.addSuppressed(cleanupError);
            }
            if (shouldRetryClientThreadFailure(error, ++retryAttempts)) {
                retry = starter;
                retryTicks = RETRY_TICKS;
                LOGGER.error(
                        "JEI failed to start on the client thread (attempt {} of {}), trying again in {} ticks",
                        retryAttempts, MAX_SYNC_RETRIES + 1, RETRY_TICKS, error);
            } else {
                retry = null;
                retryAttempts = 0;
                if (error instanceof LinkageError) {
                    LOGGER.error("JEI hit a linkage error during startup; further retries will not fix it", error);
                } else {
                    LOGGER.error(
                            "JEI still fails to start after {} attempts, giving up until the next recipe sync",
                            MAX_SYNC_RETRIES + 1, error);
                }
            }
        }
    }

    /**
     * For example attempts 3 gives true and attempts 4 gives false; a LinkageError gives false at
     * any count.
     */
    static boolean shouldRetryClientThreadFailure(Throwable error, int attempts) {
        return !(error instanceof LinkageError) && attempts <= MAX_SYNC_RETRIES;
    }

    /**
     * Called once per client tick. Callbacks are drained first so a worker blocked in
     * runOnClientTick can progress, then a queued start is launched, then the retry countdown
     * runs.
     */
    public static void tick() {
        runClientCallbacks();
        QueuedStart next;
        synchronized (AsyncJeiStart.class) {
            next = queuedStart;
            queuedStart = null;
            // queued is cleared only if it still names this starter, under the same lock begin
            // uses to set it.
            if (next != null && next.owner().queued == next.starter()) {
                next.owner().queued = null;
            }
        }
        if (next != null) {
            next.owner().startAsync(next.starter());
        }

        Starter starter = retry;
        if (starter == null) {
            return;
        }
        // retryTicks starts at 40, so the retry runs on the 40th tick call after the failure.
        if (--retryTicks > 0) {
            return;
        }
        // Without a world the retry is dropped, not postponed.
        if (Minecraft.m_91087_().f_91073_ == null) {
            retry = null;
            return;
        }
        startOnClientThread(starter);
    }

    /**
     * Cancels this instance's queued start and any retry, then waits for a running background
     * start. On the worker it returns without waiting, since the worker would be waiting for its
     * own start to finish.
     */
    public void awaitPending() {
        retry = null;
        synchronized (AsyncJeiStart.class) {
            if (queuedStart != null && queuedStart.owner() == this) {
                queuedStart = null;
            }
            queued = null;
        }
        CompletableFuture<Void> running = pending;
        if (running == null || running.isDone()) {
            return;
        }

        if (!onWorker()) {
            Minecraft minecraft = Minecraft.m_91087_();
            if (minecraft.m_18695_()) {
                // Each evaluation runs one queued plugin callback and drains the search build
                // queue, so a worker blocked on the client thread keeps moving while the client
                // waits; it returns true once the start is done.
                minecraft.m_18701_(() -> {
                    runOneClientCallback();
                    ClientTickSearchBuildQueue.drainWhileWaiting();
                    if (!running.isDone()) minecraft.m_6937_(() -> {});
                    return running.isDone();
                });
            } else {
                // Here m_18695_() is false, so this thread blocks on the future directly.
                running.join();
            }
        }
    }

    public static boolean onWorker() {
        return Boolean.TRUE.equals(WORKER.get());
    }

    /**
     * On the worker, when the clientThread check is false, each plugin is called alone on the
     * client thread through runOnClientTick and the worker blocks on each in turn; only
     * VanillaPlugin under Registering recipes stays on the worker. Otherwise the whole list goes
     * to PluginCaller in one call, after a warmup tick when m_18695_() is true.
     */
    public static void callOnPlugins(String title, List<IModPlugin> plugins, Consumer<IModPlugin> call) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (shouldMarshalPluginCallbacks(onWorker(), minecraft.m_18695_())) {
            // Sending Runtime first waits for tooltip collection; with no plugins the warmup tick
            // still runs on the client thread.
            boolean sendingRuntime = "Sending Runtime".equals(title);
            if (sendingRuntime) {
                SearchWarmup.waitForTooltipCollection();
                if (plugins.isEmpty()) {
                    onClientThread(SearchWarmup::tick);
                    return;
                }
            }
            boolean first = true;
            for (IModPlugin plugin : plugins) {
                // Only the first plugin in the list carries the warmup tick; for the vanilla
                // plugin it is queued as a separate client task.
                boolean warmup = first;
                first = false;
                if (shouldRunVanillaRecipeRegistrationOffThread(
                        title,
                        plugin.getClass() == VanillaPlugin.class,
                        onWorker(),
                        minecraft.m_18695_())) {
                    if (warmup) {
                        runOnClientTick(minecraft, SearchWarmup::tick);
                    }
                    if (VANILLA_RECIPE_OFFLOAD_LOGGED.compareAndSet(false, true)) {
                        LOGGER.info("JEI Rewired is running JEI's built-in recipe registration on the background worker.");
                    }
                    PluginCaller.callOnPlugins(title, List.of(plugin), call);
                    continue;
                }
                // A failing plugin completes the callback's future exceptionally, so
                // runOnClientTick rethrows it on the worker as a CompletionException.
                runOnClientTick(minecraft, () -> {
                    CLIENT_PLUGIN_CALLBACK.set(Boolean.TRUE);
                    try {
                        if (warmup) {
                            SearchWarmup.tick();
                        }
                        PluginCaller.callOnPlugins(title, List.of(plugin), call);
                    } finally {
                        CLIENT_PLUGIN_CALLBACK.remove();
                    }
                });
            }
        } else {
            if (minecraft.m_18695_()) {
                SearchWarmup.tick();
            }
            PluginCaller.callOnPlugins(title, plugins, call);
        }
    }

    /**
     * Blocks the caller until work has run on whichever client path drains CLIENT_CALLBACKS, tick
     * or awaitPending; a failure is rethrown by join wrapped in CompletionException.
     */
    private static void runOnClientTick(Minecraft minecraft, Runnable work) {
        CompletableFuture<Void> done = new CompletableFuture<>();
        Runnable callback = () -> {
            try {
                work.run();
                done.complete(null);
            } catch (Throwable failure) {
                done.completeExceptionally(failure);
            }
        };
        CLIENT_CALLBACKS.add(callback);
        try {
            // The worker waits only on this callback's own future; the empty task wakes the client loop.
            minecraft.m_6937_(() -> {});
        } catch (RuntimeException | LinkageError failure) {
            // The future is failed only if the callback was still queued; if a drain already took
            // it, its own run completes the future.
            if (CLIENT_CALLBACKS.remove(callback)) {
                done.completeExceptionally(failure);
            }
        }
        done.join();
    }

    static boolean shouldMarshalPluginCallbacks(boolean asyncWorker, boolean clientThread) {
        return asyncWorker && !clientThread;
    }

    static boolean shouldRunVanillaRecipeRegistrationOffThread(
            String title,
            boolean vanillaPlugin,
            boolean asyncWorker,
            boolean clientThread) {
        return "Registering recipes".equals(title) && vanillaPlugin && asyncWorker && !clientThread;
    }

    public static boolean inClientPluginCallback() {
        return Boolean.TRUE.equals(CLIENT_PLUGIN_CALLBACK.get());
    }

    /**
     * Runs at most one callback so the awaitPending wait loop checks its future between callbacks.
     */
    private static void runOneClientCallback() {
        Runnable callback = CLIENT_CALLBACKS.poll();
        if (callback != null) {
            callback.run();
        }
    }

    private static void runClientCallbacks() {
        // Runs queued callbacks in submission order for at most about 4 ms per tick, briefly
        // spinning for the next callback; whatever is left stays queued for the next client tick.
        Runnable callback = CLIENT_CALLBACKS.poll();
        if (callback == null) {
            return;
        }
        long deadline = System.nanoTime() + 4_000_000L;
        do {
            callback.run();
            if (System.nanoTime() >= deadline) {
                return;
            }
            // Each wait for a next callback lasts at most 100 microseconds and never passes the
            // deadline; a callback ending at 1 ms waits until about 1.1 ms before the loop ends.
            long grace = Math.min(deadline, System.nanoTime() + 100_000L);
            while ((callback = CLIENT_CALLBACKS.poll()) == null && System.nanoTime() < grace) {
                Thread.onSpinWait();
            }
        } while (callback != null);
    }

    /**
     * Runs inline when m_18695_() is true; otherwise it blocks on the handoff or m_18707_ future.
     * Failures are unwrapped: RuntimeException and Error causes are rethrown as they are, and any
     * other cause stays wrapped.
     */
    public static void onClientThread(Runnable task) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.m_18695_()) {
            task.run();
            return;
        }
        try {
            ClientCallbackHandoff handoff = CLIENT_HANDOFF.get();
            (handoff == null ? minecraft.m_18707_(task) : handoff.submit(task)).join();
        } catch (CompletionException error) {
            if (error.getCause() instanceof RuntimeException runtime)
                throw runtime;
            if (error.getCause() instanceof Error fatal)
                throw fatal;
            throw error;
        }
    }

    /** On the worker, wraps the call so that a failing plugin marks the background start as failed. */
    public static Consumer<IModPlugin> watch(Consumer<IModPlugin> call) {
        if (!onWorker()) {
            return call;
        }
        return plugin -> {
            try {
                call.accept(plugin);
            } catch (LinkageError | RuntimeException failure) {
                // Checked again when the wrapper runs, since it may run after the worker mark has
                // been removed or on another thread.
                if (onWorker()) {
                    pluginFailed = true;
                }
                throw failure;
            }
        };
    }

    /**
     * If mc.execute rejects the completion, done is completed here and async is disabled, but no
     * synchronous retry is started.
     */
    private void queueFinish(Minecraft mc, Starter starter, CompletableFuture<Void> done, boolean retryOnClientThread) {
        try {
            mc.execute(() -> finish(starter, done, retryOnClientThread));
        } catch (RuntimeException | LinkageError error) {
            offForSession = true;
            if (pending == done)
                pending = null;
            done.complete(null);
            LOGGER.error("Minecraft stopped accepting JEI startup completion work; async JEI is disabled", error);
        }
    }
}
