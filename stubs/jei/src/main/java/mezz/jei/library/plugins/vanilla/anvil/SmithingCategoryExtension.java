package mezz.jei.library.plugins.vanilla.anvil;

import mezz.jei.api.gui.builder.IIngredientAcceptor;

import net.minecraft.world.item.crafting.SmithingRecipe;

/**
 * Stand-in for JEI's SmithingCategoryExtension: the output slot of a smithing recipe (the
 * stand-in shows none).
 */
public abstract class SmithingCategoryExtension<R extends SmithingRecipe> {
    public <T extends IIngredientAcceptor<T>> void setOutput(R recipe, T ingredientAcceptor) {
    }
}
