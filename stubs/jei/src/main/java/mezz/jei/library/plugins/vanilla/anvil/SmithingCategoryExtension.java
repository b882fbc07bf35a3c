package mezz.jei.library.plugins.vanilla.anvil;

/**
 * Stand-in for JEI's SmithingCategoryExtension.
 */
public abstract class SmithingCategoryExtension<R> {
}
