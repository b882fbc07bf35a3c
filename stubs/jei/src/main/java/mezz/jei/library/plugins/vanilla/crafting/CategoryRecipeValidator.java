package mezz.jei.library.plugins.vanilla.crafting;

import java.util.List;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;

/**
 * Stand-in for JEI's CategoryRecipeValidator: a recipe's declared inputs must be readable and
 * number at most maxInputs (the stand-in is handed the recipe's ingredient list).
 */
public final class CategoryRecipeValidator<T> {
    private static final int INVALID_COUNT = -1;
    private final int maxInputs;

    public CategoryRecipeValidator(int maxInputs) {
        this.maxInputs = maxInputs;
    }

    private boolean hasValidInputsAndOutputs(List<Ingredient> ingredients) {
        int inputCount = getInputCount(ingredients);
        return inputCount != INVALID_COUNT && inputCount <= maxInputs && (inputCount > 0 || maxInputs == 0);
    }

    private static int getInputCount(List<Ingredient> ingredientList) {
        int inputCount = 0;
        for (Ingredient ingredient : ingredientList) {
            ItemStack[] input = ingredient.getItems();
            if (input == null) {
                return INVALID_COUNT;
            }
            inputCount++;
        }
        return inputCount;
    }
}
