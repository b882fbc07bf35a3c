package mezz.jei.library.load;

/**
 * Stand-in for JEI's PluginLoader.
 */
public final class PluginLoader {
}
