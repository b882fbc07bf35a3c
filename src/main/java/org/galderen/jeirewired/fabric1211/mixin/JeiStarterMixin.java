/*
 * Mixin on JEI's JeiStarter that moves startup under AsyncJeiStart. A start call is re-posted to
 * the client thread unless it is already there or on the worker, and AsyncJeiStart.begin may then
 * take it over. Inside start, plugin phases go through AsyncJeiStart and client recipe
 * verification is forced onto the client thread. stop waits for a pending start, and abandon runs
 * the registered stop callbacks.
 */
package org.galderen.jeirewired.fabric1211.mixin;

import com.mojang.logging.LogUtils;

import java.util.List;
import java.util.function.Consumer;

import mezz.jei.api.IModPlugin;
import mezz.jei.library.startup.IStopCallback;
import mezz.jei.library.startup.JeiStarter;

import net.minecraft.class_310;

import org.galderen.jeirewired.fabric1211.shared.jeirewired.AsyncJeiStart;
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

    @Shadow @Final
    private List<IStopCallback> stopCallbacks;

    /**
     * Per-starter coordinator. start hands itself to it, and stop waits on it.
     */
    @Unique
    private final AsyncJeiStart jeirewired$async = new AsyncJeiStart();

    @Override
    @Shadow
    public abstract void start();

    @Override
    @Shadow
    public abstract void stop();

    @Shadow
    protected abstract void verifyClientRecipes(final class_310 client);

    /**
     * Copies the callback list and then clears it, so each callback runs once even if the list
     * changes. A failing callback is logged and the remaining callbacks still run.
     */
    @Override
    public void abandon() {
        final var callbacks = List.copyOf(this.stopCallbacks);
        this.stopCallbacks.clear();
        for (final IStopCallback callback : callbacks) {
            try {
                callback.onRuntimeStopped();
            } catch (final LinkageError | RuntimeException error) {
                JEIREWIRED_LOGGER.warn("JEI cleanup callback failed after a background start error", error);
            }
        }
    }

    /**
     * Off both threads, start is re-posted to the client and this call is cancelled, even if
     * posting throws. On a permitted thread, begin returning true means it took over and JEI's own
     * start is skipped.
     */
    @Inject(method = "start", at = @At("HEAD"), cancellable = true)
    private void jeirewired$startOnWorker(final CallbackInfo callback) {
        final var client = class_310.method_1551();
        final boolean clientThread = AsyncJeiStart.onWorker() || client.method_18854();
        if (!clientThread) {
            try {
                client.execute(this::start);
            } catch (final RuntimeException | LinkageError error) {
                JEIREWIRED_LOGGER.error("Could not move JEI start to the client thread", error);
            }
            callback.cancel();
            return;
        }
        if (this.jeirewired$async.begin(this)) {
            callback.cancel();
        }
    }

    /**
     * On the client thread, any pending start finishes before JEI's stop runs. On any other
     * thread, stop is re-posted to the client and this call is cancelled.
     */
    @Inject(method = "stop", at = @At("HEAD"), cancellable = true)
    private void jeirewired$finishStartFirst(final CallbackInfo callback) {
        final var client = class_310.method_1551();
        if (client.method_18854()) {
            this.jeirewired$async.awaitPending();
            return;
        }
        try {
            client.execute(this::stop);
        } catch (final RuntimeException | LinkageError error) {
            JEIREWIRED_LOGGER.error("Could not move JEI stop to the client thread", error);
        }
        callback.cancel();
    }

    /**
     * Each callOnPlugins phase inside start receives the same title, plugin list and per-plugin
     * action.
     */
    @Redirect(method = "start", at = @At(value = "INVOKE", target = "Lmezz/jei/library/load/PluginCaller;callOnPlugins(Ljava/lang/String;Ljava/util/List;Ljava/util/function/Consumer;)V"))
    private static void jeirewired$pluginPhase(
            final String title,
            final List<IModPlugin> plugins,
            final Consumer<IModPlugin> call
    ) {
        AsyncJeiStart.callOnPlugins(title, plugins, call);
    }

    /**
     * verifyClientRecipes is wrapped so that it runs through AsyncJeiStart.onClientThread.
     */
    @Redirect(method = "start", at = @At(value = "INVOKE", target = "Lmezz/jei/library/startup/JeiStarter;verifyClientRecipes(Lnet/minecraft/class_310;)V"))
    private void jeirewired$verifyOnClientThread(final JeiStarter starter, final class_310 client) {
        AsyncJeiStart.onClientThread(() -> this.verifyClientRecipes(client));
    }
}
