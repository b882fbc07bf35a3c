/*
 * Stages a JEI start on the client thread, then on the next tick runs it as a background job whose
 * future tracks it until a finish step runs back on the client. begin only stages the starter.
 * tick flushes plugin callbacks, launches the staged start through startAsync, and counts down a
 * retry delay. The worker marks its thread, installs a callback handoff and reports back through
 * queueFinish. Any failure to schedule or run the start switches background starts off for the
 * session and starts JEI on the client thread, where failures retry up to three more times, 40
 * ticks apart.
 */
package org.galderen.jeirewired.forge1211.shared.jeirewired;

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
 * Runs JEI's start on a background worker while the client keeps ticking.
 *
 * <p>Plugin callbacks started from the worker are sent back to the client tick, except the
 * built-in vanilla recipe registration, which stays on the worker. Callbacks that other code
 * sends to the client thread while the start runs go through a {@link ClientCallbackHandoff}.
 * If the background start fails, JEI is started again on the client thread and background
 * starts stay off until the game restarts.
 */
public final class AsyncJeiStart {
    private static final Logger LOGGER = LogUtils.getLogger();
    /** Marks this thread as JEI's worker, as opposed to a user thread calling JEI. */
    private static final ThreadLocal<Boolean> WORKER = new ThreadLocal<>();
    /**
     * Set only while a plugin call sent from the worker runs on the client thread; read through
     * inClientPluginCallback.
     */
    private static final ThreadLocal<Boolean> CLIENT_PLUGIN_CALLBACK = new ThreadLocal<>();

    /**
     * The worker's handoff: while JEI runs on the worker, {@link #onClientThread} sends its
     * tasks to the client thread through it instead of through Minecraft's {@code submit}.
     */
    private static final ThreadLocal<ClientCallbackHandoff> CLIENT_HANDOFF = new ThreadLocal<>();
    /**
     * Plugin calls the worker has handed to the client thread; polled by tick, and one at a time
     * by awaitPending while the client blocks. The worker waits on each entry's future, so an
     * entry that is never polled keeps the worker waiting.
     */
    private static final ConcurrentLinkedQueue<Runnable> CLIENT_CALLBACKS = new ConcurrentLinkedQueue<>();
    /**
     * Makes the vanilla recipe offload message log at most once per game session.
     */
    private static final AtomicBoolean VANILLA_RECIPE_OFFLOAD_LOGGED = new AtomicBoolean();
    /** Opt-out for the handoff; without it, client-thread tasks go through Minecraft's
     * {@code submit}. */
    private static final boolean HANDOFF_ENABLED = !Boolean.getBoolean("jeirewired.disableCallbackHandoff");
    /** Set when the worker's start fails: further starts stay on the client thread. */
    private static volatile boolean offForSession;
    /**
     * tick pre-decrements retryTicks, so a retry runs on the 40th tick after the failure.
     */
    private static final int RETRY_TICKS = 40;
    /** Retries allowed after a failed start on the client thread. */
    private static final int MAX_SYNC_RETRIES = 3;
    /**
     * Starter whose client-thread start failed and is waiting for another attempt; cleared on
     * success, on giving up, by awaitPending, and when no level is loaded.
     */
    private static volatile Starter retry;
    /**
     * The one start staged by begin for the next tick, shared across instances and guarded by the
     * class lock; a newer begin replaces it.
     */
    private static QueuedStart queuedStart;
    private static int retryTicks;
    /**
     * Failed client-thread attempts in the current retry run; reset on success, when the run gives
     * up, and when a background failure starts a new run.
     */
    private static int retryAttempts;

    /**
     * Future of the background start this instance is running, or null; awaitPending blocks on it.
     */
    private volatile CompletableFuture<Void> pending;
    /**
     * This instance's staged starter; tick clears it only when the shared staged start still names
     * this starter.
     */
    private volatile Starter queued;

