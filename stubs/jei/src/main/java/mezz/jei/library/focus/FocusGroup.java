package mezz.jei.library.focus;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import mezz.jei.api.recipe.IFocus;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.runtime.IIngredientManager;

/**
 * Stand-in for JEI's focus group.
 */
public class FocusGroup implements IFocusGroup {
    public static final FocusGroup EMPTY = new FocusGroup(List.of());

    private final List<Focus<?>> focuses;

    private FocusGroup(List<Focus<?>> focuses) {
        this.focuses = focuses;
    }

    public static IFocusGroup create(Collection<? extends IFocus<?>> focuses, IIngredientManager ingredientManager) {
        List<Focus<?>> checked = new ArrayList<>();
        for (IFocus<?> focus : focuses) {
            checked.add(Focus.checkOne(focus, ingredientManager));
        }
        return checked.isEmpty() ? EMPTY : new FocusGroup(checked);
    }

    @Override
    public boolean isEmpty() {
        return focuses.isEmpty();
    }

    @Override
    public List<IFocus<?>> getAllFocuses() {
        return List.copyOf(focuses);
    }
}
