package mezz.jei.library.load;

import java.util.List;

import mezz.jei.api.IModPlugin;

/**
 * Stand-in for JEI's PluginLoader: its registration steps, each sending the plugins one or more
 * named phases (parameters reduced to the plugin list).
 */
public final class PluginLoader {
    private PluginLoader() {
    }

    public static void registerSubtypes(List<IModPlugin> plugins) {
        PluginCaller.callOnPlugins("Registering item subtypes", plugins, plugin -> plugin.registerItemSubtypes(null));
    }

    public static void registerIngredients(List<IModPlugin> plugins) {
        PluginCaller.callOnPlugins("Registering ingredients", plugins, plugin -> { });
    }

    public static void createRecipeManager(List<IModPlugin> plugins) {
        PluginCaller.callOnPlugins("Registering recipes", plugins, plugin -> plugin.registerRecipes(null));
    }
}
