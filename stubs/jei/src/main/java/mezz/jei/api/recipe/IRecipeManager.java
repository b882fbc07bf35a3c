package mezz.jei.api.recipe;

/**
 * Stand-in for JEI's recipe manager.
 */
public interface IRecipeManager {
    <R> IRecipeLookup<R> createRecipeLookup(RecipeType<R> recipeType);
}
