/*
 * Moves a JEI startup onto a QapiCpuWork worker when conditions allow, and otherwise runs it
 * synchronously. begin records the request and tick launches it through startAsync. run executes
 * it on the worker, and queueFinish posts finish back to the client to release the pending future.
 * While the worker runs, plugin callbacks are sent to the client through CLIENT_CALLBACKS, which
 * tick and awaitPending drain; JEI's built-in recipe registration is the exception and stays on
 * the worker. Failures set offForSession and fall back to client-thread starts, which are retried
 * on a tick countdown.
 */
package org.galderen.jeirewired.fabric1211.shared.jeirewired;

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

import net.minecraft.class_1255;
import net.minecraft.class_310;

import org.slf4j.Logger;

public final class AsyncJeiStart {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Marks the worker thread only while run executes a start; it is removed in finally so a
     * pooled thread does not keep the flag.
     */
    private static final ThreadLocal<Boolean> WORKER = new ThreadLocal<>();
    /**
     * Set only while runOnClientTick runs a marshalled plugin callback, so inClientPluginCallback
     * can tell those calls apart.
     */
    private static final ThreadLocal<Boolean> CLIENT_PLUGIN_CALLBACK = new ThreadLocal<>();
    private static final ThreadLocal<ClientCallbackHandoff> CLIENT_HANDOFF = new ThreadLocal<>();
    /**
     * Filled from the worker by runOnClientTick; tick drains it in batches of about 4 ms, and
     * awaitPending takes one callback per wait step.
     */
    private static final ConcurrentLinkedQueue<Runnable> CLIENT_CALLBACKS = new ConcurrentLinkedQueue<>();
    private static final AtomicBoolean VANILLA_RECIPE_OFFLOAD_LOGGED = new AtomicBoolean();
    private static final boolean HANDOFF_ENABLED =
            !Boolean.getBoolean("jeirewired.disableCallbackHandoff");
    /**
     * Once set it is never cleared here, so for the rest of the process begin declines and
     * startAsync runs JEI synchronously.
     */
    private static volatile boolean offForSession;
    private static final int RETRY_TICKS = 40;
    /**
     * Three retries after the first failure make four attempts in all, as the log messages report.
     */
    private static final int MAX_SYNC_RETRIES = 3;
    /**
     * Starter waiting for a client-thread retry; it is cleared on success, on giving up, by
     * awaitPending, or when tick finds field_1687 null.
     */
    private static volatile Starter retry;
    /**
     * One slot shared by all instances and guarded by the class lock, so a newer begin from any
     * instance replaces the previous request.
     */
    private static QueuedStart queuedStart;
    private static int retryTicks;
    private static int retryAttempts;

    /**
     * Future of the running background start; awaitPending blocks on it, and finish or queueFinish
     * completes it.
     */
    private volatile CompletableFuture<Void> pending;
    private volatile Starter queued;

    /**
     * Returns false without queuing anything, for example on the worker or with async start off;
     * true means tick will launch the start later.
     */
    public boolean begin(Starter starter) {
        var minecraft = class_310.method_1551();
        if (offForSession || onWorker() || !minecraft.method_18854()
                || minecraft.field_1687 == null || !Internal.hasClientRecipes() || !RewiredConfig.asyncStart()) {
            return false;
        }
        // Waiting first keeps a new start from overlapping the previous background start of this
        // instance.
        awaitPending();
        synchronized (AsyncJeiStart.class) {
            queued = starter;
            queuedStart = new QueuedStart(this, starter);
        }
        return true;
    }

