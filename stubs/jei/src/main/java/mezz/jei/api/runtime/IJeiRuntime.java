package mezz.jei.api.runtime;

import mezz.jei.api.recipe.IRecipeManager;

/**
 * Stand-in for JEI's runtime, with the parts the client smoke check uses.
 */
public interface IJeiRuntime {
    IRecipeManager getRecipeManager();

    IIngredientFilter getIngredientFilter();

    IRecipesGui getRecipesGui();

    IJeiHelpers getJeiHelpers();
}
