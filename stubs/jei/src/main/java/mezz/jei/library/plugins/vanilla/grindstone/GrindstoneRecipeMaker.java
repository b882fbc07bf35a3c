package mezz.jei.library.plugins.vanilla.grindstone;

import java.util.stream.Stream;

import mezz.jei.api.recipe.vanilla.IJeiGrindstoneRecipe;
import mezz.jei.common.platform.IPlatformRecipeHelper;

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

    private static boolean canEnchant(IPlatformRecipeHelper platformRecipeHelper, ItemStack itemStack, Enchantment enchantment, ResourceLocation enchantmentName) {
        return enchantment.m_6081_(itemStack) && platformRecipeHelper.isItemEnchantable(itemStack, enchantment);
    }
}
