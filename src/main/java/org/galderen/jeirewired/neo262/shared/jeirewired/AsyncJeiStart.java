package org.galderen.jeirewired.neo262.shared.jeirewired;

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

/**
 * Runs JEI's startup on a background worker so the client thread is not held for the whole start.
 * Plugin callbacks that need the client thread are marshalled back to it. If the background start
 * fails, JEI is started again on the client thread and background starts stay off for the session.
 */
public final class AsyncJeiStart {
	private static final Logger LOGGER = LogUtils.getLogger();
	/**
	 * Set only while starter.start() runs on the worker. onWorker() reads it to stop a worker-side
	 * begin() from queueing another start and to route plugin callbacks to the client thread.
	 */
	private static final ThreadLocal<Boolean> WORKER = new ThreadLocal<>();
	private static final ThreadLocal<Boolean> CLIENT_PLUGIN_CALLBACK = new ThreadLocal<>();
	private static final ThreadLocal<ClientCallbackHandoff> CLIENT_HANDOFF = new ThreadLocal<>();
	private static final ConcurrentLinkedQueue<Runnable> CLIENT_CALLBACKS = new ConcurrentLinkedQueue<>();
	private static final AtomicBoolean VANILLA_RECIPE_OFFLOAD_LOGGED = new AtomicBoolean();
	/**
	 * Read once when the class loads. With the property set, onClientThread() uses mc.submit for
	 * every call instead of the grace-spinning handoff.
	 */
	private static final boolean HANDOFF_ENABLED = !Boolean.getBoolean("jeirewired.disableCallbackHandoff");
	/**
	 * Set from the worker, the client thread and failure paths. Nothing here resets it to false,
	 * so once set it holds for the session.
	 */
	private static volatile boolean offForSession;

	private static final int RETRY_TICKS = 40;
	private static final int MAX_SYNC_RETRIES = 3;
	private static volatile Starter retry;
	/**
	 * Guarded by the AsyncJeiStart.class monitor. The retry counters below are not synchronized;
	 * tick(), finish() and startOnClientThread() update them.
	 */
	private static QueuedStart queuedStart;
	private static int retryTicks;
	private static int retryAttempts;

	public interface Starter {
		/**
		 * Starts JEI.
		 */
		void start();

		/**
		 * Stops JEI before the client-thread retry.
		 */
		void stop();

		/**
		 * Discards work added during a failed attempt so retrying does not duplicate plugin
		 * recipes.
		 */
		void abandon();
	}

	/**
	 * The background start of this instance, so awaitPending() can wait for it.
	 */
	private volatile CompletableFuture<Void> pending;
	private volatile Starter queued;

	/**
	 * Runs <b>instead of</b> the synchronous start. If this returns true the start is taken over
	 * - do NOT also run the normal synchronous JEI start after it, that is a double registration.
	 * Returns false to mean "not eligible", where the caller runs the start synchronously.
	 */
	public boolean begin(Starter starter) {
		final Minecraft mc = Minecraft.getInstance();
		// The onWorker() check means a start triggered during the background start falls back to
		// the synchronous path.
		if (offForSession || onWorker() || !mc.isSameThread() || mc.level == null || !Internal.hasClientRecipes() || !RewiredConfig.asyncStart()) {
			return false;
		}

		// Queue the start for the next client tick instead of starting JEI here.
		awaitPending();
		synchronized (AsyncJeiStart.class) {
			this.queued = starter;
			queuedStart = new QueuedStart(this, starter);
		}
		return true;
	}

