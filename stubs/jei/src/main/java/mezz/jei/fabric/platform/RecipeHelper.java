package mezz.jei.fabric.platform;

import net.minecraft.world.inventory.GrindstoneMenu;
import net.minecraft.world.item.ItemStack;

/**
 * Stand-in for JEI's Fabric recipe helper: the grindstone result of two inputs, read from a
 * grindstone menu.
 */
public class RecipeHelper {
    public ItemStack getGrindstoneResult(GrindstoneMenu menu, ItemStack input, ItemStack additional) {
        return ItemStack.EMPTY;
    }
}
