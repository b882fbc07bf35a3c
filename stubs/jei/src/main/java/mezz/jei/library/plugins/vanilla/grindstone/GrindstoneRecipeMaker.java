package mezz.jei.library.plugins.vanilla.grindstone;

import java.util.stream.Stream;

import mezz.jei.api.recipe.vanilla.IJeiGrindstoneRecipe;
import mezz.jei.common.platform.IPlatformIngredientHelper;
import mezz.jei.common.platform.IPlatformRecipeHelper;

import net.minecraft.class_1799;
import net.minecraft.class_1887;
import net.minecraft.class_2960;
import net.minecraft.class_3803;
import net.minecraft.class_6880;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.GrindstoneMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;

/**
 * Stand-in for JEI's GrindstoneRecipeMaker. The stand-in has no enchantment registry, so it makes
 * no disenchant recipes.
 */
public final class GrindstoneRecipeMaker {
    private GrindstoneRecipeMaker() {
    }

    public static Stream<IJeiGrindstoneRecipe> getDisenchantRecipes(IPlatformRecipeHelper platformHelper, GrindstoneMenu grindstoneMenu) {
        return Stream.of();
    }

    public static Stream<IJeiGrindstoneRecipe> getDisenchantRecipes(IPlatformRecipeHelper platformRecipeHelper, IPlatformIngredientHelper platformIngredientHelper, class_3803 grindstoneMenu) {
        return Stream.of();
    }

    private static boolean canEnchant(IPlatformRecipeHelper platformRecipeHelper, class_1799 itemStack, class_6880<class_1887> enchantment, class_2960 enchantmentName) {
        return false;
    }

    private static boolean canEnchant(IPlatformRecipeHelper platformRecipeHelper, ItemStack itemStack, Enchantment enchantment, ResourceLocation enchantmentName) {
        return enchantment.m_6081_(itemStack) && platformRecipeHelper.isItemEnchantable(itemStack, enchantment);
    }
}
