/*
 * Runs JEI startup through AsyncJeiStart. start and stop are moved to the client thread when
 * called elsewhere, and start may be taken over by the async runner. Plugin phases are routed
 * through AsyncJeiStart.callOnPlugins, and client recipe verification is wrapped in
 * AsyncJeiStart.onClientThread. stop first waits for any pending start, and abandon runs the stop
 * callbacks after a failed background start.
 */
package org.galderen.jeirewired.fabric263.mixin;

import com.mojang.logging.LogUtils;

import java.util.List;
import java.util.function.Consumer;

import mezz.jei.api.IModPlugin;
import mezz.jei.library.startup.IStopCallback;
import mezz.jei.library.startup.JeiStarter;

import net.minecraft.client.Minecraft;

import org.galderen.jeirewired.fabric263.shared.jeirewired.AsyncJeiStart;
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

    @Shadow public abstract void start();

    @Shadow public abstract void stop();

    @Shadow @Final private List<IStopCallback> stopCallbacks;

    @Unique private final AsyncJeiStart jeirewired$async = new AsyncJeiStart();

    /**
     * Snapshots and then clears the callback list, so each registered callback runs once and the
     * list is not read while callbacks run. A failing callback is logged and the rest still run.
     */
    @Override
    public void abandon() {
        final List<IStopCallback> callbacks = List.copyOf(stopCallbacks);
        stopCallbacks.clear();
        for (final IStopCallback callback : callbacks) {
            try {
                callback.onRuntimeStopped();
            } catch (final LinkageError | RuntimeException error) {
                JEIREWIRED_LOGGER.warn("JEI cleanup callback failed after a background start error", error);
            }
        }
    }

    /**
     * A call made off both the worker and the client thread is re-queued on the client thread and
     * cancelled here, even if queuing fails. Otherwise JEI's own start body is skipped when
     * AsyncJeiStart.begin returns true, and runs normally when it returns false.
     */
    @Inject(method = "start", at = @At("HEAD"), cancellable = true, remap = false)
    private void jeirewired$startOnWorker(final CallbackInfo callback) {
        final var minecraft = Minecraft.getInstance();
        if (!AsyncJeiStart.onWorker() && !minecraft.isSameThread()) {
            try {
                minecraft.execute(this::start);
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
     * stop is always moved to the client thread. There it waits for a pending async start before
     * JEI's own stop body runs.
     */
    @Inject(method = "stop", at = @At("HEAD"), cancellable = true, remap = false)
    private void jeirewired$finishStartFirst(final CallbackInfo callback) {
        final var minecraft = Minecraft.getInstance();
        if (!minecraft.isSameThread()) {
            try {
                minecraft.execute(this::stop);
            } catch (final RuntimeException | LinkageError error) {
                JEIREWIRED_LOGGER.error("Could not move JEI stop to the client thread", error);
            }
            callback.cancel();
            return;
        }
        this.jeirewired$async.awaitPending();
    }

    /**
     * Each plugin phase that start runs goes through AsyncJeiStart.callOnPlugins with the same
     * title, plugin list and callback.
     */
    @Redirect(method = "start", at = @At(value = "INVOKE", target = "Lmezz/jei/library/load/PluginCaller;callOnPlugins(Ljava/lang/String;Ljava/util/List;Ljava/util/function/Consumer;)V"), remap = false)
    private static void jeirewired$pluginPhase(
            final String title,
            final List<IModPlugin> plugins,
            final Consumer<IModPlugin> call
    ) {
        AsyncJeiStart.callOnPlugins(title, plugins, call);
    }

    /**
     * Recipe verification is handed to AsyncJeiStart.onClientThread instead of being called
     * directly.
     */
    @Redirect(method = "start", at = @At(value = "INVOKE", target = "Lmezz/jei/library/startup/JeiStarter;verifyClientRecipes(Lnet/minecraft/client/Minecraft;)V"), remap = false)
    private void jeirewired$verifyOnClientThread(
            final JeiStarter starter,
            final Minecraft minecraft
    ) {
        AsyncJeiStart.onClientThread(() -> verifyClientRecipes(minecraft));
    }

    @Shadow protected abstract void verifyClientRecipes(Minecraft minecraft);

}
