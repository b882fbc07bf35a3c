/*
 * Runs JEI's startup on a background worker submitted through QapiCpuWork, keeps plugin callbacks
 * and completion on the Minecraft client thread, and falls back to a synchronous client-thread
 * start with bounded retries when the worker path cannot be used. begin, called on the client
 * thread, only records a QueuedStart. tick, called each client tick, serves queued plugin
 * callbacks, launches that start through startAsync and counts down any retry. The worker sets
 * thread-local flags so callOnPlugins and onClientThread route work back to the client thread.
 * Completion goes through queueFinish to finish on the client thread, which clears pending and,
 * after a failure, turns off the async path for the session.
 */
package org.galderen.jeirewired.neo12111.shared.jeirewired;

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
 * Starts JEI on a background worker and falls back to the client thread when
 * that is not possible or fails.
 */
public final class AsyncJeiStart {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Set only on the worker thread while run is active, so onWorker can tell the background start
     * apart from every other thread.
     */
    private static final ThreadLocal<Boolean> WORKER = new ThreadLocal<>();
    /**
     * Marks the client thread while it runs a marshalled plugin callback; read through
     * inClientPluginCallback.
     */
    private static final ThreadLocal<Boolean> CLIENT_PLUGIN_CALLBACK = new ThreadLocal<>();
    /**
     * The handoff for the current worker run; when present, onClientThread submits through it
     * instead of minecraft.submit.
     */
    private static final ThreadLocal<ClientCallbackHandoff> CLIENT_HANDOFF = new ThreadLocal<>();
    /**
     * Plugin callbacks posted by the worker for the client thread; tick drains them, and
     * awaitPending serves them one per poll while it blocks.
     */
    private static final ConcurrentLinkedQueue<Runnable> CLIENT_CALLBACKS = new ConcurrentLinkedQueue<>();
    /**
     * compareAndSet on this flag lets the vanilla offload message be logged only once per process.
     */
    private static final AtomicBoolean VANILLA_RECIPE_OFFLOAD_LOGGED = new AtomicBoolean();
    /**
     * The handoff is on unless the system property jeirewired.disableCallbackHandoff is set to
     * true.
     */
    private static final boolean HANDOFF_ENABLED = !Boolean.getBoolean("jeirewired.disableCallbackHandoff");
    /**
     * Once true, begin refuses and startAsync falls back to the client thread; nothing here sets
     * it back to false, so it holds until restart.
     */
    private static volatile boolean offForSession;
    private static final int RETRY_TICKS = 40;
    /**
     * Allows this many retries after the first failed attempt, so four attempts in total.
     */
    private static final int MAX_SYNC_RETRIES = 3;

    /**
     * Starter waiting for a client-thread retry, shared by all owners; cleared on success, on
     * giving up, when no world is loaded, or by any awaitPending.
     */
    private static volatile Starter retry;
    /**
     * One slot shared by all owners and guarded by the class lock, so a newer begin replaces a
     * start that tick has not taken yet.
     */
    private static QueuedStart queuedStart;
    private static int retryTicks;
    private static int retryAttempts;

    // The worker start of this owner that is still running, if any.
    private volatile CompletableFuture<Void> pending;
    /**
     * The starter this owner last queued; cleared when tick takes it or awaitPending drops it.
     */
    private volatile Starter queued;

    /**
     * Queue a worker start of JEI for the next client tick. Returns true when
     * the start was queued, false when the background path is not available.
     */
    public boolean begin(Starter starter) {
        // Returns false when async is off for the session, the caller is the worker itself, the
        // call is not on the client thread, no world is loaded, JEI has no client recipes, or the
        // config turns async off.
        Minecraft minecraft = Minecraft.getInstance();
        if (offForSession
            || onWorker()
            || !minecraft.isSameThread()
            || minecraft.level == null
            || !Internal.hasClientRecipes()
            || !RewiredConfig.asyncStart()) {
            return false;
        }

        // Drain any older worker before replacing recipe lists in JEI.
        awaitPending();
        // Setting queuedStart under the class lock also discards a start that another owner queued
        // but tick has not yet taken.
        synchronized (AsyncJeiStart.class) {
            queued = starter;
            queuedStart = new QueuedStart(this, starter);
        }
        return true;
    }

