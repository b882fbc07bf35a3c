/*
 * Moves JEI startup onto AsyncJeiStart and keeps start and stop ordered against the client thread.
 * A start call from any other thread is re-posted to the client thread; there, or on the worker,
 * begin decides whether the original body is skipped. Plugin phases in start go through
 * AsyncJeiStart.callOnPlugins, and client recipe verification is wrapped in onClientThread. Stop
 * waits for a pending start on the client thread before JEI's stop runs, and abandon runs stop
 * callbacks when a background start fails.
 */
package org.galderen.jeirewired.fabric1201.mixin;

import com.mojang.logging.LogUtils;

import java.util.List;
import java.util.function.Consumer;

import mezz.jei.api.IModPlugin;
import mezz.jei.library.startup.IStopCallback;
import mezz.jei.library.startup.JeiStarter;

import net.minecraft.class_310;

import org.galderen.jeirewired.fabric1201.shared.jeirewired.AsyncJeiStart;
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
 * Hands JEI startup to AsyncJeiStart and keeps stop on the client thread.
 */
@Mixin(value = JeiStarter.class, remap = false)
public abstract class JeiStarterMixin implements AsyncJeiStart.Starter {
    @Unique
    private static final Logger JEIREWIRED_LOGGER = LogUtils.getLogger();

    @Override @Shadow public abstract void start();
    @Override @Shadow public abstract void stop();
    /**
     * Shared with JEI's own stop; abandon empties it so both paths never run the same callbacks.
     */
    @Shadow @Final private List<IStopCallback> stopCallbacks;
    @Shadow protected abstract void verifyClientRecipes(class_310 minecraft);

    /**
     * One tracker per JeiStarter instance, so pending state is not shared between starters.
     */
    @Unique private final AsyncJeiStart jeirewired$async = new AsyncJeiStart();

    @Override
    public void abandon() {
        // Runs the stop callbacks of a start that failed in the background.
        // The list is cleared first so a later stop cannot run them twice.
        var snapshot = List.copyOf(stopCallbacks);
        stopCallbacks.clear();
        for (var callback : snapshot) {
            try {
                callback.onRuntimeStopped();
            } catch (LinkageError | RuntimeException e) {
                JEIREWIRED_LOGGER.warn("JEI cleanup callback failed after a background start error", e);
            }
        }
    }

    @Inject(method = "start", at = @At("HEAD"), cancellable = true)
    private void jeirewired$startOnWorker(CallbackInfo ci) {
        var mc = class_310.method_1551();
        // method_18854 is the client-thread test here, matching the else branch that re-posts to
        // the client thread.
        if (AsyncJeiStart.onWorker() || mc.method_18854()) {
            // When begin returns false the original JEI start body runs on the current thread.
            if (jeirewired$async.begin(this)) {
                ci.cancel();
            }
        } else {
            try {
                // If posting fails the error is logged and this start is dropped, since the call
                // is cancelled anyway.
                mc.execute(this::start);
            } catch (RuntimeException | LinkageError e) {
                JEIREWIRED_LOGGER.error("Could not move JEI start to the client thread", e);
            }
            ci.cancel();
        }
    }

    @Inject(method = "stop", at = @At("HEAD"), cancellable = true)
    private void jeirewired$finishStartFirst(CallbackInfo ci) {
        var mc = class_310.method_1551();
        if (mc.method_18854()) {
            // Blocks until any background start finishes, then lets JEI's stop run, so stop never
            // overlaps a start.
            jeirewired$async.awaitPending();
        } else {
            try {
                mc.execute(this::stop);
            } catch (RuntimeException | LinkageError e) {
                JEIREWIRED_LOGGER.error("Could not move JEI stop to the client thread", e);
            }
            ci.cancel();
        }
    }

    /**
     * Sends each plugin phase inside start through AsyncJeiStart with the same phase name, plugin
     * list and consumer.
     */
    @Redirect(method = "start", at = @At(value = "INVOKE", target = "Lmezz/jei/library/load/PluginCaller;callOnPlugins(Ljava/lang/String;Ljava/util/List;Ljava/util/function/Consumer;)V"))
    private void jeirewired$pluginPhase(String phase, List<IModPlugin> plugins, Consumer<IModPlugin> call) {
        AsyncJeiStart.callOnPlugins(phase, plugins, call);
    }

    @Redirect(method = "start", at = @At(value = "INVOKE", target = "Lmezz/jei/library/startup/JeiStarter;verifyClientRecipes(Lnet/minecraft/class_310;)V"))
    private void jeirewired$verifyOnClientThread(JeiStarter starter, class_310 minecraft) {
        // verifyClientRecipes is routed onto the client thread even when start itself runs on the
        // worker.
        AsyncJeiStart.onClientThread(() -> verifyClientRecipes(minecraft));
    }
}