	/**
	 * Starts JEI from the client tick, on the background worker when still eligible and on the
	 * client thread otherwise.
	 */
	private void startAsync(Starter starter) {
		final Minecraft mc = Minecraft.getInstance();
		// Eligibility is checked again because the world, recipes or config may have changed since
		// begin(). Falling back here also turns later begin() calls into synchronous starts.
		if (offForSession || !mc.isSameThread() || mc.level == null || !Internal.hasClientRecipes() || !RewiredConfig.asyncStart()) {
			offForSession = true;
			startOnClientThread(starter);
			return;
		}

		// Every failure path below completes this, so awaitPending() can never wait on a start
		// that failed to schedule.
		final CompletableFuture<Void> done = new CompletableFuture<>();
		this.pending = done;
		// Captured on the client thread so the worker resolves classes through the same loader.
		final ClassLoader loader = Thread.currentThread().getContextClassLoader();
		try {
			// Runs JEI's start on a background worker.
			final CompletableFuture<Void> scheduled = QapiCpuWork.submit("jei-start", () -> run(starter, done, loader));
			// submit may hand back a future that has already failed. Joining it here runs the
			// fallback before returning, instead of relying on the whenComplete callback.
			if (scheduled.isCompletedExceptionally()) {
				try {
					scheduled.join();
				} catch (CompletionException e) {
					this.pending = null;
					done.complete(null);
					LOGGER.error("JEI Rewired could not schedule the JEI start; continuing synchronously", e.getCause());
					offForSession = true;
					startOnClientThread(starter);
					return;
				}
			}
			// If the scheduled work fails, finish the start on the client thread so
			// awaitPending() does not wait on it forever.
			scheduled.whenComplete((ignored, throwable) -> {
				// Reached only when the submitted task fails as a whole. run() catches failures of
				// start() itself and reports them through queueFinish.
				if (throwable != null) {
					LOGGER.error("JEI Rewired could not schedule the JEI start, falling back on the client thread", throwable);
					queueFinish(mc, starter, done, true);
				}
			});
		} catch (RuntimeException | LinkageError e) {
			this.pending = null;
			done.complete(null);
			LOGGER.error("JEI Rewired could not schedule the JEI start; continuing synchronously", e);
			offForSession = true;
			startOnClientThread(starter);
		}
	}

	private void run(Starter starter, CompletableFuture<Void> done, ClassLoader loader) {
		Thread thread = Thread.currentThread();
		ClassLoader previous = thread.getContextClassLoader();
		// Also set when restoring the loader fails, which sends this start to the client-thread
		// retry.
		boolean fail = false;
		final Minecraft mc = Minecraft.getInstance();
		final ClientCallbackHandoff handoff;
		if (HANDOFF_ENABLED) {
			// Callbacks go onto Minecraft's event loop. The supplier tells the handoff when other
			// client tasks are waiting, so its grace spin can stop early.
			handoff = new ClientCallbackHandoff(
				((BlockableEventLoop) (Object) mc)::schedule,
				() -> mc.getPendingTasksCount() != 0
			);
		} else {
			handoff = null;
		}

		WORKER.set(Boolean.TRUE);
		if (handoff != null) {
			CLIENT_HANDOFF.set(handoff);
		}
		try {
			thread.setContextClassLoader(loader);
			starter.start();
		} catch (Throwable t) {
			fail = true;
			LOGGER.error("The background JEI start failed", t);
		} finally {
			// Cleared so a reused worker thread is not treated as the JEI worker later.
			WORKER.remove();
			CLIENT_HANDOFF.remove();
			if (handoff != null) {
				// Once closed, later submits on this handoff fail instead of queueing onto the
				// client.
				handoff.close();
			}
			try {
				thread.setContextClassLoader(previous);
			} catch (Throwable t) {
				fail = true;
				LOGGER.error("Could not restore the JEI worker context class loader", t);
			}
		}

		queueFinish(Minecraft.getInstance(), starter, done, fail);
	}

	private void finish(Starter starter, CompletableFuture<Void> done, boolean fail) {
		// A newer start may already own pending; only clear it while it still points at this
		// start's future.
		if (this.pending == done) {
			this.pending = null;
		}
		done.complete(null);
		if (!fail) {
			return;
		}

		// Stay off until the game restarts.
		offForSession = true;
		LOGGER.warn("JEI startup failed on the background path. Retrying on the client thread; background starts are off until the game restarts.");
		// The client-thread retry gets the full attempt budget no matter what happened before.
		retryAttempts = 0;
		startOnClientThread(starter);
	}

	private static void startOnClientThread(Starter starter) {
		try {
			try {
				// A failed stop is logged only; abandon and start still run.
				starter.stop();
			} catch (LinkageError | RuntimeException reset) {
				LOGGER.warn("JEI cleanup failed before the synchronous retry", reset);
			}
			// Discards recipes added by the failed attempt before starting again, so they are not
			// registered twice.
			starter.abandon();
			starter.start();
			retry = null;
			retryAttempts = 0;
		} catch (LinkageError | RuntimeException retryFailure) {
			try {
				starter.abandon();
			} catch (LinkageError | RuntimeException cleanupFailure) {
				retryFailure.addSuppressed(cleanupFailure);
			}
			// Linkage breakage is deterministic and is not retried; runtime failures are
			// retried a bounded number of times.
			if (!shouldRetryClientThreadFailure(retryFailure, ++retryAttempts)) {
				// Attempts 1 to 3 are retried and attempt 4 gives up, so 4 tries in total
				// (MAX_SYNC_RETRIES + 1). A LinkageError never retries.
				retry = null;
				retryAttempts = 0;
				if (retryFailure instanceof LinkageError) {
					LOGGER.error("JEI hit a linkage error during startup; further retries will not fix it", retryFailure);
				} else {
					LOGGER.error("JEI still fails to start after {} attempts, giving up until the next recipe sync", MAX_SYNC_RETRIES + 1, retryFailure);
				}
				return;
			}
			retry = starter;
			// 40 ticks is about two seconds at 20 ticks per second.
			retryTicks = RETRY_TICKS;
			LOGGER.error("JEI failed to start on the client thread (attempt {} of {}), trying again in {} ticks", retryAttempts, MAX_SYNC_RETRIES + 1, RETRY_TICKS, retryFailure);
		}
	}