    /**
     * Rechecks begin's conditions because the world or config may have changed since queuing; any
     * refusal turns async off for the session and starts synchronously.
     */
    private void startAsync(Starter starter) {
        Minecraft minecraft = Minecraft.getInstance();
        if (offForSession
            || !minecraft.isSameThread()
            || minecraft.level == null
            || !Internal.hasClientRecipes()
            || !RewiredConfig.asyncStart()) {
            offForSession = true;
            startOnClientThread(starter);
            return;
        }

        // Install the future before scheduling so waiters can see it.
        CompletableFuture<Void> done = new CompletableFuture<>();
        pending = done;

        // Captured on the client thread so run can install the same loader on the worker.
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        try {
            CompletableFuture<Void> scheduled = QapiCpuWork.submit("jei-start", () -> run(starter, done, loader));
            // A scheduler that rejects at once returns an already failed future; join rethrows its
            // cause wrapped in CompletionException, so the fallback runs here and not in a later
            // callback.
            if (scheduled.isCompletedExceptionally()) {
                try {
                    scheduled.join();
                } catch (CompletionException error) {
                    // Clearing pending and completing done first keeps awaitPending from blocking
                    // on a start that will never run.
                    pending = null;
                    done.complete(null);
                    LOGGER.error("JEI Rewired could not schedule the JEI start; continuing synchronously", error.getCause());
                    offForSession = true;
                    startOnClientThread(starter);
                    return;
                }
            }
            // Later scheduling failures go through queueFinish with retry true, so the synchronous
            // fallback runs on the client thread.
            scheduled.whenComplete((ignored, scheduleError) -> {
                if (scheduleError != null) {
                    LOGGER.error("JEI Rewired could not schedule the JEI start, falling back on the client thread", scheduleError);
                    queueFinish(minecraft, starter, done, true);
                }
            });
        } catch (RuntimeException | LinkageError error) {
            // Covers submit itself throwing; handled the same way as an immediate rejection.
            pending = null;
            done.complete(null);
            LOGGER.error("JEI Rewired could not schedule the JEI start; continuing synchronously", error);
            offForSession = true;
            startOnClientThread(starter);
        }
    }

    /**
     * Runs on the worker thread.
     */
    private void run(Starter starter, CompletableFuture<Void> done, ClassLoader loader) {
        // Run the start with the client thread's context class loader.
        Thread thread = Thread.currentThread();
        ClassLoader previous = thread.getContextClassLoader();
        boolean failed = false;
        Minecraft minecraft = Minecraft.getInstance();
        // The handoff posts callbacks with minecraft::schedule and ends its spin as soon as the
        // client has other tasks pending.
        ClientCallbackHandoff handoff = HANDOFF_ENABLED
            ? new ClientCallbackHandoff(minecraft::schedule, () -> minecraft.getPendingTasksCount() != 0)
            : null;
        // Set before starter.start so plugin calls made during the start see onWorker as true.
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
            // Removed in finally so a reused worker thread does not keep these flags for later
            // tasks; closing the handoff makes any later submit through it fail at once.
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
        // A failed start or loader restore makes finish retry on the client thread.
        queueFinish(Minecraft.getInstance(), starter, done, failed);
    }

    /**
     * Runs on the client thread; the identity check leaves pending alone if a newer start has
     * already replaced it.
     */
    private void finish(Starter starter, CompletableFuture<Void> done, boolean retry) {
        if (pending == done) {
            pending = null;
        }
        done.complete(null);
        if (!retry) {
            return;
        }
        // Avoid repeating a failing worker path after falling back once.
        offForSession = true;
        LOGGER.warn(
            "JEI startup failed on the background path. Retrying on the client thread; background starts are off until the game restarts."
        );
        // Resetting the count gives the fallback the full retry budget.
        retryAttempts = 0;
        startOnClientThread(starter);
    }

