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

    public static <T> ITypedIngredient<T> createAndFilterInvalid(IIngredientHelper<T> helper, IIngredientType<T> type, T ingredient, boolean normalize) {
        return ingredient == null || !helper.isValidIngredient(ingredient) ? null : new TypedIngredient<>(type, ingredient);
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
