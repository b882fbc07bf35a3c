package mezz.jei.library.load;

import java.util.List;

import mezz.jei.api.IModPlugin;

/**
 * Stand-in for JEI's PluginLoader: each registration phase runs on every plugin through
 * PluginCaller (the stand-in's registrations hold nothing).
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

    public static void registerModAliases(List<IModPlugin> plugins) {
        PluginCaller.callOnPlugins("Registering Mod Info", plugins, plugin -> { });
    }

    public static void createRecipeCategories(List<IModPlugin> plugins) {
        PluginCaller.callOnPlugins("Registering categories", plugins, plugin -> { });
    }

    public static void createGuiScreenHelper(List<IModPlugin> plugins) {
        PluginCaller.callOnPlugins("Registering gui handlers", plugins, plugin -> { });
    }

    public static void createRecipeTransferManager(List<IModPlugin> plugins) {
        PluginCaller.callOnPlugins("Registering recipes transfer handlers", plugins, plugin -> { });
    }

    public static void createRecipeManager(List<IModPlugin> plugins) {
        PluginCaller.callOnPlugins("Registering recipes", plugins, plugin -> plugin.registerRecipes(null));
    }
}