    /**
     * Tries a full synchronous start: stop tears down any partial state, then abandon, then start;
     * success clears the retry state.
     */
    private static void startOnClientThread(Starter starter) {
        try {
            try {
                // A failing stop is logged and ignored so the start still proceeds.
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
            // With MAX_SYNC_RETRIES at 3, failures on attempts 1 to 3 schedule another try, and
            // the fourth gives up; a LinkageError gives up on the first failure.
            if (!shouldRetryClientThreadFailure(error, ++retryAttempts)) {
                retry = null;
                retryAttempts = 0;
                if (error instanceof LinkageError) {
                    LOGGER.error("JEI hit a linkage error during startup; further retries will not fix it", error);
                } else {
                    LOGGER.error("JEI still fails to start after {} attempts, giving up until the next recipe sync", MAX_SYNC_RETRIES + 1, error);
                }
            } else {
                // tick counts retryTicks down and calls this method again when it reaches zero.
                retry = starter;
                retryTicks = RETRY_TICKS;
                LOGGER.error("JEI failed to start on the client thread (attempt {} of {}), trying again in {} ticks", retryAttempts, MAX_SYNC_RETRIES + 1, RETRY_TICKS, error);
            }
        }
    }

    static boolean shouldRetryClientThreadFailure(Throwable error, int attempts) {
        return !(error instanceof LinkageError) && attempts <= MAX_SYNC_RETRIES;
    }

    /** Run queued client callbacks, the queued start and any due retry. */
    public static void tick() {
        // Callbacks are served first so a worker blocked in runOnClientTick can move on.
        runClientCallbacks();

        QueuedStart next;
        // Take and clear the shared slot atomically; the owner's queued field is cleared only if
        // it still holds this starter.
        synchronized (AsyncJeiStart.class) {
            next = queuedStart;
            queuedStart = null;
            if (next != null && next.owner().queued == next.starter()) {
                next.owner().queued = null;
            }
        }
        if (next != null) {
            // Launched outside the lock because startAsync may run the whole start synchronously.
            next.owner().startAsync(next.starter());
        }

        Starter starter = retry;
        if (starter == null) {
            return;
        }
        // Pre-decrement means that with retryTicks at 40, the retry runs on the 40th tick after it
        // was scheduled.
        if (--retryTicks > 0) {
            return;
        }
        // With no world loaded, the retry is dropped instead of run.
        if (Minecraft.getInstance().level == null) {
            retry = null;
            return;
        }
        startOnClientThread(starter);
    }

    /**
     * Drop this owner's queued start and wait for its running worker start.
     * On the client thread, client callbacks keep being served while waiting.
     */
    public void awaitPending() {
        // Also drops any pending retry, whichever owner set it.
        retry = null;
        synchronized (AsyncJeiStart.class) {
            if (queuedStart != null && queuedStart.owner() == this) {
                queuedStart = null;
            }
            queued = null;
        }
        CompletableFuture<Void> running = pending;
        // On the worker, waiting would block on its own future, which completes only after run
        // returns.
        if (running == null || running.isDone() || onWorker()) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        // A plain join here would never return: finish completes the future on this same client
        // thread, and the worker waits for callbacks that only this thread runs.
        if (minecraft.isSameThread()) {
            minecraft.managedBlock(() -> {
                // Each poll serves one plugin callback and the search build queue so the worker
                // keeps moving.
                runOneClientCallback();
                ClientTickSearchBuildQueue.drainWhileWaiting();
                if (!running.isDone()) {
                    // A no-op task gives the block loop something to run, so it comes back to this
                    // check instead of waiting for unrelated tasks.
                    minecraft.schedule(() -> {});
                }
                return running.isDone();
            });
        } else {
            running.join();
        }
    }

    /** True while the worker runs JEI's start. */
    public static boolean onWorker() {
        return Boolean.TRUE.equals(WORKER.get());
    }

    /**
     * Call JEI plugins. On the worker, each plugin callback runs on the client
     * thread, except vanilla recipe registration, which stays on the worker.
     */
    public static void callOnPlugins(String title, List<IModPlugin> plugins, Consumer<IModPlugin> call) {
        Minecraft minecraft = Minecraft.getInstance();
        // Without a Minecraft instance, plugins are called directly.
        if (minecraft == null) {
            PluginCaller.callOnPlugins(title, plugins, call);
            return;
        }
        // Off the worker, or already on the client thread, plugins run in place; on the client
        // thread the search warmup is advanced first.
        if (!shouldMarshalPluginCallbacks(onWorker(), minecraft.isSameThread())) {
            if (minecraft.isSameThread()) {
                SearchWarmup.tick();
            }
            PluginCaller.callOnPlugins(title, plugins, call);
            return;
        }
        boolean sendingRuntime = "Sending Runtime".equals(title);
        if (sendingRuntime) {
            // Wait for tooltip collection before the runtime is handed out.
            SearchWarmup.waitForTooltipCollection();
            // With no plugins, only the warmup tick runs on the client thread.
            if (plugins.isEmpty()) {
                onClientThread(SearchWarmup::tick);
                return;
            }
        }
        // Plugins are marshalled one at a time, so the worker waits for each to finish before
        // posting the next.
        boolean first = true;
        for (IModPlugin plugin : plugins) {
            boolean warmup = first;
            first = false;
            if (shouldRunVanillaRecipeRegistrationOffThread(
                title,
                plugin.getClass() == VanillaPlugin.class,
                onWorker(),
                minecraft.isSameThread())) {
                // The registration stays on the worker; only the warmup runs on the client tick.
                if (warmup) {
                    runOnClientTick(minecraft, SearchWarmup::tick);
                }
                // compareAndSet lets only the first offload log the message.
                if (VANILLA_RECIPE_OFFLOAD_LOGGED.compareAndSet(false, true)) {
                    LOGGER.info(
                        "JEI Rewired is running JEI's built-in recipe registration on the background worker."
                    );
                }
                PluginCaller.callOnPlugins(title, List.of(plugin), call);
                continue;
            }
            runOnClientTick(minecraft, () -> {
                CLIENT_PLUGIN_CALLBACK.set(Boolean.TRUE);
                try {
                    // The first plugin of a phase also advances the search warmup.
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

    /**
     * Queues work for tick or awaitPending, wakes the client loop with a no-op task, then blocks
     * the worker until the work finishes; a failure in work is rethrown by join wrapped in
     * CompletionException.
     */
    private static void runOnClientTick(Minecraft minecraft, Runnable work) {
        CompletableFuture<Void> done = new CompletableFuture<>();
        Runnable callback = () -> {
            try {
                work.run();
                done.complete(null);
            } catch (Throwable workFailure) {
                done.completeExceptionally(workFailure);
            }
        };
        CLIENT_CALLBACKS.add(callback);
        try {
            minecraft.schedule(() -> {});
        } catch (RuntimeException | LinkageError failure) {
            // Completes with the failure only if the callback is still queued; if the client
            // already took it, the callback completes done itself.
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
        Runnable callback = CLIENT_CALLBACKS.poll();
        if (callback != null) {
            callback.run();
        }
    }

    /**
     * Runs callbacks for about 4 ms per tick; after each one it spins up to 0.1 ms for the worker
     * to post the next. If a callback ends 0.05 ms before the deadline, the spin is capped at that
     * deadline.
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
     * Run a short operation on the client thread and wait for it. Runs at once
     * when already on the client thread.
     */
    public static void onClientThread(Runnable task) {
        Minecraft minecraft = Minecraft.getInstance();
        // On the client thread the task runs inline, because waiting on a task queued for this
        // same thread would block forever.
        if (minecraft.isSameThread()) {
            task.run();
            return;
        }
        try {
            // On the worker the run's handoff is used; on other threads, minecraft.submit.
            ClientCallbackHandoff handoff = CLIENT_HANDOFF.get();
            (handoff == null ? minecraft.submit(task) : handoff.submit(task)).join();
        } catch (CompletionException error) {
            // Unwraps the cause so callers see the task's own unchecked exception; any other cause
            // stays wrapped.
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
     * If the client refuses the completion task, done is completed here so awaitPending does not
     * wait forever, and no synchronous retry is made.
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

    /** Startup callbacks for JEI plus cleanup before a retry. */
    public interface Starter {
        void start();
        void stop();
        void abandon();
    }

    private record QueuedStart(AsyncJeiStart owner, Starter starter) {}
}
