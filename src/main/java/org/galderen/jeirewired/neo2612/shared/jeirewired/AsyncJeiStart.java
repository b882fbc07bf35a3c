package org.galderen.jeirewired.neo2612.shared.jeirewired;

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

/** Starts JEI on a background worker, falling back to the client thread when that is not possible. */
public final class AsyncJeiStart {

    private static final Logger LOGGER = LogUtils.getLogger();

    /** True on the thread running JEI's startup work. */
    private static final ThreadLocal<Boolean> WORKER = new ThreadLocal<>();
    /** True while JEI intentionally runs one of its normal plugin callbacks on the client thread. */
    private static final ThreadLocal<Boolean> CLIENT_PLUGIN_CALLBACK = new ThreadLocal<>();
    /** The worker's handoff for calls that must run on the client thread. */
    private static final ThreadLocal<ClientCallbackHandoff> CLIENT_HANDOFF = new ThreadLocal<>();
    /** Client-thread calls queued by JEI's worker, drained by the client tick. */
    private static final ConcurrentLinkedQueue<Runnable> CLIENT_CALLBACKS = new ConcurrentLinkedQueue<>();
    private static final AtomicBoolean VANILLA_RECIPE_OFFLOAD_LOGGED = new AtomicBoolean();
    /** Off when the jeirewired.disableCallbackHandoff system property is set. */
    private static final boolean HANDOFF_ENABLED = !Boolean.getBoolean("jeirewired.disableCallbackHandoff");

    /** Once set, JEI no longer starts off the client thread for the rest of the session. */
    private static volatile boolean offForSession;

    /** How many client ticks to wait before retrying a failed synchronous start. */
    private static final int RETRY_TICKS = 40;
    /** Synchronous retries allowed after a failed client-thread start. */
    private static final int MAX_SYNC_RETRIES = 3;

    /** The start parked for a client-thread retry, with ticks remaining. At most one at a time. */
    private static volatile Starter retry;
    /** The latest queued start, taken by the next client tick. */
    private static QueuedStart queuedStart;
    private static int retryTicks;
    private static int retryAttempts;

    /** The in-flight start, or null once JEI is fully running. */
    private volatile CompletableFuture<Void> pending;
    /** The latest start waiting for the next client tick. A newer one replaces it. */
    private volatile Starter queued;

    /** What JEI has to provide so a start can be split into background and client-thread phases. */
    public interface Starter {
        /** Stops the previous session. */
        void stop();

        /** Drops leftover state; runs between stop() and start(), and after a failed start. */
        void abandon();

        /** Creates the new world's JEI state. */
        void start();
    }

    private record QueuedStart(AsyncJeiStart owner, Starter starter) {
    }

    /**
     * Runs the start in the background when it is safe to; otherwise leaves it entirely to the caller.
     *
     * @return true if the start is underway, false if the caller should start synchronously.
     */
    public boolean begin(Starter starter) {
        Minecraft mc = Minecraft.getInstance();
        // Any of these conditions returns false, leaving the whole start to the caller: already on
        // the worker, off the client thread, no level, no client recipes, or async start turned
        // off.
        if (offForSession || onWorker() || !mc.isSameThread() || mc.level == null
                || !Internal.hasClientRecipes() || !RewiredConfig.asyncStart()) {
            return false;
        }

        // Wait for the previous start, then queue this one for the next client tick.
        awaitPending();
        // queuedStart is a single static slot. A begin from another owner replaces its entry, and
        // tick starts only the latest one.
        synchronized (AsyncJeiStart.class) {
            queued = starter;
            queuedStart = new QueuedStart(this, starter);
        }
        return true;
    }

