/*
 * Moves JEI's startup onto a background worker and sends the work that must run on the client
 * thread back to it. begin queues a Starter, tick launches it through startAsync on QapiCpuWork,
 * and run executes it with worker thread-locals set before queueFinish posts finish to the client.
 * On the worker, callOnPlugins runs each plugin on the client thread through CLIENT_CALLBACKS
 * while the worker waits. The exception is the vanilla plugin's recipe registration, which stays
 * on the worker. A scheduling or startup failure turns offForSession on and restarts through
 * startOnClientThread, which retries non-linkage failures after 40 ticks.
 */
package org.galderen.jeirewired.fabric263.shared.jeirewired;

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
import net.minecraft.util.thread.BlockableEventLoop;

import org.slf4j.Logger;

public final class AsyncJeiStart {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Set only while run executes the start on the worker; onWorker reads it to refuse nested
     * begins and to marshal plugin calls.
     */
    private static final ThreadLocal<Boolean> WORKER = new ThreadLocal<>();
    /**
     * True on the client thread while a marshalled plugin callback runs; read through
     * inClientPluginCallback.
     */
    private static final ThreadLocal<Boolean> CLIENT_PLUGIN_CALLBACK = new ThreadLocal<>();
    /**
     * The worker's handoff, which onClientThread uses in place of minecraft.submit; removed and
     * closed when run ends.
     */
    private static final ThreadLocal<ClientCallbackHandoff> CLIENT_HANDOFF = new ThreadLocal<>();
    /**
     * Work the blocked worker needs done on the client thread, drained by tick and by
     * awaitPending's wait loop; without that draining both threads would wait on each other.
     */
    private static final ConcurrentLinkedQueue<Runnable> CLIENT_CALLBACKS = new ConcurrentLinkedQueue<>();
    private static final AtomicBoolean VANILLA_RECIPE_OFFLOAD_LOGGED = new AtomicBoolean();
    /**
     * Handoff stays on unless the system property jeirewired.disableCallbackHandoff is true.
     */
    private static final boolean HANDOFF_ENABLED =
            !Boolean.getBoolean("jeirewired.disableCallbackHandoff");
    /**
     * Once set, every later begin returns false and startAsync runs synchronously; nothing here
     * clears it.
     */
    private static volatile boolean offForSession;
    private static final int RETRY_TICKS = 40;
    /**
     * Failed synchronous attempts 1 to 3 are retried and the fourth gives up, so there are at most
     * MAX_SYNC_RETRIES + 1 = 4 attempts.
     */
    private static final int MAX_SYNC_RETRIES = 3;
    /**
     * Starter waiting for a delayed synchronous retry; tick counts retryTicks down, and
     * awaitPending or a missing level cancels it.
     */
    private static volatile Starter retry;
    /**
     * The single start waiting for the next tick, guarded by the class lock; a later begin from
     * any instance overwrites it.
     */
    private static QueuedStart queuedStart;
    private static int retryTicks;
    private static int retryAttempts;
    /**
     * Completed once finish has run on the client thread for the current background start, or when
     * that start is given up.
     */
    private volatile CompletableFuture<Void> pending;
    private volatile Starter queued;

    /**
     * Returns true when the start is deferred to the next tick and false when the caller must
     * start JEI itself. That happens when async is off for the session, when called on the worker
     * or off the client thread, with no level or no client recipes, or when RewiredConfig disables
     * async start. A running start is waited out before the new one is queued.
     */
    public boolean begin(Starter starter) {
        Minecraft minecraft = Minecraft.getInstance();
        if (offForSession || onWorker()) {
            return false;
        }
        if (!minecraft.isSameThread() || minecraft.level == null || !Internal.hasClientRecipes() || !RewiredConfig.asyncStart()) {
            return false;
        }
        this.awaitPending();
        synchronized (AsyncJeiStart.class) {
            this.queued = starter;
            queuedStart = new QueuedStart(this, starter);
        }
        return true;
    }