	/** First attempt plus up to this many retries. */
	static boolean shouldRetryClientThreadFailure(Throwable failure, int attempt) {
		return !(failure instanceof LinkageError) && attempt <= MAX_SYNC_RETRIES;
	}

	public static void tick() {
		// Runs first so a worker blocked in runOnClientTick makes progress every tick.
		runClientCallbacks();
		final QueuedStart queued;
		synchronized (AsyncJeiStart.class) {
			queued = queuedStart;
			queuedStart = null;
			// Clear the instance field only if it still holds the starter being taken now.
			if (queued != null && queued.owner().queued == queued.starter()) queued.owner().queued = null;
		}
		if (queued != null) {
			queued.owner().startAsync(queued.starter());
		}

		Starter starter = retry;
		if (starter == null) {
			return;
		}
		if (--retryTicks > 0) {
			return;
		}
		// The world is gone, so the retry is dropped.
		if (Minecraft.getInstance().level == null) {
			retry = null;
			return;
		}

		startOnClientThread(starter);
	}

	/**
	 * Drops a queued start of this instance and waits until a running background start finishes.
	 */
	public void awaitPending() {
		// Waiting also cancels any armed client-thread retry.
		retry = null;
		synchronized (AsyncJeiStart.class) {
			if (queuedStart != null && queuedStart.owner() == this) queuedStart = null;
			queued = null;
		}
		CompletableFuture<Void> start = this.pending;
		// On the worker, joining would wait on the very start that is running.
		if (start == null || start.isDone() || onWorker()) {
			return;
		}

		Minecraft mc = Minecraft.getInstance();
		// Off the client thread a plain join is enough, because the client thread keeps draining
		// callbacks.
		if (!mc.isSameThread()) {
			start.join();
			return;
		}

		// On the client thread, the worker waits on callbacks that only this thread runs. They
		// must be pumped here, or both threads wait on each other.
		mc.managedBlock(() -> {
			// Keep running the worker's client callbacks and search builds while waiting, since
			// the worker blocks on them.
			runOneClientCallback();
			ClientTickSearchBuildQueue.drainWhileWaiting();
			// Schedule a trivial wake while the startup future is unfinished.
			if (!start.isDone()) {
				// The no-op task keeps the managed wait from idling until some unrelated task
				// arrives.
				mc.schedule(() -> {});
			}
			return start.isDone();
		});
	}

	public static boolean onWorker() {
		return Boolean.TRUE.equals(WORKER.get());
	}

