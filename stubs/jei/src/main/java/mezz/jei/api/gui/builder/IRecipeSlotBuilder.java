package mezz.jei.api.gui.builder;

import net.minecraft.class_1856;

/**
 * Stand-in for JEI's recipe slot builder: an ingredient acceptor that also takes a Minecraft
 * ingredient.
 */
public interface IRecipeSlotBuilder extends IIngredientAcceptor<IRecipeSlotBuilder> {
    IRecipeSlotBuilder addIngredients(class_1856 ingredient);
}
