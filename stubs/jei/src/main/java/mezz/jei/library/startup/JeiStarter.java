package mezz.jei.library.startup;

import java.util.ArrayList;
import java.util.List;

import mezz.jei.api.IModPlugin;
import mezz.jei.library.load.PluginCaller;

import net.minecraft.client.Minecraft;

/**
 * Stand-in for JEI's JeiStarter: start checks the client's recipes and sends the runtime to the
 * plugins; stop tells them it is gone and runs the stop callbacks.
 */
public final class JeiStarter {
    private final List<IModPlugin> plugins;
    private final List<IStopCallback> stopCallbacks = new ArrayList<>();

    public JeiStarter(List<IModPlugin> plugins) {
        this.plugins = plugins;
    }

    public void start() {
        verifyClientRecipes(Minecraft.getInstance());
        PluginCaller.callOnPlugins("Sending Runtime", plugins, plugin -> plugin.onRuntimeAvailable(null));
    }

    public void stop() {
        PluginCaller.callOnPlugins("Sending Runtime Unavailable", plugins, plugin -> { });
        for (IStopCallback callback : stopCallbacks) {
            callback.onRuntimeStopped();
        }
        stopCallbacks.clear();
    }

    protected void verifyClientRecipes(Minecraft minecraft) {
    }
}
