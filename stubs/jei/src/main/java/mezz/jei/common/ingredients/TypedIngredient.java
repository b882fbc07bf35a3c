package mezz.jei.common.ingredients;

import mezz.jei.api.ingredients.IIngredientHelper;
import mezz.jei.api.ingredients.IIngredientType;
import mezz.jei.api.ingredients.ITypedIngredient;

/**
 * Stand-in for JEI's typed ingredient.
 */
public class TypedIngredient<T> implements ITypedIngredient<T> {
    private final IIngredientType<T> type;
    private final T ingredient;

    public TypedIngredient(IIngredientType<T> type, T ingredient) {
        this.type = type;
        this.ingredient = ingredient;
    }

    /**
     * A typed ingredient, or null when the helper finds the ingredient invalid (an error instead
     * when errorOnInvalid is set).
     */
    /**
     * The form of JEI for 1.21.1: a typed ingredient, or null when the helper finds it invalid.
     */
    public static <T> ITypedIngredient<T> createAndFilterInvalid(IIngredientHelper<T> helper, IIngredientType<T> type, T ingredient, boolean normalize) {
        return ingredient == null || !helper.isValidIngredient(ingredient) ? null : new TypedIngredient<>(type, ingredient);
    }

    public static <T> ITypedIngredient<T> createAndFilterInvalid(IIngredientHelper<T> ingredientHelper, IIngredientType<T> ingredientType, T ingredient, boolean checkNbt, boolean errorOnInvalid) {
        if (ingredient == null || !ingredientHelper.isValidIngredient(ingredient)) {
            if (errorOnInvalid) {
                throw new IllegalArgumentException("Invalid ingredient: " + ingredient);
            }
            return null;
        }
        return new TypedIngredient<>(ingredientType, ingredient);
    }

    @Override
    public IIngredientType<T> getType() {
        return type;
    }

    @Override
    public T getIngredient() {
        return ingredient;
    }

    @Override
    public String toString() {
        return String.valueOf(ingredient);
    }
}
