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
     * The typed ingredient, or null when the helper finds the value invalid (or, when it may
     * check, absent from the server).
     */
    public static <T> ITypedIngredient<T> createAndFilterInvalid(IIngredientHelper<T> ingredientHelper, IIngredientType<T> ingredientType, T ingredient,
                                                                 boolean gotAuthoritativeInput, boolean safeToCheckIfInvalid) {
        if (ingredient == null || !ingredientHelper.isValidIngredient(ingredient)
                || safeToCheckIfInvalid && !ingredientHelper.isIngredientOnServer(ingredient)) {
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
