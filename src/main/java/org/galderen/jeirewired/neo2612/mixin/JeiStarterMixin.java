/*
 * Hooks JEI's start and stop so that startup can be driven by AsyncJeiStart while both entry
 * points stay on Minecraft's client thread. A start call from any other thread is re-posted to the
 * client thread. On the client thread or the worker, AsyncJeiStart.begin decides whether the
 * original body is skipped. Stop waits on the shared AsyncJeiStart before JEI's own stop runs.
 * Inside start, plugin phases go through AsyncJeiStart.callOnPlugins and recipe verification
 * through AsyncJeiStart.onClientThread. abandon runs and drops JEI's registered stop callbacks
 * after a background start error.
 */
package org.galderen.jeirewired.neo2612.mixin;

import com.mojang.logging.LogUtils;

import java.util.List;
import java.util.function.Consumer;

import mezz.jei.api.IModPlugin;
import mezz.jei.library.startup.IStopCallback;
import mezz.jei.library.startup.JeiStarter;

import net.minecraft.client.Minecraft;

import org.galderen.jeirewired.neo2612.shared.jeirewired.AsyncJeiStart;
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

    /**
     * Each JeiStarter gets its own instance, and begin in start and awaitPending in stop both use
     * it, so they see the same start state.
     */
    @Unique
    private final AsyncJeiStart jeirewired$async = new AsyncJeiStart();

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

    @Override
    public void abandon() {
        // The list is copied and the live list cleared before any callback runs, so a callback
        // that touches stopCallbacks cannot disturb this loop and a second abandon finds nothing
        // to run.
        List<IStopCallback> callbacks = List.copyOf(this.stopCallbacks);
        this.stopCallbacks.clear();
        for (IStopCallback callback : callbacks) {
            // Each callback is guarded separately, so one failure is logged and the rest still
            // run.
            try {
                callback.onRuntimeStopped();
            } catch (LinkageError | RuntimeException e) {
                JEIREWIRED_LOGGER.warn("JEI cleanup callback failed after a background start error", e);
            }
        }
    }

    @Inject(method = "start", at = @At("HEAD"), cancellable = true)
    private void jeirewired$startOnWorker(final CallbackInfo ci) {
        final Minecraft minecraft = Minecraft.getInstance();
        // On the worker or the client thread, begin may take over the start. If it returns false,
        // the original body runs here.
        if (AsyncJeiStart.onWorker() || minecraft.isSameThread()) {
            if (this.jeirewired$async.begin(this)) {
                ci.cancel();
            }
            return;
        }

        try {
            // Any other thread re-posts start to the client thread, where this hook runs again and
            // takes the branch above.
            minecraft.execute(this::start);
        } catch (RuntimeException | LinkageError e) {
            JEIREWIRED_LOGGER.error("Could not move JEI start to the client thread", e);
        }
        // The call on this thread is cancelled even if scheduling failed, so JEI's start body
        // never runs on it.
        ci.cancel();
    }

    @Inject(method = "stop", at = @At("HEAD"), cancellable = true)
    private void jeirewired$finishStartFirst(final CallbackInfo ci) {
        final Minecraft minecraft = Minecraft.getInstance();
        if (!minecraft.isSameThread()) {
            try {
                minecraft.execute(this::stop);
            } catch (RuntimeException | LinkageError e) {
                JEIREWIRED_LOGGER.error("Could not move JEI stop to the client thread", e);
            }
            ci.cancel();
            return;
        }
        // awaitPending is called before falling through to JEI's stop body, so stop follows any
        // start still pending in the shared AsyncJeiStart.
        this.jeirewired$async.awaitPending();
    }

    /**
     * Only the callOnPlugins calls made directly inside start are routed here. PluginLoaderMixin
     * covers the calls inside the loader.
     */
    @Redirect(method = "start", at = @At(value = "INVOKE", target = "Lmezz/jei/library/load/PluginCaller;callOnPlugins(Ljava/lang/String;Ljava/util/List;Ljava/util/function/Consumer;)V"))
    private static void jeirewired$pluginPhase(final String title, final List<IModPlugin> plugins, final Consumer<IModPlugin> call) {
        AsyncJeiStart.callOnPlugins(title, plugins, call);
    }

    /**
     * verifyClientRecipes is handed to AsyncJeiStart.onClientThread instead of being called
     * directly, because start may be running on the worker.
     */
    @Redirect(method = "start", at = @At(value = "INVOKE", target = "Lmezz/jei/library/startup/JeiStarter;verifyClientRecipes(Lnet/minecraft/client/Minecraft;)V"))
    private void jeirewired$verifyOnClientThread(final JeiStarter starter, final Minecraft minecraft) {
        AsyncJeiStart.onClientThread(() -> this.verifyClientRecipes(minecraft));
    }
}
