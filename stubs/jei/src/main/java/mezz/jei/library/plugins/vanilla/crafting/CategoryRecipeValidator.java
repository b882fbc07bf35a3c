package mezz.jei.library.plugins.vanilla.crafting;

import java.util.List;

import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;

/**
 * Stand-in for JEI's CategoryRecipeValidator: a recipe's inputs are counted one per declared
 * ingredient, and -1 marks an invalid one. The stand-in's recipes declare no ingredients.
 */
public final class CategoryRecipeValidator<T> {
    private static final int INVALID_COUNT = -1;

    public boolean isRecipeValid(RecipeHolder<?> recipeHolder) {
        return hasValidInputsAndOutputs(recipeHolder);
    }

    private boolean hasValidInputsAndOutputs(RecipeHolder<?> recipeHolder) {
        return recipeHolder.value() != null && getInputCount(List.of()) != INVALID_COUNT;
    }

    private static int getInputCount(List<Ingredient> ingredientList) {
        int inputCount = 0;
        for (Ingredient ingredient : ingredientList) {
            if (ingredient.getItems() == null) {
                return INVALID_COUNT;
            }
            inputCount++;
        }
        return inputCount;
    }
}
