/*
 * Moves JEI startup off the client thread. Start calls from other threads are posted to the client
 * thread, and from there or from the worker AsyncJeiStart.begin decides whether to take over.
 * Plugin phases and client recipe verification inside start are routed through AsyncJeiStart. Stop
 * is forced onto the client thread and first waits for any pending start. abandon gives
 * AsyncJeiStart a way to undo a failed background start by running its stop callbacks.
 */
package org.galderen.jeirewired.forge1211.mixin;

import com.mojang.logging.LogUtils;

import java.util.List;
import java.util.function.Consumer;

import mezz.jei.api.IModPlugin;
import mezz.jei.library.startup.IStopCallback;
import mezz.jei.library.startup.JeiStarter;

import net.minecraft.client.Minecraft;

import org.galderen.jeirewired.forge1211.shared.jeirewired.AsyncJeiStart;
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
 * Runs JEI's start on a background worker while keeping stop and client
 * recipe verification on the client thread.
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

    /**
     * Per-starter state of the background start, shared by start, stop and abandon.
     */
    @Unique
    private final AsyncJeiStart jeirewired$async = new AsyncJeiStart();

    @Override
    public void abandon() {
        // Run and clear the stop callbacks registered by the abandoned start.
        List<IStopCallback> callbacks = List.copyOf(this.stopCallbacks);
        // The list was copied first, so clearing it and any changes the callbacks make do not
        // disturb the loop.
        this.stopCallbacks.clear();
        for (IStopCallback callback : callbacks) {
            try {
                // A failing callback is logged and the remaining ones still run.
                callback.onRuntimeStopped();
            } catch (LinkageError | RuntimeException e) {
                JEIREWIRED_LOGGER.warn("JEI cleanup callback failed after a background start error", e);
            }
        }
    }

    @Inject(method = "start", at = @At("HEAD"), cancellable = true)
    private void jeirewired$startOnWorker(CallbackInfo ci) {
        Minecraft minecraft = Minecraft.getInstance();
        // On the worker or the client thread, begin decides: true means the work was taken over
        // and JEI's own start is cancelled, false lets it run here.
        if (AsyncJeiStart.onWorker() || minecraft.isSameThread()) {
            if (jeirewired$async.begin(this)) {
                ci.cancel();
            }
            return;
        }
        try {
            // From any other thread, start is re-posted to the client thread and this call does
            // nothing; if posting fails, the error is logged and the start is dropped.
            minecraft.execute(this::start);
        } catch (RuntimeException | LinkageError e) {
            JEIREWIRED_LOGGER.error("Could not move JEI start to the client thread", e);
        }
        ci.cancel();
    }

    @Inject(method = "stop", at = @At("HEAD"), cancellable = true)
    private void jeirewired$finishStartFirst(CallbackInfo ci) {
        Minecraft minecraft = Minecraft.getInstance();
        // stop always runs on the client thread; calls from other threads re-post it.
        if (!minecraft.isSameThread()) {
            try {
                minecraft.execute(this::stop);
            } catch (RuntimeException | LinkageError e) {
                JEIREWIRED_LOGGER.error("Could not move JEI stop to the client thread", e);
            }
            ci.cancel();
            return;
        }
        // Wait for a pending background start before stopping.
        jeirewired$async.awaitPending();
    }

    /**
     * Each plugin phase call in start goes through AsyncJeiStart.callOnPlugins with the same phase
     * name, plugins and callback.
     */
    @Redirect(method = "start", at = @At(value = "INVOKE", target = "Lmezz/jei/library/load/PluginCaller;callOnPlugins(Ljava/lang/String;Ljava/util/List;Ljava/util/function/Consumer;)V"))
    private static void jeirewired$pluginPhase(
            String phase, List<IModPlugin> plugins, Consumer<IModPlugin> call) {
        AsyncJeiStart.callOnPlugins(phase, plugins, call);
    }

    @Redirect(method = "start", at = @At(value = "INVOKE", target = "Lmezz/jei/library/startup/JeiStarter;verifyClientRecipes(Lnet/minecraft/client/Minecraft;)V"))
    private void jeirewired$verifyOnClientThread(JeiStarter self, Minecraft minecraft) {
        // Recipe verification is handed to the client thread even when start runs on the worker.
        AsyncJeiStart.onClientThread(() -> this.verifyClientRecipes(minecraft));
    }

    @Shadow
    protected abstract void verifyClientRecipes(Minecraft minecraft);
}
