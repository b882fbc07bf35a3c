package mezz.jei.api.ingredients;

import java.util.Optional;

/**
 * Stand-in for JEI's ingredient type: the class of its ingredients.
 */
public interface IIngredientType<T> {
    Class<? extends T> getIngredientClass();

    default <V> Optional<T> castIngredient(V ingredient) {
        Class<? extends T> ingredientClass = getIngredientClass();
        return ingredientClass.isInstance(ingredient) ? Optional.of(ingredientClass.cast(ingredient)) : Optional.empty();
    }
}
