/*
 * Runs a JEI start on a worker submitted through QapiCpuWork, while plugin callbacks that the
 * worker may not run are queued back to the client side and run from tick() or from inside
 * awaitPending's wait. begin() only records a QueuedStart; the next tick() takes it and calls
 * startAsync, and the worker's run() ends by posting finish() through client.execute. A failure in
 * the worker, or a plugin failure flagged by watch(), sets offForSession and reruns the Starter
 * synchronously through startOnClientThread, which can schedule up to MAX_SYNC_RETRIES more
 * attempts that tick() counts down. The retry fields, queuedStart and the callback queue are
 * static, so every instance shares them.
 */
package org.galderen.jeirewired.fabric1201.shared.jeirewired;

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
     * Set only on the thread inside run(); onWorker() reads it to decide whether plugin callbacks
     * are marshalled and whether awaitPending may block.
     */
    private static final ThreadLocal<Boolean> WORKER = new ThreadLocal<>();
    /**
     * Set only while a marshalled plugin callback runs through runOnClientTick;
     * inClientPluginCallback() reports it.
     */
    private static final ThreadLocal<Boolean> CLIENT_PLUGIN_CALLBACK = new ThreadLocal<>();
    /**
     * The running worker's handoff; when present, onClientThread submits through it instead of
     * method_20493.
     */
    private static final ThreadLocal<ClientCallbackHandoff> CLIENT_HANDOFF = new ThreadLocal<>();
    /**
     * Filled by runOnClientTick; drained by runClientCallbacks each tick, and one at a time inside
     * awaitPending's wait.
     */
    private static final ConcurrentLinkedQueue<Runnable> CLIENT_CALLBACKS = new ConcurrentLinkedQueue<>();
    /**
     * Makes the offload info line log at most once per process.
     */
    private static final AtomicBoolean VANILLA_RECIPE_OFFLOAD_LOGGED = new AtomicBoolean();
    /**
     * Read once at class load; setting the system property jeirewired.disableCallbackHandoff to
     * true makes run() create no handoff.
     */
    private static final boolean HANDOFF_ENABLED = !Boolean.getBoolean("jeirewired.disableCallbackHandoff");
    /**
     * Set on every fallback path; it is private and nothing here clears it, so background starts
     * stay off for the rest of the process.
     */
    private static volatile boolean offForSession;
    /**
     * Set once a plugin fails while running on the worker. Its failure decides the retry.
     */
    private static volatile boolean pluginFailed;
    private static final int RETRY_TICKS = 40;
    /**
     * Counts retries after the first synchronous attempt, so a non-linkage failure gets 4 attempts
     * in all.
     */
    private static final int MAX_SYNC_RETRIES = 3;
    /**
     * Starter waiting for a synchronous retry; awaitPending clears it, which cancels the retry.
     */
    private static volatile Starter retry;
    private static QueuedStart queuedStart;
    /**
     * Not volatile; only tick() and startOnClientThread read and write these counters.
     */
    private static int retryTicks;
    private static int retryAttempts;
    /**
     * Future of this instance's start in flight; finish(), queueFinish or a failed schedule clears
     * it, but only when it still matches that start's future.
     */
    private volatile CompletableFuture<Void> pending;
    private volatile Starter queued;
    /**
     * Returns false when the caller must start JEI itself: async is off for the session, the
     * caller is already on the worker, method_18854() is false, field_1687 is null, no client
     * recipes exist, or config disables async. Otherwise it waits out any earlier start and
     * replaces any queued start, so the last call wins; the start itself runs on the next tick().
     */
    public boolean begin(Starter work) {
        class_310 client = class_310.method_1551();
        if (offForSession || onWorker() || !client.method_18854() || client.field_1687 == null || !Internal.hasClientRecipes() || !RewiredConfig.asyncStart()) {
            return false;
        }
        awaitPending();
        synchronized (AsyncJeiStart.class) {
            queued = work;
            queuedStart = new QueuedStart(this, work);
        }
        return true;
    }

    /**
     * Rechecks begin's conditions because a tick has passed since then; if any fails now, async is
     * turned off for the session and the start runs synchronously.
     */
    private void startAsync(Starter work) {
        class_310 client = class_310.method_1551();
        if (offForSession || !client.method_18854() || client.field_1687 == null || !Internal.hasClientRecipes() || !RewiredConfig.asyncStart()) {
            offForSession = true;
            startOnClientThread(work);
            return;
        }

        CompletableFuture<Void> done = new CompletableFuture<>();
        // Published before submitting so awaitPending can already wait on it; the loader captured
        // next becomes the worker's context class loader.
        pending = done;
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        try {
            CompletableFuture<Void> scheduled = QapiCpuWork.submit("jei-start", () -> run(work, done, loader));
            // A submission that has already failed is unwound here, so the start falls back
            // synchronously at once; join rethrows the failure as a CompletionException.
            if (scheduled.isCompletedExceptionally()) {
                try {
                    scheduled.join();
                } catch (CompletionException scheduleError) {
                    pending = null;
                    done.complete(null);
                    LOGGER.error(
                        "JEI Rewired could not schedule the JEI start; continuing synchronously",
                        scheduleError.getCause()
                    );
                    offForSession = true;
                    startOnClientThread(work);
                    return;
                }
            }
            // A failure that surfaces later posts finish with retryNow true, so the start is rerun
            // on the client thread.
            scheduled.whenComplete((ignored, failure) -> {
                if (failure != null) {
                    LOGGER.error(
                        "JEI Rewired could not schedule the JEI start, falling back on the client thread",
                        failure
                    );
                    queueFinish(client, work, done, true);
                }
            });
        } catch (RuntimeException | LinkageError failure) {
            pending = null;
            done.complete(null);
            LOGGER.error("JEI Rewired could not schedule the JEI start; continuing synchronously", failure);
            offForSession = true;
            startOnClientThread(work);
        }
    }

    /**
     * Runs on the worker. queueFinish is reached on every path, and failed=true or a plugin failure
     * seen by watch makes finish() retry synchronously. The thread-locals are removed and the
     * handoff is closed before that, so later onClientThread calls from this thread do not reuse
     * it.
     */
    private void run(Starter work, CompletableFuture<Void> done, ClassLoader loader) {
        Thread worker = Thread.currentThread();
        ClassLoader saved = worker.getContextClassLoader();
        boolean failed = false;
        class_310 client = class_310.method_1551();
        // The handoff posts through method_18858 on the client viewed as class_1255, and treats
        // method_21684() != 0 as queued client work.
        ClientCallbackHandoff handoff = HANDOFF_ENABLED
            ? new ClientCallbackHandoff(
                ((class_1255) (Object) client)::method_18858,
                () -> client.method_21684() != 0
            )
            : null;
        // Reset on each run because the flag is static and an earlier run may have left it set.
        pluginFailed = false;
        WORKER.set(Boolean.TRUE);
        if (handoff != null) {
            CLIENT_HANDOFF.set(handoff);
        }
        try {
            worker.setContextClassLoader(loader);
            work.start();
        } catch (Throwable failure) {
            failed = true;
            LOGGER.error("The background JEI start failed", failure);
        } finally {
            WORKER.remove();
            CLIENT_HANDOFF.remove();
            if (handoff != null) {
                handoff.close();
            }
            try {
                worker.setContextClassLoader(saved);
            } catch (Throwable restore) {
                failed = true;
                LOGGER.error("Could not restore the JEI worker context class loader", restore);
            }
        }
        // Posted only after the cleanup above, so both a start failure and a failed loader restore
        // reach finish as retryNow.
        queueFinish(class_310.method_1551(), work, done, failed || pluginFailed);
    }

    /**
     * Runs through client.execute. pending is cleared only when it still holds this start's
     * future, so a newer start's future is not lost; completing done releases any awaitPending
     * wait. With retryNow it disables async for the session, resets the attempt count and reruns
     * the start synchronously.
     */
    private void finish(Starter work, CompletableFuture<Void> done, boolean retryNow) {
        if (pending == done) {
            pending = null;
        }
        done.complete(null);
        if (!retryNow) {
            return;
        }

        offForSession = true;
        LOGGER.warn(
            "JEI startup failed on the background path. Retrying on the client thread; background starts are off until the game restarts."
        );
        retryAttempts = 0;
        startOnClientThread(work);
    }

    /**
     * Calls stop and then abandon to clear a partial start before start(); a failed stop is only
     * logged. Success clears the retry state. On failure, abandon runs again (its own failure is
     * added as suppressed), and the retry rule decides: after the first failure retryAttempts is 1
     * and a retry is set 40 ticks out, and the fourth failure (attempt 4 > 3) gives up.
     */
    private static void startOnClientThread(Starter work) {
        try {
            try {
                work.stop();
            } catch (LinkageError | RuntimeException stopError) {
                LOGGER.warn("JEI cleanup failed before the synchronous retry", stopError);
            }
            work.abandon();
            work.start();
            retry = null;
            retryAttempts = 0;
        } catch (LinkageError | RuntimeException failure) {
            try {
                work.abandon();
            } catch (LinkageError | RuntimeException abandonError) {
                failure.addSuppressed(abandonError);
            }
            if (!shouldRetryClientThreadFailure(failure, ++retryAttempts)) {
                retry = null;
                retryAttempts = 0;
                if (failure instanceof LinkageError) {
                    LOGGER.error(
                        "JEI hit a linkage error during startup; further retries will not fix it",
                        failure
                    );
                } else {
                    LOGGER.error(
                        "JEI still fails to start after {} attempts, giving up until the next recipe sync",
                        MAX_SYNC_RETRIES + 1,
                        failure
                    );
                }
            } else {
                retry = work;
                retryTicks = RETRY_TICKS;
                LOGGER.error(
                    "JEI failed to start on the client thread (attempt {} of {}), trying again in {} ticks",
                    retryAttempts,
                    MAX_SYNC_RETRIES + 1,
                    RETRY_TICKS,
                    failure
                );
            }
        }
    }

    /**
     * Linkage errors are never retried; attempts count from 1, so attempts 1 to 3 retry and
     * attempt 4 stops.
     */
    static boolean shouldRetryClientThreadFailure(Throwable failure, int attempt) {
        return !(failure instanceof LinkageError) && attempt <= MAX_SYNC_RETRIES;
    }

    /**
     * Order per tick: queued client callbacks, then the queued start taken under the class lock,
     * then the retry countdown. The owner's queued field is cleared only if it still names this
     * starter. retryTicks drops by one on each tick while a retry waits, so with 40 the retry runs
     * on the 40th tick; if field_1687 is null by then, the retry is dropped.
     */
    public static void tick() {
        runClientCallbacks();
        QueuedStart work;
        synchronized (AsyncJeiStart.class) {
            work = queuedStart;
            queuedStart = null;
            if (work != null && work.owner().queued == work.starter()) {
                work.owner().queued = null;
            }
        }
        if (work != null) {
            work.owner().startAsync(work.starter());
        }
        Starter startup = retry;
        if (startup == null || --retryTicks > 0) {
            return;
        }
        if (class_310.method_1551().field_1687 == null) {
            retry = null;
            return;
        }
        startOnClientThread(startup);
    }

    /**
     * Cancels any pending synchronous retry and drops this instance's queued start, then blocks
     * until the start in flight completes. On the worker it returns at once, since done completes
     * only after run() returns. When method_18854() is true it waits through method_18857, running
     * one queued callback and draining ClientTickSearchBuildQueue on each pass so worker callbacks
     * that need the client can still progress; otherwise it joins.
     */
    public void awaitPending() {
        retry = null;
        synchronized (AsyncJeiStart.class) {
            if (queuedStart != null && queuedStart.owner() == this) {
                queuedStart = null;
            }
            queued = null;
        }
        CompletableFuture<Void> active = pending;
        if (active == null || active.isDone() || onWorker()) {
            return;
        }

        class_310 client = class_310.method_1551();
        if (client.method_18854()) {
            client.method_18857(() -> {
                runOneClientCallback();
                ClientTickSearchBuildQueue.drainWhileWaiting();
                if (!active.isDone()) {
                    // Wake the client managed-block loop even when no other
                    // callback is immediately queued.
                    client.method_18858(() -> {});
                }
                return active.isDone();
            });
        } else {
            active.join();
        }
    }

    public static boolean onWorker() {
        return Boolean.TRUE.equals(WORKER.get());
    }

    /**
     * When marshalling applies, each plugin is called on its own: the vanilla plugin's recipe
     * registration runs directly on the worker, and every other call goes through runOnClientTick,
     * which blocks the worker until the client runs it. The first plugin's call runs
     * SearchWarmup.tick beforehand. For "Sending Runtime" it first waits for tooltip collection,
     * and with no plugins only the warmup tick runs; for other titles an empty list does nothing.
     * Without marshalling, the warmup tick runs only when method_18854() is true, and all plugins
     * go to PluginCaller in one call.
     */
    public static void callOnPlugins(String title, List<IModPlugin> plugins, Consumer<IModPlugin> consumer) {
        class_310 client = class_310.method_1551();
        if (shouldMarshalPluginCallbacks(onWorker(), client.method_18854())) {
            boolean clearCollectedTooltips = "Sending Runtime".equals(title);
            if (clearCollectedTooltips) {
                SearchWarmup.waitForTooltipCollection();
                if (plugins.isEmpty()) {
                    onClientThread(SearchWarmup::tick);
                    return;
                }
            }
            boolean first = true;
            for (IModPlugin plugin : plugins) {
                // Only the first plugin in the list gets clear set to true.
                boolean clear = first;
                first = false;
                if (shouldRunVanillaRecipeRegistrationOffThread(
                    title,
                    plugin.getClass() == VanillaPlugin.class,
                    onWorker(),
                    client.method_18854()
                )) {
                    if (clear) {
                        runOnClientTick(client, SearchWarmup::tick);
                    }
                    if (VANILLA_RECIPE_OFFLOAD_LOGGED.compareAndSet(false, true)) {
                        LOGGER.info(
                            "JEI Rewired is running JEI's built-in recipe registration on the background worker."
                        );
                    }
                    // A one-element list, so each plugin passes through PluginCaller separately,
                    // as the marshalled calls do.
                    PluginCaller.callOnPlugins(title, List.of(plugin), consumer);
                    continue;
                }
                runOnClientTick(
                    client,
                    () -> {
                        CLIENT_PLUGIN_CALLBACK.set(Boolean.TRUE);
                        try {
                            if (clear) {
                                SearchWarmup.tick();
                            }
                            PluginCaller.callOnPlugins(title, List.of(plugin), consumer);
                        } finally {
                            CLIENT_PLUGIN_CALLBACK.remove();
                        }
                    }
                );
            }
            return;
        }
        if (client.method_18854()) {
            SearchWarmup.tick();
        }
        PluginCaller.callOnPlugins(title, plugins, consumer);
    }

    /**
     * Queues the work, wakes the client with an empty task through method_18858, then blocks until
     * a tick or awaitPending runs the callback. If the wake throws and the callback can still be
     * withdrawn, the failure is rethrown from join; if a drain already took it, join waits for its
     * real result. join wraps failures in CompletionException.
     */
    private static void runOnClientTick(class_310 client, Runnable work) {
        CompletableFuture<Void> task = new CompletableFuture<>();
        Runnable callback = () -> {
            try {
                work.run();
                task.complete(null);
            } catch (Throwable failure) {
                task.completeExceptionally(failure);
            }
        };
        CLIENT_CALLBACKS.add(callback);
        try {
            client.method_18858(() -> {});
        } catch (RuntimeException | LinkageError failure) {
            if (CLIENT_CALLBACKS.remove(callback)) {
                task.completeExceptionally(failure);
            }
        }
        task.join();
    }

    /**
     * True only on the worker while method_18854() is false.
     */
    static boolean shouldMarshalPluginCallbacks(boolean background, boolean clientThread) {
        return background && !clientThread;
    }

    static boolean shouldRunVanillaRecipeRegistrationOffThread(
        String title,
        boolean vanillaPlugin,
        boolean background,
        boolean clientThread
    ) {
        // Only JEI's built-in plugin registers its recipes off the client thread.
        // Keep every other plugin callback marshalled.
        return "Registering recipes".equals(title)
            && vanillaPlugin
            && background
            && !clientThread;
    }

    public static boolean inClientPluginCallback() {
        return Boolean.TRUE.equals(CLIENT_PLUGIN_CALLBACK.get());
    }

    /**
     * Runs at most one callback per pass, so awaitPending's wait condition is checked again
     * between callbacks.
     */
    private static void runOneClientCallback() {
        Runnable callback = CLIENT_CALLBACKS.poll();
        if (callback != null) {
            callback.run();
        }
    }

    private static void runClientCallbacks() {
        // Bound the cumulative tick residency but keep handing off as long as
        // work remains.
        Runnable callback = CLIENT_CALLBACKS.poll();
        if (callback == null) {
            return;
        }
        // Keeps running callbacks for about 4 ms. After each one it spins up to 0.1 ms, capped at
        // the deadline, for the next to arrive, because a worker queues its next plugin call only
        // after the previous one completes. The deadline is checked after each run, so a single 6
        // ms callback still finishes and then ends the loop.
        long deadline = System.nanoTime() + 4_000_000L;
        do {
            callback.run();
            if (System.nanoTime() >= deadline) {
                return;
            }
            long wake = Math.min(deadline, System.nanoTime() + 100_000L);
            while ((callback = CLIENT_CALLBACKS.poll()) == null
                && System.nanoTime() < wake) {
                Thread.onSpinWait();
            }
        } while (callback != null);
    }

    /**
     * Runs inline when method_18854() is true; otherwise submits through this thread's handoff or
     * method_20493 and blocks. CompletionException is unwrapped so callers see the original
     * RuntimeException or Error; checked causes stay wrapped.
     */
    public static void onClientThread(Runnable work) {
        class_310 client = class_310.method_1551();
        if (client.method_18854()) {
            work.run();
            return;
        }

        try {
            ClientCallbackHandoff handoff = CLIENT_HANDOFF.get();
            (handoff == null
                ? client.method_20493(work)
                : handoff.submit(work)).join();
        } catch (CompletionException failure) {
            if (failure.getCause() instanceof RuntimeException runtime) {
                throw runtime;
            }
            if (failure.getCause() instanceof Error error) {
                throw error;
            }
            throw failure;
        }
    }

    /**
     * Wraps a plugin call on the worker so a failing plugin marks the start for a retry on the
     * client thread.
     */
    public static Consumer<IModPlugin> watch(Consumer<IModPlugin> call) {
        // Off the worker the call is returned unwrapped, so pluginFailed can only be set by
        // wrappers made on the worker.
        if (!onWorker()) {
            return call;
        }
        return plugin -> {
            try {
                call.accept(plugin);
            } catch (LinkageError | RuntimeException failure) {
                // Checked again when the call runs. A plugin call sent to the client thread is not
                // flagged here.
                if (onWorker()) {
                    pluginFailed = true;
                }
                throw failure;
            }
        };
    }

    /**
     * If client.execute rejects the task, finish() can never run, so this clears pending,
     * completes done to release waiters and disables async without a retry.
     */
    private void queueFinish(
        class_310 client,
        Starter work,
        CompletableFuture<Void> done,
        boolean retryNow
    ) {
        try {
            client.execute(() -> finish(work, done, retryNow));
        } catch (RuntimeException | LinkageError failure) {
            offForSession = true;
            if (pending == done) {
                pending = null;
            }
            done.complete(null);
            LOGGER.error(
                "Minecraft stopped accepting JEI startup completion work; async JEI is disabled",
                failure
            );
        }
    }

    /**
     * Pairs a queued start with its instance, so tick() calls startAsync on the instance that
     * queued it.
     */
    private record QueuedStart(AsyncJeiStart owner, Starter starter) {
    }

    /**
     * startOnClientThread calls stop() and abandon() before start(), and abandon() again after a
     * failed start().
     */
    public interface Starter {
        void start();
        void stop();
        void abandon();
    }
}
