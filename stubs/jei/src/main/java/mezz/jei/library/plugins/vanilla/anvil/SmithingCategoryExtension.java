package mezz.jei.library.plugins.vanilla.anvil;

import mezz.jei.api.gui.builder.IIngredientAcceptor;
import mezz.jei.common.platform.IPlatformRecipeHelper;
import mezz.jei.library.util.RecipeUtil;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.SmithingRecipe;

/**
 * Stand-in for JEI's SmithingCategoryExtension: one output per template and base, with the first
 * addition.
 */
public abstract class SmithingCategoryExtension<R extends SmithingRecipe> {
    private final IPlatformRecipeHelper recipeHelper;

    protected SmithingCategoryExtension(IPlatformRecipeHelper recipeHelper) {
        this.recipeHelper = recipeHelper;
    }

    public <T extends IIngredientAcceptor<T>> void setOutput(R recipe, T ingredientAcceptor) {
        ItemStack[] additions = recipeHelper.getAddition(recipe).m_43908_();
        if (additions.length == 0) {
            return;
        }
        for (ItemStack template : recipeHelper.getTemplate(recipe).m_43908_()) {
            for (ItemStack base : recipeHelper.getBase(recipe).m_43908_()) {
                SimpleContainer input = new SimpleContainer(3);
                input.m_6836_(0, template);
                input.m_6836_(1, base);
                input.m_6836_(2, additions[0]);
                ingredientAcceptor.addItemStack(RecipeUtil.assembleResultItem(input, recipe));
            }
        }
    }
}
