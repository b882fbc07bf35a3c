package mezz.jei.api.ingredients;

import java.util.Optional;

/**
 * Stand-in for JEI's typed ingredient.
 */
public interface ITypedIngredient<T> {
    IIngredientType<T> getType();

    T getIngredient();

    default <V> Optional<V> getIngredient(IIngredientType<V> ingredientType) {
        return ingredientType.castIngredient(getIngredient());
    }

    @SuppressWarnings("unchecked")
    default <V> ITypedIngredient<V> cast(IIngredientType<V> ingredientType) {
        return getType().equals(ingredientType) ? (ITypedIngredient<V>) this : null;
    }

    default <B> B getBaseIngredient(IIngredientTypeWithSubtypes<B, T> ingredientType) {
        return ingredientType.getBase(getIngredient());
    }
}
