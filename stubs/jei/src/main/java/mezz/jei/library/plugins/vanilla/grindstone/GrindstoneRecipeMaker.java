package mezz.jei.library.plugins.vanilla.grindstone;

import java.util.List;
import java.util.stream.Stream;

import mezz.jei.api.recipe.vanilla.IJeiGrindstoneRecipe;
import mezz.jei.common.platform.IPlatformIngredientHelper;
import mezz.jei.common.platform.IPlatformRecipeHelper;

import net.minecraft.class_1799;
import net.minecraft.class_1887;
import net.minecraft.class_2960;
import net.minecraft.class_3803;
import net.minecraft.class_6880;

/**
 * Stand-in for JEI's GrindstoneRecipeMaker. The stand-in game registers no enchantments, so it
 * makes no disenchanting recipes.
 */
public final class GrindstoneRecipeMaker {
    private GrindstoneRecipeMaker() {
    }

    public static Stream<IJeiGrindstoneRecipe> getDisenchantRecipes(IPlatformRecipeHelper recipeHelper, class_3803 grindstone) {
        return List.<IJeiGrindstoneRecipe>of().stream();
    }

    public static Stream<IJeiGrindstoneRecipe> getDisenchantRecipes(IPlatformRecipeHelper recipeHelper, IPlatformIngredientHelper ingredientHelper, class_3803 grindstone) {
        return List.<IJeiGrindstoneRecipe>of().stream();
    }

    private static boolean canEnchant(IPlatformRecipeHelper recipeHelper, class_1799 stack, class_1887 enchantment, class_2960 enchantmentId) {
        return enchantment.method_8192(stack) && recipeHelper.isItemEnchantable(stack, enchantment);
    }

    /**
     * The form of JEI for 1.21 and later, where enchantments are registry holders; the holder
     * stand-in carries no enchantment, so it applies to any stack.
     */
    private static boolean canEnchant(IPlatformRecipeHelper recipeHelper, class_1799 stack, class_6880<class_1887> enchantment, class_2960 enchantmentId) {
        return !stack.method_7960();
    }
}
