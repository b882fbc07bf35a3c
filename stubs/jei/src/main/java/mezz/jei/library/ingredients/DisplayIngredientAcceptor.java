package mezz.jei.library.ingredients;

import it.unimi.dsi.fastutil.ints.IntArraySet;
import it.unimi.dsi.fastutil.ints.IntSet;

import java.util.ArrayList;
import java.util.List;

import mezz.jei.api.constants.VanillaTypes;
import mezz.jei.api.gui.builder.IIngredientAcceptor;
import mezz.jei.api.ingredients.IIngredientType;
import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.api.recipe.IFocus;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.runtime.IIngredientManager;
import mezz.jei.common.ingredients.TypedIngredient;

import net.minecraft.class_1856;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;

/**
 * Stand-in for JEI's acceptor of the ingredients a recipe slot displays.
 */
public class DisplayIngredientAcceptor implements IIngredientAcceptor<DisplayIngredientAcceptor> {
    private final IIngredientManager ingredientManager;
    private final List<ITypedIngredient<?>> ingredients = new ArrayList<>();

    public DisplayIngredientAcceptor(IIngredientManager ingredientManager) {
        this.ingredientManager = ingredientManager;
    }

    @Override
    public <I> DisplayIngredientAcceptor addIngredients(IIngredientType<I> ingredientType, List<I> ingredients) {
        for (I ingredient : ingredients) {
            addIngredient(ingredientType, ingredient);
        }
        return this;
    }

    @Override
    public <I> DisplayIngredientAcceptor addIngredient(IIngredientType<I> ingredientType, I ingredient) {
        // Wraps each value as given, without the validity check JEI makes through the ingredient
        // manager.
        addIngredient(new TypedIngredient<>(ingredientType, ingredient));
        return this;
    }

    public DisplayIngredientAcceptor addIngredients(Ingredient ingredient) {
        return addIngredients((class_1856) ingredient);
    }

    @SuppressWarnings("unchecked")
    public DisplayIngredientAcceptor addIngredients(class_1856 ingredient) {
        for (ItemStack stack : ingredient.method_8105()) {
            addIngredient(VanillaTypes.ITEM_STACK, stack);
        }
        return this;
    }

    private void addIngredient(ITypedIngredient<?> typedIngredient) {
        ingredients.add(typedIngredient);
    }

    /**
     * The indexes of the ingredients equal to a focus of the given role.
     */
    public IntSet getMatches(IFocusGroup focusGroup, RecipeIngredientRole role) {
        IntSet matches = new IntArraySet();
        for (IFocus<?> focus : focusGroup.getAllFocuses()) {
            if (focus.getRole() == role) {
                for (int i = 0; i < ingredients.size(); i++) {
                    // Values are compared with equals, and an ItemStack does not override it, so a
                    // stack matches only the very same focus object; JEI compares ingredient uids
                    // instead.
                    if (ingredients.get(i).getIngredient().equals(focus.getTypedValue().getIngredient())) {
                        matches.add(i);
                    }
                }
            }
        }
        return matches;
    }

    public List<ITypedIngredient<?>> getAllIngredients() {
        return List.copyOf(ingredients);
    }
}
