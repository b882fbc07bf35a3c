package mezz.jei.api.runtime;

import java.util.List;

import mezz.jei.api.recipe.RecipeType;

/**
 * Stand-in for JEI's recipes screen API.
 */
public interface IRecipesGui {
    void showTypes(List<RecipeType<?>> recipeTypes);
}
