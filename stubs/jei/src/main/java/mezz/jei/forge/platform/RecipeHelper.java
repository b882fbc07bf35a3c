package mezz.jei.forge.platform;

import mezz.jei.common.platform.IPlatformRecipeHelper;

import net.minecraft.world.inventory.GrindstoneMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.class_1799;
import net.minecraft.class_1887;
import net.minecraft.class_8059;
import net.minecraft.world.item.crafting.Ingredient;

/**
 * Stand-in for JEI's Forge recipe helper. Smithing recipes keep their parts private, so it sees
 * none of them.
 */
public class RecipeHelper implements IPlatformRecipeHelper {
    @Override
    public Ingredient getTemplate(class_8059 recipe) {
        return Ingredient.EMPTY;
    }

    @Override
    public Ingredient getBase(class_8059 recipe) {
        return Ingredient.EMPTY;
    }

    @Override
    public Ingredient getAddition(class_8059 recipe) {
        return Ingredient.EMPTY;
    }

    @Override
    public boolean isItemEnchantable(class_1799 stack, class_1887 enchantment) {
        return enchantment.method_8192(stack);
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
