package mezz.jei.library.gui.recipes.supplier.builder;

import java.util.List;

import mezz.jei.api.gui.builder.IRecipeSlotBuilder;
import mezz.jei.api.ingredients.IIngredientType;
import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.library.ingredients.DisplayIngredientAcceptor;

import net.minecraft.class_1856;

/**
 * Stand-in for JEI's builder of one recipe slot's ingredients.
 */
public class IngredientSlotBuilder implements IRecipeSlotBuilder {
    private final RecipeIngredientRole role;
    private final DisplayIngredientAcceptor ingredients;

    public IngredientSlotBuilder(RecipeIngredientRole role, DisplayIngredientAcceptor ingredients) {
        this.role = role;
        this.ingredients = ingredients;
    }

    public RecipeIngredientRole getRole() {
        return role;
    }

    @Override
    public <I> IRecipeSlotBuilder addIngredients(IIngredientType<I> ingredientType, List<I> ingredients) {
        this.ingredients.addIngredients(ingredientType, ingredients);
        return this;
    }

    @Override
    public <I> IRecipeSlotBuilder addIngredient(IIngredientType<I> ingredientType, I ingredient) {
        this.ingredients.addIngredient(ingredientType, ingredient);
        return this;
    }

    @Override
    public IRecipeSlotBuilder addIngredients(class_1856 ingredient) {
        this.ingredients.addIngredients(ingredient);
        return this;
    }

    public List<ITypedIngredient<?>> getAllIngredients() {
        return ingredients.getAllIngredients();
    }
}
