package mezz.jei.library.ingredients;

import java.util.IdentityHashMap;
import java.util.Map;

import mezz.jei.api.ingredients.IIngredientHelper;
import mezz.jei.api.ingredients.IIngredientType;
import mezz.jei.api.runtime.IIngredientManager;

/**
 * Stand-in for JEI's ingredient manager: a helper per ingredient type.
 */
public class IngredientManager implements IIngredientManager {
    private final Map<IIngredientType<?>, IIngredientHelper<?>> helpers = new IdentityHashMap<>();

    public <V> IngredientManager register(IIngredientType<V> type, IIngredientHelper<V> helper) {
        helpers.put(type, helper);
        return this;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <V> IIngredientHelper<V> getIngredientHelper(IIngredientType<V> ingredientType) {
        IIngredientHelper<?> helper = helpers.get(ingredientType);
        if (helper == null) {
            throw new IllegalArgumentException("Unknown ingredient type: " + ingredientType);
        }
        return (IIngredientHelper<V>) helper;
    }
}
