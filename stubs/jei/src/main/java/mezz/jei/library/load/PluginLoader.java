package mezz.jei.library.load;

import java.util.List;

import mezz.jei.api.IModPlugin;

/**
 * Stand-in for JEI's PluginLoader: each registration phase sends every plugin one call.
 */
public final class PluginLoader {
    private PluginLoader() {
    }

    public static void registerSubtypes(List<IModPlugin> plugins) {
        // Plugins get null instead of JEI's registration object, and the empty-lambda phases below
        // call no plugin method, whereas JEI calls each phase's register method.
        PluginCaller.callOnPlugins("Registering item subtypes", plugins, p -> p.registerItemSubtypes(null));
    }

    public static void registerIngredients(List<IModPlugin> plugins) {
        PluginCaller.callOnPlugins("Registering ingredients", plugins, p -> {
        });
    }

    public static void registerModAliases(List<IModPlugin> plugins) {
        PluginCaller.callOnPlugins("Registering Mod Info", plugins, p -> {
        });
    }

    private static void createRecipeCategories(List<IModPlugin> plugins) {
        PluginCaller.callOnPlugins("Registering categories", plugins, p -> {
        });
    }

    public static void createGuiScreenHelper(List<IModPlugin> plugins) {
        PluginCaller.callOnPlugins("Registering gui handlers", plugins, p -> {
        });
    }

    public static void createRecipeTransferManager(List<IModPlugin> plugins) {
        PluginCaller.callOnPlugins("Registering recipes transfer handlers", plugins, p -> {
        });
    }

    public static void createRecipeManager(List<IModPlugin> plugins) {
        createRecipeCategories(plugins);
        PluginCaller.callOnPlugins("Registering recipes", plugins, p -> p.registerRecipes(null));
    }
}
