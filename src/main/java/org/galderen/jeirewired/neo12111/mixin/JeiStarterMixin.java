/*
 * Reroutes JEI's start and stop so that plugin phases run through AsyncJeiStart while thread-bound
 * work stays on the client thread. A start or stop called off the client thread is re-queued with
 * Minecraft.execute, and the original call is cancelled. Start is also cancelled when
 * AsyncJeiStart.begin takes it over. Stop calls awaitPending before JEI's own stop body runs. If a
 * background start fails, abandon runs the registered stop callbacks.
 */
package org.galderen.jeirewired.neo12111.mixin;

import com.mojang.logging.LogUtils;

import java.util.List;
import java.util.function.Consumer;

import mezz.jei.api.IModPlugin;
import mezz.jei.library.startup.IStopCallback;
import mezz.jei.library.startup.JeiStarter;

import net.minecraft.client.Minecraft;

import org.galderen.jeirewired.neo12111.shared.jeirewired.AsyncJeiStart;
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

    @Override
    @Shadow
    public abstract void stop();

    @Override
    @Shadow
    public abstract void start();

    @Shadow
    protected abstract void verifyClientRecipes(Minecraft minecraft);

    /**
     * Each starter has its own AsyncJeiStart, so the begin and awaitPending calls from start and
     * stop work on the same instance.
     */
    @Unique
    private final AsyncJeiStart jeirewired$async = new AsyncJeiStart();

    @Override
    public void abandon() {
        // Clear the stop list first, then run every callback from a snapshot.
        List<IStopCallback> callbacks = List.copyOf(this.stopCallbacks);
        // Because the list is cleared before the loop, a re-entrant abandon finds it empty and
        // does not run the callbacks a second time.
        this.stopCallbacks.clear();
        for (IStopCallback callback : callbacks) {
            try {
                callback.onRuntimeStopped();
            } catch (LinkageError | RuntimeException e) {
                JEIREWIRED_LOGGER.warn("JEI cleanup callback failed after a background start error", e);
            }
        }
    }

    @Inject(method = "start", at = @At("HEAD"), cancellable = true)
    private void jeirewired$startOnWorker(CallbackInfo ci) {
        Minecraft minecraft = Minecraft.getInstance();
        // When neither on the worker nor on the client thread, start is posted to the client
        // thread, where the queued call passes through this handler again.
        if (!AsyncJeiStart.onWorker() && !minecraft.isSameThread()) {
            try {
                minecraft.execute(this::start);
            } catch (RuntimeException | LinkageError e) {
                JEIREWIRED_LOGGER.error("Could not move JEI start to the client thread", e);
            }
            // This cancels even if execute threw, so JEI's start body never runs on that foreign
            // thread.
            ci.cancel();
            return;
        }

        // When begin returns true, AsyncJeiStart has taken over this start and JEI's body is
        // skipped; when it returns false, the original start runs right here.
        if (jeirewired$async.begin(this)) {
            ci.cancel();
        }
    }

    @Inject(method = "stop", at = @At("HEAD"), cancellable = true)
    private void jeirewired$finishStartFirst(CallbackInfo ci) {
        Minecraft minecraft = Minecraft.getInstance();
        // Unlike start, there is no worker check, so a stop from any non-client thread, the worker
        // included, is re-posted.
        if (!minecraft.isSameThread()) {
            try {
                minecraft.execute(this::stop);
            } catch (RuntimeException | LinkageError e) {
                JEIREWIRED_LOGGER.error("Could not move JEI stop to the client thread", e);
            }
            ci.cancel();
            return;
        }

        // JEI's stop body still follows, because this path does not cancel.
        jeirewired$async.awaitPending();
    }

    /**
     * Every callOnPlugins call inside start goes to AsyncJeiStart.callOnPlugins with the same
     * title, plugin list and per-plugin action.
     */
    @Redirect(method = "start", at = @At(value = "INVOKE", target = "Lmezz/jei/library/load/PluginCaller;callOnPlugins(Ljava/lang/String;Ljava/util/List;Ljava/util/function/Consumer;)V"))
    private static void jeirewired$pluginPhase(String title, List<IModPlugin> plugins, Consumer<IModPlugin> call) {
        AsyncJeiStart.callOnPlugins(title, plugins, call);
    }

    /**
     * verifyClientRecipes is passed to AsyncJeiStart.onClientThread instead of being called
     * directly.
     */
    @Redirect(method = "start", at = @At(value = "INVOKE", target = "Lmezz/jei/library/startup/JeiStarter;verifyClientRecipes(Lnet/minecraft/client/Minecraft;)V"))
    private void jeirewired$verifyOnClientThread(JeiStarter starter, Minecraft minecraft) {
        AsyncJeiStart.onClientThread(() -> verifyClientRecipes(minecraft));
    }
}
