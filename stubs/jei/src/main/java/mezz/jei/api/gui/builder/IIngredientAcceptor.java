package mezz.jei.api.gui.builder;

import java.util.List;

import mezz.jei.api.constants.VanillaTypes;
import mezz.jei.api.ingredients.IIngredientType;

import net.minecraft.class_1799;

/**
 * Stand-in for JEI's ingredient acceptor of a recipe slot.
 */
public interface IIngredientAcceptor<THIS extends IIngredientAcceptor<THIS>> {
    <I> THIS addIngredients(IIngredientType<I> ingredientType, List<I> ingredients);

    <I> THIS addIngredient(IIngredientType<I> ingredientType, I ingredient);

    @SuppressWarnings("unchecked")
    default THIS addItemStack(class_1799 itemStack) {
        return (THIS) addIngredient(VanillaTypes.ITEM_STACK, itemStack);
    }
}
