package mezz.jei.library.recipes;

/**
 * Stand-in for JEI's PluginManager.
 */
public class PluginManager {
}
