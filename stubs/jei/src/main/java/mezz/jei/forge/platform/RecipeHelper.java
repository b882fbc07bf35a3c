package mezz.jei.forge.platform;

import mezz.jei.common.platform.IPlatformRecipeHelper;

import net.minecraft.world.inventory.GrindstoneMenu;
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

    /**
     * Puts the two inputs into the grindstone menu and reads its result slot.
     */
    public ItemStack getGrindstoneResult(GrindstoneMenu menu, ItemStack topInput, ItemStack bottomInput) {
        menu.m_38853_(0).m_5852_(topInput);
        menu.m_38853_(1).m_5852_(bottomInput);
        return menu.m_38853_(2).m_7993_();
    }
}
