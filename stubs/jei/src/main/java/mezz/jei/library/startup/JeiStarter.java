package mezz.jei.library.startup;

import java.util.ArrayList;
import java.util.List;

import mezz.jei.api.IModPlugin;
import mezz.jei.library.load.PluginCaller;

import net.minecraft.class_310;
import net.minecraft.client.Minecraft;

/**
 * Stand-in for JEI's JeiStarter: start checks the client's recipes and sends the plugins their
 * runtime; stop tells them it is gone and runs the stop callbacks.
 */
public final class JeiStarter {
    private final List<IModPlugin> plugins;
    private final List<IStopCallback> stopCallbacks = new ArrayList<>();

    public JeiStarter(List<IModPlugin> plugins) {
        this.plugins = plugins;
    }

    public void start() {
        verifyClientRecipes(Minecraft.m_91087_());
        PluginCaller.callOnPlugins("Sending Runtime", plugins, p -> p.onRuntimeAvailable(null));
    }

    public void stop() {
        PluginCaller.callOnPlugins("Sending Runtime Unavailable", plugins, p -> {
        });
        stopCallbacks.forEach(IStopCallback::onRuntimeStopped);
        stopCallbacks.clear();
    }

    private void verifyClientRecipes(class_310 client) {
        verifyClientRecipes((Minecraft) client);
    }

    /**
     * The stand-in has no recipes of its own to check.
     */
    private void verifyClientRecipes(Minecraft minecraft) {
    }
}
