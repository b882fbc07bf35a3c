package org.galderen.jeirewired.fabric1201;

import com.mojang.logging.LogUtils;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.Consumer;

import mezz.jei.api.IModPlugin;
import mezz.jei.common.Internal;
import mezz.jei.library.load.PluginCaller;

import net.minecraft.class_310;

import org.galderen.jeirewired.fabric1201.shared.jeirewired.QapiCpuWork;
import org.galderen.jeirewired.fabric1201.shared.jeirewired.RewiredConfig;
import org.slf4j.Logger;

/**
 * Moves jei's startup work off the game thread.
 * <p>
 * A start that fails in the background, or in which a plugin fails, is run again on the game
 * thread, and background starts stay off for the rest of the session.
 */
public final class AsyncJeiStart {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * plugin phases that are sent to the game thread while the start runs on the worker.
     */
    private static final Set<String> CLIENT_THREAD_PHASES = Set.of(
        "Registering Runtime",
        "Sending Runtime"
    );

    private volatile CompletableFuture<Void> pending;
    /** the worker while the start runs, otherwise null. */
    private static volatile Thread worker;
    /** true once a plugin fails while running on the worker. its failure decides the retry. */
    private static volatile boolean pluginFailed;
    /** one failed start turns background starting off for the rest of the session. */
    private static volatile boolean offForSession;

    /** ticks between retries of a failed start and attempts before giving up until the next recipe sync. */
    private static final int RETRY_TICKS = 40;
    private static final int RETRY_LIMIT = 30;
    private static volatile Starter retry;
    private static int retryTicks;
    private static int retryAttempts;

    /** a jei start that can be stopped and run again. */
    public interface Starter {
        void start();

        /** stops loading. called before retrying on the game thread. */
        void stop();

        /** called before a retry on the game thread and after it fails. */
        void abandon();
    }

    /**
     * starts jei off the game thread. returns false when the caller has to start it inline,
     * which happens off the client thread, without a level, without client recipes, when
     * background starts are turned off in the config, on the worker itself, or once
     * background starting is off for the session.
     */
    public boolean begin(Starter starter) {
        class_310 minecraft = class_310.method_1551();
        // Any one of these checks sends the caller to the inline start. The worker check also
        // stops a start that is begun from inside a background start from waiting on itself.
        if (offForSession || Thread.currentThread() == worker || !minecraft.method_18854() || minecraft.field_1687 == null || !Internal.hasClientRecipes() || !RewiredConfig.asyncStart()) {
            return false;
        }
        // Waits for the previous background start before replacing pending, so only one runs at a
        // time. It also drops any scheduled retry.
        awaitPending();
        // The earlier start may have failed during the wait; its retry is dropped and the caller
        // starts inline.
        if (offForSession) {
            retry = null;
            return false;
        }
        CompletableFuture<Void> done = new CompletableFuture<>();
        this.pending = done;
        // The caller's context class loader is handed to the worker, so it resolves classes as
        // this thread does.
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        // If scheduling fails, finish still runs with retry set. That completes done and starts
        // jei on the client thread; without it, awaitPending would wait on done forever.
        QapiCpuWork.submit("jei-start", () -> run(starter, done, loader)).exceptionally(exception -> {
            LOGGER.error("JEI Rewired could not schedule the JEI start, starting on the client thread", exception);
            minecraft.execute(() -> finish(starter, done, true));
            return null;
        });
        return true;
    }

    private void run(Starter starter, CompletableFuture<Void> done, ClassLoader loader) {
        Thread current = Thread.currentThread();
        ClassLoader previous = current.getContextClassLoader();
        boolean failed = false;
        // Cleared before each start, so a failure from an earlier start cannot trigger a retry.
        pluginFailed = false;
        worker = current;
        current.setContextClassLoader(loader);
        try {
            starter.start();
        } catch (Throwable throwable) {
            failed = true;
            LOGGER.error("The background JEI start failed", throwable);
        } finally {
            // Cleared before finish is posted, so the retry on the game thread is not taken for
            // the worker.
            worker = null;
            current.setContextClassLoader(previous);
        }
        // pluginFailed is read only after the start returns, because watch sets it while the start
        // runs.
        boolean retry = failed || pluginFailed;
        class_310.method_1551().execute(() -> finish(starter, done, retry));
    }

