/*
 * Moves JEI's startup onto a background worker. begin records a start, tick launches it through
 * startAsync on QapiCpuWork, and run executes it while callOnPlugins sends plugin calls back
 * through CLIENT_CALLBACKS, which tick and awaitPending drain on the client thread. A start that
 * cannot be scheduled, or that fails in the background, turns background starts off for the
 * session and reruns synchronously. Failures other than linkage errors are then retried every
 * RETRY_TICKS ticks, up to MAX_SYNC_RETRIES times. Static fields hold state shared by all
 * instances, and each instance keeps its own pending future and queued start.
 */
package org.galderen.jeirewired.fabric2612.shared.jeirewired;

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
     * Set only while run executes on the worker; onWorker reads it so that begin refuses, and
     * awaitPending does not block, when called from inside a running start.
     */
    private static final ThreadLocal<Boolean> WORKER = new ThreadLocal<>();

    /**
     * True on the client thread only while it runs a plugin call queued for the worker by
     * callOnPlugins; read through inClientPluginCallback.
     */
    private static final ThreadLocal<Boolean> CLIENT_PLUGIN_CALLBACK = new ThreadLocal<>();
    /**
     * The worker's ClientCallbackHandoff, used by onClientThread in place of Minecraft.submit;
     * removed and closed when run ends.
     */
    private static final ThreadLocal<ClientCallbackHandoff> CLIENT_HANDOFF = new ThreadLocal<>();
    /**
     * Plugin calls queued by runOnClientTick; tick drains them within a time budget, and
     * awaitPending runs them one per check while it waits.
     */
    private static final ConcurrentLinkedQueue<Runnable> CLIENT_CALLBACKS = new ConcurrentLinkedQueue<>();
    /**
     * Makes the vanilla recipe offload message appear only once per process.
     */
    private static final AtomicBoolean VANILLA_RECIPE_OFFLOAD_LOGGED = new AtomicBoolean();
    /**
     * Setting jeirewired.disableCallbackHandoff to true makes run skip the handoff, so
     * onClientThread falls back to Minecraft.submit.
     */
    private static final boolean HANDOFF_ENABLED = !Boolean.getBoolean("jeirewired.disableCallbackHandoff");
    /**
     * Once true, begin returns false and startAsync runs starts synchronously; no code here sets
     * it back to false.
     */
    private static volatile boolean offForSession;
    /**
     * Client ticks between synchronous retries.
     */
    private static final int RETRY_TICKS = 40;
    /**
     * Retries after the first client-thread failure, so a start gets at most four attempts in all.
     */
    private static final int MAX_SYNC_RETRIES = 3;
    /**
     * Start waiting for its next synchronous attempt; tick counts retryTicks down before running
     * it, and awaitPending cancels it.
     */
    private static volatile Starter retry;
    /**
     * The single start tick will launch next, guarded by the class lock; a later begin from any
     * instance overwrites it.
     */
    private static QueuedStart queuedStart;
    private static int retryTicks;
    private static int retryAttempts;
    /**
     * Cleared only while it still refers to the same future, so finishing an older start never
     * drops a newer start's future.
     */
    private volatile CompletableFuture<Void> pending;
    /**
     * This instance's start while it sits in queuedStart; tick clears it on launch and
     * awaitPending clears it on cancel.
     */
    private volatile Starter queued;

    /**
     * queues a background JEI start for the next tick; false when JEI must start synchronously
     */
    public boolean begin(Starter start) {
        Minecraft minecraft = Minecraft.getInstance();
        // Each test rules out a background start: already off for the session, called from the
        // worker itself, off the client thread, no world loaded, Internal.hasClientRecipes false,
        // or async start disabled in config.
        if (offForSession || onWorker()
                || !minecraft.isSameThread() || minecraft.level == null
                || !Internal.hasClientRecipes() || !RewiredConfig.asyncStart()) {
            return false;
        }
        /* finish any running start before queueing the next one */
        awaitPending();
        // Both writes happen under the lock tick uses to take and clear queuedStart, so tick never
        // sees one without the other.
        synchronized (AsyncJeiStart.class) {
            queued = start;
            queuedStart = new QueuedStart(this, start);
        }
        return true;
    }

    /**
     * Runs from tick. begin's checks are repeated because the world or config may have changed
     * since the start was queued; if they now fail, the start runs synchronously and background
     * starts stay off for the session.
     */
    private void startAsync(Starter start) {
        Minecraft minecraft = Minecraft.getInstance();
        if (offForSession || !minecraft.isSameThread() || minecraft.level == null
                || !Internal.hasClientRecipes() || !RewiredConfig.asyncStart()) {
            /* a background start is not possible now, start synchronously */
            offForSession = true;
            startOnClientThread(start);
            return;
        }

        // Published as pending before submission, so awaitPending can wait on it as soon as the
        // work might be running.
        CompletableFuture<Void> done = new CompletableFuture<>();
        pending = done;
        // The client thread's context loader is captured here and installed on the worker inside
        // run, so the start sees the same loader.
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        try {
            CompletableFuture<Void> scheduled = QapiCpuWork.submit("jei-start", () -> run(start, done, loader));
            // An already-failed future means submission was refused; joining it unwraps the cause,
            // and done is completed before the synchronous fallback so no waiter hangs.
            if (scheduled.isCompletedExceptionally()) {
                try {
                    scheduled.join();
                } catch (CompletionException error) {
                    pending = null;
                    done.complete(null);
                    LOGGER.error("JEI Rewired could not schedule the JEI start; continuing synchronously", error.getCause());
                    offForSession = true;
                    startOnClientThread(start);
                    return;
                }
            }
            // A failure reported later goes through queueFinish as a failed background run, which
            // makes finish retry the start on the client thread.
            scheduled.whenComplete((submitted, error) -> {
                if (error != null) {
                    LOGGER.error("JEI Rewired could not schedule the JEI start, falling back on the client thread", error);
                    queueFinish(minecraft, start, done, true);
                }
            });
        } catch (RuntimeException | LinkageError error) {
            pending = null;
            done.complete(null);
            LOGGER.error("JEI Rewired could not schedule the JEI start; continuing synchronously", error);
            offForSession = true;
            startOnClientThread(start);
        }
    }

    /**
     * Marks the thread as the worker, installs the handoff and the captured loader, and runs the
     * start. It then always removes all three and queues finish on the client thread, passing
     * whether anything failed.
     */
    private void run(Starter start, CompletableFuture<Void> done, ClassLoader loader) {
        Thread thread = Thread.currentThread();
        ClassLoader old = thread.getContextClassLoader();
        boolean failed = false;
        Minecraft minecraft = Minecraft.getInstance();
        // The handoff receives Minecraft's schedule method and a check for whether the client loop
        // still has pending tasks.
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
            // Every Throwable is caught so cleanup and finish still happen; the failure is only
            // logged here and acted on in finish.
            start.start();
        } catch (Throwable error) {
            failed = true;
            LOGGER.error("The background JEI start failed", error);
        } finally {
            WORKER.remove();
            CLIENT_HANDOFF.remove();
            if (handoff != null) {
                handoff.close();
            }
            // A failed restore of the loader also counts as a failure and leads to the synchronous
            // retry.
            try {
                thread.setContextClassLoader(old);
            } catch (Throwable error) {
                failed = true;
                LOGGER.error("Could not restore the JEI worker context class loader", error);
            }
        }
        queueFinish(Minecraft.getInstance(), start, done, failed);
    }

    /**
     * Runs on the client thread through queueFinish. It releases waiters on done. When background
     * is true, it turns async off for the session and reruns the same start synchronously, with
     * the attempt count reset to zero.
     */
    private void finish(Starter start, CompletableFuture<Void> done, boolean background) {
        if (pending == done) {
            pending = null;
        }
        done.complete(null);
        if (!background) {
            return;
        }
        offForSession = true;
        LOGGER.warn("JEI startup failed on the background path. Retrying on the client thread; "
                + "background starts are off until the game restarts.");
        retryAttempts = 0;
        startOnClientThread(start);
    }

    /**
     * Calls stop (whose failure is only logged), abandon, then start. Success clears the retry
     * state. Failure calls abandon again, then either schedules another try or gives up; for
     * example, failures on attempts 1 to 3 each schedule a retry, and a fourth gives up.
     */
    private static void startOnClientThread(Starter start) {
        try {
            try {
                start.stop();
            } catch (LinkageError | RuntimeException error) {
                LOGGER.warn("JEI cleanup failed before the synchronous retry", error);
            }
            start.abandon();
            start.start();
            retry = null;
            retryAttempts = 0;
        } catch (LinkageError | RuntimeException error) {
            try {
                start.abandon();
            } catch (LinkageError | RuntimeException cleanup) {
                // A cleanup failure is attached to the original error instead of replacing it.
                error.addSuppressed(cleanup);
            }
            if (!shouldRetryClientThreadFailure(error, ++retryAttempts)) {
                retry = null;
                retryAttempts = 0;
                if (error instanceof LinkageError) {
                    LOGGER.error("JEI hit a linkage error during startup; further retries will not fix it", error);
                } else {
                    LOGGER.error("JEI still fails to start after {} attempts, giving up until the next recipe sync", MAX_SYNC_RETRIES + 1, error);
                }
            } else {
                retry = start;
                retryTicks = RETRY_TICKS;
                LOGGER.error("JEI failed to start on the client thread (attempt {} of {}), trying again in {} ticks",
                        retryAttempts, MAX_SYNC_RETRIES + 1, RETRY_TICKS, error);
            }
        }
    }

    /**
     * A LinkageError never retries; any other error retries while attempts is at most
     * MAX_SYNC_RETRIES, so 3 retries and 4 does not.
     */
    static boolean shouldRetryClientThreadFailure(Throwable error, int attempts) {
        return !(error instanceof LinkageError) && attempts <= MAX_SYNC_RETRIES;
    }

    /**
     * called on the client loop; runs queued callbacks, queued starts and pending retries
     */
    public static void tick() {
        // Queued plugin calls run first, so a worker blocked in runOnClientTick is released before
        // a new start is launched.
        runClientCallbacks();
        QueuedStart queued;
        // Taking and clearing under the lock means a concurrent begin lands either before, and is
        // launched now, or after, and waits for the next tick.
        synchronized (AsyncJeiStart.class) {
            queued = queuedStart;
            queuedStart = null;
            // The owner's marker is cleared only if it still names this starter.
            if (queued != null && queued.owner().queued == queued.starter()) {
                queued.owner().queued = null;
            }
        }
        // Called outside the lock because startAsync may run the whole start synchronously.
        if (queued != null) {
            queued.owner().startAsync(queued.starter());
        }

        Starter start = retry;
        // Counts down once per tick from RETRY_TICKS, so with 40 the retry runs on the fortieth
        // tick; with no world loaded, the retry is dropped instead.
        if (start != null && --retryTicks <= 0) {
            if (Minecraft.getInstance().level == null) {
                retry = null;
                return;
            }
            startOnClientThread(start);
        }
    }

    /**
     * waits for the background JEI to finish
     */
    public void awaitPending() {
        // Also cancels work not yet launched: the pending synchronous retry, and this instance's
        // queued start.
        retry = null;
        synchronized (AsyncJeiStart.class) {
            if (queuedStart != null && queuedStart.owner() == this) {
                queuedStart = null;
            }
            queued = null;
        }
        CompletableFuture<Void> running = pending;
        // The worker returns at once, because it would otherwise wait on its own completion.
        if (running == null || running.isDone() || onWorker()) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        // A plain join here could deadlock, because the worker waits in runOnClientTick for calls
        // that only the client thread runs.
        if (minecraft.isSameThread()) {
            /* keep JEI's client-thread callbacks moving while we wait */
            minecraft.managedBlock(() -> {
                runOneClientCallback();
                ClientTickSearchBuildQueue.drainWhileWaiting();
                if (!running.isDone()) {
                    // The empty task gives managedBlock work to process, so it checks the
                    // condition again rather than parking.
                    minecraft.schedule(() -> { });
                }
                return running.isDone();
            });
        } else {
            // Other threads can block outright, because the client thread keeps running queued
            // calls through tick.
            running.join();
        }
    }

    public static boolean onWorker() {
        return Boolean.TRUE.equals(WORKER.get());
    }

    /**
     * calls JEI plugins; on the worker, each plugin call except vanilla recipe registration runs on the client thread
     */
    public static void callOnPlugins(String phase, List<IModPlugin> plugins, Consumer<IModPlugin> action) {
        Minecraft minecraft = Minecraft.getInstance();
        // With no Minecraft instance, JEI's own caller runs unchanged.
        if (minecraft == null) {
            PluginCaller.callOnPlugins(phase, plugins, action);
            return;
        }
        // Calls are marshalled only on the worker thread; on the client thread or on any other
        // thread, plugins are called directly below.
        if (shouldMarshalPluginCallbacks(onWorker(), minecraft.isSameThread())) {
            boolean sendingRuntime = "Sending Runtime".equals(phase);
            if (sendingRuntime) {
                /* tooltip collection must finish before the runtime is sent */
                SearchWarmup.waitForTooltipCollection();
                // With no plugins to call, the warmup still runs once on the client thread before
                // returning.
                if (plugins.isEmpty()) {
                    onClientThread(SearchWarmup::tick);
                    return;
                }
            }
            /* warm search up together with the first plugin call */
            boolean first = true;
            // Each plugin is handed over in its own callback, and runOnClientTick waits for it
            // before the next is queued, so plugin order is kept.
            for (IModPlugin plugin : plugins) {
                boolean warmup = first;
                first = false;
                // Only JEI's VanillaPlugin, matched by exact class, stays on the worker, and only
                // in the Registering recipes phase; if it comes first, its warmup still runs on
                // the client thread.
                if (shouldRunVanillaRecipeRegistrationOffThread(phase, plugin.getClass() == VanillaPlugin.class,
                        onWorker(), minecraft.isSameThread())) {
                    if (warmup) {
                        runOnClientTick(minecraft, SearchWarmup::tick);
                    }
                    if (VANILLA_RECIPE_OFFLOAD_LOGGED.compareAndSet(false, true)) {
                        LOGGER.info("JEI Rewired is running JEI's built-in recipe registration on the background worker.");
                    }
                    PluginCaller.callOnPlugins(phase, List.of(plugin), action);
                    continue;
                }
                runOnClientTick(minecraft, () -> {
                    // Lets code reached from the plugin tell that it is running for the worker;
                    // the flag is removed even if the plugin throws.
                    CLIENT_PLUGIN_CALLBACK.set(Boolean.TRUE);
                    try {
                        if (warmup) {
                            SearchWarmup.tick();
                        }
                        PluginCaller.callOnPlugins(phase, List.of(plugin), action);
                    } finally {
                        CLIENT_PLUGIN_CALLBACK.remove();
                    }
                });
            }
            return;
        }
        // Direct calls on the client thread also run the search warmup first.
        if (minecraft.isSameThread()) {
            SearchWarmup.tick();
        }
        PluginCaller.callOnPlugins(phase, plugins, action);
    }

    /**
     * queues work for the client tick and waits until it has run
     */
    private static void runOnClientTick(Minecraft minecraft, Runnable work) {
        CompletableFuture<Void> done = new CompletableFuture<>();
        // A failure is stored in done, so join rethrows it on the waiting thread wrapped in a
        // CompletionException.
        Runnable callback = () -> {
            try {
                work.run();
                done.complete(null);
            } catch (Throwable error) {
                done.completeExceptionally(error);
            }
        };
        CLIENT_CALLBACKS.add(callback);
        try {
            // The empty task only nudges the client loop; the real work runs from CLIENT_CALLBACKS
            // through tick or awaitPending.
            minecraft.schedule(() -> { });
        } catch (RuntimeException | LinkageError error) {
            // The failure is reported only if the callback could be withdrawn; if a drain already
            // took it, join waits for that run.
            if (CLIENT_CALLBACKS.remove(callback)) {
                done.completeExceptionally(error);
            }
        }
        done.join();
    }

    static boolean shouldMarshalPluginCallbacks(boolean onWorker, boolean onClientThread) {
        return onWorker && !onClientThread;
    }

    static boolean shouldRunVanillaRecipeRegistrationOffThread(
            String phase, boolean vanillaPlugin, boolean onWorker, boolean onClientThread) {
        return "Registering recipes".equals(phase) && vanillaPlugin && onWorker && !onClientThread;
    }

    /**
     * true while the client thread runs a plugin call on behalf of the worker
     */
    public static boolean inClientPluginCallback() {
        return Boolean.TRUE.equals(CLIENT_PLUGIN_CALLBACK.get());
    }

    /**
     * Runs at most one queued call, so awaitPending can recheck done between calls.
     */
    private static void runOneClientCallback() {
        Runnable callback = CLIENT_CALLBACKS.poll();
        if (callback != null) {
            callback.run();
        }
    }

    /** Runs queued callbacks for about 4 ms of one client tick at most. */
    private static void runClientCallbacks() {
        Runnable callback = CLIENT_CALLBACKS.poll();
        if (callback == null) {
            return;
        }
        // 4_000_000 ns is 4 ms; the budget is checked only between callbacks, so one slow callback
        // can run past it.
        long deadline = System.nanoTime() + 4_000_000L;
        do {
            callback.run();
            if (System.nanoTime() >= deadline) {
                return;
            }
            // Spins up to 0.1 ms for the next call, so a worker that queues its next plugin right
            // after the last one completes is served in the same tick; the grace never extends
            // past the deadline.
            long grace = Math.min(deadline, System.nanoTime() + 100_000L);
            while ((callback = CLIENT_CALLBACKS.poll()) == null && System.nanoTime() < grace) {
                Thread.onSpinWait();
            }
        } while (callback != null);
    }

    /**
     * Runs the task on the client thread and waits for it.
     * Worker threads submit through their handoff when one is set, otherwise through Minecraft.
     */
    public static void onClientThread(Runnable task) {
        Minecraft minecraft = Minecraft.getInstance();
        // The task runs inline on the client thread, since waiting there for itself would never
        // finish.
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
     * If Minecraft refuses the task, the pending and done bookkeeping happens here without any
     * retry, and async starts stay off for the session.
     */
    private void queueFinish(Minecraft minecraft, Starter start, CompletableFuture<Void> done, boolean background) {
        try {
            minecraft.execute(() -> finish(start, done, background));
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
     * startOnClientThread calls stop, then abandon, then start, and calls abandon again if start
     * fails.
     */
    public interface Starter {
        void start();
        void stop();
        void abandon();
    }

    /**
     * Pairs a queued start with the instance that queued it, so tick can launch it on that owner
     * and clear the owner's marker.
     */
    private record QueuedStart(AsyncJeiStart owner, Starter starter) {
    }
}
