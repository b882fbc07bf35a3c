package mezz.jei.library.focus;

import java.util.List;

import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.api.recipe.IFocus;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.runtime.IIngredientManager;

/**
 * Stand-in for JEI's focus, which is also a group of itself.
 */
public final class Focus<V> implements IFocus<V>, IFocusGroup {
    private final RecipeIngredientRole role;
    private final ITypedIngredient<V> value;

    public Focus(RecipeIngredientRole role, ITypedIngredient<V> value) {
        this.role = role;
        this.value = value;
    }

    @Override
    public ITypedIngredient<V> getTypedValue() {
        return value;
    }

    @Override
    public RecipeIngredientRole getRole() {
        return role;
    }

    @Override
    public boolean isEmpty() {
        return false;
    }

    @Override
    public List<IFocus<?>> getAllFocuses() {
        return List.of(this);
    }

    /**
     * Checks a focus made outside JEI; the stand-in accepts any focus with a value.
     */
    @SuppressWarnings("unchecked")
    public static <V> Focus<V> checkOne(IFocus<V> focus, IIngredientManager ingredientManager) {
        if (focus instanceof Focus<V> jeiFocus) {
            return jeiFocus;
        }
        return new Focus<>(focus.getRole(), focus.getTypedValue());
    }
}