    /** Schedules the start on the worker, or runs it on the client thread when scheduling is not possible. */
    private void startAsync(Starter starter) {
        Minecraft mc = Minecraft.getInstance();
        // These conditions are checked again at tick time because the world may have changed since
        // begin. Any of them switches async off for the session and starts synchronously.
        if (offForSession || !mc.isSameThread() || mc.level == null
                || !Internal.hasClientRecipes() || !RewiredConfig.asyncStart()) {
            offForSession = true;
            startOnClientThread(starter);
            return;
        }

        // pending is set before submitting, so awaitPending sees the future even if the worker
        // finishes at once.
        CompletableFuture<Void> done = new CompletableFuture<>();
        this.pending = done;

        // The client thread's class loader is captured here and installed on the worker in run.
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        try {
            CompletableFuture<Void> scheduled = QapiCpuWork.submit("jei-start",
                    () -> run(starter, done, loader));
            // A future that has already failed is handled inline, so this tick starts
            // synchronously instead of waiting for queueFinish.
            if (scheduled.isCompletedExceptionally()) {
                try {
                    scheduled.join();
                } catch (CompletionException error) {
                    this.pending = null;
                    done.complete(null);
                    LOGGER.error("JEI Rewired could not schedule the JEI start; continuing synchronously",
                            error.getCause());
                    offForSession = true;
                    startOnClientThread(starter);
                    return;
                }
            }
            // A later scheduling failure goes through queueFinish with retry set, so finish runs
            // the synchronous start on the client thread.
            scheduled.whenComplete((ignored, throwable) -> {
                if (throwable != null) {
                    LOGGER.error("JEI Rewired could not schedule the JEI start, falling back on the client thread", throwable);
                    queueFinish(mc, starter, done, true);
                }
            });
        } catch (RuntimeException | LinkageError throwable) {
            this.pending = null;
            done.complete(null);
            LOGGER.error("JEI Rewired could not schedule the JEI start; continuing synchronously", throwable);
            offForSession = true;
            startOnClientThread(starter);
        }
    }

    /** Runs on the worker: starts JEI, then hands the outcome back to the client thread. */
    private void run(Starter starter, CompletableFuture<Void> done, ClassLoader loader) {
        Thread thread = Thread.currentThread();
        ClassLoader previous = thread.getContextClassLoader();
        boolean failed = false;
        Minecraft mc = Minecraft.getInstance();
        // A fresh handoff is made per start and closed in finally. Worker callbacks then stop
        // being accepted once start() returns.
        ClientCallbackHandoff handoff = HANDOFF_ENABLED
                ? new ClientCallbackHandoff(mc::schedule, () -> mc.getPendingTasksCount() != 0)
                : null;
        WORKER.set(Boolean.TRUE);
        if (handoff != null) {
            CLIENT_HANDOFF.set(handoff);
        }
        try {
            thread.setContextClassLoader(loader);
            starter.start();
        } catch (Throwable throwable) {
            failed = true;
            LOGGER.error("The background JEI start failed", throwable);
        } finally {
            // The thread-locals are cleared before queueFinish so a reused worker thread carries
            // no worker marker or stale handoff.
            WORKER.remove();
            CLIENT_HANDOFF.remove();
            if (handoff != null) {
                handoff.close();
            }
            try {
                // Failing to restore the loader also counts as failed, so the start is redone on
                // the client thread.
                thread.setContextClassLoader(previous);
            } catch (Throwable throwable) {
                failed = true;
                LOGGER.error("Could not restore the JEI worker context class loader", throwable);
            }
        }
        queueFinish(Minecraft.getInstance(), starter, done, failed);
    }

    /** Runs back on the client thread; a failed background start is retried synchronously. */
    private void finish(Starter starter, CompletableFuture<Void> done, boolean retry) {
        // pending is cleared only if it is still this start's future, so a newer start is never
        // dropped.
        if (this.pending == done) {
            this.pending = null;
        }
        done.complete(null);
        if (!retry) {
            return;
        }
        offForSession = true;
        LOGGER.warn("JEI startup failed on the background path. Retrying on the client thread; background starts are off until the game restarts.");
        // The count resets so the synchronous path gets the full MAX_SYNC_RETRIES.
        retryAttempts = 0;
        startOnClientThread(starter);
    }

