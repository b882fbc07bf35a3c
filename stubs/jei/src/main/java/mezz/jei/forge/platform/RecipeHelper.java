package mezz.jei.forge.platform;

import mezz.jei.common.platform.IPlatformRecipeHelper;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.SmithingRecipe;
import net.minecraft.world.item.enchantment.Enchantment;

/**
 * Stand-in for JEI's Forge recipe helper. Smithing recipes keep their parts private, so it sees
 * none of them.
 */
public class RecipeHelper implements IPlatformRecipeHelper {
    @Override
    public Ingredient getTemplate(SmithingRecipe recipe) {
        return Ingredient.EMPTY;
    }

    @Override
    public Ingredient getBase(SmithingRecipe recipe) {
        return Ingredient.EMPTY;
    }

    @Override
    public Ingredient getAddition(SmithingRecipe recipe) {
        return Ingredient.EMPTY;
    }

    @Override
    public boolean isItemEnchantable(ItemStack stack, Enchantment enchantment) {
        return enchantment.m_6081_(stack);
    }
}
