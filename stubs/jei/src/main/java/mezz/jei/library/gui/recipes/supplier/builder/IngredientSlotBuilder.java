package mezz.jei.library.gui.recipes.supplier.builder;

import java.util.List;

import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.library.ingredients.DisplayIngredientAcceptor;

/**
 * Stand-in for JEI's builder of one recipe slot's ingredients.
 */
public class IngredientSlotBuilder {
    private final RecipeIngredientRole role;
    private final DisplayIngredientAcceptor ingredients;

    public IngredientSlotBuilder(RecipeIngredientRole role, DisplayIngredientAcceptor ingredients) {
        this.role = role;
        this.ingredients = ingredients;
    }

    public RecipeIngredientRole getRole() {
        return role;
    }

    public List<ITypedIngredient<?>> getAllIngredients() {
        return ingredients.getAllIngredients();
    }
}
