/*
 * Runs JEI's startup on a background worker instead of the client thread. begin only records a
 * Starter; the next tick passes it to startAsync, which submits run to the QapiCpuWork pool, and
 * run reports back through queueFinish so that finish executes on the client thread. While the
 * worker runs, callOnPlugins and onClientThread send plugin and client-only work back to the
 * client thread and block until it is done; tick and awaitPending drain that work. Any scheduling
 * or startup failure sets offForSession and restarts the start synchronously through
 * startOnClientThread, which retries on later ticks unless the error is a LinkageError.
 */
package org.galderen.jeirewired.neo1211.shared.jeirewired;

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
     * Holds true on a pool thread only while run is executing starter.start, so onWorker can stop
     * nested begin or awaitPending calls from the worker from starting again or waiting on their
     * own completion.
     */
    private static final ThreadLocal<Boolean> WORKER = new ThreadLocal<>();
    /**
     * Holds true only while a plugin callback posted through runOnClientTick runs on the client
     * thread; inClientPluginCallback reads it.
     */
    private static final ThreadLocal<Boolean> CLIENT_PLUGIN_CALLBACK = new ThreadLocal<>();
    /**
     * The worker's handoff, read by onClientThread; when it is absent, onClientThread falls back
     * to minecraft.submit.
     */
    private static final ThreadLocal<ClientCallbackHandoff> CLIENT_HANDOFF = new ThreadLocal<>();
    /**
     * Callbacks posted by runOnClientTick from the worker; tick drains them in a time-bounded
     * batch and awaitPending runs one per managedBlock poll, while the posting worker blocks on
     * each one's future.
     */
    private static final ConcurrentLinkedQueue<Runnable> CLIENT_CALLBACKS = new ConcurrentLinkedQueue<>();
    private static final AtomicBoolean VANILLA_RECIPE_OFFLOAD_LOGGED = new AtomicBoolean();
    /**
     * Setting the system property jeirewired.disableCallbackHandoff to true makes run skip the
     * handoff, so onClientThread uses minecraft.submit instead.
     */
    private static final boolean HANDOFF_ENABLED = !Boolean.getBoolean("jeirewired.disableCallbackHandoff");
    /**
     * Nothing resets this to false, so once it is set, begin declines and startAsync starts
     * synchronously until the JVM exits.
     */
    private static volatile boolean offForSession;
    /**
     * Ticks between synchronous retries; with MAX_SYNC_RETRIES at 3, failures 1 to 3 schedule a
     * retry and the fourth consecutive failure gives up, for four attempts in all.
     */
    private static final int RETRY_TICKS = 40;
    private static final int MAX_SYNC_RETRIES = 3;

    /**
     * Starter waiting for a synchronous retry; it is cleared by success, by giving up, by
     * awaitPending, or by tick when no level is loaded.
     */
    private static volatile Starter retry;
    /**
     * At most one deferred start across all instances, because a later begin replaces an earlier
     * one; it is guarded by the class monitor.
     */
    private static QueuedStart queuedStart;
    private static int retryTicks;
    private static int retryAttempts;
    /**
     * Future of the background start that is running, completed by finish or queueFinish;
     * awaitPending blocks on it.
     */
    private volatile CompletableFuture<Void> pending;
    /**
     * Mirrors this instance's entry in queuedStart so the two can be cleared together.
     */
    private volatile Starter queued;

    /**
     * Returns false when the caller must start JEI itself: async is off for the session, the call
     * comes from the worker or from another non-client thread, there is no level or no client
     * recipes, or the config disables it. Otherwise it waits out any earlier start, records this
     * one for the next tick and returns true.
     */
    public boolean begin(Starter starter) {
        Minecraft minecraft = Minecraft.getInstance();
        if (offForSession || onWorker() || !minecraft.isSameThread()
                || minecraft.level == null || !Internal.hasClientRecipes()
                || !RewiredConfig.asyncStart()) return false;
        awaitPending();
        synchronized (AsyncJeiStart.class) {
            queued = starter;
            queuedStart = new QueuedStart(this, starter);
        }
        return true;
    }

    /**
     * Runs from tick and checks the begin conditions again, because they can change between begin
     * and the next tick; if any fails, async is switched off for the session and the start runs
     * synchronously. pending is set before submitting so that awaitPending can already block on
     * it.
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
        // The client thread's context class loader is captured here so that run can install it on
        // the pool thread.
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        try {
            CompletableFuture<Void> scheduled = QapiCpuWork.submit("jei-start",
                () -> run(starter, done, loader));
            // A future that has already failed means the pool rejected the task immediately, so
            // the start is unwound and rerun synchronously now rather than through finish on a
            // later tick.
            if (scheduled.isCompletedExceptionally()) {
                try {
                    scheduled.join();
                } catch (CompletionException e) {
                    pending = null;
                    done.complete(null);
                    LOGGER.error("JEI Rewired could not schedule the JEI start; continuing synchronously", e.getCause());
                    offForSession = true;
                    startOnClientThread(starter);
                    return;
                }
            }
            // If the pool reports a failure later, the start is finished with retry set, so finish
            // reruns it on the client thread.
            scheduled.whenComplete((ignored, e) -> {
                if (e != null) {
                    LOGGER.error("JEI Rewired could not schedule the JEI start, falling back on the client thread", e);
                    queueFinish(minecraft, starter, done, true);
                }
            });
        } catch (RuntimeException | LinkageError e) {
            pending = null;
            done.complete(null);
            LOGGER.error("JEI Rewired could not schedule the JEI start; continuing synchronously", e);
            offForSession = true;
            startOnClientThread(starter);
        }
    }

    /**
     * Runs on the pool thread. It marks the thread as the worker, installs the handoff and the
     * client class loader, then calls start; any Throwable becomes failed. The finally block
     * restores the thread state before the result is posted, because pool threads are reused for
     * other work.
     */
    private void run(Starter starter, CompletableFuture<Void> done, ClassLoader loader) {
        boolean failed = false;
        Thread thread = Thread.currentThread();
        ClassLoader previous = thread.getContextClassLoader();
        Minecraft minecraft = Minecraft.getInstance();
        // The handoff posts work with minecraft::tell and treats the client as busy whenever
        // Minecraft has pending tasks.
        ClientCallbackHandoff handoff = HANDOFF_ENABLED
            ? new ClientCallbackHandoff(minecraft::tell, () -> minecraft.getPendingTasksCount() != 0)
            : null;
        WORKER.set(true);
        if (handoff != null) {
            CLIENT_HANDOFF.set(handoff);
        }
        try {
            thread.setContextClassLoader(loader);
            starter.start();
        } catch (Throwable t) {
            failed = true;
            LOGGER.error("The background JEI start failed", t);
        } finally {
            WORKER.remove();
            CLIENT_HANDOFF.remove();
            if (handoff != null) {
                // After close, later submits through this handoff fail at once and any grace spin
                // on the client thread stops.
                handoff.close();
            }
            try {
                thread.setContextClassLoader(previous);
            } catch (Throwable t) {
                failed = true;
                LOGGER.error("Could not restore the JEI worker context class loader", t);
            }
        }
        queueFinish(Minecraft.getInstance(), starter, done, failed);
    }

    /**
     * Runs on the client thread. pending is cleared only if it still holds this run's future, so a
     * newer start's future is not dropped; completing done releases awaitPending. On failure it
     * disables async and restarts on the client thread with a fresh attempt count.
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
     * Calls stop, then abandon, then start; a stop failure is only logged so that abandon and
     * start still run. On failure it abandons again, counts the attempt and either arms retry for
     * tick or gives up. For example, a third consecutive failure gives retryAttempts 3, which is
     * at most 3, so it retries in 40 ticks; a fourth gives 4 and resets the state.
     */
    private static void startOnClientThread(Starter starter) {
        try {
            try {
                starter.stop();
            } catch (LinkageError | RuntimeException e) {
                LOGGER.warn("JEI cleanup failed before the synchronous retry", e);
            }
            starter.abandon();
            starter.start();
            retry = null;
            retryAttempts = 0;
        } catch (LinkageError | RuntimeException e) {
            try {
                starter.abandon();
            } catch (LinkageError | RuntimeException cleanup) {
                e.addSuppressed(cleanup);
            }
            if (!shouldRetryClientThreadFailure(e, ++retryAttempts)) {
                retry = null;
                retryAttempts = 0;
                if (e instanceof LinkageError) {
                    LOGGER.error("JEI hit a linkage error during startup; further retries will not fix it", e);
                } else {
                    LOGGER.error("JEI still fails to start after {} attempts, giving up until the next recipe sync", MAX_SYNC_RETRIES + 1, e);
                }
                return;
            }
            retry = starter;
            retryTicks = RETRY_TICKS;
            LOGGER.error("JEI failed to start on the client thread (attempt {} of {}), trying again in {} ticks",
                retryAttempts, MAX_SYNC_RETRIES + 1, RETRY_TICKS, e);
        }
    }

    /**
     * attempt is the 1-based count of consecutive failures; retries happen only for non-linkage
     * errors and only for attempts 1 to MAX_SYNC_RETRIES.
     */
    static boolean shouldRetryClientThreadFailure(Throwable error, int attempt) {
        return !(error instanceof LinkageError) && attempt <= MAX_SYNC_RETRIES;
    }

    /**
     * Called every client tick. First it runs handed-off callbacks, then it takes the deferred
     * start under the lock and launches it outside the lock, then it counts down any retry. With
     * RETRY_TICKS at 40, the counter reaches zero and the retry fires on the 40th tick after it
     * was armed.
     */
    public static void tick() {
        runClientCallbacks();
        QueuedStart next;
        synchronized (AsyncJeiStart.class) {
            next = queuedStart;
            queuedStart = null;
            if (next != null && next.owner().queued == next.starter()) next.owner().queued = null;
        }
        if (next != null) next.owner().startAsync(next.starter());
        Starter starter = retry;
        if (starter == null) return;
        if (--retryTicks > 0) return;
        if (Minecraft.getInstance().level == null) {
            retry = null;
            return;
        }
        startOnClientThread(starter);
    }

    /**
     * Cancels a pending retry and this instance's deferred start, then waits until the running
     * background start completes. On the worker it returns at once, because that future completes
     * only after the worker's own start returns. On the client thread, each managedBlock poll runs
     * one handed-off callback and drains search build work, so a worker blocked on those can make
     * progress.
     */
    public void awaitPending() {
        retry = null;
        synchronized (AsyncJeiStart.class) {
            if (queuedStart != null && queuedStart.owner() == this) queuedStart = null;
            queued = null;
        }
        CompletableFuture<Void> running = pending;
        if (running == null || running.isDone()) return;
        if (onWorker()) return;
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.isSameThread()) {
            minecraft.managedBlock(() -> {
                runOneClientCallback();
                ClientTickSearchBuildQueue.drainWhileWaiting();
                // The empty task gives managedBlock something to poll, so it keeps checking
                // instead of waiting for tasks.
                if (!running.isDone()) minecraft.tell(() -> {});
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
     * Stands in for PluginCaller.callOnPlugins. Away from the worker it calls the plugins
     * directly, ticking SearchWarmup first when on the client thread. On the worker, each plugin
     * is called on its own: the vanilla plugin's recipe registration stays on the worker, and
     * every other call is posted to the client thread while the worker waits for it.
     */
    public static void callOnPlugins(
        String title,
        List<IModPlugin> plugins,
        Consumer<IModPlugin> call
    ) {
        Minecraft minecraft = Minecraft.getInstance();
        if (!shouldMarshalPluginCallbacks(onWorker(), minecraft.isSameThread())) {
            if (minecraft.isSameThread()) SearchWarmup.tick();
            PluginCaller.callOnPlugins(title, plugins, call);
            return;
        }
        // For the "Sending Runtime" step, the worker first waits for tooltip collection; with no
        // plugins it only ticks the warmup on the client thread.
        boolean sendingRuntime = "Sending Runtime".equals(title);
        if (sendingRuntime) {
            SearchWarmup.waitForTooltipCollection();
            if (plugins.isEmpty()) {
                onClientThread(SearchWarmup::tick);
                return;
            }
        }
        // Only the first plugin's call also runs SearchWarmup.tick.
        boolean first = true;
        for (IModPlugin plugin : plugins) {
            final boolean warmup = first;
            first = false;
            if (shouldRunVanillaRecipeRegistrationOffThread(
                title,
                plugin.getClass() == VanillaPlugin.class,
                onWorker(),
                minecraft.isSameThread()
            )) {
                // JEI's built-in recipe registration stays on the worker; other plugins run on the client thread.
                if (warmup) runOnClientTick(minecraft, SearchWarmup::tick);
                if (VANILLA_RECIPE_OFFLOAD_LOGGED.compareAndSet(false, true)) {
                    LOGGER.info("JEI Rewired is running JEI's built-in recipe registration on the background worker.");
                }
                PluginCaller.callOnPlugins(title, List.of(plugin), call);
            } else {
                runOnClientTick(minecraft, () -> {
                    // The flag is cleared in finally even if the plugin throws, so later client
                    // work is not mistaken for a plugin callback.
                    CLIENT_PLUGIN_CALLBACK.set(true);
                    try {
                        if (warmup) SearchWarmup.tick();
                        PluginCaller.callOnPlugins(title, List.of(plugin), call);
                    } finally {
                        CLIENT_PLUGIN_CALLBACK.remove();
                    }
                });
            }
        }
    }

    /**
     * Queues work for tick or awaitPending, wakes the client with an empty task and blocks until
     * the work finishes; an exception thrown by the work comes back from join wrapped in a
     * CompletionException.
     */
    private static void runOnClientTick(Minecraft minecraft, Runnable work) {
        CompletableFuture<Void> done = new CompletableFuture<>();
        Runnable[] holder = new Runnable[1];
        holder[0] = () -> {
            try {
                work.run();
                done.complete(null);
            } catch (Throwable t) {
                done.completeExceptionally(t);
            }
        };
        CLIENT_CALLBACKS.add(holder[0]);
        try {
            minecraft.tell(() -> {});
        } catch (RuntimeException | LinkageError e) {
            // The remove succeeds only if the client has not already taken the callback; only then
            // is the future failed here, and otherwise the taken callback completes it, so join
            // does not wait forever.
            if (CLIENT_CALLBACKS.remove(holder[0])) {
                done.completeExceptionally(e);
            }
        }
        done.join();
    }

    /**
     * True only for a worker call made off the client thread.
     */
    static boolean shouldMarshalPluginCallbacks(boolean asyncWorker, boolean clientThread) {
        return asyncWorker && !clientThread;
    }

    /**
     * For example, "Registering recipes" from the VanillaPlugin on the worker gives true; any
     * other title, any other plugin or the client thread gives false.
     */
    static boolean shouldRunVanillaRecipeRegistrationOffThread(
        String title,
        boolean vanillaPlugin,
        boolean asyncWorker,
        boolean clientThread
    ) {
        return "Registering recipes".equals(title)
            && vanillaPlugin && asyncWorker && !clientThread;
    }

    public static boolean inClientPluginCallback() {
        return Boolean.TRUE.equals(CLIENT_PLUGIN_CALLBACK.get());
    }

    private static void runOneClientCallback() {
        Runnable callback = CLIENT_CALLBACKS.poll();
        if (callback != null) callback.run();
    }

    /**
     * After each callback, if the 4 ms budget is not spent, it spins for up to 100 µs (never past
     * the deadline) for the worker to post the next callback, so a chain of worker requests can be
     * served within one tick. The deadline is checked only after a callback has run, so a slow
     * callback can run past it.
     */
    private static void runClientCallbacks() {
        Runnable callback = CLIENT_CALLBACKS.poll();
        if (callback == null) return;
        // Run the callback handed off from the worker, then keep draining queued
        // callbacks within a bounded client-thread slice.
        long deadline = System.nanoTime() + 4_000_000L;
        while (true) {
            callback.run();
            if (System.nanoTime() >= deadline) return;
            long grace = Math.min(deadline, System.nanoTime() + 100_000L);
            callback = CLIENT_CALLBACKS.poll();
            while (callback == null && System.nanoTime() < grace) {
                Thread.onSpinWait();
                callback = CLIENT_CALLBACKS.poll();
            }
            if (callback == null) return;
        }
    }

    /**
     * Runs the task directly on the client thread; otherwise it posts the task through the
     * worker's handoff, or through minecraft.submit, and blocks. The CompletionException is
     * unwrapped so callers see the task's own RuntimeException or Error; any other cause is
     * rethrown still wrapped.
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
        } catch (CompletionException e) {
            if (e.getCause() instanceof RuntimeException exception) {
                throw exception;
            }
            if (e.getCause() instanceof Error error) {
                throw error;
            }
            throw e;
        }
    }

    /**
     * If Minecraft refuses the task, the future is completed here so that awaitPending does not
     * hang, async is disabled, and no synchronous restart is attempted.
     */
    private void queueFinish(Minecraft minecraft, Starter starter, CompletableFuture<Void> done, boolean retry) {
        try {
            minecraft.execute(() -> finish(starter, done, retry));
        } catch (RuntimeException | LinkageError e) {
            offForSession = true;
            if (pending == done) pending = null;
            done.complete(null);
            LOGGER.error("Minecraft stopped accepting JEI startup completion work; async JEI is disabled", e);
        }
    }

    /**
     * startOnClientThread calls stop and then abandon before each synchronous start, and calls
     * abandon again after a failed start.
     */
    public interface Starter {
        void start();
        void stop();

        void abandon();
    }

    private record QueuedStart(AsyncJeiStart owner, Starter starter) {}
}
