/*
 * Moves JEI startup off the client thread with AsyncJeiStart, for which this class acts as the
 * Starter. When start runs on a worker or where m_18695_ holds, begin(this) decides whether to
 * cancel the normal body; from other threads it is re-queued with minecraft.execute. stop first
 * waits for any pending start on that thread and is re-queued the same way elsewhere. Plugin
 * phases inside start go through AsyncJeiStart.callOnPlugins, and verifyClientRecipes is pushed
 * back onto the client thread. abandon runs the stop callbacks and logs failures as cleanup after
 * a background start error.
 */
package org.galderen.jeirewired.mixin;

import com.mojang.logging.LogUtils;

import java.util.List;
import java.util.function.Consumer;

import mezz.jei.api.IModPlugin;
import mezz.jei.library.startup.IStopCallback;
import mezz.jei.library.startup.JeiStarter;

import net.minecraft.client.Minecraft;

import org.galderen.shared.jeirewired.AsyncJeiStart;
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
    @Unique private static final Logger JEIREWIRED_LOGGER = LogUtils.getLogger();

    @Override
    @Shadow
    public abstract void start();

    @Override
    @Shadow
    public abstract void stop();

    @Shadow @Final private List<IStopCallback> stopCallbacks;
    @Shadow protected abstract void verifyClientRecipes(Minecraft minecraft);

    @Unique
    private final AsyncJeiStart jeirewired$async = new AsyncJeiStart();

    @Override
    public void abandon() {
        // Copying and clearing first means each callback runs at most once, even if one re-enters
        // abandon or touches stopCallbacks while the loop runs.
        List<IStopCallback> callbacks = List.copyOf(this.stopCallbacks);
        this.stopCallbacks.clear();
        for (IStopCallback callback : callbacks) {
            try {
                callback.onRuntimeStopped();
            } catch (RuntimeException | LinkageError error) {
                JEIREWIRED_LOGGER.warn(
                        "JEI cleanup callback failed after a background start error",
                        error
                );
            }
        }
    }

    @Inject(method = "start", at = @At("HEAD"), cancellable = true)
    private void jeirewired$startOnWorker(CallbackInfo callback) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (AsyncJeiStart.onWorker() || minecraft.m_18695_()) {
            // If begin returns false, the start body runs unmodified on the current thread.
            if (this.jeirewired$async.begin(this)) callback.cancel();
            return;
        }
        try {
            // The queued call re-enters this injector when it runs, and takes the first branch if
            // m_18695_ holds there.
            minecraft.execute(this::start);
        } catch (RuntimeException | LinkageError error) {
            JEIREWIRED_LOGGER.error("Could not move JEI start to the client thread", error);
        }
        // The start is cancelled even if execute threw, so the body never runs on this thread.
        callback.cancel();
    }

    @Inject(method = "stop", at = @At("HEAD"), cancellable = true)
    private void jeirewired$finishStartFirst(CallbackInfo callback) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.m_18695_()) {
            // Blocks until any pending background start settles, then lets the normal stop body
            // run.
            this.jeirewired$async.awaitPending();
            return;
        }
        try {
            minecraft.execute(this::stop);
        } catch (RuntimeException | LinkageError error) {
            JEIREWIRED_LOGGER.error("Could not move JEI stop to the client thread", error);
        }
        callback.cancel();
    }

    @Redirect(method = "start", at = @At(value = "INVOKE", target = "Lmezz/jei/library/load/PluginCaller;callOnPlugins(Ljava/lang/String;Ljava/util/List;Ljava/util/function/Consumer;)V"))
    private void jeirewired$pluginPhase(String title, List<IModPlugin> plugins, Consumer<IModPlugin> call) {
        AsyncJeiStart.callOnPlugins(title, plugins, call);
    }

    /**
     * verifyClientRecipes is wrapped in a task handed to onClientThread rather than called on
     * whatever thread start is running on.
     */
    @Redirect(method = "start", at = @At(value = "INVOKE", target = "Lmezz/jei/library/startup/JeiStarter;verifyClientRecipes(Lnet/minecraft/client/Minecraft;)V"))
    private void jeirewired$verifyOnClientThread(JeiStarter starter, Minecraft minecraft) {
        AsyncJeiStart.onClientThread(() -> verifyClientRecipes(minecraft));
    }
}
