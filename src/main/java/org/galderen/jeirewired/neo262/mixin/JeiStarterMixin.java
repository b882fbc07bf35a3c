/*
 * Moves JEI startup work through AsyncJeiStart and keeps start and stop on the right threads. A
 * start call from a thread that is neither the worker nor the client thread is reposted to the
 * client thread. AsyncJeiStart.begin then decides whether the original body is skipped. Stop
 * always runs on the client thread and first waits on any pending start. Inside start, each plugin
 * phase goes through AsyncJeiStart.callOnPlugins, and recipe verification is handed to
 * AsyncJeiStart.onClientThread.
 */
package org.galderen.jeirewired.neo262.mixin;

import com.mojang.logging.LogUtils;

import java.util.List;
import java.util.function.Consumer;

import mezz.jei.api.IModPlugin;
import mezz.jei.library.startup.IStopCallback;
import mezz.jei.library.startup.JeiStarter;

import net.minecraft.client.Minecraft;

import org.galderen.jeirewired.neo262.shared.jeirewired.AsyncJeiStart;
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

 @Shadow @Final private List<IStopCallback> stopCallbacks;
 /**
  * There is one per JeiStarter instance; begin and awaitPending both act on this object, so start
  * and stop share its state.
  */
 @Unique private final AsyncJeiStart jeirewired$async = new AsyncJeiStart();

 /**
  * start and stop are shadowed so they can serve as the AsyncJeiStart.Starter methods that
  * AsyncJeiStart receives through begin(this).
  */
 @Override @Shadow public abstract void start();
 @Override @Shadow public abstract void stop();
 @Shadow protected abstract void verifyClientRecipes(Minecraft minecraft);

 // Runs and clears the registered stop callbacks, logging failures instead of propagating them.
 @Override
 public void abandon() {
  // The list is copied and cleared before any callback runs, so callbacks that touch the list do
  // not disturb the loop and none runs a second time.
  List<IStopCallback> callbacks = List.copyOf(this.stopCallbacks);
  this.stopCallbacks.clear();
  for (IStopCallback callback : callbacks) {
   try {
    callback.onRuntimeStopped();
   } catch (final LinkageError | RuntimeException error) {
    JEIREWIRED_LOGGER.warn("JEI cleanup callback failed after a background start error", error);
   }
  }
 }

 @Inject(method = "start", at = @At("HEAD"), cancellable = true)
 private void jeirewired$startOnWorker(final CallbackInfo ci) {
  Minecraft minecraft = Minecraft.getInstance();
  // Calls from any thread other than the worker or the client thread are rescheduled on the client thread.
  if (!AsyncJeiStart.onWorker() && !minecraft.isSameThread()) {
   try {
    // The reposted start re-enters this injector on the client thread, where the thread check
    // passes and begin is reached.
    minecraft.execute(this::start);
   } catch (final RuntimeException | LinkageError error) {
    JEIREWIRED_LOGGER.error("Could not move JEI start to the client thread", error);
   }
   // The body is skipped on this thread either way; if execute throws, the error is logged and
   // start does not run at all.
   ci.cancel();
   return;
  }
  // When begin returns true the original body is cancelled; when it returns false the body runs
  // here as usual.
  if (this.jeirewired$async.begin(this)) {
   ci.cancel();
  }
 }

 @Inject(method = "stop", at = @At("HEAD"), cancellable = true)
 private void jeirewired$finishStartFirst(final CallbackInfo ci) {
  Minecraft minecraft = Minecraft.getInstance();
  // Unlike start, this check makes no exception for the worker, so a stop from the worker is also
  // reposted to the client thread.
  if (!minecraft.isSameThread()) {
   try {
    minecraft.execute(this::stop);
   } catch (final RuntimeException | LinkageError error) {
    JEIREWIRED_LOGGER.error("Could not move JEI stop to the client thread", error);
   }
   ci.cancel();
   return;
  }
  // This runs before the original stop body, which only proceeds once awaitPending returns.
  this.jeirewired$async.awaitPending();
 }

 @Redirect(method = "start", at = @At(value = "INVOKE", target = "Lmezz/jei/library/load/PluginCaller;callOnPlugins(Ljava/lang/String;Ljava/util/List;Ljava/util/function/Consumer;)V"))
 private static void jeirewired$pluginPhase(final String title, final List<IModPlugin> plugins, final Consumer<IModPlugin> call) {
  // Title, plugin list and consumer are passed on unchanged.
  AsyncJeiStart.callOnPlugins(title, plugins, call);
 }

 @Redirect(method = "start", at = @At(value = "INVOKE", target = "Lmezz/jei/library/startup/JeiStarter;verifyClientRecipes(Lnet/minecraft/client/Minecraft;)V"))
 private void jeirewired$verifyOnClientThread(final JeiStarter starter, final Minecraft minecraft) {
  // The call is wrapped in a Runnable and handed to AsyncJeiStart.onClientThread instead of being
  // called directly on the thread running start.
  AsyncJeiStart.onClientThread(() -> this.verifyClientRecipes(minecraft));
 }
}
