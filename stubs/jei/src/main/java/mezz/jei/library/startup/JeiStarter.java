package mezz.jei.library.startup;

import java.util.ArrayList;
import java.util.List;

import mezz.jei.api.IModPlugin;
import mezz.jei.library.load.PluginCaller;

import net.minecraft.client.Minecraft;

/**
 * Stand-in for JEI's JeiStarter: start sends the runtime to the plugins, then verifies the
 * client's recipes; stop tells the plugins and runs the stop callbacks once.
 */
public final class JeiStarter {
    private final List<IModPlugin> plugins = new ArrayList<>();
    private final List<IStopCallback> stopCallbacks = new ArrayList<>();

    public void start() {
        PluginCaller.callOnPlugins("Sending Runtime", plugins, plugin -> {
        });
        verifyClientRecipes(Minecraft.getInstance());
    }

    public void stop() {
        PluginCaller.callOnPlugins("Sending Runtime Unavailable", plugins, plugin -> {
        });
        for (IStopCallback stopCallback : stopCallbacks) {
            stopCallback.onRuntimeStopped();
        }
        stopCallbacks.clear();
    }

    private void verifyClientRecipes(Minecraft minecraft) {
    }
}