    /**
     * Runs a full synchronous start. A linkage error is never retried: it is a mod mismatch that no
     * amount of retrying fixes.
     */
    private static void startOnClientThread(Starter starter) {
        try {
            try {
                // A failing stop is only logged, and abandon and start still run. A failing
                // abandon or start goes to the outer catch.
                starter.stop();
            } catch (LinkageError | RuntimeException cleanupError) {
                LOGGER.warn("JEI cleanup failed before the synchronous retry", cleanupError);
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
            // The first failure is attempt 1. With MAX_SYNC_RETRIES 3, attempts 1 to 3 schedule a
            // retry and the 4th gives up, which is the 4 shown as MAX_SYNC_RETRIES + 1.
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
                // There is one retry slot, so a later failing starter replaces an earlier one.
                retry = starter;
                retryTicks = RETRY_TICKS;
                LOGGER.error("JEI failed to start on the client thread (attempt {} of {}), trying again in {} ticks",
                        retryAttempts, MAX_SYNC_RETRIES + 1, RETRY_TICKS, error);
            }
        }
    }

    static boolean shouldRetryClientThreadFailure(Throwable error, int failedAttempt) {
        return !(error instanceof LinkageError) && failedAttempt <= MAX_SYNC_RETRIES;
    }

    /** Runs queued client callbacks, the queued start, and any retry that is due. */
    public static void tick() {
        runClientCallbacks();
        QueuedStart next;
        synchronized (AsyncJeiStart.class) {
            next = queuedStart;
            queuedStart = null;
            // The owner's queued field is cleared only if it still holds this starter.
            if (next != null && next.owner().queued == next.starter()) {
                next.owner().queued = null;
            }
        }
        if (next != null) {
            // startAsync runs outside the class lock because it may start JEI synchronously.
            next.owner().startAsync(next.starter());
        }

        Starter starter = retry;
        if (starter == null) {
            return;
        }
        // With RETRY_TICKS 40, the retry runs on the 40th tick after the failure.
        if (--retryTicks > 0) {
            return;
        }
        // Without a level the retry is dropped.
        if (Minecraft.getInstance().level == null) {
            retry = null;
            return;
        }
        startOnClientThread(starter);
    }

