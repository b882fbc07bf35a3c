package mezz.jei.library.startup;

import java.util.ArrayList;
import java.util.List;

import mezz.jei.api.IModPlugin;
import mezz.jei.common.Internal;
import mezz.jei.library.load.PluginCaller;

import net.minecraft.class_310;

/**
 * Stand-in for JEI's JeiStarter: start checks the client's recipes and runs the runtime phases on
 * every plugin; stop runs the stop callbacks and tells the plugins the runtime is gone.
 */
public final class JeiStarter {
    private final List<IModPlugin> plugins;
    private final List<IStopCallback> stopCallbacks = new ArrayList<>();

    public JeiStarter(List<IModPlugin> plugins) {
        this.plugins = plugins;
    }

    public void start() {
        verifyClientRecipes(class_310.method_1551());
        PluginCaller.callOnPlugins("Registering Runtime", plugins, plugin -> {
        });
        PluginCaller.callOnPlugins("Sending Runtime", plugins, plugin -> plugin.onRuntimeAvailable(null));
    }

    public void stop() {
        stopCallbacks.forEach(IStopCallback::onRuntimeStopped);
        stopCallbacks.clear();
        PluginCaller.callOnPlugins("Sending Runtime Unavailable", plugins, plugin -> {
        });
    }

    private void verifyClientRecipes(class_310 minecraft) {
        if (!Internal.hasClientRecipes()) {
            throw new IllegalStateException("The client has no recipes");
        }
    }
}
