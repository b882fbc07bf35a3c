/*
 * Moves a JEI start onto a background worker when conditions allow, and falls back to the client
 * thread when they don't. begin only queues a Starter. The static tick hands it to startAsync,
 * runs callbacks the worker posted, and counts down client-thread retries. While the worker runs,
 * callOnPlugins sends most plugin callbacks back to the client thread and blocks on each one,
 * keeping only vanilla recipe registration on the worker. Any failure turns background starts off
 * and restarts through stop, abandon and start on the client thread.
 */
package org.galderen.jeirewired.fabric12111.shared.jeirewired;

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
     * Set only while run executes on the worker; onWorker reads it.
     */
    private static final ThreadLocal<Boolean> WORKER = new ThreadLocal<>();
    private static final ThreadLocal<Boolean> CLIENT_PLUGIN_CALLBACK = new ThreadLocal<>();
    /**
     * Handoff for the current worker run; it is left unset when handoff is disabled, and
     * onClientThread then uses method_20493.
     */
    private static final ThreadLocal<ClientCallbackHandoff> CLIENT_HANDOFF = new ThreadLocal<>();
    /**
     * Holds work posted by the worker through runOnClientTick. tick drains it in batches, and
     * awaitPending runs one item per check while it blocks.
     */
    private static final ConcurrentLinkedQueue<Runnable> CLIENT_CALLBACKS = new ConcurrentLinkedQueue<>();
    private static final AtomicBoolean VANILLA_RECIPE_OFFLOAD_LOGGED = new AtomicBoolean();
    private static final boolean HANDOFF_ENABLED = !Boolean.getBoolean("jeirewired.disableCallbackHandoff");
    /**
     * Once true, begin and startAsync refuse background starts; nothing in this class sets it
     * back.
     */
    private static volatile boolean offForSession;
    /**
     * Retries fire 40 ticks apart, with up to 3 retries after the first attempt, so 4 attempts in
     * all.
     */
    private static final int RETRY_TICKS = 40;
    private static final int MAX_SYNC_RETRIES = 3;
    private static volatile Starter retry;
    /**
     * The single start handed from begin to tick, guarded by the class lock. A later begin
     * overwrites an earlier one that has not been taken yet.
     */
    private static QueuedStart queuedStart;
    private static int retryTicks;
    private static int retryAttempts;
    /**
     * finish and queueFinish clear this only while it is still their own future, so an older run
     * cannot clear a newer one.
     */
    private volatile CompletableFuture<Void> pending;
    private volatile Starter queued;

    /**
     * Returns false when background starts are off, when called on the worker, when method_18854
     * is false, when field_1687 is null, when there are no client recipes, or when
     * RewiredConfig.asyncStart is false. Otherwise it queues the starter for tick and returns
     * true. The start itself never runs inside this call.
     */
    public boolean begin(Starter starter) {
        class_310 client = class_310.method_1551();
        if (offForSession || onWorker() || !client.method_18854() || client.field_1687 == null
                || !Internal.hasClientRecipes() || !RewiredConfig.asyncStart()) {
            return false;
        }
        // awaitPending also drops this instance's earlier queued start and any retry, so only the
        // newest starter stays queued.
        awaitPending();
        synchronized (AsyncJeiStart.class) {
            queued = starter;
            queuedStart = new QueuedStart(this, starter);
        }
        return true;
    }

    private void startAsync(Starter starter) {
        class_310 client = class_310.method_1551();
        // The conditions are checked again when tick runs the start, since they may have changed
        // since begin. Failing them turns background starts off and starts synchronously.
        if (offForSession || !client.method_18854() || client.field_1687 == null || !Internal.hasClientRecipes()
                || !RewiredConfig.asyncStart()) {
            offForSession = true;
            startOnClientThread(starter);
            return;
        }

        CompletableFuture<Void> done = new CompletableFuture<>();
        pending = done;
        // Installed on the worker in run, so class lookups there use this thread's loader.
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        try {
            CompletableFuture<Void> scheduled = QapiCpuWork.submit("jei-start", () -> run(starter, done, classLoader));
            // An already failed future means submission was refused: clear pending, release
            // waiters and start on this thread at once.
            if (scheduled.isCompletedExceptionally()) {
                try {
                    scheduled.join();
                } catch (CompletionException error) {
                    pending = null;
                    done.complete(null);
                    LOGGER.error("JEI Rewired could not schedule the JEI start; continuing synchronously",
                            error.getCause());
                    offForSession = true;
                    startOnClientThread(starter);
                    return;
                }
            }
            // A failure that shows up later reaches the client through queueFinish with retry set.
            scheduled.whenComplete((ignored, error) -> {
                if (error != null) {
                    LOGGER.error("JEI Rewired could not schedule the JEI start, falling back on the client thread",
                            error);
                    queueFinish(client, starter, done, true);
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
     * Runs on the worker. It marks the thread, installs the handoff and class loader, and calls
     * start. The finally block undoes all three before finish is posted, with retry set when start
     * threw or the loader could not be restored.
     */
    private void run(Starter starter, CompletableFuture<Void> done, ClassLoader classLoader) {
        Thread current = Thread.currentThread();
        ClassLoader original = current.getContextClassLoader();
        boolean retry = false;
        class_310 client = class_310.method_1551();
        ClientCallbackHandoff handoff = HANDOFF_ENABLED
                ? new ClientCallbackHandoff(((class_1255) (Object) client)::method_63588,
                        () -> client.method_21684() != 0)
                : null;
        WORKER.set(Boolean.TRUE);
        if (handoff != null) {
            CLIENT_HANDOFF.set(handoff);
        }
        try {
            current.setContextClassLoader(classLoader);
            starter.start();
        } catch (Throwable error) {
            retry = true;
            LOGGER.error("The background JEI start failed", error);
        } finally {
            WORKER.remove();
            CLIENT_HANDOFF.remove();
            if (handoff != null) {
                handoff.close();
            }
            try {
                current.setContextClassLoader(original);
            } catch (Throwable error) {
                retry = true;
                LOGGER.error("Could not restore the JEI worker context class loader", error);
            }
        }
        queueFinish(class_310.method_1551(), starter, done, retry);
    }

    /**
     * Runs on the client thread and releases awaitPending first. Only when retry is set does it
     * turn background starts off and restart with the attempt count reset.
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
     * A stop failure is logged and ignored. A start failure calls abandon again, then either arms
     * a retry for tick or gives up. Example: attempts 1 to 3 fail and each arms a retry 40 ticks
     * later, and attempt 4 fails and gives up. A LinkageError gives up on the first failure.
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
            if (!shouldRetryClientThreadFailure(error, ++retryAttempts)) {
                retry = null;
                retryAttempts = 0;
                if (error instanceof LinkageError) {
                    LOGGER.error("JEI hit a linkage error during startup; further retries will not fix it", error);
                } else {
                    LOGGER.error("JEI still fails to start after {} attempts, giving up until the next recipe sync",
                            MAX_SYNC_RETRIES + 1, error);
                }
                return;
            }
            retry = starter;
            retryTicks = RETRY_TICKS;
            LOGGER.error("JEI failed to start on the client thread (attempt {} of {}), trying again in {} ticks",
                    retryAttempts, MAX_SYNC_RETRIES + 1, RETRY_TICKS, error);
        }
    }

    static boolean shouldRetryClientThreadFailure(Throwable error, int attempt) {
        return !(error instanceof LinkageError) && attempt <= MAX_SYNC_RETRIES;
    }

    /**
     * Worker callbacks run first, so a worker blocked in runOnClientTick can move on. Then the
     * queued start is taken under the lock and started outside it, so begin and awaitPending are
     * not held up while it runs. Last, the retry countdown runs.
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
        // Decrements before comparing: with retryTicks at 40, the retry fires on the 40th call
        // after it was armed.
        if (starter == null || --retryTicks > 0) {
            return;
        }
        if (class_310.method_1551().field_1687 == null) {
            retry = null;
            return;
        }
        startOnClientThread(starter);
    }

    /**
     * Cancels this instance's queued start and any retry, then waits for the running background
     * start. When method_18854 is true, it passes method_18857 a check that runs one worker
     * callback and drains ClientTickSearchBuildQueue before reporting whether the run is done.
     * Without that, a worker waiting in runOnClientTick would have nothing to complete its
     * callback while this thread waits. Otherwise it simply joins.
     */
    public void awaitPending() {
        // retry is static, so this cancels a retry armed by any instance.
        retry = null;
        synchronized (AsyncJeiStart.class) {
            if (queuedStart != null && queuedStart.owner() == this) {
                queuedStart = null;
            }
            queued = null;
        }
        CompletableFuture<Void> running = pending;
        if (running == null || running.isDone()) {
            return;
        }
        if (onWorker()) {
            return;
        }
        class_310 client = class_310.method_1551();
        if (client.method_18854()) {
            client.method_18857(() -> {
                runOneClientCallback();
                ClientTickSearchBuildQueue.drainWhileWaiting();
                if (!running.isDone()) {
                    client.method_63588(() -> {
                    });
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
     * Called for the PluginLoader methods redirected by PluginLoaderMixin. Off the worker, it
     * calls all plugins directly, after a SearchWarmup.tick when method_18854 is true. On the
     * worker it calls each plugin in turn, in list order. The vanilla plugin's recipe registration
     * runs right there on the worker; every other callback goes through runOnClientTick and blocks
     * until the client thread has run it.
     */
    public static void callOnPlugins(String name, List<IModPlugin> plugins, Consumer<IModPlugin> call) {
        class_310 client = class_310.method_1551();
        if (client == null) {
            PluginCaller.callOnPlugins(name, plugins, call);
            return;
        }
        if (shouldMarshalPluginCallbacks(onWorker(), client.method_18854())) {
            // For Sending Runtime it first calls SearchWarmup.waitForTooltipCollection. With no
            // plugins it still runs one SearchWarmup.tick on the client thread before returning.
            boolean sendingRuntime = "Sending Runtime".equals(name);
            if (sendingRuntime) {
                SearchWarmup.waitForTooltipCollection();
                if (plugins.isEmpty()) {
                    onClientThread(SearchWarmup::tick);
                    return;
                }
            }
            boolean first = true;
            for (IModPlugin plugin : plugins) {
                // Only the first plugin runs SearchWarmup.tick, once per call. For example, in
                // Registering recipes with the vanilla plugin first, the warmup is posted on its
                // own and vanilla then registers on the worker.
                boolean warmup = first;
                first = false;
                if (shouldRunVanillaRecipeRegistrationOffThread(name,
                        plugin.getClass() == VanillaPlugin.class,
                        onWorker(),
                        client.method_18854())) {
                    if (warmup) {
                        runOnClientTick(client, SearchWarmup::tick);
                    }
                    if (VANILLA_RECIPE_OFFLOAD_LOGGED.compareAndSet(false, true)) {
                        LOGGER.info(
                                "JEI Rewired is running JEI's built-in recipe registration on the background worker.");
                    }
                    PluginCaller.callOnPlugins(name, List.of(plugin), call);
                } else {
                    runOnClientTick(client, () -> {
                        CLIENT_PLUGIN_CALLBACK.set(Boolean.TRUE);
                        try {
                            if (warmup) {
                                SearchWarmup.tick();
                            }
                            PluginCaller.callOnPlugins(name, List.of(plugin), call);
                        } finally {
                            CLIENT_PLUGIN_CALLBACK.remove();
                        }
                    });
                }
            }
            return;
        }

        if (client.method_18854()) {
            SearchWarmup.tick();
        }
        PluginCaller.callOnPlugins(name, plugins, call);
    }

    /**
     * Blocks the caller until the client thread has run work, rethrowing the work's failure from
     * join wrapped in a CompletionException.
     */
    private static void runOnClientTick(class_310 client, Runnable work) {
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
            // If this throws, the failure is reported only when remove succeeds. A client thread
            // that already took the callback completes done itself.
            client.method_63588(() -> {
            });
        } catch (RuntimeException | LinkageError failure) {
            if (CLIENT_CALLBACKS.remove(callback)) {
                done.completeExceptionally(failure);
            }
        }
        done.join();
    }

    static boolean shouldMarshalPluginCallbacks(boolean onWorker, boolean sameClientThread) {
        return onWorker && !sameClientThread;
    }

    static boolean shouldRunVanillaRecipeRegistrationOffThread(
            String callbackName,
            boolean vanillaPlugin,
            boolean onWorker,
            boolean sameClientThread) {
        return "Registering recipes".equals(callbackName) && vanillaPlugin && onWorker && !sameClientThread;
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
     * Keeps running callbacks until 4 ms have passed, spinning up to 0.1 ms between them for the
     * next one. The spin catches the worker's next callback, which it posts only after the
     * previous one completes. Example: callbacks ending at 1 ms and 4.2 ms stop the loop after the
     * second.
     */
    private static void runClientCallbacks() {
        Runnable callback = CLIENT_CALLBACKS.poll();
        if (callback == null) {
            return;
        }

        long deadline = System.nanoTime() + 4_000_000L;
        boolean runAnotherCallback;
        do {
            callback.run();
            if (System.nanoTime() >= deadline) {
                return;
            }
            long grace = Math.min(deadline, System.nanoTime() + 100_000L);
            while ((callback = CLIENT_CALLBACKS.poll()) == null && System.nanoTime() < grace) {
                Thread.onSpinWait();
            }
            runAnotherCallback = callback != null;
        } while (runAnotherCallback);
    }

    /**
     * Otherwise it submits the task through the worker's handoff, or method_20493 when there is
     * none, and blocks. A RuntimeException or Error from the task is thrown as itself, not
     * wrapped.
     */
    public static void onClientThread(Runnable task) {
        class_310 client = class_310.method_1551();
        if (client.method_18854()) {
            task.run();
            return;
        }
        try {
            ClientCallbackHandoff handoff = CLIENT_HANDOFF.get();
            (handoff == null ? client.method_20493(task) : handoff.submit(task)).join();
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
     * If the client refuses the work, background starts go off and waiters are released here,
     * without a synchronous retry.
     */
    private void queueFinish(class_310 client, Starter starter, CompletableFuture<Void> done, boolean retry) {
        try {
            client.execute(() -> finish(starter, done, retry));
        } catch (RuntimeException | LinkageError error) {
            offForSession = true;
            if (pending == done) {
                pending = null;
            }
            done.complete(null);
            LOGGER.error("Minecraft stopped accepting JEI startup completion work; async JEI is disabled", error);
        }
    }

    public interface Starter {
        void start();

        void stop();

        void abandon();
    }

    private record QueuedStart(AsyncJeiStart owner, Starter starter) {
    }
}
