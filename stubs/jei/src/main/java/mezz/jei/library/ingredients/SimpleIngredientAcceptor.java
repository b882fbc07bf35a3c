package mezz.jei.library.ingredients;

import java.util.ArrayList;
import java.util.List;

import mezz.jei.api.gui.builder.IIngredientAcceptor;
import mezz.jei.api.ingredients.IIngredientType;
import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.api.runtime.IIngredientManager;
import mezz.jei.common.ingredients.TypedIngredient;

/**
 * Stand-in for JEI's plain ingredient acceptor: the typed ingredients in the order added.
 */
public class SimpleIngredientAcceptor implements IIngredientAcceptor<SimpleIngredientAcceptor> {
    private final IIngredientManager ingredientManager;
    private final List<ITypedIngredient<?>> ingredients = new ArrayList<>();

    public SimpleIngredientAcceptor(IIngredientManager ingredientManager) {
        this.ingredientManager = ingredientManager;
    }

    @Override
    public <I> SimpleIngredientAcceptor addIngredients(IIngredientType<I> ingredientType, List<I> ingredients) {
        for (I ingredient : ingredients) {
            addIngredient(ingredientType, ingredient);
        }
        return this;
    }

    @Override
    public <I> SimpleIngredientAcceptor addIngredient(IIngredientType<I> ingredientType, I ingredient) {
        // Wraps every value as given, empty or invalid ones included; JEI checks each through the
        // ingredient manager and skips those it rejects.
        ingredients.add(new TypedIngredient<>(ingredientType, ingredient));
        return this;
    }

    public List<ITypedIngredient<?>> getIngredients() {
        return List.copyOf(ingredients);
    }
}
