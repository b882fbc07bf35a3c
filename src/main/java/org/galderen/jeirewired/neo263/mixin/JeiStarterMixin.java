/*
 * Reroutes JEI startup so that start runs only on the client thread or an AsyncJeiStart worker,
 * and makes stop wait on any pending start. A start or stop from any other thread is queued onto
 * Minecraft's client executor and the original call is cancelled. On an allowed thread,
 * AsyncJeiStart.begin decides whether JEI's own start body is skipped. Inside start, each plugin
 * phase goes through AsyncJeiStart.callOnPlugins and recipe verification is sent back to the
 * client thread. abandon, from the Starter interface, drains JEI's stop callbacks; its log message
 * ties it to a failed background start.
 */
package org.galderen.jeirewired.neo263.mixin;

import com.mojang.logging.LogUtils;

import java.util.List;
import java.util.function.Consumer;

import mezz.jei.api.IModPlugin;
import mezz.jei.library.startup.IStopCallback;
import mezz.jei.library.startup.JeiStarter;

import net.minecraft.client.Minecraft;

import org.galderen.jeirewired.neo263.shared.jeirewired.AsyncJeiStart;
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

    @Override
    @Shadow
    public abstract void start();

    @Override
    @Shadow
    public abstract void stop();

    @Shadow
    protected abstract void verifyClientRecipes(Minecraft minecraft);

    @Unique
    private final AsyncJeiStart jeirewired$async = new AsyncJeiStart();

    @Override
    public void abandon() {
        // Callbacks run from a snapshot, and the live list is emptied before any of them runs, so
        // nothing left in it can run a second time.
        List<IStopCallback> callbacks = List.copyOf(this.stopCallbacks);
        this.stopCallbacks.clear();
        for (IStopCallback callback : callbacks) {
            try {
                callback.onRuntimeStopped();
            } catch (LinkageError | RuntimeException error) {
                JEIREWIRED_LOGGER.warn("JEI cleanup callback failed after a background start error", error);
            }
        }
    }

    @Inject(method = "start", at = @At("HEAD"), cancellable = true)
    private void jeirewired$startOnWorker(CallbackInfo ci) {
        Minecraft minecraft = Minecraft.getInstance();
        // On the client thread or a worker, start proceeds here; JEI's original body is skipped
        // only when begin returns true.
        if (AsyncJeiStart.onWorker() || minecraft.isSameThread()) {
            if (this.jeirewired$async.begin(this)) {
                ci.cancel();
            }
            return;
        }
        // From any other thread, start is queued for the client thread and this call is cancelled
        // either way; if queuing throws, the error is only logged and start does not run.
        try {
            minecraft.execute(this::start);
        } catch (RuntimeException | LinkageError error) {
            JEIREWIRED_LOGGER.error("Could not move JEI start to the client thread", error);
        }
        ci.cancel();
    }

    @Inject(method = "stop", at = @At("HEAD"), cancellable = true)
    private void jeirewired$finishStartFirst(CallbackInfo ci) {
        Minecraft minecraft = Minecraft.getInstance();
        // Same rule as start: stop from another thread is queued for the client thread and
        // cancelled here, even if queuing fails.
        if (!minecraft.isSameThread()) {
            try {
                minecraft.execute(this::stop);
            } catch (RuntimeException | LinkageError error) {
                JEIREWIRED_LOGGER.error("Could not move JEI stop to the client thread", error);
            }
            ci.cancel();
            return;
        }
        // On the client thread, awaitPending is called before JEI's own stop body runs, so stop
        // comes after any start still pending.
        this.jeirewired$async.awaitPending();
    }

    /**
     * Each callOnPlugins phase inside start goes to AsyncJeiStart instead of JEI's PluginCaller.
     */
    @Redirect(method = "start", at = @At(value = "INVOKE", target = "Lmezz/jei/library/load/PluginCaller;callOnPlugins(Ljava/lang/String;Ljava/util/List;Ljava/util/function/Consumer;)V"))
    private static void jeirewired$pluginPhase(String title, List<IModPlugin> plugins, Consumer<IModPlugin> call) {
        AsyncJeiStart.callOnPlugins(title, plugins, call);
    }

    @Redirect(method = "start", at = @At(value = "INVOKE", target = "Lmezz/jei/library/startup/JeiStarter;verifyClientRecipes(Lnet/minecraft/client/Minecraft;)V"))
    private void jeirewired$verifyOnClientThread(JeiStarter instance, Minecraft minecraft) {
        // Start may now run on a worker, so verification is handed to
        // AsyncJeiStart.onClientThread.
        AsyncJeiStart.onClientThread(() -> verifyClientRecipes(minecraft));
    }
}
