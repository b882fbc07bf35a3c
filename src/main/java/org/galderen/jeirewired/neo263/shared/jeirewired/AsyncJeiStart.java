package org.galderen.jeirewired.neo263.shared.jeirewired;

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

/**
 * Runs the JEI start on a background worker, handing plugin callbacks back to
 * the client thread where needed, and falls back to a synchronous start on
 * the client thread when the background path fails.
 */
public final class AsyncJeiStart {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final ThreadLocal<Boolean> WORKER = new ThreadLocal<>();
    private static final ThreadLocal<Boolean> CLIENT_PLUGIN_CALLBACK = new ThreadLocal<>();
    private static final ThreadLocal<ClientCallbackHandoff> CLIENT_HANDOFF = new ThreadLocal<>();
    private static final ConcurrentLinkedQueue<Runnable> CLIENT_CALLBACKS = new ConcurrentLinkedQueue<>();
    private static final AtomicBoolean VANILLA_RECIPE_OFFLOAD_LOGGED = new AtomicBoolean();
    /**
     * Read once when the class loads, so setting the property later has no effect.
     */
    private static final boolean HANDOFF_ENABLED = !Boolean.getBoolean("jeirewired.disableCallbackHandoff");

    /**
     * True once background starts have been turned off. Stays set until the
     * game restarts.
     */
    private static volatile boolean offForSession;

    /**
     * The retry fields below are touched only from tick() and startOnClientThread(), which run on
     * the client thread.
     */
    private static final int RETRY_TICKS = 40;
    private static final int MAX_SYNC_RETRIES = 3;
    private static volatile Starter retry;
    private static QueuedStart queuedStart;
    private static int retryTicks;
    private static int retryAttempts;

    /**
     * Future of this manager's running background start; null when none is running.
     */
    private volatile CompletableFuture<Void> pending;
    /**
     * The start this manager queued that tick() has not taken yet.
     */
    private volatile Starter queued;

    /**
     * One JEI start, with the cleanup it needs when it has to be redone.
     */
    public interface Starter {
        void start();

        void stop();

        void abandon();
    }

    /**
     * Queues the start for the next client tick. False when this start has to
     * run synchronously instead: background starts are off, the caller is not
     * the client thread or is the worker, there is no level or no client
     * recipes, or async starts are disabled in the config.
     */
    public boolean begin(Starter starter) {
        Minecraft minecraft = Minecraft.getInstance();
        if (offForSession || onWorker() || !minecraft.isSameThread()
                || minecraft.level == null
                || !Internal.hasClientRecipes() || !RewiredConfig.asyncStart()) {
            return false;
        }
        // Let the previous start finish before queuing a new one.
        awaitPending();
        synchronized (AsyncJeiStart.class) {
            queued = starter;
            // Picked up and started by tick().
            queuedStart = new QueuedStart(this, starter);
        }
        return true;
    }

    private void startAsync(Starter starter) {
        Minecraft minecraft = Minecraft.getInstance();
        // Checked again because things may have changed between begin() and the tick that runs
        // this. Any failure turns background starts off for the session.
        if (offForSession || !minecraft.isSameThread() || minecraft.level == null
                || !Internal.hasClientRecipes() || !RewiredConfig.asyncStart()) {
            offForSession = true;
            startOnClientThread(starter);
            return;
        }
        CompletableFuture<Void> done = new CompletableFuture<>();
        pending = done;
        // The worker runs with the client thread's context class loader, so plugin classes resolve
        // the same way there.
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        try {
            CompletableFuture<Void> scheduled = QapiCpuWork.submit("jei-start",
                    () -> run(starter, done, loader));
            // A submit that has already failed is handled here, synchronously, rather than through
            // queueFinish.
            if (scheduled.isCompletedExceptionally()) {
                try {
                    scheduled.join();
                } catch (CompletionException error) {
                    pending = null;
                    // Completed so that any awaitPending() caller is not left blocked.
                    done.complete(null);
                    LOGGER.error("JEI Rewired could not schedule the JEI start; continuing synchronously",
                            error.getCause());
                    offForSession = true;
                    startOnClientThread(starter);
                    return;
                }
            }
            // A scheduling failure that shows up later is routed through queueFinish, so the
            // synchronous retry runs on the client thread.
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
        boolean failed = false;
        Thread thread = Thread.currentThread();
        ClassLoader previous = thread.getContextClassLoader();
        Minecraft minecraft = Minecraft.getInstance();
        // The handoff's spin stops as soon as the client has other tasks pending.
        ClientCallbackHandoff handoff = HANDOFF_ENABLED
                ? new ClientCallbackHandoff(minecraft::schedule,
                        () -> minecraft.getPendingTasksCount() != 0)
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
            // Cleared so later work on this thread is not treated as the worker.
            WORKER.remove();
            CLIENT_HANDOFF.remove();
            if (handoff != null) {
                // After close, handoff submits fail and any grace spin ends.
                handoff.close();
            }
            try {
                thread.setContextClassLoader(previous);
            } catch (Throwable error) {
                failed = true;
                LOGGER.error("Could not restore the JEI worker context class loader", error);
            }
        }
        // finish always runs on the client thread, even after success, so pending is cleared
        // there.
        queueFinish(Minecraft.getInstance(), starter, done, failed);
    }