    private void finish(Starter starter, CompletableFuture<Void> done, boolean retry) {
        // Completed first, even on retry, so anyone waiting in awaitPending is released before the
        // inline start.
        done.complete(null);
        if (!retry) {
            return;
        }
        offForSession = true;
        LOGGER.warn("JEI or one of its plugins failed while starting in the background. Starting JEI again on the client thread; background starts are off until the game restarts.");
        // Each failed background start gets a fresh count of inline attempts.
        retryAttempts = 0;
        startOnClientThread(starter);
    }

    private static void startOnClientThread(Starter starter) {
        try {
            // The background attempt is stopped and abandoned before starting again, so the inline
            // start does not build on its leftovers.
            starter.stop();
            starter.abandon();
            starter.start();
            retry = null;
        } catch (LinkageError | RuntimeException throwable) {
            starter.abandon();
            // Gives up on the 31st failed inline attempt. With 40 ticks between attempts, that is
            // about 1200 ticks of retrying.
            if (++retryAttempts > RETRY_LIMIT) {
                retry = null;
                LOGGER.error("JEI still fails to start, giving up until the next recipe sync", throwable);
                return;
            }
            retry = starter;
            retryTicks = RETRY_TICKS;
            LOGGER.error("JEI failed to start on the client thread, trying again in {} ticks", RETRY_TICKS, throwable);
        }
    }

    /** client tick. retries a failed start on the game thread. */
    public static void tick() {
        Starter starter = retry;
        // retryTicks counts down only while a retry is set. Starting from 40, the retry runs on
        // the 40th tick.
        if (starter == null || --retryTicks > 0) {
            return;
        }
        // Without a level the retry is dropped, not kept for later.
        if (class_310.method_1551().field_1687 == null) {
            retry = null;
            return;
        }
        startOnClientThread(starter);
    }

    /**
     * drops a scheduled retry and waits for the background start, pumping client work when
     * called on the game thread. no-op when there is none.
     */
    public void awaitPending() {
        retry = null;
        CompletableFuture<Void> future = pending;
        // On the worker, waiting would block on the start that is running.
        if (future == null || future.isDone() || Thread.currentThread() == worker) {
            return;
        }
        class_310 minecraft = class_310.method_1551();
        if (minecraft.method_18854()) {
            // The worker posts its client-thread phases and finish to this thread. So this thread
            // runs queued client work while it waits; a plain join here would never finish.
            minecraft.method_18857(future::isDone);
        } else {
            future.join();
        }
    }

    public static boolean onWorker() {
        return Thread.currentThread() == worker;
    }

    /**
     * calls a phase on the plugins. the client thread phases run on the client thread while
     * the start runs on the worker, everything else runs on the calling thread as usual.
     */
    public static void callOnPlugins(String title, List<IModPlugin> plugins, Consumer<IModPlugin> call) {
        // onClientThread blocks the worker until the game thread has run these phases.
        if (onWorker() && CLIENT_THREAD_PHASES.contains(title)) {
            onClientThread(() -> PluginCaller.callOnPlugins(title, plugins, call));
        } else {
            PluginCaller.callOnPlugins(title, plugins, call);
        }
    }

    /**
     * runs a task on the client thread and waits for it, rethrowing what it threw.
     */
    public static void onClientThread(Runnable task) {
        try {
            class_310.method_1551().method_20493(task).join();
        } catch (CompletionException exception) {
            // Unwraps the cause so callers get the plugin's own exception. A checked cause stays
            // wrapped.
            if (exception.getCause() instanceof RuntimeException runtime) {
                throw runtime;
            }
            if (exception.getCause() instanceof Error error) {
                throw error;
            }
            throw exception;
        }
    }

    /**
     * wraps a plugin call on the worker so a failing plugin marks the start for a retry on the
     * game thread.
     */
    public static Consumer<IModPlugin> watch(Consumer<IModPlugin> call) {
        if (!onWorker()) {
            return call;
        }
        return plugin -> {
            try {
                call.accept(plugin);
            } catch (LinkageError | RuntimeException throwable) {
                // Checked again when the call runs. A failure in a phase sent to the client thread
                // is not flagged here; it reaches the worker through onClientThread instead.
                if (onWorker()) {
                    pluginFailed = true;
                }
                // Rethrown so PluginCaller still sees the failure.
                throw throwable;
            }
        };
    }
}