	public static void callOnPlugins(String title, List<IModPlugin> plugins, Consumer<IModPlugin> call) {
		final Minecraft mc = Minecraft.getInstance();
		// Minecraft does not exist yet, so the plugins are called directly.
		if (mc == null) {
			PluginCaller.callOnPlugins(title, plugins, call);
			return;
		}
		if (shouldMarshalPluginCallbacks(onWorker(), mc.isSameThread())) {
			final boolean firstSearchWarmup = "Sending Runtime".equals(title);
			if (firstSearchWarmup) {
				SearchWarmup.waitForTooltipCollection();
				// Do not force a no-op client-task schedule for empty phases.
				if (plugins.isEmpty()) {
					onClientThread(SearchWarmup::tick);
					return;
				}
			}
			boolean first = true;
			for (IModPlugin plugin : plugins) {
				// Only the first plugin of a phase ticks SearchWarmup.
				final boolean warmup = first;
				first = false;
				// Plugins run one at a time, each waited for before the next, so plugin order is
				// preserved whichever thread runs each one.
				if (shouldRunVanillaRecipeRegistrationOffThread(title, plugin.getClass() == VanillaPlugin.class, onWorker(), mc.isSameThread())) {
					if (warmup) {
						runOnClientTick(mc, SearchWarmup::tick);
					}
					if (VANILLA_RECIPE_OFFLOAD_LOGGED.compareAndSet(false, true)) {
						LOGGER.info("JEI Rewired is running JEI's built-in recipe registration on the background worker.");
					}
					PluginCaller.callOnPlugins(title, List.of(plugin), call);
					continue;
				}
				runOnClientTick(mc, () -> {
					// Set only on the client thread while a marshalled plugin callback runs;
					// inClientPluginCallback() reports it.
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
		if (mc.isSameThread()) {
			SearchWarmup.tick();
		}
		PluginCaller.callOnPlugins(title, plugins, call);
	}

	private static void runOnClientTick(Minecraft mc, Runnable callback) {
		CompletableFuture<Void> done = new CompletableFuture<>();
		Runnable task = () -> {
			try {
				callback.run();
				done.complete(null);
			} catch (Throwable t) {
				done.completeExceptionally(t);
			}
		};
		// The task runs from tick() or awaitPending(); the scheduled no-op only wakes the client
		// thread.
		CLIENT_CALLBACKS.add(task);
		// Wake the client thread; a Minecraft that no longer accepts client tasks must not block
		// JEI startup forever.
		try {
			mc.schedule(() -> {});
		} catch (RuntimeException | LinkageError scheduleFailure) {
			// remove() succeeds only if no client drain has taken the task yet. Otherwise the task
			// completes done itself, so done is never completed twice.
			if (CLIENT_CALLBACKS.remove(task)) {
				done.completeExceptionally(scheduleFailure);
			}
		}
		// A callback failure comes back wrapped in a CompletionException.
		done.join();
	}

	static boolean shouldMarshalPluginCallbacks(boolean worker, boolean sameThread) {
		return worker && !sameThread;
	}

	/**
	 * Only JEI's vanilla plugin registers its recipes on the worker; all other plugin callbacks
	 * are marshalled to the client thread.
	 */
	static boolean shouldRunVanillaRecipeRegistrationOffThread(
		String phase, boolean vanillaPlugin, boolean worker, boolean clientThread
	) {
		return "Registering recipes".equals(phase) && vanillaPlugin && worker && !clientThread;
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
		// Drains for at most 4 ms per tick. Each wait for the next callback spins up to 0.1 ms,
		// never past the deadline. At least one callback always runs.
		long deadline = System.nanoTime() + 4_000_000L;
		for (;;) {
			callback.run();
			if (System.nanoTime() >= deadline) {
				return;
			}
			// Worker phases usually publish in bursts. Keep the tick bounded, but avoid yielding
			// long enough for an empty queue to add rounding latency to every tiny phase.
			long grace = Math.min(deadline, System.nanoTime() + 100_000L);
			do {
				callback = CLIENT_CALLBACKS.poll();
				if (callback != null) {
					break;
				}
				Thread.onSpinWait();
			} while (System.nanoTime() < grace);
			if (callback == null) {
				return;
			}
		}
	}

	/** Runs the task on the client thread and waits for it, rethrowing its failure. */
	public static void onClientThread(Runnable task) {
		Minecraft mc = Minecraft.getInstance();
		// Submitting and joining from the client thread itself would wait forever.
		if (mc.isSameThread()) {
			task.run();
			return;
		}
		try {
			// The handoff is set only on the worker during a start; other threads use mc.submit.
			ClientCallbackHandoff handoff = CLIENT_HANDOFF.get();
			(handoff == null ? mc.submit(task) : handoff.submit(task)).join();
		} catch (CompletionException e) {
			// Rethrow the task's own failure.
			if (e.getCause() instanceof RuntimeException runtime) {
				// Unwrapped so callers see the task's own exception. Checked causes stay wrapped.
				throw runtime;
			}
			if (e.getCause() instanceof Error error) {
				throw error;
			}
			throw e;
		}
	}

	private record QueuedStart(AsyncJeiStart owner, Starter starter) {}

	/** If Minecraft no longer accepts tasks, releases the pending start and disables async starts. */
	private void queueFinish(Minecraft mc, Starter starter, CompletableFuture<Void> done, boolean fail) {
		try {
			mc.execute(() -> finish(starter, done, fail));
		} catch (RuntimeException | LinkageError e) {
			offForSession = true;
			if (this.pending == done) this.pending = null;
			done.complete(null);
			LOGGER.error("Minecraft stopped accepting JEI startup completion work; async JEI is disabled", e);
		}
	}
}
