/*
 * Routes JEI startup through AsyncJeiStart. Start and stop calls from other threads are reposted
 * to the client thread and skipped where they arrived; stop waits for any pending start. Plugin
 * phases go through AsyncJeiStart, while client recipe verification is pinned to the client
 * thread. abandon runs the registered stop callbacks after a failed background start.
 */
package org.galderen.jeirewired.fabric262.mixin;

import com.mojang.logging.LogUtils;

import java.util.List;
import java.util.function.Consumer;

import mezz.jei.api.IModPlugin;
import mezz.jei.library.startup.IStopCallback;
import mezz.jei.library.startup.JeiStarter;

import net.minecraft.client.Minecraft;

import org.galderen.jeirewired.fabric262.shared.jeirewired.AsyncJeiStart;
import org.slf4j.Logger;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hands JEI start to {@link AsyncJeiStart} and keeps start/stop requests from other threads
 * on the client thread; stop waits for a pending start first.
 */
@Mixin(value = JeiStarter.class, remap = false)
public abstract class JeiStarterMixin implements AsyncJeiStart.Starter {
	@Unique
	private static final Logger JEIREWIRED_LOGGER = LogUtils.getLogger();

	@Override
	@Shadow
	public abstract void start();

	@Override
	@Shadow
	public abstract void stop();

	@Shadow
	@Final
	private List<IStopCallback> stopCallbacks;

	@Shadow
	protected abstract void verifyClientRecipes(Minecraft minecraft);

	@Unique
	private final AsyncJeiStart jeirewired$async = new AsyncJeiStart();

	/**
	 * The callbacks are copied and the list cleared before running, so the loop works on a fixed
	 * set. One failing callback is logged and the rest still run.
	 */
	@Override
	public void abandon() {
		List<IStopCallback> callbacks = List.copyOf(stopCallbacks);
		stopCallbacks.clear();
		for (IStopCallback callback : callbacks) {
			try {
				callback.onRuntimeStopped();
			} catch (LinkageError | RuntimeException exception) {
				JEIREWIRED_LOGGER.warn("JEI cleanup callback failed after a background start error", exception);
			}
		}
	}

	/**
	 * A call from neither the worker nor the client thread is reposted and dropped here. If begin
	 * returns true, JEI's start body is skipped; otherwise it runs on this thread.
	 */
	@Inject(method = "start", at = @At("HEAD"), cancellable = true)
	private void jeirewired$startOnWorker(CallbackInfo ci) {
		Minecraft minecraft = Minecraft.getInstance();
		if (!AsyncJeiStart.onWorker() && !minecraft.isSameThread()) {
			try {
				// If posting fails, the error is logged and start is still cancelled, so JEI does
				// not start from this call.
				minecraft.execute(this::start);
			} catch (RuntimeException | LinkageError exception) {
				JEIREWIRED_LOGGER.error("Could not move JEI start to the client thread", exception);
			}
			ci.cancel();
			return;
		}
		if (jeirewired$async.begin(this)) {
			ci.cancel();
		}
	}

	/**
	 * After moving to the client thread, this blocks until any pending start is finished, then
	 * lets JEI's stop run.
	 */
	@Inject(method = "stop", at = @At("HEAD"), cancellable = true)
	private void jeirewired$finishStartFirst(CallbackInfo ci) {
		Minecraft minecraft = Minecraft.getInstance();
		if (!minecraft.isSameThread()) {
			try {
				minecraft.execute(this::stop);
			} catch (RuntimeException | LinkageError exception) {
				JEIREWIRED_LOGGER.error("Could not move JEI stop to the client thread", exception);
			}
			ci.cancel();
			return;
		}
		jeirewired$async.awaitPending();
	}

	/**
	 * Plugin callbacks during start are dispatched through AsyncJeiStart instead of JEI's
	 * PluginCaller.
	 */
	@Redirect(method = "start", at = @At(value = "INVOKE", target = "Lmezz/jei/library/load/PluginCaller;callOnPlugins(Ljava/lang/String;Ljava/util/List;Ljava/util/function/Consumer;)V"))
	private static void jeirewired$pluginPhase(String phase, List<IModPlugin> plugins,
			Consumer<IModPlugin> task) {
		AsyncJeiStart.callOnPlugins(phase, plugins, task);
	}

	/**
	 * Recipe verification needs the client thread, so it is handed to AsyncJeiStart.onClientThread
	 * even when start runs on a worker.
	 */
	@Redirect(method = "start", at = @At(value = "INVOKE", target = "Lmezz/jei/library/startup/JeiStarter;verifyClientRecipes(Lnet/minecraft/client/Minecraft;)V"))
	private void jeirewired$verifyOnClientThread(JeiStarter instance, Minecraft minecraft) {
		AsyncJeiStart.onClientThread(() -> this.verifyClientRecipes(minecraft));
	}
}