    private void finish(Starter starter, CompletableFuture<Void> done, boolean retry) {
        // A newer start may have replaced pending; only this start's own future is cleared.
        if (pending == done) {
            pending = null;
        }
        done.complete(null);
        if (!retry) {
            return;
        }
        offForSession = true;
        LOGGER.warn("JEI startup failed on the background path. Retrying on the client thread; background starts are off until the game restarts.");
        // Reset so the synchronous path gets all MAX_SYNC_RETRIES + 1 attempts.
        retryAttempts = 0;
        startOnClientThread(starter);
    }

    private static void startOnClientThread(Starter starter) {
        try {
            try {
                // A failed stop is only logged. A failed abandon or start drops to the outer catch
                // and counts as an attempt.
                starter.stop();
            } catch (LinkageError | RuntimeException error) {
                LOGGER.warn("JEI cleanup failed before the synchronous retry", error);
            }
            // Drop whatever the earlier attempt left behind before starting again.
            starter.abandon();
            starter.start();
            retry = null;
            retryAttempts = 0;
        } catch (LinkageError | RuntimeException error) {
            // Clean up the failed start; a cleanup failure is kept with the original error.
            try {
                starter.abandon();
            } catch (LinkageError | RuntimeException cleanupError) {
                error.addSuppressed(cleanupError);
            }
            // With MAX_SYNC_RETRIES = 3, failures 1 to 3 schedule a retry and the 4th gives up. A
            // LinkageError gives up at once.
            if (!shouldRetryClientThreadFailure(error, ++retryAttempts)) {
                retry = null;
                retryAttempts = 0;
                if (error instanceof LinkageError) {
                    LOGGER.error("JEI hit a linkage error during startup; further retries will not fix it", error);
                } else {
                    LOGGER.error("JEI still fails to start after {} attempts, giving up until the next recipe sync", MAX_SYNC_RETRIES + 1, error);
                }
                return;
            }
            // tick() tries again once RETRY_TICKS client ticks have passed.
            retry = starter;
            retryTicks = RETRY_TICKS;
            LOGGER.error("JEI failed to start on the client thread (attempt {} of {}), trying again in {} ticks",
                    retryAttempts, MAX_SYNC_RETRIES + 1, RETRY_TICKS, error);
        }
    }

    /**
     * For example, attempts = 3 allows a retry and attempts = 4 does not.
     */
    static boolean shouldRetryClientThreadFailure(Throwable error, int attempts) {
        return !(error instanceof LinkageError) && attempts <= MAX_SYNC_RETRIES;
    }

    /**
     * Client tick: runs queued plugin callbacks, starts a queued start and
     * counts down a pending synchronous retry.
     */
    public static void tick() {
        // Runs first so a worker blocked in runOnClientTick can move on.
        runClientCallbacks();
        QueuedStart next;
        synchronized (AsyncJeiStart.class) {
            next = queuedStart;
            queuedStart = null;
            // Clear the owner's reservation only if it still refers to this start.
            if (next != null && next.owner().queued == next.starter()) {
                next.owner().queued = null;
            }
        }
        if (next != null) {
            next.owner().startAsync(next.starter());
        }
        Starter starter = retry;
        // Counts down once per tick while a retry is set, so a retry fires after 40 ticks.
        if (starter != null && --retryTicks <= 0) {
            // The level was left while the retry was pending; drop it.
            if (Minecraft.getInstance().level == null) {
                retry = null;
                return;
            }
            startOnClientThread(starter);
        }
    }

    /**
     * Drops any pending retry and this manager's queued start, then waits for
     * a running background start to finish. On the client thread, queued
     * plugin callbacks and search builds keep running while it waits.
     */
    public void awaitPending() {
        // Clears the shared retry, not just one held by this manager.
        retry = null;
        synchronized (AsyncJeiStart.class) {
            if (queuedStart != null && queuedStart.owner() == this) {
                queuedStart = null;
            }
            queued = null;
        }
        CompletableFuture<Void> running = pending;
        // The worker never waits here, because it would be waiting on its own start.
        if (running != null && !running.isDone() && !onWorker()) {
            Minecraft minecraft = Minecraft.getInstance();
            if (minecraft.isSameThread()) {
                // The worker blocks on client-thread callbacks, so a plain join on the client
                // thread would deadlock. managedBlock keeps running them.
                minecraft.managedBlock(() -> {
                    runOneClientCallback();
                    ClientTickSearchBuildQueue.drainWhileWaiting();
                    // Schedule an empty task so the managed block wakes again.
                    if (!running.isDone()) {
                        minecraft.schedule(() -> { });
                    }
                    return running.isDone();
                });
            } else {
                // Threads other than the client thread can simply block.
                running.join();
            }
        }
    }

