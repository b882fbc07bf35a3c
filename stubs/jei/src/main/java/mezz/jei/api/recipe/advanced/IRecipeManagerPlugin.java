package mezz.jei.api.recipe.advanced;

/**
 * Stand-in for JEI's recipe manager plugin.
 */
public interface IRecipeManagerPlugin {
}