    /**
     * Returns false, leaving the caller to start JEI itself, when background starts are off, the
     * call comes from the worker or another non-client thread, no level is loaded, there are no
     * client recipes, or the config turns async off. Otherwise it drops any earlier staged start,
     * waits out a running one, and stages this starter for the next tick.
     */
    public boolean begin(Starter starter) {
        Minecraft minecraft = Minecraft.getInstance();
        if (offForSession || onWorker() || !minecraft.isSameThread() || minecraft.level == null
                || !Internal.hasClientRecipes() || !RewiredConfig.asyncStart()) {
            return false;
        }
        awaitPending();
        synchronized (AsyncJeiStart.class) {
            queued = starter;
            queuedStart = new QueuedStart(this, starter);
        }
        return true;
    }

    /**
     * Runs a tick after begin, so it checks begin's conditions again; if any fails now, background
     * starts go off for the session and JEI starts on the client thread.
     */
    private void startAsync(Starter starter) {
        Minecraft minecraft = Minecraft.getInstance();
        if (offForSession || !minecraft.isSameThread() || minecraft.level == null || !Internal.hasClientRecipes()
                || !RewiredConfig.asyncStart()) {
            offForSession = true;
            startOnClientThread(starter);
            return;
        }

        // done is the future awaitPending watches; it is completed by finish, queueFinish or the
        // scheduling failure paths, never by the worker directly.
        CompletableFuture<Void> done = new CompletableFuture<>();
        pending = done;
        // The client thread's context class loader is captured here and installed on the worker
        // for the length of the start.
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        try {
            CompletableFuture<Void> scheduled = QapiCpuWork
                    .submit("jei-start",
                            () -> run(starter, done, loader))
                    ;
            // A submission that has already failed is handled at once on the client thread; join
            // rethrows its failure wrapped in a CompletionException.
            if (scheduled.isCompletedExceptionally()) {
                try {
                    scheduled.join();
                } catch (CompletionException exception) {
                    pending = null;
                    done.complete(null);
                    LOGGER.error("JEI Rewired could not schedule the JEI start; continuing synchronously", exception.getCause());
                    offForSession = true;
                    startOnClientThread(starter);
                    return;
                }
            }
            // A submission that fails later reaches the client through queueFinish with retry set,
            // so finish restarts JEI there.
            scheduled.whenComplete((ignored, error) -> {
                if (error != null) {
                    LOGGER.error("JEI Rewired could not schedule the JEI start, falling back on the client thread", error);
                    queueFinish(minecraft, starter, done, true);
                }
            });
        } catch (RuntimeException | LinkageError exception) {
            pending = null;
            done.complete(null);
            LOGGER.error("JEI Rewired could not schedule the JEI start; continuing synchronously", exception);
            offForSession = true;
            startOnClientThread(starter);
        }
    }

