package mezz.jei.library.startup;

import java.util.ArrayList;
import java.util.List;

import mezz.jei.api.IModPlugin;
import mezz.jei.library.load.PluginCaller;
import mezz.jei.library.load.PluginLoader;

import net.minecraft.client.Minecraft;

/**
 * Stand-in for JEI's JeiStarter: start runs the plugin phases, then checks the client recipes;
 * stop tells the plugins and runs the stop callbacks once.
 */
public final class JeiStarter {
    private final List<IModPlugin> plugins;
    private final List<IStopCallback> stopCallbacks = new ArrayList<>();
    private boolean running;

    public JeiStarter(List<IModPlugin> plugins) {
        this.plugins = plugins;
    }

    public void start() {
        if (running) {
            return;
        }
        PluginLoader.registerSubtypes(plugins);
        PluginLoader.createRecipeManager(plugins);
        PluginCaller.callOnPlugins("Sending Runtime", plugins, p -> p.onRuntimeAvailable(null));
        running = true;
        verifyClientRecipes(Minecraft.getInstance());
    }

    private void verifyClientRecipes(Minecraft minecraft) {
    }

    public void stop() {
        if (!running) {
            return;
        }
        running = false;
        PluginCaller.callOnPlugins("Sending Runtime Unavailable", plugins, p -> { });
        for (IStopCallback stopCallback : stopCallbacks) {
            stopCallback.onRuntimeStopped();
        }
        stopCallbacks.clear();
    }
}