    /**
     * Conditions are checked again because a tick has passed since begin. If any fails, async
     * start is switched off for the session and the starter runs synchronously.
     */
    private void startAsync(Starter starter) {
        Minecraft minecraft = Minecraft.getInstance();
        if (offForSession || !minecraft.isSameThread() || minecraft.level == null || !Internal.hasClientRecipes() || !RewiredConfig.asyncStart()) {
            offForSession = true;
            startOnClientThread(starter);
            return;
        }
        CompletableFuture<Void> done = new CompletableFuture<Void>();
        this.pending = done;
        // Taken on the client thread and installed on the worker by run, so class lookups during
        // the start use this loader.
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        try {
            CompletableFuture<Void> scheduled = QapiCpuWork.submit("jei-start", () -> this.run(starter, done, loader));
            // A future that has already failed means submission was rejected, so the fallback
            // happens here at once.
            if (scheduled.isCompletedExceptionally()) {
                try {
                    scheduled.join();
                } catch (CompletionException error) {
                    this.pending = null;
                    done.complete(null);
                    LOGGER.error("JEI Rewired could not schedule the JEI start; continuing synchronously", error.getCause());
                    offForSession = true;
                    startOnClientThread(starter);
                    return;
                }
            }
            // A later scheduling failure means run never executes, so finish is queued with retry
            // set, which restarts on the client thread.
            scheduled.whenComplete((ignored, scheduleError) -> {
                if (scheduleError != null) {
                    LOGGER.error("JEI Rewired could not schedule the JEI start, falling back on the client thread", scheduleError);
                    this.queueFinish(minecraft, starter, done, true);
                }
            });
        } catch (RuntimeException | LinkageError error) {
            this.pending = null;
            done.complete(null);
            LOGGER.error("JEI Rewired could not schedule the JEI start; continuing synchronously", error);
            offForSession = true;
            startOnClientThread(starter);
        }
    }

    /**
     * Runs on the worker. A throwable from starter.start, or from restoring the class loader,
     * marks the run failed, and finish then restarts it on the client thread. The thread-locals
     * are removed first so the pooled thread is left unmarked.
     */
    private void run(Starter starter, CompletableFuture<Void> done, ClassLoader loader) {
        Thread thread = Thread.currentThread();
        ClassLoader previous = thread.getContextClassLoader();
        boolean failed = false;
        Minecraft minecraft = Minecraft.getInstance();
        // The handoff schedules onto Minecraft's event loop and is told whether the client still
        // has queued tasks.
        ClientCallbackHandoff handoff = HANDOFF_ENABLED
                ? new ClientCallbackHandoff(((BlockableEventLoop<?>) (Object) minecraft)::schedule,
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
        // Reached after success and after failure, so pending gets completed and awaitPending can
        // return.
        this.queueFinish(Minecraft.getInstance(), starter, done, failed);
    }

    /**
     * Runs on the client thread. pending is cleared only if it still holds this run's future, and
     * done completes before any retry so waiters are released.
     */
    private void finish(Starter starter, CompletableFuture<Void> done, boolean retry) {
        if (this.pending == done) {
            this.pending = null;
        }
        done.complete(null);
        if (!retry) {
            return;
        }
        offForSession = true;
        LOGGER.warn("JEI startup failed on the background path. Retrying on the client thread; background starts are off until the game restarts.");
        // The synchronous retry count starts fresh after a background failure.
        retryAttempts = 0;
        startOnClientThread(starter);
    }

    /**
     * Tears down partial state with stop (its failures are only logged) and abandon, then starts
     * again on the calling thread. On failure it abandons again, then either arms a retry in
     * RETRY_TICKS ticks or gives up, and a LinkageError always gives up.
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
            } catch (LinkageError | RuntimeException cleanupError) {
                e.addSuppressed(cleanupError);
            }
            // Pre-increment counts this failure before the check.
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

    static boolean shouldRetryClientThreadFailure(Throwable error, int attempts) {
        return !(error instanceof LinkageError) && attempts <= MAX_SYNC_RETRIES;
    }

    /**
     * Called each client tick: runs queued client callbacks, launches at most one queued start,
     * then counts down any armed retry. The owner's queued field is cleared only if it still names
     * the starter being launched.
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
        // Counts down once per tick, so the retry runs 40 ticks after it was armed; with no level
        // the retry is dropped instead.
        if (starter != null && --retryTicks <= 0) {
            if (Minecraft.getInstance().level == null) {
                retry = null;
                return;
            }
            startOnClientThread(starter);
        }
    }

    /**
     * Cancels any armed retry and this instance's queued start, then blocks until the running
     * background start finishes. On the worker it returns at once, since it would be waiting on
     * itself.
     */
    public void awaitPending() {
        retry = null;
        synchronized (AsyncJeiStart.class) {
            if (queuedStart != null && queuedStart.owner() == this) {
                queuedStart = null;
            }
            this.queued = null;
        }
        CompletableFuture<Void> running = this.pending;
        if (running == null || running.isDone() || onWorker()) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.isSameThread()) {
            // Each pass runs one marshalled plugin callback and drains the search build queue;
            // without this the worker, blocked in runOnClientTick, could never finish.
            minecraft.managedBlock(() -> {
                runOneClientCallback();
                ClientTickSearchBuildQueue.drainWhileWaiting();
                if (!running.isDone()) {
                    // The empty task keeps managedBlock polling rather than parking while the run
                    // is unfinished.
                    minecraft.schedule(() -> {
                    });
                }
                return running.isDone();
            });
            return;
        }
        // Off the client thread there is nothing to pump, so it just joins.
        running.join();
    }

