package mezz.jei.library.plugins.vanilla.anvil;

import net.minecraft.world.inventory.AnvilMenu;
import net.minecraft.world.item.ItemStack;

/**
 * Stand-in for JEI's AnvilHelper: puts two inputs into an anvil menu, which works out its result.
 */
public final class AnvilHelper {
    public static AnvilMenu setAnvilMenu(AnvilMenu menu, ItemStack left, ItemStack right) {
        menu.getSlot(0).set(left);
        menu.getSlot(1).set(right);
        return menu;
    }
}
