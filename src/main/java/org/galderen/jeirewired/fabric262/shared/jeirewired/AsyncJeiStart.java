/*
 * Moves JEI's startup, wrapped as a Starter, onto a QapiCpuWork background task while plugin
 * callbacks that need the client thread are handed back to it. begin only queues the start under a
 * class-wide lock; the next tick launches it, run executes it on the worker, and finish completes
 * it on the client thread through minecraft.execute. A failed background start turns async off for
 * the session and reruns the start synchronously, retrying after 40 ticks until four attempts fail
 * or a LinkageError occurs. While the worker runs, tick and awaitPending must keep draining the
 * shared callback queue it blocks on.
 */
package org.galderen.jeirewired.fabric262.shared.jeirewired;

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
     * TRUE only on the worker thread while run is inside starter.start; onWorker reads it so begin
     * refuses and awaitPending does not make the worker wait on itself.
     */
    private static final ThreadLocal<Boolean> WORKER = new ThreadLocal<>();
    /**
     * TRUE on the client thread only while a plugin callback marshalled by callOnPlugins runs
     * there; inClientPluginCallback reports it.
     */
    private static final ThreadLocal<Boolean> CLIENT_PLUGIN_CALLBACK = new ThreadLocal<>();
    /**
     * Per-thread handoff that onClientThread prefers over minecraft.submit; set and removed by run
     * around the start, then closed.
     */
    private static final ThreadLocal<ClientCallbackHandoff> CLIENT_HANDOFF = new ThreadLocal<>();
    /**
     * Plugin callbacks sent from the worker, waiting to run on the client thread; tick drains them
     * in a time slice and awaitPending takes one per pass.
     */
    private static final ConcurrentLinkedQueue<Runnable> CLIENT_CALLBACKS = new ConcurrentLinkedQueue<>();
    private static final AtomicBoolean VANILLA_RECIPE_OFFLOAD_LOGGED = new AtomicBoolean();
    /**
     * Read once; -Djeirewired.disableCallbackHandoff=true makes run install no handoff, so
     * onClientThread falls back to minecraft.submit.
     */
    private static final boolean HANDOFF_ENABLED = !Boolean.getBoolean("jeirewired.disableCallbackHandoff");

    /**
     * Once true, begin returns false and startAsync starts synchronously; this class never sets it
     * back to false.
     */
    private static volatile boolean offForSession;
    /**
     * Ticks between synchronous retries; tick counts retryTicks down from this value, so a retry
     * fires on the 40th tick call after it was scheduled.
     */
    private static final int RETRY_TICKS = 40;
    /**
     * Retries allowed after the first synchronous failure, so with 3 a starter is tried at most 4
     * times on the client thread.
     */
    private static final int MAX_SYNC_RETRIES = 3;
    /**
     * Starter waiting for a synchronous retry, or null; awaitPending and a successful start clear
     * it.
     */
    private static volatile Starter retry;
    /**
     * At most one start waiting for the next tick, guarded by the class lock; a later begin from
     * any instance replaces it.
     */
    private static QueuedStart queuedStart;
    private static int retryTicks;
    private static int retryAttempts;

    /**
     * Future of this instance's background start in flight; finish or queueFinish completes and
     * clears it, and awaitPending waits on it.
     */
    private volatile CompletableFuture<Void> pending;
    /**
     * This instance's starter queued by begin; tick and awaitPending clear it.
     */
    private volatile Starter queued;

    /**
     * Returns false, leaving the caller to start JEI itself, when async is off for the session,
     * the call is on the worker or off the client thread, no level is loaded, JEI has no client
     * recipes or the config disables async start. Otherwise the start only becomes queued and true
     * is returned.
     */
    public boolean begin(Starter starter) {
        Minecraft minecraft = Minecraft.getInstance();
        if (offForSession || onWorker() || !minecraft.isSameThread() || minecraft.level == null
                || !Internal.hasClientRecipes() || !RewiredConfig.asyncStart()) {
            return false;
        }
        // Waits for this instance's earlier start and clears any retry and this instance's queued
        // start, so the new starter replaces them.
        awaitPending();
        synchronized (AsyncJeiStart.class) {
            queued = starter;
            queuedStart = new QueuedStart(this, starter);
        }
        return true;
    }

    /**
     * Rechecks begin's conditions because a tick has passed since begin; if any now fails, async
     * is switched off for the session and the start runs synchronously here.
     */
    private void startAsync(Starter starter) {
        Minecraft minecraft = Minecraft.getInstance();
        if (offForSession || !minecraft.isSameThread() || minecraft.level == null
                || !Internal.hasClientRecipes() || !RewiredConfig.asyncStart()) {
            offForSession = true;
            startOnClientThread(starter);
            return;
        }
        CompletableFuture<Void> done = new CompletableFuture<>();
        pending = done;
        // The client thread's context class loader is captured so run can install it on the worker
        // while plugins load.
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        try {
            CompletableFuture<Void> scheduled = QapiCpuWork.submit("jei-start", () -> run(starter, done, loader));
            // A future that already failed at submit time means run will never execute, so the
            // start is done synchronously right away and the callback below is never registered.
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
            // A failure reported later also means run never ran, so finish is queued with retry
            // set and the start reruns on the client thread.
            scheduled.whenComplete((ignored, scheduleError) -> {
                if (scheduleError != null) {
                    LOGGER.error("JEI Rewired could not schedule the JEI start, falling back on the client thread", scheduleError);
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

    /**
     * Runs on the worker. State set here (worker flag, handoff, class loader) is always undone in
     * finally before finish is queued; any Throwable from start, or a failure to restore the
     * loader, sets failed so finish retries synchronously.
     */
    private void run(Starter starter, CompletableFuture<Void> done, ClassLoader loader) {
        Thread thread = Thread.currentThread();
        ClassLoader previous = thread.getContextClassLoader();
        boolean failed = false;
        Minecraft minecraft = Minecraft.getInstance();
        // The handoff is given the client's scheduler and a check of whether the client still has
        // tasks queued.
        ClientCallbackHandoff handoff = HANDOFF_ENABLED
                ? new ClientCallbackHandoff(minecraft::schedule, () -> minecraft.getPendingTasksCount() != 0)
                : null;
        WORKER.set(Boolean.TRUE);
        if (handoff != null) {
            CLIENT_HANDOFF.set(handoff);
        }
        try {
            thread.setContextClassLoader(loader);
            starter.start();
        } catch (Throwable error) {
            failed = true;
            LOGGER.error("The background JEI start failed", error);
        } finally {
            WORKER.remove();
            CLIENT_HANDOFF.remove();
            if (handoff != null) {
                handoff.close();
            }
            try {
                thread.setContextClassLoader(previous);
            } catch (Throwable error) {
                failed = true;
                LOGGER.error("Could not restore the JEI worker context class loader", error);
            }
        }
        // Queued even after success, because pending must be cleared and done completed on the
        // client thread.
        queueFinish(Minecraft.getInstance(), starter, done, failed);
    }

    /**
     * Runs on the client thread. pending is cleared only if it still holds this start's future, so
     * a newer start is not forgotten; a failed start disables async and retries synchronously with
     * a fresh attempt count.
     */
    private void finish(Starter starter, CompletableFuture<Void> done, boolean retry) {
        if (pending == done) {
            pending = null;
        }
        done.complete(null);
        if (!retry) {
            return;
        }
        offForSession = true;
        LOGGER.warn("JEI startup failed on the background path. Retrying on the client thread; background starts are off until the game restarts.");
        retryAttempts = 0;
        startOnClientThread(starter);
    }

    /**
     * Cleans up after a failed start with stop then abandon, then starts again on the calling
     * thread. A failure in stop is only logged so abandon and start still run; a failure in
     * abandon or start goes to the outer handler, which abandons again and either gives up or
     * hands the starter to tick for a later retry.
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
            // The pre-increment counts this failure: the fourth failure in a row gives 4, which
            // exceeds MAX_SYNC_RETRIES of 3, so no retry is scheduled.
            if (!shouldRetryClientThreadFailure(error, ++retryAttempts)) {
                retry = null;
                retryAttempts = 0;
                if (error instanceof LinkageError) {
                    LOGGER.error("JEI hit a linkage error during startup; further retries will not fix it", error);
                } else {
                    LOGGER.error("JEI still fails to start after {} attempts, giving up until the next recipe sync", MAX_SYNC_RETRIES + 1, error);
                }
            } else {
                retry = starter;
                retryTicks = RETRY_TICKS;
                LOGGER.error("JEI failed to start on the client thread (attempt {} of {}), trying again in {} ticks", retryAttempts, MAX_SYNC_RETRIES + 1, RETRY_TICKS, error);
            }
        }
    }

    /**
     * LinkageError is never retried; other failures are retried while attempts is at most
     * MAX_SYNC_RETRIES.
     */
    static boolean shouldRetryClientThreadFailure(Throwable error, int attempts) {
        return !(error instanceof LinkageError) && attempts <= MAX_SYNC_RETRIES;
    }

    /**
     * Drains worker callbacks first, then takes any queued start under the lock and launches it
     * outside the lock, since startAsync may run the whole start synchronously. The owner's queued
     * field is cleared only if it still names that starter.
     */
    public static void tick() {
        runClientCallbacks();
        QueuedStart next;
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
        Starter starter = retry;
        // With retryTicks at 40, calls 1 to 39 leave it from 39 down to 1 and return; the 40th
        // brings it to 0 and the retry runs.
        if (starter == null || --retryTicks > 0) {
            return;
        }
        // A retry is dropped rather than run when no level is loaded any more.
        if (Minecraft.getInstance().level == null) {
            retry = null;
        } else {
            startOnClientThread(starter);
        }
    }

    /**
     * Cancels any retry and this instance's queued start, then blocks until its background start
     * completes. Returns at once when nothing is running, it is done, or the caller is the worker,
     * which would wait on itself; off the client thread it simply joins.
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
        if (running == null || running.isDone() || onWorker()) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (!minecraft.isSameThread()) {
            running.join();
            return;
        }
        // Keep serving worker callbacks on the client thread while waiting, otherwise the worker could deadlock.
        minecraft.managedBlock(() -> {
            runOneClientCallback();
            ClientTickSearchBuildQueue.drainWhileWaiting();
            if (!running.isDone()) {
                // An empty task gives the client loop something to wake on, so this condition is
                // polled again while the worker still runs.
                minecraft.schedule(() -> {});
            }
            return running.isDone();
        });
    }

    public static boolean onWorker() {
        return Boolean.TRUE.equals(WORKER.get());
    }

    /**
     * Stands in for PluginCaller.callOnPlugins. Without a Minecraft instance, or unless on the
     * worker off the client thread, it calls plugins directly, ticking SearchWarmup first when on
     * the client thread. From the worker, each plugin is called one at a time on the client thread
     * and waited for, except the vanilla plugin during recipe registration, which stays on the
     * worker.
     */
    public static void callOnPlugins(String title, List<IModPlugin> plugins, Consumer<IModPlugin> call) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null) {
            PluginCaller.callOnPlugins(title, plugins, call);
            return;
        }
        if (!shouldMarshalPluginCallbacks(onWorker(), minecraft.isSameThread())) {
            if (minecraft.isSameThread()) {
                SearchWarmup.tick();
            }
            PluginCaller.callOnPlugins(title, plugins, call);
            return;
        }
        // For the runtime step the worker first waits for tooltip collection; with no plugins,
        // only the warmup tick is run on the client thread.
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
            // True only for the first plugin, so SearchWarmup.tick runs once per call.
            boolean warmup = first;
            first = false;
            if (shouldRunVanillaRecipeRegistrationOffThread(
                    title, plugin.getClass() == VanillaPlugin.class, onWorker(), minecraft.isSameThread())) {
                // When the first plugin stays on the worker, the warmup tick is still sent to the
                // client thread on its own.
                if (warmup) {
                    runOnClientTick(minecraft, SearchWarmup::tick);
                }
                if (VANILLA_RECIPE_OFFLOAD_LOGGED.compareAndSet(false, true)) {
                    LOGGER.info("JEI Rewired is running JEI's built-in recipe registration on the background worker.");
                }
                PluginCaller.callOnPlugins(title, List.of(plugin), call);
            } else {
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
        }
    }

    /**
     * Queues work for the client thread and blocks the caller until it has run; a failure inside
     * work is rethrown from join wrapped in a CompletionException. If scheduling the wake-up fails
     * and the callback is still queued, it is removed and the future failed; if the client already
     * took it, that run completes the future instead.
     */
    private static void runOnClientTick(Minecraft minecraft, Runnable work) {
        CompletableFuture<Void> done = new CompletableFuture<>();
        Runnable callback = () -> {
            try {
                work.run();
                done.complete(null);
            } catch (Throwable taskFailure) {
                done.completeExceptionally(taskFailure);
            }
        };
        CLIENT_CALLBACKS.add(callback);
        try {
            minecraft.schedule(() -> {});
        } catch (RuntimeException | LinkageError failure) {
            if (CLIENT_CALLBACKS.remove(callback)) {
                done.completeExceptionally(failure);
            }
        }
        done.join();
    }

    /**
     * Only a worker thread that is not the client thread marshals callbacks.
     */
    static boolean shouldMarshalPluginCallbacks(boolean asyncWorker, boolean clientThread) {
        return asyncWorker && !clientThread;
    }

    static boolean shouldRunVanillaRecipeRegistrationOffThread(String title, boolean vanillaPlugin,
            boolean asyncWorker, boolean clientThread) {
        return "Registering recipes".equals(title) && vanillaPlugin && asyncWorker && !clientThread;
    }

    public static boolean inClientPluginCallback() {
        return Boolean.TRUE.equals(CLIENT_PLUGIN_CALLBACK.get());
    }

    /**
     * Runs at most one queued callback, once per managedBlock pass in awaitPending.
     */
    private static void runOneClientCallback() {
        Runnable callback = CLIENT_CALLBACKS.poll();
        if (callback != null) {
            callback.run();
        }
    }

    // Runs queued callbacks for up to 4 ms, briefly spinning for follow-up callbacks between runs.
    private static void runClientCallbacks() {
        Runnable callback = CLIENT_CALLBACKS.poll();
        if (callback == null) {
            return;
        }
        // The first callback always runs, even if it alone takes longer than the 4 ms budget.
        long deadline = System.nanoTime() + 4000000L;
        do {
            callback.run();
            if (System.nanoTime() >= deadline) {
                return;
            }
            // Waits up to 0.1 ms for a follow-up callback, never past the deadline; a callback
            // ending at 3.95 ms leaves only 0.05 ms of grace.
            long grace = Math.min(deadline, System.nanoTime() + 100000L);
            while ((callback = CLIENT_CALLBACKS.poll()) == null && System.nanoTime() < grace) {
                Thread.onSpinWait();
            }
        } while (callback != null);
    }

    /**
     * Runs task on the client thread and waits for it, using the worker's handoff when one is
     * installed and minecraft.submit otherwise. A RuntimeException or Error thrown by the task
     * reaches the caller unwrapped; any other cause is rethrown still wrapped.
     */
    public static void onClientThread(Runnable task) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.isSameThread()) {
            task.run();
            return;
        }
        try {
            ClientCallbackHandoff handoff = CLIENT_HANDOFF.get();
            (handoff == null ? minecraft.submit(task) : handoff.submit(task)).join();
        } catch (CompletionException error) {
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
     * Posts finish to the client thread. If Minecraft rejects the task, done is completed here so
     * awaitPending cannot hang, async is turned off, and no synchronous retry is made.
     */
    private void queueFinish(Minecraft minecraft, Starter starter, CompletableFuture<Void> done, boolean retry) {
        try {
            minecraft.execute(() -> finish(starter, done, retry));
        } catch (RuntimeException | LinkageError error) {
            offForSession = true;
            if (pending == done) {
                pending = null;
            }
            done.complete(null);
            LOGGER.error("Minecraft stopped accepting JEI startup completion work; async JEI is disabled", error);
        }
    }

    /**
     * start runs the JEI startup; before a synchronous rerun stop is called and then abandon, and
     * abandon is called again if that rerun fails.
     */
    public interface Starter {
        void start();

        void stop();

        void abandon();
    }

    /**
     * Pairs the starter with the instance that queued it, so tick calls startAsync on the right
     * instance.
     */
    private record QueuedStart(AsyncJeiStart owner, Starter starter) {
    }
}
