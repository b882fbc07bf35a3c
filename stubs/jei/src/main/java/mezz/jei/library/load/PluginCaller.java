package mezz.jei.library.load;

import java.util.List;
import java.util.function.Consumer;

import mezz.jei.api.IModPlugin;

/**
 * Stand-in for JEI's plugin caller: runs one registration phase on every plugin. A plugin that
 * throws is reported and the others still run.
 */
public class PluginCaller {
    public static void callOnPlugins(String title, List<IModPlugin> plugins, Consumer<IModPlugin> func) {
        for (IModPlugin plugin : plugins) {
            try {
                func.accept(plugin);
            } catch (RuntimeException | LinkageError e) {
                System.err.println("Caught an error from mod plugin: " + plugin.getClass() + " " + plugin.getPluginUid() + " during " + title + ": " + e);
            }
        }
    }
}
