package mezz.jei.library.plugins.vanilla.anvil;

/**
 * Stand-in for JEI's AnvilHelper.
 */
public final class AnvilHelper {
}
