/*
 * Moves JEI startup toward a background worker managed by AsyncJeiStart, while keeping start and
 * stop entry calls on the client thread. A start arriving on any other thread that is not the
 * worker is reposted to the client thread. On the client thread, begin decides whether the
 * original start is cancelled. Plugin phases run through AsyncJeiStart.callOnPlugins and recipe
 * verification through onClientThread, while stop first waits on pending work and abandon runs and
 * clears the registered stop callbacks.
 */
package org.galderen.jeirewired.neo1211.mixin;

import com.mojang.logging.LogUtils;

import java.util.List;
import java.util.function.Consumer;

import mezz.jei.api.IModPlugin;
import mezz.jei.library.startup.IStopCallback;
import mezz.jei.library.startup.JeiStarter;

import net.minecraft.client.Minecraft;

import org.galderen.jeirewired.neo1211.shared.jeirewired.AsyncJeiStart;
import org.slf4j.Logger;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = JeiStarter.class, remap = false)
public abstract class JeiStarterMixin implements AsyncJeiStart.Starter {
	@Unique
	private static final Logger JEIREWIRED_LOGGER = LogUtils.getLogger();

	@Shadow
	@Final
	private List<IStopCallback> stopCallbacks;

	@Override
	@Shadow
	public abstract void start();

	@Override
	@Shadow
	public abstract void stop();

	@Unique
	private final AsyncJeiStart jeirewired$async = new AsyncJeiStart();

	@Override
	public void abandon() {
		// Copies, then clears, so a second abandon finds nothing to run; each failing callback is
		// logged and the remaining ones still run.
		List<IStopCallback> callbacks = List.copyOf(stopCallbacks);
		stopCallbacks.clear();
		for (IStopCallback callback : callbacks) {
			try {
				callback.onRuntimeStopped();
			} catch (LinkageError | RuntimeException error) {
				JEIREWIRED_LOGGER.warn("JEI cleanup callback failed after a background start error", error);
			}
		}
	}

	@Shadow
	protected abstract void verifyClientRecipes(Minecraft minecraft);

	@Inject(method = "start", at = @At("HEAD"), cancellable = true)
	private void jeirewired$startOnWorker(CallbackInfo callback) {
		Minecraft minecraft = Minecraft.getInstance();
		// Calls made on the worker skip the repost.
		if (!AsyncJeiStart.onWorker() && !minecraft.isSameThread()) {
			try {
				minecraft.execute(this::start);
			} catch (RuntimeException | LinkageError error) {
				JEIREWIRED_LOGGER.error("Could not move JEI start to the client thread", error);
			}
			// Cancelled even when execute throws, so the original start does not run on this
			// thread.
			callback.cancel();
			return;
		}
		if (jeirewired$async.begin(this)) {
			callback.cancel();
		}
	}

	@Inject(method = "stop", at = @At("HEAD"), cancellable = true)
	private void jeirewired$finishStartFirst(CallbackInfo callback) {
		Minecraft minecraft = Minecraft.getInstance();
		if (!minecraft.isSameThread()) {
			try {
				minecraft.execute(this::stop);
			} catch (RuntimeException | LinkageError error) {
				JEIREWIRED_LOGGER.error("Could not move JEI stop to the client thread", error);
			}
			callback.cancel();
			return;
		}
		// Waits on AsyncJeiStart before the original stop body runs.
		jeirewired$async.awaitPending();
	}

	@Redirect(method = "start", at = @At(value = "INVOKE", target = "Lmezz/jei/library/load/PluginCaller;callOnPlugins(Ljava/lang/String;Ljava/util/List;Ljava/util/function/Consumer;)V"))
	private static void jeirewired$pluginPhase(
		String title,
		List<IModPlugin> plugins,
		Consumer<IModPlugin> call
	) {
		AsyncJeiStart.callOnPlugins(title, plugins, call);
	}

	@Redirect(method = "start", at = @At(value = "INVOKE", target = "Lmezz/jei/library/startup/JeiStarter;verifyClientRecipes(Lnet/minecraft/client/Minecraft;)V"))
	private void jeirewired$verifyOnClientThread(JeiStarter starter, Minecraft minecraft) {
		// Verification is passed to AsyncJeiStart.onClientThread instead of being called directly
		// on the current thread.
		AsyncJeiStart.onClientThread(() -> verifyClientRecipes(minecraft));
	}
}
