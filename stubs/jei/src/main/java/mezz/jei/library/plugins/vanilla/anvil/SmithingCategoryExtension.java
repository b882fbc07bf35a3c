package mezz.jei.library.plugins.vanilla.anvil;

import mezz.jei.api.gui.builder.IIngredientAcceptor;
import mezz.jei.common.platform.IPlatformRecipeHelper;
import mezz.jei.library.util.RecipeUtil;

import net.minecraft.class_1277;
import net.minecraft.class_8059;

/**
 * Stand-in for JEI's SmithingCategoryExtension: a smithing recipe's output is what it assembles.
 */
public abstract class SmithingCategoryExtension<R> {
    private final IPlatformRecipeHelper recipeHelper;

    protected SmithingCategoryExtension(IPlatformRecipeHelper recipeHelper) {
        this.recipeHelper = recipeHelper;
    }

    public <T extends IIngredientAcceptor<T>> void setOutput(class_8059 recipe, T ingredients) {
        ingredients.addItemStack(RecipeUtil.assembleResultItem(new class_1277(3), recipe));
    }
}
