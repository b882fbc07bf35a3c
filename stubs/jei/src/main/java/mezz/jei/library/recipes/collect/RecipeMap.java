package mezz.jei.library.recipes.collect;

import java.util.List;
import java.util.stream.Stream;

import mezz.jei.api.ingredients.IIngredientSupplier;
import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.runtime.IIngredientManager;

/**
 * Stand-in for JEI's RecipeMap, which links recipes, their types and ingredients for one role.
 * Only its members are kept: the stand-in stores nothing and answers empty.
 */
public class RecipeMap {
    private final IIngredientManager ingredientManager;
    private final RecipeIngredientRole role;

    public RecipeMap(IIngredientManager ingredientManager, RecipeIngredientRole role) {
        this.ingredientManager = ingredientManager;
        this.role = role;
    }

    public <T> Stream<RecipeType<?>> getRecipeTypes(ITypedIngredient<T> ingredient) {
        return Stream.of();
    }

    public <T> void addCatalystForCategory(RecipeType<?> recipeType, ITypedIngredient<T> ingredient) {
    }

    public <T> List<T> getRecipes(RecipeType<T> recipeType, ITypedIngredient<?> ingredient) {
        return List.of();
    }

    public <T> boolean isCatalystForRecipeCategory(RecipeType<T> recipeType, ITypedIngredient<?> ingredient) {
        return false;
    }

    public <T> void addRecipe(RecipeType<T> recipeType, T recipe, IIngredientSupplier ingredientSupplier) {
    }

    public void compact() {
    }
}
