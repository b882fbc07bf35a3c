package mezz.jei.library.plugins.vanilla.anvil;

import mezz.jei.api.gui.builder.IIngredientAcceptor;
import mezz.jei.library.util.RecipeUtil;

import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeInput;

/**
 * Stand-in for JEI's SmithingCategoryExtension: the output shown for a smithing recipe is the
 * recipe assembled from its input (the stand-in is handed the input instead of building it from
 * the recipe's parts).
 */
public abstract class SmithingCategoryExtension<R> {
    public <I extends RecipeInput, T extends IIngredientAcceptor<T>> void setOutput(Recipe<I> recipe, I recipeInput, T ingredientAcceptor) {
        ingredientAcceptor.addItemStack(RecipeUtil.assembleResultItem(recipeInput, recipe));
    }
}
