package mezz.jei.library.plugins.vanilla.crafting;

import java.util.List;

import net.minecraft.class_1856;

/**
 * Stand-in for JEI's CategoryRecipeValidator: a recipe is valid with at least one and at most
 * maxInputs inputs.
 */
public final class CategoryRecipeValidator<T> {
    private static final int INVALID_COUNT = -1;
    private final int maxInputs;

    public CategoryRecipeValidator(int maxInputs) {
        this.maxInputs = maxInputs;
    }

    public boolean isRecipeValid(List<class_1856> ingredients) {
        return hasValidInputsAndOutputs(ingredients);
    }

    private boolean hasValidInputsAndOutputs(List<class_1856> ingredients) {
        int inputCount = getInputCount(ingredients);
        return inputCount != INVALID_COUNT && inputCount <= maxInputs && (inputCount > 0 || maxInputs == 0);
    }

    private static int getInputCount(List<class_1856> ingredients) {
        int inputCount = 0;
        for (class_1856 ingredient : ingredients) {
            if (ingredient.method_8105() == null) {
                return INVALID_COUNT;
            }
            inputCount++;
        }
        return inputCount;
    }
}
