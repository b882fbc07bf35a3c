package mezz.jei.library.plugins.vanilla.anvil;

import net.minecraft.world.inventory.AnvilMenu;
import net.minecraft.world.item.ItemStack;

/**
 * Stand-in for JEI's AnvilHelper: puts the two inputs into an anvil menu, which computes its
 * result.
 */
public final class AnvilHelper {
    private AnvilHelper() {
    }

    public static AnvilMenu setAnvilMenu(AnvilMenu menu, ItemStack left, ItemStack right) {
        menu.m_38853_(0).m_5852_(left);
        menu.m_38853_(1).m_5852_(right);
        return menu;
    }
}
