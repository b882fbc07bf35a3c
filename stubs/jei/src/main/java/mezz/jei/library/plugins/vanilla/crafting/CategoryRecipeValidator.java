package mezz.jei.library.plugins.vanilla.crafting;

/**
 * Stand-in for JEI's CategoryRecipeValidator.
 */
public final class CategoryRecipeValidator<T> {
}