    /**
     * Rechecks the conditions of begin, which may change before tick gets here; if one fails,
     * async start is turned off and JEI starts on the current thread.
     */
    private void startAsync(Starter starter) {
        var minecraft = class_310.method_1551();
        if (offForSession || !minecraft.method_18854() || minecraft.field_1687 == null
                || !Internal.hasClientRecipes() || !RewiredConfig.asyncStart()) {
            offForSession = true;
            startOnClientThread(starter);
            return;
        }

        // pending is set before submitting so that awaitPending can block on it even if the worker
        // finishes at once.
        var done = new CompletableFuture<Void>();
        pending = done;
        var loader = Thread.currentThread().getContextClassLoader();
        try {
            var scheduled = QapiCpuWork.submit("jei-start", () -> run(starter, done, loader));
            // An already-failed future means the submit was refused up front, so the fallback runs
            // now rather than from whenComplete.
            if (scheduled.isCompletedExceptionally()) {
                try {
                    scheduled.join();
                } catch (CompletionException error) {
                    pending = null;
                    done.complete(null);
                    LOGGER.error("JEI Rewired could not schedule the JEI start; continuing synchronously", error.getCause());
                    offForSession = true;
                    startOnClientThread(starter);
                    return;
                }
            }
            // A later failure of the scheduled task goes through queueFinish with retry set, so
            // finish restarts JEI on the client thread.
            scheduled.whenComplete((ignored, error) -> {
                if (error != null) {
                    LOGGER.error("JEI Rewired could not schedule the JEI start, falling back on the client thread", error);
                    queueFinish(minecraft, starter, done, true);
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

    private void run(Starter starter, CompletableFuture<Void> done, ClassLoader loader) {
        var thread = Thread.currentThread();
        var previous = thread.getContextClassLoader();
        // Restore the worker state before scheduling the completion task.
        var failed = false;
        var minecraft = class_310.method_1551();
        // The handoff posts through method_18858 and treats method_21684() != 0 as other client
        // tasks waiting, which ends its spin after a callback.
        var handoff = HANDOFF_ENABLED
                ? new ClientCallbackHandoff(((class_1255) (Object) minecraft)::method_18858,
                        () -> minecraft.method_21684() != 0)
                : null;
        // Both flags are set before start, so callOnPlugins sees onWorker() and onClientThread
        // uses the handoff.
        WORKER.set(Boolean.TRUE);
        if (handoff != null) {
            CLIENT_HANDOFF.set(handoff);
        }
        try {
            thread.setContextClassLoader(loader);
            starter.start();
        } catch (Throwable error) {
            // Any Throwable marks the start failed, so finish retries it on the client thread.
            failed = true;
            LOGGER.error("The background JEI start failed", error);
        } finally {
            WORKER.remove();
            CLIENT_HANDOFF.remove();
            if (handoff != null) {
                // Closing makes later submits fail and ends any spin in progress.
                handoff.close();
            }
            try {
                thread.setContextClassLoader(previous);
            } catch (Throwable error) {
                failed = true;
                LOGGER.error("Could not restore the JEI worker context class loader", error);
            }
        }
        queueFinish(class_310.method_1551(), starter, done, failed);
    }

    private void finish(Starter starter, CompletableFuture<Void> done, boolean retry) {
        // pending is cleared only if it still belongs to this start, because a newer start may
        // have replaced it.
        if (pending == done) {
            pending = null;
        }
        done.complete(null);
        if (!retry) {
            return;
        }

        offForSession = true;
        LOGGER.warn("JEI startup failed on the background path. Retrying on the client thread; "
                + "background starts are off until the game restarts.");
        // The client-thread path starts with a fresh attempt count.
        retryAttempts = 0;
        startOnClientThread(starter);
    }

    /**
     * Calls stop, abandon and start in that order; a stop failure is only logged, so the start
     * still runs, and a success clears any pending retry.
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
            // After a failed start, abandon runs again and any failure it throws is kept as
            // suppressed. For example, the first failure makes retryAttempts 1 and schedules a
            // retry, while the fourth makes it 4, which exceeds MAX_SYNC_RETRIES, so the start is
            // given up.
            try {
                starter.abandon();
            } catch (LinkageError | RuntimeException cleanupError) {
                error.addSuppressed(cleanupError);
            }
            if (!shouldRetryClientThreadFailure(error, ++retryAttempts)) {
                retry = null;
                retryAttempts = 0;
                if (error instanceof LinkageError) {
                    LOGGER.error("JEI hit a linkage error during startup; further retries will not fix it", error);
                } else {
                    LOGGER.error("JEI still fails to start after {} attempts, giving up until the next recipe sync",
                            MAX_SYNC_RETRIES + 1, error);
                }
            } else {
                retry = starter;
                retryTicks = RETRY_TICKS;
                LOGGER.error("JEI failed to start on the client thread (attempt {} of {}), trying again in {} ticks",
                        retryAttempts, MAX_SYNC_RETRIES + 1, RETRY_TICKS, error);
            }
        }
    }

    /**
     * Linkage errors are never retried; other failures are retried up to
     * {@code MAX_SYNC_RETRIES} times.
     */
    static boolean shouldRetryClientThreadFailure(Throwable error, int attempts) {
        // attempts counts the failure just seen, so values 1 to 3 retry and 4 stops.
        return !(error instanceof LinkageError) && attempts <= MAX_SYNC_RETRIES;
    }

    public static void tick() {
        runClientCallbacks();
        QueuedStart next;
        // The request is taken under the lock, and the owner's queued slot is cleared only when it
        // still holds the same starter.
        synchronized (AsyncJeiStart.class) {
            next = queuedStart;
            queuedStart = null;
            if (next != null && next.owner().queued == next.starter()) {
                next.owner().queued = null;
            }
        }
        if (next != null) {
            next.owner().startAsync(next.starter());
        }

        var starter = retry;
        // With retryTicks at 40, successive calls take it from 39 down to 0, so the retry runs on
        // the 40th call after scheduling.
        if (starter == null || --retryTicks > 0) {
            return;
        }
        // Without field_1687 the retry is dropped rather than attempted.
        if (class_310.method_1551().field_1687 == null) {
            retry = null;
            return;
        }
        startOnClientThread(starter);
    }

    /**
     * Drops queued starts of this instance and waits for the running start to finish.
     */
    public void awaitPending() {
        retry = null;
        synchronized (AsyncJeiStart.class) {
            if (queuedStart != null && queuedStart.owner() == this) {
                queuedStart = null;
            }
            queued = null;
        }
        var running = pending;
        // On the worker this returns at once, since waiting there would block the very start it
        // waits for.
        if (running == null || running.isDone() || onWorker()) {
            return;
        }
        var minecraft = class_310.method_1551();
        // When method_18854() holds, the wait runs through method_18857 with a completion check;
        // otherwise the thread simply joins.
        if (minecraft.method_18854()) {
            // Keep running handed-off callbacks while blocking so the worker can finish.
            minecraft.method_18857(() -> {
                runOneClientCallback();
                ClientTickSearchBuildQueue.drainWhileWaiting();
                if (!running.isDone()) {
                    minecraft.method_18858(() -> { });
                }
                return running.isDone();
            });
        } else {
            running.join();
        }
    }

    public static boolean onWorker() {
        return Boolean.TRUE.equals(WORKER.get());
    }

    /**
     * On the worker, while method_18854() is false, each plugin is called on its own and run on
     * the client through runOnClientTick, which blocks the worker each time; JEI's built-in plugin
     * is called on the worker instead during recipe registration. Otherwise all plugins go to
     * PluginCaller in a single call.
     */
    public static void callOnPlugins(String title, java.util.List<IModPlugin> plugins,
            Consumer<IModPlugin> call) {
        var minecraft = class_310.method_1551();
        if (shouldMarshalPluginCallbacks(onWorker(), minecraft.method_18854())) {
            // Before the runtime is sent, tooltip collection must finish; with no plugins, only
            // one warmup tick runs on the client.
            var sendingRuntime = "Sending Runtime".equals(title);
            if (sendingRuntime) {
                SearchWarmup.waitForTooltipCollection();
                if (plugins.isEmpty()) {
                    onClientThread(SearchWarmup::tick);
                    return;
                }
            }
            var first = true;
            for (var plugin : plugins) {
                // Only the first plugin carries the warmup, so SearchWarmup.tick runs once per
                // call.
                var warmup = first;
                first = false;
                if (shouldRunVanillaRecipeRegistrationOffThread(
                        title, plugin.getClass() == VanillaPlugin.class, onWorker(), minecraft.method_18854())) {
                    if (warmup) {
                        runOnClientTick(minecraft, SearchWarmup::tick);
                    }
                    if (VANILLA_RECIPE_OFFLOAD_LOGGED.compareAndSet(false, true)) {
                        LOGGER.info("JEI Rewired is running JEI's built-in recipe registration on the background worker.");
                    }
                    PluginCaller.callOnPlugins(title, List.of(plugin), call);
                    continue;
                }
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
            return;
        }
        if (minecraft.method_18854()) {
            SearchWarmup.tick();
        }
        PluginCaller.callOnPlugins(title, plugins, call);
    }

    /**
     * Queues the work for the next client tick and blocks until it has run;
     * a rejected wake-up task fails the call instead of hanging.
     */
    private static void runOnClientTick(class_310 minecraft, Runnable work) {
        var done = new CompletableFuture<Void>();
        Runnable callback = () -> {
            try {
                work.run();
                done.complete(null);
            } catch (Throwable failure) {
                done.completeExceptionally(failure);
            }
        };
        // The callback is queued before the wake-up task so that it is visible whenever the client
        // next drains the queue.
        CLIENT_CALLBACKS.add(callback);
        try {
            minecraft.method_18858(() -> { });
        } catch (RuntimeException | LinkageError failure) {
            // remove succeeds only if the callback has not been taken yet, so done is never failed
            // while the callback may still complete it.
            if (CLIENT_CALLBACKS.remove(callback)) {
                done.completeExceptionally(failure);
            }
        }
        // The worker blocks here, and a failure thrown by work comes back from join wrapped in a
        // CompletionException.
        done.join();
    }

    static boolean shouldMarshalPluginCallbacks(boolean asyncWorker, boolean clientThread) {
        return asyncWorker && !clientThread;
    }

    /**
     * Only JEI's built-in plugin registers its recipes directly on the worker.
     */
    static boolean shouldRunVanillaRecipeRegistrationOffThread(
            String title, boolean vanillaPlugin, boolean asyncWorker, boolean clientThread) {
        return "Registering recipes".equals(title)
                && vanillaPlugin
                && asyncWorker
                && !clientThread;
    }

    public static boolean inClientPluginCallback() {
        return Boolean.TRUE.equals(CLIENT_PLUGIN_CALLBACK.get());
    }

    private static void runOneClientCallback() {
        var callback = CLIENT_CALLBACKS.poll();
        if (callback != null) {
            callback.run();
        }
    }

    private static void runClientCallbacks() {
        var callback = CLIENT_CALLBACKS.poll();
        if (callback == null) {
            return;
        }
        // Run queued callbacks for up to 4 ms, waiting briefly for each next one.
        var deadline = System.nanoTime() + 4_000_000;
        do {
            callback.run();
            // A callback can overrun the deadline, but no further callback starts after it.
            if (System.nanoTime() >= deadline) {
                return;
            }
            // Waits up to 0.1 ms for the next callback, capped at the deadline; for example, at
            // 3.95 ms in, the wait ends at 4 ms.
            var grace = Math.min(deadline, System.nanoTime() + 100_000);
            while ((callback = CLIENT_CALLBACKS.poll()) == null && System.nanoTime() < grace) {
                Thread.onSpinWait();
            }
        } while (callback != null);
    }

    /** Runs the task on the client thread and waits for it to finish. */
    public static void onClientThread(Runnable task) {
        var minecraft = class_310.method_1551();
        if (minecraft.method_18854()) {
            task.run();
            return;
        }
        try {
            // The worker's handoff is used when present; otherwise method_20493 carries the task.
            var handoff = CLIENT_HANDOFF.get();
            (handoff == null ? minecraft.method_20493(task) : handoff.submit(task)).join();
        } catch (CompletionException error) {
            // Unwraps the cause so callers see the original unchecked exception or Error; any
            // other cause stays wrapped.
            if (error.getCause() instanceof RuntimeException runtime) {
                throw runtime;
            }
            if (error.getCause() instanceof Error fatal) {
                throw fatal;
            }
            throw error;
        }
    }

    /**
     * Hands finish to minecraft.execute; if that is refused, async start is also turned off for
     * the session.
     */
    private void queueFinish(
            class_310 minecraft, Starter starter, CompletableFuture<Void> done, boolean retry) {
        try {
            minecraft.execute(() -> finish(starter, done, retry));
        } catch (RuntimeException | LinkageError error) {
            // Release anyone waiting on this start when the completion task is rejected.
            offForSession = true;
            if (pending == done) {
                pending = null;
            }
            done.complete(null);
            LOGGER.error("Minecraft stopped accepting JEI startup completion work; async JEI is disabled", error);
        }
    }

    /**
     * startOnClientThread calls stop, abandon and start in order, and calls abandon again after a
     * failed start; run calls only start.
     */
    public interface Starter {
        void start();

        void stop();

        void abandon();
    }

    private record QueuedStart(AsyncJeiStart owner, Starter starter) {
    }
}