    /**
     * Drops the pending retry and this object's queued start, then waits for the running start while
     * still serving client callbacks.
     */
    public void awaitPending() {
        // This clears the retry globally, not just one started by this object.
        retry = null;
        synchronized (AsyncJeiStart.class) {
            if (queuedStart != null && queuedStart.owner() == this) {
                queuedStart = null;
            }
            queued = null;
        }
        CompletableFuture<Void> current = this.pending;
        // On the worker this returns at once. The future completes only after the worker's run
        // returns, so waiting there would never end.
        if (current == null || current.isDone() || onWorker()) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.isSameThread()) {
            // Each pass serves one worker callback and the search build queue. The worker may be
            // blocked on a callback, so skipping them would stall this wait.
            minecraft.managedBlock(() -> {
                runOneClientCallback();
                ClientTickSearchBuildQueue.drainWhileWaiting();
                if (!current.isDone()) {
                    // An empty task is queued while not done, so the blocking loop has work to run
                    // and checks the condition again soon.
                    minecraft.schedule(() -> {
                    });
                }
                return current.isDone();
            });
            return;
        }
        current.join();
    }

    /** True on the thread JEI is starting on. */
    public static boolean onWorker() {
        return Boolean.TRUE.equals(WORKER.get());
    }

    /**
     * Calls JEI plugins. On the background worker each plugin callback is run on the client tick,
     * except JEI's own vanilla recipe registration. Without a Minecraft instance, JEI's dispatcher
     * runs directly.
     */
    public static void callOnPlugins(String title, List<IModPlugin> plugins, Consumer<IModPlugin> call) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null) {
            PluginCaller.callOnPlugins(title, plugins, call);
            return;
        }
        // Callbacks are marshalled only when the caller is the worker and not the client thread.
        // Every other caller runs the plugins inline.
        if (!shouldMarshalPluginCallbacks(onWorker(), minecraft.isSameThread())) {
            if (minecraft.isSameThread()) {
                SearchWarmup.tick();
            }
            PluginCaller.callOnPlugins(title, plugins, call);
            return;
        }

        // Before sending the runtime, the worker waits for tooltip collection. With no plugins,
        // the warmup tick still runs once on the client thread.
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
            // Only the first plugin runs the warmup, so SearchWarmup.tick happens once per call.
            boolean warmup = first;
            first = false;
            if (shouldRunVanillaRecipeRegistrationOffThread(title, plugin.getClass() == VanillaPlugin.class,
                    onWorker(), minecraft.isSameThread())) {
                // JEI's own vanilla recipe registration runs directly on the worker.
                if (warmup) {
                    runOnClientTick(minecraft, SearchWarmup::tick);
                }
                if (VANILLA_RECIPE_OFFLOAD_LOGGED.compareAndSet(false, true)) {
                    LOGGER.info("JEI Rewired is running JEI's built-in recipe registration on the background worker.");
                }
                PluginCaller.callOnPlugins(title, List.of(plugin), call);
                continue;
            }

            // Each plugin is a separate client callback and the worker blocks until it finishes. A
            // failure is rethrown here and skips the remaining plugins.
            runOnClientTick(minecraft, () -> {
                // This marks the client thread while a plugin runs, and finally removes the mark
                // even if the plugin throws.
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

    private static void runOnClientTick(Minecraft minecraft, Runnable work) {
        CompletableFuture<Void> done = new CompletableFuture<>();
        Runnable callback = () -> {
            try {
                work.run();
                done.complete(null);
            } catch (Throwable throwable) {
                done.completeExceptionally(throwable);
            }
        };
        // The callback goes on CLIENT_CALLBACKS, drained by tick and awaitPending. The empty
        // scheduled task only wakes the client thread.
        CLIENT_CALLBACKS.add(callback);
        try {
            minecraft.schedule(() -> {
            });
        } catch (RuntimeException | LinkageError runtimeException) {
            // The future is failed only if the callback was still queued. If the client already
            // took it, the callback completes the future itself.
            if (CLIENT_CALLBACKS.remove(callback)) {
                done.completeExceptionally(runtimeException);
            }
        }
        done.join();
    }

    static boolean shouldMarshalPluginCallbacks(boolean callerIsWorker, boolean callerIsClientThread) {
        return callerIsWorker && !callerIsClientThread;
    }

    /**
     * Only JEI's own vanilla plugin registers recipes off the client thread; third-party plugins keep
     * running on the client tick.
     */
    static boolean shouldRunVanillaRecipeRegistrationOffThread(String title, boolean vanillaPlugin,
            boolean callerIsWorker, boolean callerIsClientThread) {
        return "Registering recipes".equals(title) && vanillaPlugin && callerIsWorker && !callerIsClientThread;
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

    /** Runs queued callbacks for up to 4 ms, spinning briefly for follow-up callbacks. */
    private static void runClientCallbacks() {
        Runnable first = CLIENT_CALLBACKS.poll();
        if (first == null) {
            return;
        }
        long started = System.nanoTime();
        // The budget is 4 ms per tick.
        long budget = 4_000_000L;
        Runnable callback = first;
        do {
            callback.run();
            if (System.nanoTime() - started >= budget) {
                return;
            }
            // After each callback it spins up to 100 µs, never past the budget, for the worker's
            // next plugin callback.
            long coalesce = Math.min(started + budget, System.nanoTime() + 100_000L);
            callback = CLIENT_CALLBACKS.poll();
            while (callback == null && System.nanoTime() < coalesce) {
                Thread.onSpinWait();
                callback = CLIENT_CALLBACKS.poll();
            }
        } while (callback != null);
    }

    /**
     * Runs a task on the client thread and waits for it, rethrowing its failure.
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
            // The cause is unwrapped so callers see the task's own exception. Checked causes stay
            // wrapped.
            if (e.getCause() instanceof RuntimeException runtime) {
                throw runtime;
            }
            if (e.getCause() instanceof Error error) {
                throw error;
            }
            throw e;
        }
    }

    private void queueFinish(Minecraft mc, Starter starter, CompletableFuture<Void> done, boolean retry) {
        try {
            // If the client executor rejects this, pending is released and async turns off, but no
            // synchronous start is made here.
            mc.execute(() -> finish(starter, done, retry));
        } catch (RuntimeException | LinkageError executorError) {
            offForSession = true;
            if (this.pending == done) {
                this.pending = null;
            }
            done.complete(null);
            LOGGER.error("Minecraft stopped accepting JEI startup completion work; async JEI is disabled", executorError);
        }
    }
}
