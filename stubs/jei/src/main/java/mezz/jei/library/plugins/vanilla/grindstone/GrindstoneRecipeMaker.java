package mezz.jei.library.plugins.vanilla.grindstone;

/**
 * Stand-in for JEI's GrindstoneRecipeMaker.
 */
public final class GrindstoneRecipeMaker {
}