    /**
     * Body of the background job. It marks the thread as the worker and installs a handoff so
     * onClientThread calls made during the start reach the client thread. The finally block
     * removes both and closes the handoff before queueFinish, so late callbacks are refused rather
     * than left waiting. A throwable from the start, or a failure to restore the class loader,
     * makes finish retry on the client thread.
     */
    private void run(Starter starter, CompletableFuture<Void> done, ClassLoader loader) {
        Thread thread = Thread.currentThread();
        ClassLoader previous = thread.getContextClassLoader();
        boolean failed = false;
        Minecraft minecraft = Minecraft.getInstance();
        // The handoff executes through minecraft::tell and treats a non-zero pending task count as
        // queued work, which ends its grace spin.
        ClientCallbackHandoff handoff = HANDOFF_ENABLED
                ? new ClientCallbackHandoff(minecraft::tell,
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
        queueFinish(Minecraft.getInstance(), starter, done, failed);
    }

    /**
     * Runs on the client thread after a background start. It clears pending only if it still
     * refers to this run, so a newer start's future is kept, then releases waiters; with retry set
     * it resets the attempt count and restarts JEI synchronously.
     */
    private void finish(Starter starter, CompletableFuture<Void> done, boolean retry) {
        if (pending == done) {
            pending = null;
        }
        done.complete(null);
        if (retry) {
            offForSession = true;
            LOGGER.warn(
                    "JEI startup failed on the background path. Retrying on the client thread; background starts are off until the game restarts.");
            retryAttempts = 0;
            startOnClientThread(starter);
        }
    }

    /**
     * Stops and abandons what the failed attempt left, then starts again. A stop failure is only
     * logged so the restart still happens; a start failure is abandoned again and either scheduled
     * for another try after RETRY_TICKS or given up.
     */
    private static void startOnClientThread(Starter starter) {
        try {
            try {
                starter.stop();
            } catch (LinkageError | RuntimeException cleanupFailure) {
                LOGGER.warn("JEI cleanup failed before the synchronous retry", cleanupFailure);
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
            // Example: the first failure makes retryAttempts 1, and 1 <= 3 schedules a retry; the
            // fourth makes it 4 and gives up, so at most four attempts run. A LinkageError gives
            // up at once.
            if (!shouldRetryClientThreadFailure(error, ++retryAttempts)) {
                retry = null;
                retryAttempts = 0;
                if (error instanceof LinkageError) {
                    LOGGER.error("JEI hit a linkage error during startup; further retries will not fix it",
                            error);
                } else {
                    LOGGER.error("JEI still fails to start after {} attempts, giving up until the next recipe sync",
                            MAX_SYNC_RETRIES + 1,
                            error);
                }
                return;
            }
            retry = starter;
            retryTicks = RETRY_TICKS;
            LOGGER.error("JEI failed to start on the client thread (attempt {} of {}), trying again in {} ticks",
                    retryAttempts, MAX_SYNC_RETRIES + 1, RETRY_TICKS, error);
        }
    }

    static boolean shouldRetryClientThreadFailure(Throwable error, int attempts) {
        return !(error instanceof LinkageError) && attempts <= MAX_SYNC_RETRIES;
    }

    /** Runs once per client tick. It flushes plugin callbacks, starts staged JEI work and
     * retries after a failed client-thread start. */
    public static void tick() {
        runClientCallbacks();
        QueuedStart next;
        // The staged start is taken and cleared under the class lock that begin and awaitPending
        // also use.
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
        // retryTicks counts down only while a retry is waiting; the attempt runs when it reaches
        // zero.
        if (starter == null || --retryTicks > 0) {
            return;
        }
        // With no level loaded the retry is dropped instead of starting JEI.
        if (Minecraft.getInstance().level == null) {
            retry = null;
            return;
        }
        startOnClientThread(starter);
    }

    /** Drops a queued start and a pending retry, then waits for a running background start
     * to finish, running plugin callbacks meanwhile when called on the client thread. */
    public void awaitPending() {
        // Clearing retry first stops tick from restarting an older starter while this call waits.
        retry = null;
        synchronized (AsyncJeiStart.class) {
            if (queuedStart != null && queuedStart.owner() == this) {
                queuedStart = null;
            }
            queued = null;
        }
        CompletableFuture<Void> running = pending;
        // The worker must not wait on the future of its own run.
        if (running == null || running.isDone() || onWorker()) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        // The client thread cannot simply join, because the worker may be parked on a plugin call
        // in CLIENT_CALLBACKS. Each wait step runs one of those and drains the search build queue,
        // and while the start is not done it posts an empty task so the blocked loop has work and
        // checks again.
        if (minecraft.isSameThread()) {
            minecraft.managedBlock(() -> {
                runOneClientCallback();
                ClientTickSearchBuildQueue.drainWhileWaiting();
                if (!running.isDone()) {
                    minecraft.tell(() -> {
                    });
                }
                return running.isDone();
            });
        } else {
            // Other threads block on the future directly.
            running.join();
        }
    }

    public static boolean onWorker() {
        return Boolean.TRUE.equals(WORKER.get());
    }

    /**
     * Calls a JEI plugin method on every plugin. From the background worker, each plugin's
     * call runs on the client tick, with a search warmup before the first one; only the
     * vanilla plugin's recipe registration stays on the worker.
     */
    public static void callOnPlugins(String title, List<IModPlugin> plugins, Consumer<IModPlugin> call) {
        Minecraft minecraft = Minecraft.getInstance();
        if (shouldMarshalPluginCallbacks(onWorker(), minecraft.isSameThread())) {
            // For the runtime-sending step the warmup first waits for tooltip collection; with no
            // plugins, the warmup tick still runs once on the client thread.
            boolean sendingRuntime = "Sending Runtime".equals(title);
            if (sendingRuntime) {
                SearchWarmup.waitForTooltipCollection();
                if (plugins.isEmpty()) {
                    // No plugin to run the warmup before, so run it on its own.
                    onClientThread(SearchWarmup::tick);
                    return;
                }
            }
            // Only the first plugin's call carries a SearchWarmup tick, run just before it.
            boolean first = true;
            for (IModPlugin plugin : plugins) {
                boolean warmup = first;
                first = false;
                // The vanilla plugin's recipe registration stays on the worker; if that plugin
                // comes first, its warmup tick is still sent to the client tick and waited for.
                if (shouldRunVanillaRecipeRegistrationOffThread(title,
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
                // Every other plugin call is queued for the client tick, and the worker blocks
                // until it has run and fails if it failed; the flag tells code inside that it runs
                // for a plugin call sent from the worker.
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
        // Without a worker, plugins are called in place, with a warmup tick first when on the
        // client thread.
        if (minecraft.isSameThread()) {
            SearchWarmup.tick();
        }
        PluginCaller.callOnPlugins(title, plugins, call);
    }

    /**
     * Queues work in CLIENT_CALLBACKS, posts an empty task to wake the client loop, and blocks
     * until tick or awaitPending runs it; a throwable from the work makes join throw it wrapped in
     * a CompletionException.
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
            minecraft.tell(() -> {
            });
        } catch (RuntimeException | LinkageError failure) {
            // If posting fails while the callback is still queued, it is removed and failed so
            // join does not wait forever; if the client already took it, its own run completes the
            // future.
            if (CLIENT_CALLBACKS.remove(callback)) {
                done.completeExceptionally(failure);
            }
        }
        done.join();
    }

    static boolean shouldMarshalPluginCallbacks(boolean asyncWorker, boolean clientThread) {
        return asyncWorker && !clientThread;
    }

    /**
     * Example: on the worker, off the client thread, with title "Registering recipes" and the
     * vanilla plugin, this is true; any other title or plugin makes it false.
     */
    static boolean shouldRunVanillaRecipeRegistrationOffThread(String title,
                                                               boolean vanillaPlugin,
                                                               boolean asyncWorker,
                                                               boolean clientThread) {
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
     * Runs queued callbacks for about 4 ms per tick. After each one it spins up to 0.1 ms, never
     * past the deadline, for the worker's next callback, since the worker queues one only after
     * the previous has run. Example: a callback ending at 3.95 ms gets a 0.05 ms grace.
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
     * Runs a task on Minecraft's client thread wherever it is called from and waits for it.
     * While the background start runs on this thread, the task goes through the worker's
     * handoff instead of Minecraft's {@code submit}.
     */
    public static void onClientThread(Runnable task) {
        // On the client thread the task runs inline. Elsewhere it goes through the thread's
        // handoff on the worker, or Minecraft's submit otherwise, and waits; a RuntimeException or
        // Error cause is rethrown unwrapped, anything else stays in the CompletionException.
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
     * Posts finish to the client thread. If Minecraft refuses the task, the run is settled here:
     * background starts go off for the session, pending is cleared if it still refers to this run,
     * and waiters are released, but JEI is not restarted.
     */
    private void queueFinish(Minecraft minecraft, Starter starter, CompletableFuture<Void> done,
            boolean retry) {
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
     * start runs JEI's start; stop and then abandon are called before each client-thread restart
     * to clear what a failed attempt left.
     */
    public interface Starter {
        void start();
        void stop();
        void abandon();
    }

    /**
     * A start staged by begin, paired with the instance that staged it.
     */
    private record QueuedStart(AsyncJeiStart owner, Starter starter) {
    }
}
