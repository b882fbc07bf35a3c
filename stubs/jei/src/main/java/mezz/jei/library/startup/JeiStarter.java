package mezz.jei.library.startup;

import java.util.ArrayList;
import java.util.List;

import mezz.jei.api.IModPlugin;
import mezz.jei.library.load.PluginCaller;

import net.minecraft.client.Minecraft;

/**
 * Stand-in for JEI's JeiStarter: start verifies the client recipes and sends the plugins their
 * runtime; stop runs and drops the stop callbacks.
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
        List<IStopCallback> callbacks = List.copyOf(stopCallbacks);
        stopCallbacks.clear();
        callbacks.forEach(IStopCallback::onRuntimeStopped);
    }

    private void verifyClientRecipes(Minecraft minecraft) {
    }
}