    public static boolean onWorker() {
        return Boolean.TRUE.equals(WORKER.get());
    }

    /**
     * Calls the plugins through JEI's PluginCaller. On the background worker
     * each plugin's callback runs on the client thread, one plugin at a time,
     * except JEI's own vanilla plugin during recipe registration, which stays
     * on the worker.
     */
    public static void callOnPlugins(String title, List<IModPlugin> plugins, Consumer<IModPlugin> call) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null) {
            // No client: call the plugins directly.
            PluginCaller.callOnPlugins(title, plugins, call);
        } else if (shouldMarshalPluginCallbacks(onWorker(), minecraft.isSameThread())) {
            // Runtime sending waits for tooltip collection. With no plugins, only the warmup runs,
            // on the client thread.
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
                // The warmup runs only together with the first plugin.
                boolean warmup = first;
                first = false;
                if (shouldRunVanillaRecipeRegistrationOffThread(
                        title, plugin.getClass() == VanillaPlugin.class, onWorker(), minecraft.isSameThread())) {
                    if (warmup) {
                        // The warmup still runs on the client thread even
                        // though this registration stays on the worker.
                        runOnClientTick(minecraft, SearchWarmup::tick);
                    }
                    if (VANILLA_RECIPE_OFFLOAD_LOGGED.compareAndSet(false, true)) {
                        LOGGER.info("JEI Rewired is running JEI's built-in recipe registration on the background worker.");
                    }
                    // Runs on the worker with no client-thread handoff.
                    PluginCaller.callOnPlugins(title, List.of(plugin), call);
                } else {
                    // Blocks the worker until this plugin's callback has finished on the client
                    // thread, so plugins run one at a time and in order.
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
        } else {
            if (minecraft.isSameThread()) {
                SearchWarmup.tick();
            }
            PluginCaller.callOnPlugins(title, plugins, call);
        }
    }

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
            // Empty task that wakes the client thread to run the queued callback.
            minecraft.schedule(() -> { });
        } catch (RuntimeException | LinkageError failure) {
            // Fails the task only if the callback was still queued. A callback that was already
            // taken completes its own future.
            if (CLIENT_CALLBACKS.remove(callback)) {
                done.completeExceptionally(failure);
            }
        }
        // Join tracks this exact task rather than the global JEI-start future.
        done.join();
    }

    static boolean shouldMarshalPluginCallbacks(boolean asyncWorker, boolean clientThread) {
        return asyncWorker && !clientThread;
    }

    static boolean shouldRunVanillaRecipeRegistrationOffThread(String title, boolean vanillaPlugin,
            boolean asyncWorker, boolean clientThread) {
        return "Registering recipes".equals(title)
                && vanillaPlugin
                && asyncWorker
                && !clientThread;
    }

    public static boolean inClientPluginCallback() {
        return Boolean.TRUE.equals(CLIENT_PLUGIN_CALLBACK.get());
    }

    private static void runOneClientCallback() {
        Runnable callback = CLIENT_CALLBACKS.poll();
        if (callback != null) {
            callback.run();
        }
    }

    private static void runClientCallbacks() {
        Runnable callback = CLIENT_CALLBACKS.poll();
        if (callback == null) {
            return;
        }

        // Run queued callbacks for up to 4 ms, spinning up to 0.1 ms for
        // each next one to arrive.
        long deadline = System.nanoTime() + 4_000_000L;
        do {
            callback.run();
            if (System.nanoTime() >= deadline) {
                return;
            }
            // The grace window never extends past the overall deadline.
            long grace = Math.min(deadline, System.nanoTime() + 100_000L);
            while ((callback = CLIENT_CALLBACKS.poll()) == null && System.nanoTime() < grace) {
                Thread.onSpinWait();
            }
        } while (callback != null);
    }

    public static void onClientThread(Runnable task) {
        Minecraft minecraft = Minecraft.getInstance();
        // Runs inline on the client thread, since waiting on its own queue would never return.
        if (minecraft.isSameThread()) {
            task.run();
            return;
        }
        try {
            // Set only on the worker during run(), so other threads use minecraft.submit.
            ClientCallbackHandoff handoff = CLIENT_HANDOFF.get();
            (handoff == null ? minecraft.submit(task) : handoff.submit(task)).join();
        } catch (CompletionException error) {
            // Unwraps the failure so callers see the task's own exception. Checked causes stay
            // wrapped.
            if (error.getCause() instanceof RuntimeException runtime) {
                throw runtime;
            }
            if (error.getCause() instanceof Error fatal) {
                throw fatal;
            }
            throw error;
        }
    }

    private void queueFinish(Minecraft minecraft, Starter starter, CompletableFuture<Void> done, boolean retry) {
        try {
            // If the client refuses the task, waiters are released here and no retry runs.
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

    private record QueuedStart(AsyncJeiStart owner, Starter starter) {
    }
}
