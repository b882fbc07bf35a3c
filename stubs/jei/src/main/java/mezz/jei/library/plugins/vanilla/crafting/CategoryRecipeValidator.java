package mezz.jei.library.plugins.vanilla.crafting;

import java.util.List;
import java.util.function.Function;

import net.minecraft.world.item.crafting.Ingredient;

/**
 * Stand-in for JEI's CategoryRecipeValidator: a recipe is valid when it declares between one and
 * maxInputs inputs, read by the function it is given.
 */
public final class CategoryRecipeValidator<T> {
    private final Function<T, List<Ingredient>> inputs;
    private final int maxInputs;

    public CategoryRecipeValidator(Function<T, List<Ingredient>> inputs, int maxInputs) {
        this.inputs = inputs;
        this.maxInputs = maxInputs;
    }

    public boolean isRecipeValid(T recipe) {
        return hasValidInputsAndOutputs(recipe);
    }

    private boolean hasValidInputsAndOutputs(T recipe) {
        int inputCount = getInputCount(inputs.apply(recipe));
        return inputCount > 0 && inputCount <= maxInputs;
    }

    private static int getInputCount(List<Ingredient> ingredientList) {
        int inputCount = 0;
        for (Ingredient ingredient : ingredientList) {
            if (ingredient.m_43908_() == null) {
                return -1;
            }
            inputCount++;
        }
        return inputCount;
    }
}
