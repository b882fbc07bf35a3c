/*
 * Reroutes JeiStarter start and stop through AsyncJeiStart. If start is called neither on the
 * worker nor where method_18854 is true, it is re-queued with execute and the original call is
 * cancelled; otherwise AsyncJeiStart.begin may take the start over. Inside start, plugin phases go
 * through AsyncJeiStart.callOnPlugins, and verifyClientRecipes is wrapped by onClientThread. stop
 * is re-queued under the same check and first waits for any pending start. abandon runs the stop
 * callbacks after a background start error.
 */
package org.galderen.jeirewired.fabric12111.mixin;

import com.mojang.logging.LogUtils;

import java.util.List;
import java.util.function.Consumer;

import mezz.jei.api.IModPlugin;
import mezz.jei.library.startup.IStopCallback;
import mezz.jei.library.startup.JeiStarter;

import net.minecraft.class_310;

import org.galderen.jeirewired.fabric12111.shared.jeirewired.AsyncJeiStart;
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
    protected abstract void verifyClientRecipes(class_310 minecraft);

    @Unique
    private final AsyncJeiStart jeirewired$async = new AsyncJeiStart();

    /**
     * The callbacks are copied and the list is emptied before any of them runs, so this list
     * cannot run them a second time. Each failure is logged and the remaining callbacks still run.
     */
    @Override
    public void abandon() {
        List<IStopCallback> callbacks = List.copyOf(stopCallbacks);
        stopCallbacks.clear();
        for (IStopCallback callback : callbacks) {
            try {
                callback.onRuntimeStopped();
            } catch (LinkageError | RuntimeException error) {
                JEIREWIRED_LOGGER.warn(
                    "JEI cleanup callback failed after a background start error", error);
            }
        }
    }

    @Inject(method = "start", at = @At("HEAD"), cancellable = true)
    private void jeirewired$startOnWorker(CallbackInfo callback) {
        class_310 minecraft = class_310.method_1551();
        // The worker check keeps a start that is already running on the worker from being
        // re-queued.
        if (!AsyncJeiStart.onWorker() && !minecraft.method_18854()) {
            try {
                minecraft.execute(this::start);
            } catch (RuntimeException | LinkageError error) {
                JEIREWIRED_LOGGER.error("Could not move JEI start to the client thread", error);
            }
            callback.cancel();
            return;
        }
        // true means AsyncJeiStart has taken over the start, so JEI's body is skipped; false lets
        // it run here.
        if (jeirewired$async.begin(this)) {
            callback.cancel();
        }
    }

    @Inject(method = "stop", at = @At("HEAD"), cancellable = true)
    private void jeirewired$finishStartFirst(CallbackInfo callback) {
        class_310 minecraft = class_310.method_1551();
        if (!minecraft.method_18854()) {
            try {
                minecraft.execute(this::stop);
            } catch (RuntimeException | LinkageError error) {
                JEIREWIRED_LOGGER.error("Could not move JEI stop to the client thread", error);
            }
            callback.cancel();
            return;
        }
        // Waits for any pending start before JEI's stop body runs, so stopping cannot overlap a
        // start that is still loading.
        jeirewired$async.awaitPending();
    }

    @Redirect(method = "start", at = @At(value = "INVOKE", target = "Lmezz/jei/library/load/PluginCaller;callOnPlugins(Ljava/lang/String;Ljava/util/List;Ljava/util/function/Consumer;)V"))
    private static void jeirewired$pluginPhase(
        String title, List<IModPlugin> plugins, Consumer<IModPlugin> call
    ) {
        AsyncJeiStart.callOnPlugins(title, plugins, call);
    }

    @Redirect(method = "start", at = @At(value = "INVOKE", target = "Lmezz/jei/library/startup/JeiStarter;verifyClientRecipes(Lnet/minecraft/class_310;)V"))
    private void jeirewired$verifyOnClientThread(JeiStarter starter, class_310 minecraft) {
        AsyncJeiStart.onClientThread(() -> verifyClientRecipes(minecraft));
    }
}
