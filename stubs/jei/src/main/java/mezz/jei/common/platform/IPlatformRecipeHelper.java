package mezz.jei.common.platform;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.SmithingRecipe;
import net.minecraft.world.item.enchantment.Enchantment;

/**
 * Stand-in for JEI's platform recipe helper.
 */
public interface IPlatformRecipeHelper {
    Ingredient getTemplate(SmithingRecipe recipe);

    Ingredient getBase(SmithingRecipe recipe);

    Ingredient getAddition(SmithingRecipe recipe);

    boolean isItemEnchantable(ItemStack stack, Enchantment enchantment);
}
