package mezz.jei.api.recipe.vanilla;

/**
 * Stand-in for JEI's grindstone recipe.
 */
public interface IJeiGrindstoneRecipe {
}
