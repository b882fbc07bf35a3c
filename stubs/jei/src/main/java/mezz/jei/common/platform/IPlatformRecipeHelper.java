package mezz.jei.common.platform;

import net.minecraft.class_1799;
import net.minecraft.class_1887;
import net.minecraft.class_8059;
import net.minecraft.world.item.crafting.Ingredient;

/**
 * Stand-in for JEI's platform recipe helper.
 */
public interface IPlatformRecipeHelper {
    Ingredient getTemplate(class_8059 recipe);

    Ingredient getBase(class_8059 recipe);

    Ingredient getAddition(class_8059 recipe);

    boolean isItemEnchantable(class_1799 stack, class_1887 enchantment);
}