    public static boolean onWorker() {
        return Boolean.TRUE.equals(WORKER.get());
    }

    /**
     * Replaces a direct PluginCaller call. On the worker, each plugin runs on its own on the
     * client thread while the worker waits, and the first plugin's turn also does a SearchWarmup
     * tick. Elsewhere all plugins are called together, after a warmup tick when on the client
     * thread.
     */
    public static void callOnPlugins(String title, List<IModPlugin> plugins, Consumer<IModPlugin> call) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null) {
            PluginCaller.callOnPlugins(title, plugins, call);
            return;
        }

        if (shouldMarshalPluginCallbacks(onWorker(), minecraft.isSameThread())) {
            // For Sending Runtime, tooltip collection is awaited first; with no plugins only the
            // warmup tick runs, on the client thread.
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
                boolean warmup = first;
                first = false;
                if (shouldRunVanillaRecipeRegistrationOffThread(
                        title,
                        plugin.getClass() == VanillaPlugin.class,
                        onWorker(),
                        minecraft.isSameThread())) {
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

        if (minecraft.isSameThread()) {
            SearchWarmup.tick();
        }
        PluginCaller.callOnPlugins(title, plugins, call);
    }

    /**
     * Enqueues work for the client thread and blocks the caller until it ends; a failure inside
     * work comes back from join as a CompletionException. The empty scheduled task wakes the
     * client loop. If scheduling throws while the callback is still queued, it is removed and
     * failed; if the client already took it, the client completes it.
     */
    private static void runOnClientTick(Minecraft minecraft, Runnable work) {
        CompletableFuture<Void> done = new CompletableFuture<Void>();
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
            minecraft.schedule(() -> {
            });
        } catch (RuntimeException | LinkageError failure) {
            if (CLIENT_CALLBACKS.remove(callback)) {
                done.completeExceptionally(failure);
            }
        }
        done.join();
    }

    static boolean shouldMarshalPluginCallbacks(boolean asyncWorker, boolean clientThread) {
        return asyncWorker && !clientThread;
    }

    static boolean shouldRunVanillaRecipeRegistrationOffThread(String title, boolean vanillaPlugin, boolean asyncWorker, boolean clientThread) {
        return "Registering recipes".equals(title) && vanillaPlugin && asyncWorker && !clientThread;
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

    /**
     * Runs callbacks for a budget of about 4 ms per tick. After each one it spins up to 0.1 ms for
     * the worker to enqueue the next, capped at the deadline, so a callback ending at 3.95 ms
     * leaves only 0.05 ms. The budget is checked after running, so one long callback can overrun
     * it.
     */
    private static void runClientCallbacks() {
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
            long grace = Math.min(deadline, System.nanoTime() + 100_000L);
            while ((callback = CLIENT_CALLBACKS.poll()) == null && System.nanoTime() < grace) {
                Thread.onSpinWait();
            }
        } while (callback != null);
    }

    /**
     * Runs the task inline on the client thread. Otherwise it submits through the worker's handoff
     * if one is set, or minecraft.submit, and waits. Unchecked causes are unwrapped so callers see
     * the original exception, and other causes stay wrapped.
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
     * If Minecraft rejects the finish task, async start is switched off and done is completed here
     * so awaitPending does not wait forever; no synchronous retry follows.
     */
    private void queueFinish(Minecraft minecraft, Starter starter, CompletableFuture<Void> done, boolean retry) {
        try {
            minecraft.execute(() -> this.finish(starter, done, retry));
        } catch (RuntimeException | LinkageError error) {
            offForSession = true;
            if (this.pending == done) {
                this.pending = null;
            }
            done.complete(null);
            LOGGER.error("Minecraft stopped accepting JEI startup completion work; async JEI is disabled", error);
        }
    }

    /**
     * startOnClientThread calls stop, then abandon, then start, and calls abandon again if that
     * start fails.
     */
    public interface Starter {
        void start();

        void stop();

        void abandon();
    }

    private record QueuedStart(AsyncJeiStart owner, Starter starter) {
    }
}
