/*
 * Routes JEI startup through AsyncJeiStart and keeps start and stop on the client thread. A start
 * called off the client thread (and not from the async worker) is re-posted there; on the client
 * thread, AsyncJeiStart.begin may take the start over and cancel JEI's body. Stop is re-posted
 * when called off-thread; otherwise it waits for any pending start. Plugin phases and client
 * recipe verification go through AsyncJeiStart helpers, and abandon runs stop callbacks after a
 * failed background start.
 */
package org.galderen.jeirewired.fabric2612.mixin;

import com.mojang.logging.LogUtils;

import java.util.List;
import java.util.function.Consumer;

import mezz.jei.api.IModPlugin;
import mezz.jei.library.startup.IStopCallback;
import mezz.jei.library.startup.JeiStarter;

import net.minecraft.client.Minecraft;

import org.galderen.jeirewired.fabric2612.shared.jeirewired.AsyncJeiStart;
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

    @Shadow
    protected abstract void verifyClientRecipes(Minecraft minecraft);

    @Unique
    private final AsyncJeiStart jeirewired$async = new AsyncJeiStart();

    @Override
    public void abandon() {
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

    @Inject(method = "start", at = @At("HEAD"), cancellable = true)
    private void jeirewired$startOnWorker(CallbackInfo callback) {
        Minecraft minecraft = Minecraft.getInstance();
        // Calls from the async worker continue here; any other off-thread call is queued onto the
        // client thread, and this invocation is cancelled.
        if (!AsyncJeiStart.onWorker() && !minecraft.isSameThread()) {
            try {
                minecraft.execute(this::start);
            } catch (RuntimeException | LinkageError error) {
                JEIREWIRED_LOGGER.error("Could not move JEI start to the client thread", error);
            }
            callback.cancel();
            return;
        }
        // When begin returns true the start proceeds elsewhere, so JEI's body is skipped; false
        // lets it run inline.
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
        // Waits on any start still pending in AsyncJeiStart before JEI's stop body runs.
        jeirewired$async.awaitPending();
    }

    @Redirect(method = "start", at = @At(value = "INVOKE", target = "Lmezz/jei/library/load/PluginCaller;callOnPlugins(Ljava/lang/String;Ljava/util/List;Ljava/util/function/Consumer;)V"))
    private static void jeirewired$pluginPhase(String title, List<IModPlugin> plugins, Consumer<IModPlugin> call) {
        AsyncJeiStart.callOnPlugins(title, plugins, call);
    }

    @Redirect(method = "start", at = @At(value = "INVOKE", target = "Lmezz/jei/library/startup/JeiStarter;verifyClientRecipes(Lnet/minecraft/client/Minecraft;)V"))
    private void jeirewired$verifyOnClientThread(JeiStarter starter, Minecraft minecraft) {
        AsyncJeiStart.onClientThread(() -> verifyClientRecipes(minecraft));
    }
}
